/*
 * Exercises the agenda, diary-week, single-day and add-to-postponed screens under Robolectric,
 * against the ServidorApi HTTP server that ConServidor starts afresh for each test, with the watch
 * linked in @Before. Each test builds a screen and lets tarxetas or agardar wait until the
 * server's answer has filled it. It then checks texts, colours and visibility, and reads the
 * intents its clicks start through iniciadas, pantalla_aberta and mensaxes. The day picked in the
 * diary reaches ver_un_dia through shared preferences, so that screen is built only after a diary
 * card has been clicked. Effects on the server are read back from its stored weeks and its pedidos
 * log, and two tests point the app at servidor_en_mantemento to check that a non-JSON answer is
 * reported by toast, not confirmed.
 */
package net.torvavex.progrmame_udis_watch

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.speech.RecognizerIntent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** Jobs 6 to 9: the agenda, the week's diary, one diary entry, and adding to the postponed list. */
@RunWith(RobolectricTestRunner::class)
class DiarioTest : ConServidor() {

    @Before
    fun vincular_o_reloxo() {
        // Drains the intents that linking started. In Robolectric that queue is shared by all
        // activities, so pantalla_aberta's single() and mensaxes later see only what each test
        // starts.
        iniciadas(vincular(servidor).get())
    }

    @Test
    fun axenda_mostra_as_notas_desde_hoxe() {
        val actividade = Robolectric.buildActivity(axenda::class.java).setup().get()
        // tarxetas drops the container's last child, the end spacer, so two notes mean three
        // children once the answer has arrived.
        val notas = tarxetas(actividade, R.id.contenedor_axenda)
        // The server keeps only notes dated from the requested day onward and sorts them by date,
        // so the first card, named hoxe below, is the earliest.
        assertEquals(listOf("Titoría coa familia de Uxía", "Claustro"), notas.map { texto(it, R.id.molde_texto_centro) })
        assertEquals("Anotacións e citas pendentes", actividade.findViewById<TextView>(R.id.texto_info_axenda).text.toString())

        val (hoxe, outra) = notas
        // The !! makes the test fail if the card has no tint list at all. Today's card is expected
        // white with black text, the other card with white text.
        assertEquals(Color.WHITE, hoxe.findViewById<ConstraintLayout>(R.id.molde_base).backgroundTintList!!.defaultColor)
        assertEquals(Color.BLACK, hoxe.findViewById<TextView>(R.id.molde_texto_centro).currentTextColor)
        // The exact text, including the space after the opening parenthesis, is what today's card
        // must show.
        assertEquals("( 16:30 15min)", texto(hoxe, R.id.molde_texto_abaixo_dereita))
        // Today's card hides the lower picture and the later note shows it. agardar_imaxe then
        // advances the looper 100 ms per round until Picasso has set the drawable fetched from the
        // server.
        assertEquals(View.GONE, hoxe.findViewById<ImageView>(R.id.molde_imagen_abajo).visibility)
        assertEquals(Color.WHITE, outra.findViewById<TextView>(R.id.molde_texto_centro).currentTextColor)
        assertEquals(View.VISIBLE, outra.findViewById<ImageView>(R.id.molde_imagen_abajo).visibility)
        agardar_imaxe(outra.findViewById(R.id.molde_imagen_abajo))

        // Reload reopens this same screen. pantalla_aberta requires exactly one started intent, so
        // a second one would fail its single().
        actividade.findViewById<Button>(R.id.boton_recargar_axenda).performClick()
        assertEquals(axenda::class.java.name, pantalla_aberta(actividade))
        actividade.findViewById<Button>(R.id.boton_volver_axenda).performClick()
        // Back finishes the screen instead of starting another one.
        assertTrue(actividade.isFinishing)
    }

