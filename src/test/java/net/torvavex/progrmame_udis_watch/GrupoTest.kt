/*
 * Exercises the group list, the pupil screen and the new-anecdote-or-meeting screen against
 * ServidorApi, after linking the watch in @Before. escoller_a_uxia clicks the first group card and
 * builds ver_alumno, which reads the chosen pupil from shared preferences, so every pupil test
 * passes through the list first. Absence and lateness switches are checked in the server's stored
 * pupil, in the pedidos log and in the preferences the screen writes back; notes are checked in
 * the pupil's stored arrays. The last test points the app at servidor_en_mantemento to check that
 * an HTML answer is not confirmed as saved.
 */
package net.torvavex.progrmame_udis_watch

import android.app.Activity
import android.content.Intent
import android.speech.RecognizerIntent
import android.support.wearable.activity.ConfirmationActivity
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Jobs 10 to 12: the group, one pupil, and a new anecdote or meeting. */
@RunWith(RobolectricTestRunner::class)
class GrupoTest : ConServidor() {

    @Before
    fun vincular_o_reloxo() {
        // Drains the intents left by linking, so the single() in pantalla_aberta sees only this
        // test's intents.
        iniciadas(vincular(servidor).get())
    }

    /**
     * The click stores the first pupil (31 on the server) in preferences, and iniciadas drains the
     * intent it started. The pupil screen is built by hand because Robolectric doesn't launch it.
     */
    private fun escoller_a_uxia(): ver_alumno {
        val lista = Robolectric.buildActivity(grupo::class.java).setup().get()
        tarxetas(lista, R.id.contenedor_grupo).first().performClick()
        iniciadas(lista)
        return Robolectric.buildActivity(ver_alumno::class.java).setup().get()
    }

    @Test
    fun grupo_mostra_os_alumnos() {
        val actividade = Robolectric.buildActivity(grupo::class.java).setup().get()
        val tarxetas = tarxetas(actividade, R.id.contenedor_grupo)
        // The group shown is the one stored at linking.
        assertEquals("Grupo elexido no smartphone: 2ESO-B", actividade.findViewById<TextView>(R.id.texto_info_grupo).text.toString())
        // The number after each name is the absence count, which the server sends as the length of
        // the pupil's faltas array.
        assertEquals(listOf("Uxía Pereira 2", "Brais Outeiro 0"),
            tarxetas.map { texto(it, R.id.molde_grupo_texto_centro) + " " + texto(it, R.id.molde_grupo_texto_abaixo_dereita) })

        // The second card holds pupil 32, whose id and birth date are left in preferences for
        // ver_alumno.
        tarxetas[1].performClick()
        assertEquals(ver_alumno::class.java.name, pantalla_aberta(actividade))
        assertEquals("32", preferencias().getString("id_alumno", ""))
        assertEquals("21/11/2012", preferencias().getString("nacemento_alumno", ""))

        // Reload is an ImageView on this screen, not a Button, and it reopens the list.
        actividade.findViewById<ImageView>(R.id.boton_recargar_grupo).performClick()
        assertEquals(grupo::class.java.name, pantalla_aberta(actividade))
        actividade.findViewById<Button>(R.id.boton_volver_grupo).performClick()
        assertTrue(actividade.isFinishing)
    }

    @Test
    fun ver_alumno_marca_e_desmarca_faltas_e_retrasos() {
        val actividade = escoller_a_uxia()
        assertEquals(listOf("2ESO-B", "Uxía Pereira", "3/4/2012"),
            listOf(R.id.texto_un_alumno, R.id.texto_nome_alumno, R.id.data_nacemento).map { actividade.findViewById<TextView>(it).text.toString() })
        // Today as day/month/year without zero padding, the form ServidorApi.data writes and
        // marcar compares against.
        val hoxe = LocalDate.now().let { "${it.dayOfMonth}/${it.monthValue}/${it.year}" }
        val falta = actividade.findViewById<Switch>(R.id.switch_falta)

        // Switching on sends today as fecha. The date is not stored yet and que is falta, so the
        // server appends it after the pupil's two stored absences, hence index 2, and the screen
        // stores FALTA.
        falta.performClick()
        agardar { preferencias().getString("faltas_alumno", "") == "FALTA" }
        assertEquals(hoxe, servidor.pedidos.last()["fecha"])
        assertEquals(hoxe, servidor.alumno("31").getJSONArray("faltas").getString(2))
        // Switching off sends an empty que, so the server removes today's date, leaving two. The
        // default "x" keeps the wait going until the key is stored as empty.
        falta.performClick()
        agardar { preferencias().getString("faltas_alumno", "x") == "" }
        assertEquals(2, servidor.alumno("31").getJSONArray("faltas").length())

        // Lateness goes through xestion_retraso_app into the retrasos array. A freshly built list
        // then shows the absence count, back at 2, with RETRASO in the same text.
        actividade.findViewById<Switch>(R.id.switch_falta_retraso).performClick()
        agardar { preferencias().getString("faltas_retraso_alumno", "") == "FALTA" }
        assertEquals("xestion_retraso_app", servidor.pedidos.last()["accion"])
        val lista = Robolectric.buildActivity(grupo::class.java).setup().get()
        assertEquals("2 RETRASO", texto(tarxetas(lista, R.id.contenedor_grupo).first(), R.id.molde_grupo_texto_abaixo_dereita))
    }

