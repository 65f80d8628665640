/*
 * Shows one diary entry on a watch screen and lets the user postpone it through a server call. On
 * creation, each text view is filled from values saved in the default shared preferences. The back
 * button finishes this screen and starts diario. The postpone button re-reads credentials and the
 * entry id, then sends one GET through a fresh Volley queue. If the reply parses as JSON, it shows
 * a success confirmation, hides the button and marks the day label as postponed.
 */
package net.torvavex.progrmame_udis_watch

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.preference.PreferenceManager
import android.support.wearable.activity.ConfirmationActivity
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import org.jetbrains.anko.toast
import org.json.JSONObject

class ver_un_dia : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ver_un_dia)

        // Each preference read returns an empty string when its key is absent, so the views show
        // blank text rather than failing.
        var id_usuario_control = PreferenceManager.getDefaultSharedPreferences(this).getString("id_usuario_control", "")
        var contrasinal_control = PreferenceManager.getDefaultSharedPreferences(this).getString("contrasinal_control", "")
        var usuario_control = PreferenceManager.getDefaultSharedPreferences(this).getString("usuario_control", "")
        var id_semana = PreferenceManager.getDefaultSharedPreferences(this).getString("id_semana", "")
        var etapa = PreferenceManager.getDefaultSharedPreferences(this).getString("etapa", "")
        var id_dia_actual = PreferenceManager.getDefaultSharedPreferences(this).getString("id_dia_actual", "")
        var texto_diario_actual = PreferenceManager.getDefaultSharedPreferences(this).getString("texto_diario_actual", "")
        var hora_diario_actual = PreferenceManager.getDefaultSharedPreferences(this).getString("hora_diario_actual", "")
        var dia_diario_actual = PreferenceManager.getDefaultSharedPreferences(this).getString("dia_diario_actual", "")

        var texto_centro
        = findViewById<TextView>(R.id.diario_texto_centro)
        texto_centro.text = texto_diario_actual

        var texto_arriba_derecha
        = findViewById<TextView>(R.id.diario_texto_arriba_derecha)
        texto_arriba_derecha.text = hora_diario_actual

        // texto_un_dia starts with the same day value as the top-left label, but a successful
        // postpone later replaces it with "Aprazado".
        var un_dia
        = findViewById<TextView>(R.id.texto_un_dia)
        un_dia.text = dia_diario_actual

        var texto_arriba_izquierda
        = findViewById<TextView>(R.id.diario_texto_arriba_izquierda)
        texto_arriba_izquierda.text = dia_diario_actual

        var boton
        = findViewById<Button>(R.id.boton_aprazar)
        boton.text = "Aprazar"

        val boton_volver = findViewById<Button>(R.id.boton_volver_un_dia)
        // finish() only marks this activity as finishing, so the startActivity call after it still
        // runs and opens a new diario screen.
        boton_volver!!.setOnClickListener {
            finish();
            val intent = Intent(this, diario::class.java)
            startActivity(intent);
        }

        val boton_aprazar = findViewById<Button>(R.id.boton_aprazar)
        boton_aprazar!!.setOnClickListener {
            val boton = findViewById<Button>(R.id.boton_aprazar)
            boton.text = "aprazando..."
            // These values are read again at click time, so the request uses whatever is stored
            // when the button is pressed, not what was read in onCreate.
            id_usuario_control = PreferenceManager.getDefaultSharedPreferences(this).getString("id_usuario_control", "")
            contrasinal_control = PreferenceManager.getDefaultSharedPreferences(this).getString("contrasinal_control", "")
            usuario_control = PreferenceManager.getDefaultSharedPreferences(this).getString("usuario_control", "")
            val id_cartafol = PreferenceManager.getDefaultSharedPreferences(this).getString("id_cartafol", "")
            id_dia_actual = PreferenceManager.getDefaultSharedPreferences(this).getString("id_dia_actual", "")
            // Query values are percent-encoded so they cannot alter the request parameters
            val url =
                servidor(this) + "/software/online/programame_udis/API/operacions_watch.php?accion=aplazar_diario&sistema=android&jsoncallback=lista&id_dia=${Uri.encode(id_dia_actual)}&id_usuario=${Uri.encode(id_usuario_control)}&id_cartafol=${Uri.encode(id_cartafol)}&usuario_control=${Uri.encode(usuario_control)}&contrasinal_control=${Uri.encode(contrasinal_control)}"
            val queue = Volley.newRequestQueue(this)
            // A new queue is built on every click, and this listener stops it once the request has
            // finished, whether it succeeded or failed.
            queue.addRequestFinishedListener<String> { queue.stop() }
            val stringRequest = StringRequest(Request.Method.GET, url,
                Response.Listener<String> { response ->

                    var notas = response.toString()
                    // The parsed object is thrown away, so this only checks that the reply is
                    // valid JSON. On failure a toast appears, and the button keeps its
                    // "aprazando..." text and stays visible.
                    try {
                        JSONObject(notas)
                    } catch (e: Exception) {
                        toast("Erro recuperando os datos, téntao nuns segundos")
                        return@Listener
                    }
                    // ConfirmationActivity plays the success animation with the given message,
                    // drawn over this screen.
                    val intent = Intent(this, ConfirmationActivity::class.java).apply {
                        putExtra(ConfirmationActivity.EXTRA_ANIMATION_TYPE, ConfirmationActivity.SUCCESS_ANIMATION)
                        putExtra(ConfirmationActivity.EXTRA_MESSAGE, "Aprazado")
                    }
                    startActivity(intent)
                    val boton = findViewById<Button>(R.id.boton_aprazar)
                    // GONE removes the button from the layout as well as hiding it, so it cannot
                    // be pressed again on this screen.
                    boton.visibility = View.GONE
                    val muestra_completado = findViewById<TextView>(R.id.texto_un_dia)
                    muestra_completado.text = "Aprazado"

                },
                Response.ErrorListener { error ->
                    toast("Non se recuperaron as datos, tes conexión a internet (sincronizar)")
                })

            // Adding the request starts the network dispatch, and Volley delivers the response and
            // error callbacks on the main thread, which lets them update the views directly.
            queue.add(stringRequest)
        }

    }

}