    @Test
    fun diario_mostra_a_semana_e_abre_as_clases() {
        val actividade = Robolectric.buildActivity(diario::class.java).setup().get()
        // The destructuring needs at least two cards: a class on Monday, first session, then an
        // all-day event.
        val (clase, festival) = tarxetas(actividade, R.id.contenedor_diario)
        assertEquals(listOf("luns", "1", "Exame de fraccións e decimais"),
            listOf(R.id.molde_texto_arriba_izquierda, R.id.molde_texto_arriba_derecha, R.id.molde_texto_centro).map { texto(clase, it) })
        assertEquals("todo o día", texto(festival, R.id.molde_texto_arriba_derecha))
        assertEquals(Color.parseColor("#8a8a8a"), festival.findViewById<TextView>(R.id.molde_texto_centro).currentTextColor)
        // Compared with the week name stored at linking rather than a fixed string, because
        // ServidorApi builds it from today's date: "Semana do " followed by day/month of this
        // week's Monday, moved by the week's offset.
        assertEquals(preferencias().getString("nome_semana", ""), actividade.findViewById<TextView>(R.id.texto_info_diario).text.toString())

        festival.performClick()
        // Clicking the event starts nothing, so the drained list is empty.
        assertEquals(listOf<Intent>(), iniciadas(actividade))
        clase.performClick()
        // Clicking the class opens ver_un_dia and leaves the entry's id and text in preferences,
        // which ver_un_dia_aprazar relies on.
        assertEquals(ver_un_dia::class.java.name, pantalla_aberta(actividade))
        assertEquals("511", preferencias().getString("id_dia_actual", ""))
        assertEquals("Exame de fraccións e decimais", preferencias().getString("texto_diario_actual", ""))

        // Each button must open exactly one screen. pantalla_aberta drains after every click, so
        // the loop's checks don't see each other's intents.
        for ((boton, pantalla) in listOf(R.id.boton_recargar_diario to diario::class.java,
                R.id.boton_engadir_a_aprazados to dia_engadir_aprazados::class.java)) {
            actividade.findViewById<Button>(boton).performClick()
            assertEquals(pantalla.name, pantalla_aberta(actividade))
        }
        actividade.findViewById<Button>(R.id.boton_volver_diario).performClick()
        assertTrue(actividade.isFinishing)
    }

    @Test
    fun diario_automatico_pide_a_semana_de_hoxe() {
        // Stored before the screen is built, so its request carries automatico=si. The server then
        // ignores id_semana and picks the week whose Monday (this week's Monday moved by
        // semanas_desde_hoxe) is at most today and less than seven days before it.
        preferencias().edit().putString("automatico", "si").commit()
        val actividade = Robolectric.buildActivity(diario::class.java).setup().get()
        val dias = tarxetas(actividade, R.id.contenedor_diario)
        assertEquals("si", servidor.pedidos.last()["automatico"])
        // One card per day, Monday to Saturday, in the order ServidorApi.entradas gives: by the
        // day's place in its dias list, then by hora as text.
        assertEquals(listOf("luns", "martes", "mércores", "xoves", "venres", "sábado"), dias.map { texto(it, R.id.molde_texto_arriba_izquierda) })
        // The Saturday card, like the event card, opens nothing.
        dias.last().performClick()
        assertEquals(listOf<Intent>(), iniciadas(actividade))
    }

    @Test
    fun ver_un_dia_aprazar() {
        // Clicking a diary card first stores id_dia_actual and texto_diario_actual, which
        // ver_un_dia reads when built. Robolectric does not launch the started intent itself,
        // hence the separate build.
        val semana = Robolectric.buildActivity(diario::class.java).setup().get()
        tarxetas(semana, R.id.contenedor_diario).first().performClick()
        val actividade = Robolectric.buildActivity(ver_un_dia::class.java).setup().get()
        assertEquals("Exame de fraccións e decimais", actividade.findViewById<TextView>(R.id.diario_texto_centro).text.toString())
        assertEquals("luns", actividade.findViewById<TextView>(R.id.texto_un_dia).text.toString())

        // Aprazar sends aplazar_diario. The server moves entry 511 out of its week into the
        // aprazados week and returns it, and the answer arrives from Volley's thread, hence
        // agardar.
        actividade.findViewById<Button>(R.id.boton_aprazar).performClick()
        agardar { actividade.findViewById<TextView>(R.id.texto_un_dia).text.toString() == "Aprazado" }
        assertEquals(View.GONE, actividade.findViewById<Button>(R.id.boton_aprazar).visibility)
        assertEquals(listOf("Aprazado"), mensaxes(actividade))
        // Both sides are read from server state: 511 now sits only in aprazados and is gone from
        // week 52, the id_semana stored at linking.
        assertEquals(listOf("511"), servidor.semana("aprazados").map { it.getString("id_dia") })
        assertTrue("511" !in servidor.semana("52").map { it.getString("id_dia") })

        // Back from this screen opens the diary again rather than finishing.
        actividade.findViewById<Button>(R.id.boton_volver_un_dia).performClick()
        assertEquals(diario::class.java.name, pantalla_aberta(actividade))
    }