    @Test
    fun ver_alumno_abre_anecdota_reunion_e_volve() {
        val actividade = escoller_a_uxia()
        // Each button stores que for the next screen and opens it; pantalla_aberta drains between
        // clicks.
        for ((boton, que) in listOf(R.id.boton_anecdota to "Anécdota", R.id.boton_reunion to "Reunión")) {
            actividade.findViewById<Button>(boton).performClick()
            assertEquals(que, preferencias().getString("que", ""))
            assertEquals(nova_anecdota_reunion::class.java.name, pantalla_aberta(actividade))
        }
        // Back reopens the group list rather than finishing.
        actividade.findViewById<Button>(R.id.boton_volver_un_alumno).performClick()
        assertEquals(grupo::class.java.name, pantalla_aberta(actividade))
    }

    @Test
    fun nova_anecdota_e_reunion_co_teclado_o_boton_e_a_voz() {
        // The click leaves que as Anécdota, which the new screen shows as its title.
        escoller_a_uxia().findViewById<Button>(R.id.boton_anecdota).performClick()
        val actividade = Robolectric.buildActivity(nova_anecdota_reunion::class.java).setup().get()
        assertEquals("Anécdota", actividade.findViewById<TextView>(R.id.texto_engadir_anecdota).text.toString())
        val campo = actividade.findViewById<EditText>(R.id.input_engadir_anecdota)
        campo.setText("Axudou a un compañeiro")
        campo.onEditorAction(EditorInfo.IME_ACTION_DONE)
        agardar { actividade.isFinishing }
        // After saving, the screen starts the confirmations and reopens the pupil screen.
        // mapNotNull keeps only the intents that carry a message.
        val iniciada = iniciadas(actividade)
        assertEquals(listOf("gardando...", "Anécdota engadida"), iniciada.mapNotNull { it.getStringExtra(ConfirmationActivity.EXTRA_MESSAGE) })
        assertTrue(iniciada.any { it.component!!.className == ver_alumno::class.java.name })

        // The second note goes through the button, and que still reads Anécdota.
        val segunda = Robolectric.buildActivity(nova_anecdota_reunion::class.java).setup().get()
        segunda.findViewById<EditText>(R.id.input_engadir_anecdota).setText("Trouxo o material")
        segunda.findViewById<Button>(R.id.boton_engadir_anecdota).performClick()
        agardar { segunda.isFinishing }

        // The meeting is chosen by writing que directly, without passing through ver_alumno again.
        preferencias().edit().putString("que", "Reunión").commit()
        val terceira = Robolectric.buildActivity(nova_anecdota_reunion::class.java).setup().get()
        terceira.findViewById<ImageView>(R.id.boton_dictar).performClick()
        val voz = shadowOf(terceira).nextStartedActivityForResult
        shadowOf(terceira).receiveResult(voz.intent, Activity.RESULT_OK,
            Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf("Falar co titor")))
        agardar { terceira.isFinishing }

        val uxia = servidor.alumno("31")
        // The server's anotar appends each text, creating the array if the pupil has none.
        // Comparing the whole JSON checks the order and that nothing else was stored.
        assertEquals("[\"Axudou a un compañeiro\",\"Trouxo o material\"]", uxia.getJSONArray("anecdotas").toString())
        assertEquals("[\"Falar co titor\"]", uxia.getJSONArray("reunions").toString())

        terceira.findViewById<Button>(R.id.boton_volver_engadir_anecdota).performClick()
        // last() is used because the intents this screen started while saving were never drained.
        assertEquals(ver_alumno::class.java.name, iniciadas(terceira).last().component!!.className)
    }

    @Test
    fun unha_paxina_de_erro_non_se_da_por_engadida() {
        escoller_a_uxia().findViewById<Button>(R.id.boton_anecdota).performClick()
        // Answers from here on come from the HTML-only server, while ConServidor still stops
        // ServidorApi after the test.
        val outro = servidor_en_mantemento()
        val actividade = Robolectric.buildActivity(nova_anecdota_reunion::class.java).setup().get()
        actividade.findViewById<EditText>(R.id.input_engadir_anecdota).setText("Axudou a un compañeiro")
        actividade.findViewById<Button>(R.id.boton_engadir_anecdota).performClick()
        agardar { ShadowToast.shownToastCount() == 1 }
        // Only the gardando... confirmation is started, with no success. The button text comes
        // back and the screen stays open.
        assertEquals(listOf("gardando..."), mensaxes(actividade))
        assertEquals("Engadir Anécdota", actividade.findViewById<Button>(R.id.boton_engadir_anecdota).text.toString())
        assertTrue(!actividade.isFinishing)
        outro.stop(0)
    }
}
