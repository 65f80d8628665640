package net.torvavex.progrmame_udis_watch

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.preference.PreferenceManager
import android.support.wearable.activity.ConfirmationActivity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.squareup.picasso.PicassoProvider
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.Duration
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import servidor.ServidorApi

fun preferencias() = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())

/** Starts the API stand-in and does the host's part: Picasso's provider, and the servidor setting. */
fun arrancar_servidor(): ServidorApi {
    Robolectric.setupContentProvider(PicassoProvider::class.java, "net.torvavex.progrmame_udis_watch.com.squareup.picasso")
    val servidor = ServidorApi()
    preferencias().edit().putString("servidor", servidor.enderezo).commit()
    return servidor
}

/** Points the app at a server that answers every call with an HTML page, as one under maintenance does. */
fun servidor_en_mantemento(): HttpServer {
    val outro = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    outro.createContext("/") { it.sendResponseHeaders(200, 0); it.responseBody.use { corpo -> corpo.write("<html>mantemento</html>".toByteArray()) } }
    outro.start()
    preferencias().edit().putString("servidor", "http://127.0.0.1:${outro.address.port}").commit()
    return outro
}

/** Runs the main looper until the condition holds: Volley and Picasso answer from their own threads. */
fun agardar(condicion: () -> Boolean) {
    val limite = System.currentTimeMillis() + 15000
    while (!condicion()) {
        check(System.currentTimeMillis() < limite) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

/** Waits for Picasso to show a picture: its dispatcher hands pictures on in batches, by the looper's clock. */
fun agardar_imaxe(vista: ImageView) = agardar {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    vista.drawable != null
}

fun pasar(segundos: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(segundos))

/** Starts the app unlinked, links the code of its QR as the phone would, and waits for the teacher's data. */
fun vincular(servidor: ServidorApi): ActivityController<MainActivity> {
    val controlador = Robolectric.buildActivity(MainActivity::class.java).setup()
    agardar { servidor.codigos_qr.isNotEmpty() }
    servidor.vincular(servidor.codigos_qr.last())
    pasar(2)
    agardar { preferencias().getString("id_cartafol", "") != "" }
    return controlador
}

/** The intents started since the last call, oldest first. */
fun iniciadas(actividade: Activity): List<Intent> =
    generateSequence { shadowOf(actividade).nextStartedActivity }.toList().reversed()

fun mensaxes(actividade: Activity) = iniciadas(actividade).mapNotNull { it.getStringExtra(ConfirmationActivity.EXTRA_MESSAGE) }

/** The cards a screen has added to its list, once its answer has arrived; the last child is the end spacer. */
fun tarxetas(actividade: Activity, contedor: Int): List<View> {
    val lista = actividade.findViewById<LinearLayout>(contedor)
    agardar { lista.childCount > 0 }
    return (0 until lista.childCount - 1).map { lista.getChildAt(it) }
}

fun texto(vista: View, id: Int) = vista.findViewById<TextView>(id).text.toString()

/** The one screen opened since the last look. */
fun pantalla_aberta(actividade: Activity) = iniciadas(actividade).single().component!!.className

/** Each test gets a fresh API stand-in, with the app pointed at it. */
abstract class ConServidor {

    lateinit var servidor: ServidorApi

    @Before
    fun arrancar() {
        servidor = arrancar_servidor()
    }

    @After
    fun parar() = servidor.parar()
}
