package net.torvavex.progrmame_udis_watch

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.squareup.picasso.PicassoProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Before
    fun picasso() {
        Robolectric.setupContentProvider(PicassoProvider::class.java, "net.torvavex.progrmame_udis_watch.com.squareup.picasso")
    }

    @Test
    fun sen_conta_mostra_o_qr() {
        val actividade = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        assertEquals(View.VISIBLE, actividade.findViewById<ImageView>(R.id.qr).visibility)
        for (id in listOf(R.id.boton_axenda, R.id.boton_diario, R.id.boton_grupo)) {
            assertEquals(View.GONE, actividade.findViewById<ConstraintLayout>(id).visibility)
        }
        assertTrue(actividade.findViewById<TextView>(R.id.texto_info).text.startsWith("Tes que sincronizala"))
    }
}