    @Test
    fun engadir_a_aprazados_co_teclado_o_boton_e_a_voz() {
        val actividade = Robolectric.buildActivity(dia_engadir_aprazados::class.java).setup().get()
        // The slot picker lists 30 slots. The counts fit five days of the six sessions stored at
        // linking, where index 13 is 2×6+1, Wednesday's second session, as the button then reads.
        actividade.findViewById<Button>(R.id.boton_escolle_hora).performClick()
        val dialogo = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(30, dialogo.listView.adapter.count)
        shadowOf(dialogo).clickOnItem(13)
        assertEquals("mércores 2ª", actividade.findViewById<Button>(R.id.boton_escolle_hora).text.toString())
        val campo = actividade.findViewById<EditText>(R.id.input_engadir_aprazados)
        // The text is set first, then the keyboard's Done action submits it, as the button does
        // below.
        campo.setText("Repasar potencias")
        campo.onEditorAction(EditorInfo.IME_ACTION_DONE)
        // The screen closes after saving. Its two confirmations come in order: gardando... first,
        // then the success message.
        agardar { actividade.isFinishing }
        assertEquals(listOf("gardando...", "Engadido a aprazados"), mensaxes(actividade))

        // A fresh screen each time, since the previous one has finished. Here no slot is chosen
        // and the button submits.
        val segunda = Robolectric.buildActivity(dia_engadir_aprazados::class.java).setup().get()
        segunda.findViewById<EditText>(R.id.input_engadir_aprazados).setText("Ver un vídeo")
        segunda.findViewById<Button>(R.id.boton_engadir).performClick()
        agardar { segunda.isFinishing }

        val terceira = Robolectric.buildActivity(dia_engadir_aprazados::class.java).setup().get()
        // The microphone starts a speech-recognition request for a result. receiveResult hands
        // back one recognised phrase, and the screen saves it.
        terceira.findViewById<ImageView>(R.id.boton_dictar_diario).performClick()
        val voz = shadowOf(terceira).nextStartedActivityForResult
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, voz.intent.action)
        shadowOf(terceira).receiveResult(voz.intent, Activity.RESULT_OK,
            Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf("Xogo de fraccións")))
        agardar { terceira.isFinishing }

        // The server stores dia from its dias list and hora from the text after "_" in id_dia, so
        // both entries made without choosing a slot landing on "luns 1" shows the default slot. A
        // set ignores the order entradas sorts them in.
        assertEquals(setOf("mércores 2 Repasar potencias", "luns 1 Ver un vídeo", "luns 1 Xogo de fraccións"),
            servidor.semana("aprazados").map { "${it.getString("dia")} ${it.getString("hora")} ${it.getString("exercicio")}" }.toSet())
    }

    @Test
    fun unha_paxina_de_erro_non_se_da_por_gardada() {
        // Clicking a diary card stores the entry for ver_un_dia, as in ver_un_dia_aprazar.
        tarxetas(Robolectric.buildActivity(diario::class.java).setup().get(), R.id.contenedor_diario).first().performClick()
        // From here the servidor preference points at a server that answers every path with status
        // 200 and an HTML page. ServidorApi keeps running, and ConServidor stops it after the
        // test.
        val outro = servidor_en_mantemento()
        val dia = Robolectric.buildActivity(ver_un_dia::class.java).setup().get()
        dia.findViewById<Button>(R.id.boton_aprazar).performClick()
        // The toast count is cumulative for the test, so 1 here and 2 below mean one error toast
        // per screen.
        agardar { ShadowToast.shownToastCount() == 1 }
        assertEquals("Erro recuperando os datos, téntao nuns segundos", ShadowToast.getTextOfLatestToast())
        // No confirmation is started and the Aprazar button stays, so the entry is not taken as
        // postponed.
        assertEquals(listOf<String>(), mensaxes(dia))
        assertEquals(View.VISIBLE, dia.findViewById<Button>(R.id.boton_aprazar).visibility)

        val engadir = Robolectric.buildActivity(dia_engadir_aprazados::class.java).setup().get()
        engadir.findViewById<EditText>(R.id.input_engadir_aprazados).setText("Repasar potencias")
        engadir.findViewById<Button>(R.id.boton_engadir).performClick()
        agardar { ShadowToast.shownToastCount() == 2 }
        // Only the gardando... confirmation is started, with no success after it. The button text
        // comes back, the field stays visible and the screen stays open.
        assertEquals(listOf("gardando..."), mensaxes(engadir))
        assertEquals("Engadir a aprazados", engadir.findViewById<Button>(R.id.boton_engadir).text.toString())
        assertEquals(View.VISIBLE, engadir.findViewById<EditText>(R.id.input_engadir_aprazados).visibility)
        assertTrue(!engadir.isFinishing)
        outro.stop(0)
    }
}
