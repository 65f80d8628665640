/*
 * Exercises MainActivity: linking by QR while it polls activar_watch, stopping that polling,
 * loading and refreshing the teacher's data, the automatic-week switch, logging out, the menu
 * buttons and failing servers. consultas counts activar_watch calls in ServidorApi.pedidos. pasar
 * moves the main looper's clock so posted polls run, and agardar waits for each answer, which
 * arrives from Volley's thread. Most tests start from vincular in Proba, which links the QR code
 * and waits until id_cartafol is stored.
 */
package net.torvavex.progrmame_udis_watch

import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.android.volley.NetworkDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest : ConServidor() {

    /**
     * Counts only the polling calls in the server's log, so data requests made after linking leave
     * the count alone.
     */
    private fun consultas() = servidor.pedidos.count { it["accion"] == "activar_watch" }

    private fun texto(actividade: MainActivity, id: Int) = actividade.findViewById<TextView>(id).text.toString()

    @Test
    fun vincula_co_qr_e_deixa_de_consultar() {
        // Unlinked, the QR shows and the three menu buttons are gone.
        val actividade = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(View.VISIBLE, actividade.findViewById<ImageView>(R.id.qr).visibility)
        for (boton in listOf(R.id.boton_axenda, R.id.boton_diario, R.id.boton_grupo)) {
            assertEquals(View.GONE, actividade.findViewById<ConstraintLayout>(boton).visibility)
        }
        assertTrue(texto(actividade, R.id.texto_info).startsWith("Tes que sincronizala"))
        // The first poll and the QR image request both come from setup. The QR text is
        // "activarwatch" plus sesion_temporal, and ServidorApi.vincular strips that prefix so it
        // matches the codigo each poll sends.
        agardar { servidor.codigos_qr.isNotEmpty() && consultas() == 1 }
        assertEquals("activarwatch" + preferencias().getString("sesion_temporal", ""), servidor.codigos_qr.last())

        // it polls every 2 s, and the Sincronizar button asks at once
        pasar(2)
        // Moving the clock 2 s lets the posted poll run; the count is awaited because the request
        // leaves from another thread.
        agardar { consultas() == 2 }
        actividade.findViewById<Button>(R.id.boton_actualizar).performClick()
        // No clock change is needed here: the button's request goes out on its own.
        agardar { consultas() == 3 }

        // The next poll after linking gets the account back. The screen then shows the user name,
        // stores the account id and swaps the QR for the menu.
        servidor.vincular(servidor.codigos_qr.last())
        pasar(2)
        agardar { texto(actividade, R.id.nome_usuario) == "marta.veiga" }
        assertEquals("14", preferencias().getString("id_usuario_control", ""))
        assertEquals(View.GONE, actividade.findViewById<ImageView>(R.id.qr).visibility)
        assertEquals(View.VISIBLE, actividade.findViewById<ConstraintLayout>(R.id.boton_axenda).visibility)
        // pasar(6) would let three more polls run at 2 s each. The sleep gives any such request
        // time to reach the server before the count is compared, so an unchanged count means
        // polling stopped.
        val tras_vincular = consultas()
        pasar(6)
        Thread.sleep(300)
        assertEquals(tras_vincular, consultas())
        agardar_imaxe(actividade.findViewById(R.id.qr))
    }

    @Test
    fun a_consulta_non_deixa_fios_e_para_ao_pechar_a_pantalla() {
        // Counts Volley's NetworkDispatcher threads alive in the JVM; antes is the baseline taken
        // before the screen exists.
        val fios = { Thread.getAllStackTraces().keys.count { it is NetworkDispatcher } }
        val antes = fios()
        val controlador = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Each round waits for poll n, then moves the clock 2 s so poll n+1 is sent: rounds 1 to 3
        // lead to the fourth poll awaited below.
        for (vez in 1..3) {
            agardar { consultas() == vez }
            pasar(2)
        }
        // With four polls answered, a dispatcher count at or under the baseline shows polling
        // leaves no dispatcher threads running.
        agardar { consultas() == 4 && fios() <= antes }
        // After the screen is destroyed, moving the clock 6 s must not send any further poll.
        controlador.destroy()
        pasar(6)
        Thread.sleep(300)
        assertEquals(4, consultas())
    }

    @Test
    fun carga_e_actualiza_os_datos() {
        val actividade = vincular(servidor).get()
        agardar { texto(actividade, R.id.texto_nome_grupo) == "2ESO-B" }
        assertEquals("Matemáticas 2º ESO", texto(actividade, R.id.texto_nome_cartafol))
        assertEquals("ESO", texto(actividade, R.id.texto_nome_etapa))
        // Only the prefix is fixed, because the server builds the week name from today's date:
        // "Semana do " followed by day/month of the week's Monday.
        assertTrue(texto(actividade, R.id.texto_nome_semana).startsWith("Semana do "))
        assertEquals("Podes cambiar estas opcións desde a App no smartphone", texto(actividade, R.id.texto_info))
        // sesions and id_semana are stored as text from the server's account data.
        assertEquals("6", preferencias().getString("sesions", ""))
        assertEquals("52", preferencias().getString("id_semana", ""))

        // Blanking the group name and pressing Sincronizar must fill it again from a new answer.
        actividade.findViewById<TextView>(R.id.texto_nome_grupo).text = ""
        actividade.findViewById<Button>(R.id.boton_actualizar).performClick()
        agardar { texto(actividade, R.id.texto_nome_grupo) == "2ESO-B" }
    }

    @Test
    fun credenciais_erradas_deixan_a_pantalla_baleira() {
        // Stored credentials with a wrong password. Apart from activar_watch, the server answers
        // with an empty list unless the id and password, or the user and password, match, so
        // nothing gets filled.
        preferencias().edit().putString("id_usuario_control", "14").putString("contrasinal_control", "outra").commit()
        val actividade = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        agardar { texto(actividade, R.id.texto_info).startsWith("Podes cambiar") }
        assertEquals("", texto(actividade, R.id.nome_usuario))
        assertEquals("", preferencias().getString("id_cartafol", ""))
    }

    @Test
    fun o_interruptor_automatico_gardase_e_resiste_un_reinicio() {
        val actividade = vincular(servidor).get()
        val nome_semana = preferencias().getString("nome_semana", "")
        // The switch stores "si" at once, before any answer is awaited, and replaces the week
        // name.
        actividade.findViewById<Switch>(R.id.switch_automatico).performClick()
        assertEquals("si", preferencias().getString("automatico", ""))
        assertEquals("Selección automática por data", texto(actividade, R.id.texto_nome_semana))

        // A second activity reads the stored setting on creation, as after a restart.
        val outra = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(outra.findViewById<Switch>(R.id.switch_automatico).isChecked)
        agardar { texto(outra, R.id.nome_usuario) == "marta.veiga" }
        assertEquals("Selección automática por data", texto(outra, R.id.texto_nome_semana))

        // Switching off stores an empty string, and the week name stored earlier comes back.
        outra.findViewById<Switch>(R.id.switch_automatico).performClick()
        assertEquals("", preferencias().getString("automatico", "x"))
        assertEquals(nome_semana, texto(outra, R.id.texto_nome_semana))
    }

    @Test
    fun pechar_sesion_volve_ao_qr() {
        val actividade = vincular(servidor).get()
        // Logging out finishes the screen and clears the five keys below; the message argument of
        // assertEquals names any key left set.
        actividade.findViewById<Button>(R.id.boton_pechar_sesion).performClick()
        assertTrue(actividade.isFinishing)
        for (clave in listOf("id_usuario_control", "contrasinal_control", "usuario_control", "id_cartafol", "grupo")) {
            assertEquals(clave, "", preferencias().getString(clave, ""))
        }
        // The intent it started is fed into a new MainActivity, which shows the QR again now that
        // the account is gone.
        val seguinte = shadowOf(actividade).nextStartedActivity
        val nova = Robolectric.buildActivity(MainActivity::class.java, seguinte).setup().get()
        assertEquals(View.VISIBLE, nova.findViewById<ImageView>(R.id.qr).visibility)
    }

    @Test
    fun os_botons_abren_as_pantallas() {
        val actividade = vincular(servidor).get()
        for ((boton, pantalla) in listOf(R.id.boton_axenda to axenda::class.java, R.id.boton_diario to diario::class.java,
                R.id.boton_grupo to grupo::class.java)) {
            // nextStartedActivity pops one intent per click, so each check sees only its own
            // button's screen.
            actividade.findViewById<ConstraintLayout>(boton).performClick()
            assertEquals(pantalla.name, shadowOf(actividade).nextStartedActivity.component!!.className)
        }
    }

    @Test
    fun servidor_caido_avisa() {
        val actividade = vincular(servidor).get()
        // With the server stopped, the request cannot connect and a toast reports it.
        servidor.parar()
        actividade.findViewById<Button>(R.id.boton_actualizar).performClick()
        agardar { ShadowToast.getTextOfLatestToast() == "Non se recuperaron as datos, tes conexión a internet" }
    }

    @Test
    fun unha_resposta_que_non_e_json_le_se_como_lista_baleira() {
        // An HTML page with status 200 is not JSON. The test expects it to be read as an empty
        // list, so the watch stays unlinked and shows the retry toast; finally stops this extra
        // server even when a check fails.
        val outro = servidor_en_mantemento()
        try {
            val actividade = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            agardar { ShadowToast.getTextOfLatestToast() == "Erro recuperando os datos, téntao nuns segundos" }
            assertEquals("", preferencias().getString("id_usuario_control", ""))
            assertEquals(View.VISIBLE, actividade.findViewById<ImageView>(R.id.qr).visibility)
        } finally {
            outro.stop(0)
        }
    }
}
