// Stand-in for the Wear support library's ConfirmationActivity, which no registry here serves: it
// shows the message it is given for a moment, then closes itself. The animation is not drawn.
package android.support.wearable.activity

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.widget.TextView

class ConfirmationActivity : Activity() {

    companion object {
        const val EXTRA_MESSAGE = "mensaxe"
        const val EXTRA_ANIMATION_TYPE = "tipo_animacion"
        const val SUCCESS_ANIMATION = 1
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(TextView(this).apply {
            gravity = Gravity.CENTER
            text = intent.getStringExtra(EXTRA_MESSAGE)
        })
        Handler(Looper.getMainLooper()).postDelayed({ finish() }, 1500)
    }
}
