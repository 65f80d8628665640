// Stand-in for the Wear support library's WearableActivity, which no registry here serves: a plain
// Activity. Ambient mode belongs to the watch itself, so setAmbientEnabled() does nothing here.
package android.support.wearable.activity

import android.app.Activity

open class WearableActivity : Activity() {

    fun setAmbientEnabled() {}
}
