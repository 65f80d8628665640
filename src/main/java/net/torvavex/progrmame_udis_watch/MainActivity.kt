/*
 * Runs the watch's main screen, which either links the watch to a phone account or shows that
 * account's planner data. At start, arranca checks the stored id_usuario_control: when it is
 * empty, arranca makes a random seven-character code, shows it as a QR image, hides the menu and
 * polls sincronizar every two seconds; otherwise it goes to comprobar. sincronizar asks the server
 * to exchange the code for credentials, stores them, stops the polling and hands on to comprobar.
 * comprobar fetches the account data, saves it and fills the views. The default SharedPreferences
 * are the state all methods share, and the menu entries open the other activities from here.
 */
package net.torvavex.progrmame_udis_watch

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.preference.PreferenceManager
import android.support.wearable.activity.WearableActivity
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.squareup.picasso.Picasso

import de.hdodenhof.circleimageview.CircleImageView

import java.security.SecureRandom

import kotlin.random.asKotlinRandom

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.jetbrains.anko.startActivity
import org.jetbrains.anko.toast
import org.json.JSONObject

// Address of the planner's API; the "servidor" setting points the app at another server
fun servidor(contexto: Context) = PreferenceManager.getDefaultSharedPreferences(contexto).getString("servidor", "https://www.learning-tools.example")

/**
 * Holds one coroutine scope for the polling loop; all other state lives in SharedPreferences and
 * the views.
 */
class MainActivity : WearableActivity(){

    // Runs only the loop from startUpdates; stopUpdates swaps in a fresh scope because a cancelled
    // one cannot run new coroutines.
    var scope: CoroutineScope = MainScope()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        val preferencias = PreferenceManager.getDefaultSharedPreferences(this)
        val automatico = preferencias.getString("automatico", "")

            // Restores the switch and its label from the stored flag; only the exact value "si"
            // counts as on, and the default empty string leaves it off.
            if (automatico == "si") {

                findViewById<Switch>(R.id.switch_automatico).setChecked(true)

                val texto_nome_semana = findViewById<TextView>(R.id.texto_nome_semana)

                texto_nome_semana.setText("Selección automática por data")

            } else {

                findViewById<Switch>(R.id.switch_automatico).setChecked(false)

            }


        setAmbientEnabled()

        // Chooses between the QR linking screen and the data screen from whether credentials are
        // stored.
        arranca()

