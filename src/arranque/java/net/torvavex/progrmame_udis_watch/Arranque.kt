package net.torvavex.progrmame_udis_watch

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The start: `mvn -Parrancar test`. Launches MainActivity as the watch's launcher does, against the
 * API stand-in; plays the phone by linking the code that the QR carried; lets the 2-second polling
 * find it; prints what each screen shows
 * (its visible texts, and [picture] where a picture is shown).
 */
@RunWith(RobolectricTestRunner::class)
class Arranque {

    @Test
    fun arrancar() {
        val servidor = arrancar_servidor()
        try {
            val actividade = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            agardar_imaxe(actividade.findViewById(R.id.qr))
            mostrar("Linking screen (QR of ${servidor.codigos_qr.last()})", actividade)

            servidor.vincular(servidor.codigos_qr.last())
            pasar(2)
            agardar { actividade.findViewById<TextView>(R.id.texto_nome_grupo).text.isNotEmpty() }
            agardar_imaxe(actividade.findViewById(R.id.avatar_imagen))
            mostrar("Main screen", actividade)
        } finally {
            servidor.parar()
        }
    }

    private fun mostrar(titulo: String, actividade: Activity) {
        println("== $titulo")
        textos(actividade.window.decorView).forEach { println("  $it") }
    }

    private fun textos(vista: View): List<String> = when {
        vista.visibility != View.VISIBLE -> listOf()
        vista is ImageView -> if (vista.drawable == null) listOf() else listOf("[picture]")
        vista is TextView -> if (vista.text.isEmpty()) listOf() else listOf(vista.text.toString())
        vista is ViewGroup -> (0 until vista.childCount).flatMap { textos(vista.getChildAt(it)) }
        else -> listOf()
    }
}