        findViewById<Button>(R.id.boton_actualizar).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {

                val shared = PreferenceManager.getDefaultSharedPreferences(this@MainActivity)
                var id_usuario_control = shared!!.getString("id_usuario_control", "")

            // Without stored credentials the button requests the exchange once more by hand, the
            // same call the two-second loop makes; with them it reloads the account data.
            if (id_usuario_control == "") {

                    sincronizar()

            } else {
                comprobar()
            }



            }
        })


        // The menu entries just open their activities; arranca hides them while the watch is
        // unlinked and comprobar shows them.
        findViewById<ConstraintLayout>(R.id.boton_axenda).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {

                startActivity<axenda>()

            }
        })

        findViewById<ConstraintLayout>(R.id.boton_diario).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {

                startActivity<diario>()

            }
        })

        findViewById<ConstraintLayout>(R.id.boton_grupo).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {

                startActivity<grupo>()

            }
        })


        findViewById<Button>(R.id.boton_pechar_sesion).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {

                val preferencias = PreferenceManager.getDefaultSharedPreferences(this@MainActivity)
                // Clears the account and planner fields but keeps automatico, servidor and
                // sesion_temporal; since id_usuario_control becomes empty, the restarted activity
                // goes back to the QR linking screen.
                preferencias.edit()
                    .putString("usuario_control", "")
                    .putString("contrasinal_control", "")
                    .putString("avatar_control", "")
                    .putString("id_cartafol", "")
                    .putString("nome_cartafol", "")
                    .putString("etapa", "")
                    .putString("id_semana", "")
                    .putString("nome_semana", "")
                    .putString("grupo", "")
                    .putString("sesions", "")
                    .putString("id_usuario_control", "")
                    .apply()

                // Finishing and starting the same intent rebuilds the screen, so onCreate and
                // arranca run again on the cleared values.
                finish()
                startActivity(getIntent())

            }
        })

        val switch_automatico = findViewById<Switch>(R.id.switch_automatico)

        // Saves the choice as "si" or an empty string, the values onCreate and comprobar test for.
        // Turning it off shows the week name saved by the last comprobar, read before the branch;
        // that is an empty string if no data was ever loaded.
        switch_automatico.setOnCheckedChangeListener { _, isChecked ->

            val preferencias = PreferenceManager.getDefaultSharedPreferences(this)
            val automatico = preferencias.getString("automatico", "")

            val preferencias3 = PreferenceManager.getDefaultSharedPreferences(this)
            val nome_semana = preferencias3.getString("nome_semana", "")

            if (isChecked) {

                val preferencias = PreferenceManager.getDefaultSharedPreferences(this)
                preferencias.edit()
                    .putString("automatico", "si")
                    .apply()

                val texto_nome_semana = findViewById<TextView>(R.id.texto_nome_semana)

                texto_nome_semana.setText("Selección automática por data")


            } else {

                val preferencias = PreferenceManager.getDefaultSharedPreferences(this)
                preferencias.edit()
                    .putString("automatico", "")
                    .apply()
                val texto_nome_semana = findViewById<TextView>(R.id.texto_nome_semana)

                texto_nome_semana.setText(nome_semana)

            }
        }

    }

    // Asks the server to turn the temporary code from arranca into this watch's user id and
    // password. It returns as soon as the request is queued, so the loop in startUpdates keeps
    // calling it every two seconds until a reply carries an entry. A non-JSON reply shows a toast
    // and is treated as an empty list, and a network error only shows a toast; neither stops the
    // polling.
    fun sincronizar() {

        val preferencias = PreferenceManager.getDefaultSharedPreferences(this)
        val sesion_temporal = preferencias.getString("sesion_temporal", "")

        // The code holds only letters and digits, so it is appended without encoding.
        val enderezo = servidor(this) + "/software/online/programame_udis/API/operacions.php?accion=activar_watch&codigo="+sesion_temporal+"&sistema=android"

        val cola = Volley.newRequestQueue(this);
        // Every call builds its own queue, and stopping it when its request finishes keeps the
        // repeated calls from leaving queues running.
        cola.addRequestFinishedListener<String> { cola.stop() }
        val pedido = StringRequest(Request.Method.GET, enderezo,
            Response.Listener<String> { response ->

                var obxecto = response.toString()

                try{ JSONObject(obxecto) }
                catch (e: Exception) {
                    toast("Erro recuperando os datos, téntao nuns segundos")
                    obxecto = "{\"lista\":[]}"
                }

                val rootobject = JSONObject(obxecto)
                // With an empty list the bound is (-1)-1, so the range 0..-2 runs no iteration and
                // nothing is stored.
                val lista = rootobject.getJSONArray("lista")

                // A single-entry list is still read once
                for (indice in 0..(if (lista.length() - 1 != 0) (lista.length() - 1) else 1)-1 ) {
                    val item = lista.getJSONObject(indice)
                    // Each entry must carry id_usuario and contrasinal; JSONObject.get throws when
                    // a key is missing.
                    var id_usuario = item.get("id_usuario").toString()
                    var contrasinal = item.get("contrasinal").toString()

                    val preferencias = PreferenceManager.getDefaultSharedPreferences(this)
                    preferencias.edit()
                        .putString("id_usuario_control", id_usuario)
                        .putString("contrasinal_control", contrasinal)


                        .apply()

                    // Stopping the loop before comprobar means no further exchange requests are
                    // sent once credentials are saved; replies already in flight may still arrive
                    // and repeat these steps.
                    stopUpdates()

                    comprobar()

                }


            },
            Response.ErrorListener { error ->
                toast("Non se recuperaron as datos, tes conexión a internet (sincronizar)")
            })

        cola.add(pedido)

    }

    // Switches the screen to the linked layout first, then fetches the account data with the
    // stored credentials and copies it into preferences and views. Reached from arranca, from the
    // update button and after a successful sincronizar.
    fun comprobar() {

        val texto_info = findViewById<TextView>(R.id.texto_info)

        texto_info.setText("Cargando datos...")

        val imaxe_qr = findViewById<ImageView>(R.id.qr)

        imaxe_qr.setVisibility(View.GONE)

        val boton_axenda = findViewById<ConstraintLayout>(R.id.boton_axenda)

        boton_axenda.setVisibility(View.VISIBLE)

        val boton_diario = findViewById<ConstraintLayout>(R.id.boton_diario)

        boton_diario.setVisibility(View.VISIBLE)

        val boton_grupo = findViewById<ConstraintLayout>(R.id.boton_grupo)

        boton_grupo.setVisibility(View.VISIBLE)

        val boton_etapa = findViewById<ConstraintLayout>(R.id.boton_etapa)

        boton_etapa.setVisibility(View.VISIBLE)

        val boton_cartafol = findViewById<ConstraintLayout>(R.id.boton_cartafol)

        boton_cartafol.setVisibility(View.VISIBLE)


        val switch_automatico = findViewById<Switch>(R.id.switch_automatico)

        switch_automatico.setVisibility(View.VISIBLE)


        val boton_actualizar = findViewById<Button>(R.id.boton_actualizar)

        // The button's listener picks sincronizar or comprobar by the stored id, not by this
        // label.
        boton_actualizar.setText("Actualizar")

        val shared = PreferenceManager.getDefaultSharedPreferences(this)
        var id_usuario = shared!!.getString("id_usuario_control", "")
        val shared2 = PreferenceManager.getDefaultSharedPreferences(this)
        var contrasinal = shared2!!.getString("contrasinal_control", "")


        val preferencias3 = PreferenceManager.getDefaultSharedPreferences(this)
        // automatico is read before the request, so the label choice in the reply uses the value
        // at call time.
        val automatico = preferencias3.getString("automatico", "")


        // Uri.encode keeps characters such as & or = in the stored id or password from breaking
        // the query string.
        val enderezo = servidor(this) + "/software/online/programame_udis/API/operacions_watch.php?sistema=android&accion=conseguir_datos&id_usuario="+Uri.encode(id_usuario)+"&contrasinal="+Uri.encode(contrasinal)

        val cola = Volley.newRequestQueue(this);
        cola.addRequestFinishedListener<String> { cola.stop() }
        val pedido = StringRequest(Request.Method.GET, enderezo,
            Response.Listener<String> { response ->

                val texto_info = findViewById<TextView>(R.id.texto_info)

                // The hint is set before parsing, so it replaces "Cargando datos..." even when the
                // reply is empty or not JSON.
                texto_info.setText("Podes cambiar estas opcións desde a App no smartphone")

                var obxecto = response.toString()

                try{ JSONObject(obxecto) }
                catch (e: Exception) {
                    // Unlike in sincronizar, a non-JSON reply here is dropped without a toast, and
                    // the views keep their earlier values.
                    obxecto = "{\"lista\":[]}"
                }
                    
                    val rootobject = JSONObject(obxecto)
                    val array = rootobject.getJSONArray("lista")

                // A single-entry list is still read once
                for (indice in 0..(if (array.length() - 1 != 0) (array.length() - 1) else 1)-1 ) {

                    // All ten keys must be present, since JSONObject.get throws on a missing one;
                    // toString turns a JSON null into the text "null".
                    val arrayo = array.getJSONObject(indice)
                    var contrasinal = arrayo.get("contrasinal").toString()
                    var usuario = arrayo.get("usuario").toString()
                    var avatar = arrayo.get("avatar").toString()
                    var id_cartafol = arrayo.get("id_cartafol").toString()
                    var nome_cartafol = arrayo.get("nome_cartafol").toString()
                    var etapa = arrayo.get("etapa").toString()
                    var id_semana = arrayo.get("id_semana").toString()
                    var nome_semana = arrayo.get("nome_semana").toString()
                    var grupo = arrayo.get("grupo").toString()
                    var sesions = arrayo.get("sesions").toString()

                    val preferencias = PreferenceManager.getDefaultSharedPreferences(this)
                    // id_usuario_control is not rewritten here, so the watch stays linked under
                    // the id that sincronizar stored.
                    preferencias.edit()
                        .putString("usuario_control", usuario)
                        .putString("contrasinal_control", contrasinal)
                        .putString("avatar_control", avatar)
                        .putString("id_cartafol", id_cartafol)
                        .putString("nome_cartafol", nome_cartafol)
                        .putString("etapa", etapa)
                        .putString("id_semana", id_semana)
                        .putString("nome_semana", nome_semana)
                        .putString("grupo", grupo)
                        .putString("sesions", sesions)
                        .apply()

                    findViewById<TextView>(R.id.nome_usuario).text = usuario
                    // avatar is used directly as the image address for Picasso.
                    Picasso.get().load(avatar).into(findViewById<CircleImageView>(R.id.avatar_imagen))
                    findViewById<TextView>(R.id.texto_nome_cartafol).text = nome_cartafol
                    findViewById<TextView>(R.id.texto_nome_etapa).text = etapa
                    findViewById<TextView>(R.id.texto_nome_semana).text = nome_semana

                    // With automatic selection on, the week label is overwritten, while the real
                    // nome_semana stays saved for when the switch is turned off.
                    if (automatico == "si") {

                        findViewById<TextView>(R.id.texto_nome_semana).text = "Selección automática por data"

                    }

                    findViewById<TextView>(R.id.texto_nome_grupo).text = grupo

                }
            },
            Response.ErrorListener { error ->
                toast("Non se recuperaron as datos, tes conexión a internet")
            })

        cola.add(pedido)

    }

    // Chooses the starting screen from whether id_usuario_control is stored.
    fun arranca() {
        val preferencias = PreferenceManager.getDefaultSharedPreferences(this)
        val id_usuario = preferencias.getString("id_usuario_control", "")

        if (id_usuario == "") {

            // Temporary code shown as QR so the phone app can link this watch
            val allowedChars = ('A'..'Z') + ('a'..'z') + ('0'..'9')
            // 62 characters over seven positions give 62^7, about 3.5 trillion, possible codes,
            // drawn through SecureRandom.
            val aleatorio = SecureRandom().asKotlinRandom()
            val sesion_temporal = (1..7)
                .map { allowedChars.random(aleatorio) }
                .joinToString("")


            // The generator is passed "activarwatch" followed by the code, while sincronizar later
            // sends the bare code to the API.
            val enderezo_qr = servidor(this) + "/software/online/generador_qr/generador.php?desde=watch&codigo=activarwatch"+sesion_temporal

            Picasso.get().load(enderezo_qr).into(findViewById<ImageView>( R.id.qr))

            val texto_info = findViewById<TextView>(R.id.texto_info)

            texto_info.setText("Tes que sincronizala coa App do móbil. Scanea o código QR con ela, agarda ou preme sincronizar.")

            val preferencias = PreferenceManager.getDefaultSharedPreferences(this)
            // Stored before startUpdates because each sincronizar call reads the code from
            // preferences.
            preferencias.edit()
                .putString("sesion_temporal", sesion_temporal)
                .apply()

            val imaxe_qr = findViewById<ImageView>(R.id.qr)

            imaxe_qr.setVisibility(View.VISIBLE)

            val boton_axenda = findViewById<ConstraintLayout>(R.id.boton_axenda)

            boton_axenda.setVisibility(View.GONE)

            val boton_diario = findViewById<ConstraintLayout>(R.id.boton_diario)

            boton_diario.setVisibility(View.GONE)

            val boton_grupo = findViewById<ConstraintLayout>(R.id.boton_grupo)

            boton_grupo.setVisibility(View.GONE)

            val boton_etapa = findViewById<ConstraintLayout>(R.id.boton_etapa)

            boton_etapa.setVisibility(View.GONE)

            val boton_cartafol = findViewById<ConstraintLayout>(R.id.boton_cartafol)

            boton_cartafol.setVisibility(View.GONE)


            val switch_automatico = findViewById<Switch>(R.id.switch_automatico)

            switch_automatico.setVisibility(View.GONE)


            // Polling starts only on this path, so a watch with stored credentials never polls.
            startUpdates()

        } else {

            comprobar()

        }

    }

    // Calls sincronizar every 2000 ms until the scope is cancelled. sincronizar only queues a
    // request, so the delay spaces the requests rather than the replies, and several can be in
    // flight at once. Calling this twice without stopUpdates in between would run two loops.
    fun startUpdates() {
        scope.launch{
            while (true){
                sincronizar()
                delay(2000) //1000 equivales a 1 segundo.
            }
        }

    }

    // Cancelling ends the loop at its next delay, and the new MainScope lets startUpdates launch
    // again later.
    fun stopUpdates() {
        scope.cancel()
        scope = MainScope()
    }

    // Cancels the loop so no more requests are queued for a destroyed activity.
    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }


}
