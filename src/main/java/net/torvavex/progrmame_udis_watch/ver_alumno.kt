/*
 * Shows one student's details from values kept in the default shared preferences, and lets the
 * user mark or clear two absence flags for that student. onCreate fills the screen through
 * carga_datos, then attaches the switch listeners. Each switch sends a GET request through
 * marca_faltas or marca_faltas_retraso. When the server answers with valid JSON, the new state is
 * written back under faltas_alumno or faltas_retraso_alumno, so the next carga_datos shows the
 * switches the same way. Other buttons store a choice under "que" and move on to other screens,
 * finishing this one first.
 */
package net.torvavex.progrmame_udis_watch

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.preference.PreferenceManager
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.squareup.picasso.Picasso
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlinx.android.synthetic.main.activity_ver_alumno.*
import org.jetbrains.anko.toast
import org.json.JSONObject

/**
 * Screen with no fields of its own: all its state is read from, and written to, the default shared
 * preferences.
 */
class ver_alumno : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ver_alumno)

        // Closes this screen and opens grupo explicitly, rather than relying on the back stack.
        boton_volver_un_alumno.setOnClickListener {
            finish()
            val espero = Intent(this, grupo::class.java)
            startActivity(espero)
        }

        // This must run before the listeners below are attached, because carga_datos calls
        // setChecked on both switches. If a listener were already set, that would send a network
        // request just from opening the screen.
        carga_datos()

        // The first lambda parameter is the switch and is unused. Checked sends "falta"; unchecked
        // sends an empty string, which the URL passes as an empty que value.
        switch_falta.setOnCheckedChangeListener { d, p ->

            if (p) {
                marca_faltas("falta")
            } else {
                marca_faltas("")
            }
        }

        // Same pattern as the absence switch, but goes through marca_faltas_retraso and its server
        // action.
        switch_falta_retraso.setOnCheckedChangeListener { d, p ->

            if (p) {
                marca_faltas_retraso("falta")
            } else {
                marca_faltas_retraso("")
            }
        }
    }

    /**
     * Several of the values read here are not used below. Only grupo, nome_alumno, foto_alumno,
     * nacemento_alumno and the two flag values reach the views. A missing key reads as an empty
     * string.
     */
    fun carga_datos() {

        val id_usuario_control =
            PreferenceManager.getDefaultSharedPreferences(this).getString("id_usuario_control", "")
        val contrasinal_control =
            PreferenceManager.getDefaultSharedPreferences(this).getString("contrasinal_control", "")
        val usuario_control =
            PreferenceManager.getDefaultSharedPreferences(this).getString("usuario_control", "")
        val id_semana =
            PreferenceManager.getDefaultSharedPreferences(this).getString("id_semana", "")
        val etapa =
            PreferenceManager.getDefaultSharedPreferences(this).getString("etapa", "")
        val nome_semana =
            PreferenceManager.getDefaultSharedPreferences(this).getString("nome_semana", "")
        val grupo =
            PreferenceManager.getDefaultSharedPreferences(this).getString("grupo", "")
        val nome_alumno =
            PreferenceManager.getDefaultSharedPreferences(this).getString("nome_alumno", "")
        val foto_alumno =
            PreferenceManager.getDefaultSharedPreferences(this).getString("foto_alumno", "")
        val nacemento_alumno =
            PreferenceManager.getDefaultSharedPreferences(this).getString("nacemento_alumno", "")
        val id_alumno =
            PreferenceManager.getDefaultSharedPreferences(this).getString("id_alumno", "")
        val faltas_alumno =
            PreferenceManager.getDefaultSharedPreferences(this).getString("faltas_alumno", "")
        val faltas_retraso_alumno =
            PreferenceManager.getDefaultSharedPreferences(this).getString("faltas_retraso_alumno", "")


        val texto_un_alumno: TextView = findViewById(R.id.texto_un_alumno)

        texto_un_alumno.text = grupo

        val texto_nome_alumno: TextView = findViewById(R.id.texto_nome_alumno)

        texto_nome_alumno.text = nome_alumno

        // Picasso loads the stored image address asynchronously into the image view.
        Picasso.get().load(foto_alumno).into(imagen_foto_alumno);

        val data_nacemento: TextView = findViewById(R.id.data_nacemento)

        data_nacemento.text = nacemento_alumno

        // Only the exact string "FALTA" turns the switch on. An empty string, a missing key or any
        // other value leaves it off.
        if (faltas_alumno == "FALTA") {
            switch_falta.setChecked(true)
        } else {
            switch_falta.setChecked(false)
        }
        if (faltas_retraso_alumno == "FALTA") {
            switch_falta_retraso.setChecked(true)
        } else {
            switch_falta_retraso.setChecked(false)
        }

        // Stores "que" in shared preferences before starting nova_anecdota_reunion, so the chosen
        // kind of entry is in the shared store when that screen opens.
        boton_anecdota.setOnClickListener {
            PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putString("que", "Anécdota").apply()

            finish()
            val espero = Intent(this, nova_anecdota_reunion::class.java)
            startActivity(espero)
        }

        // Same as the anecdote button, with a different "que" value.
        boton_reunion.setOnClickListener {

            PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putString("que", "Reunión").apply()

            finish()
            val espero = Intent(this, nova_anecdota_reunion::class.java)
            startActivity(espero)
        }

    }

    /**
     * Reports an absence change for the stored student and today's date. Pass "falta" to mark it;
     * any other value clears it. The local flag is updated only after a response that parses as a
     * JSON object.
     */
    fun marca_faltas(alumno_falta: String) {

        val id_usuario_control =
            PreferenceManager.getDefaultSharedPreferences(this).getString("id_usuario_control", "")
        val contrasinal_control =
            PreferenceManager.getDefaultSharedPreferences(this).getString("contrasinal_control", "")
        val usuario_control =
            PreferenceManager.getDefaultSharedPreferences(this).getString("usuario_control", "")
        val id_cartafol =
            PreferenceManager.getDefaultSharedPreferences(this).getString("id_cartafol", "")
        val id_dia_actual =
            PreferenceManager.getDefaultSharedPreferences(this).getString("id_dia_actual", "")
        val nome_alumno =
            PreferenceManager.getDefaultSharedPreferences(this).getString("nome_alumno", "")
        val foto_alumno =
            PreferenceManager.getDefaultSharedPreferences(this).getString("foto_alumno", "")
        val nacemento_alumno =
            PreferenceManager.getDefaultSharedPreferences(this).getString("nacemento_alumno", "")
        val id_alumno =
            PreferenceManager.getDefaultSharedPreferences(this).getString("id_alumno", "")
        val faltas_alumno =
            PreferenceManager.getDefaultSharedPreferences(this).getString("faltas_alumno", "")

        // The pattern "d" and "M" give no leading zeros, so day 5 of month 3 becomes "5/3/" plus
        // the four-digit year. This date string is put into the URL without Uri.encode.
        val ahora = LocalDateTime.now()
        val dia = ahora.format(DateTimeFormatter.ofPattern("d"))
        val mes_formato = ahora.format(DateTimeFormatter.ofPattern("M"))
        val anho = ahora.format(DateTimeFormatter.ofPattern("yyyy"))
        val fecha = dia + "/" + mes_formato + "/" + anho


        // The id and credential values are Uri.encoded. The fixed parameters, the date and
        // alumno_falta are inserted as they are.
        val url =
            servidor(this) + "/software/online/programame_udis/API/operacions_watch.php?accion=xestion_falta_app&sistema=android&jsoncallback=lista&id_alumno=${Uri.encode(id_alumno)}&fecha=$fecha&id_cartafol=${Uri.encode(id_cartafol)}&usuario_control=${Uri.encode(usuario_control)}&contrasinal_control=${Uri.encode(contrasinal_control)}&que=$alumno_falta"

        val queue = Volley.newRequestQueue(this)
        // A new queue is created for each call and stopped once its single request finishes. This
        // keeps each switch toggle independent.
        queue.addRequestFinishedListener<String> { queue.stop() }

        val resultado = StringRequest(
            Request.Method.GET, url,
            Response.Listener<String> { response ->

                val respuesta = response.toString()

                // The parsed object is thrown away. Parsing serves only as a check that the body
                // is a JSON object; any failure shows a message and skips the preference update.
                try {

                    JSONObject(respuesta)

                } catch (e: Exception) {

                    toast("Erro gardando a falta, téntao de novo")
                    return@Listener

                }

                // Keeps faltas_alumno in the same "FALTA" or empty form that carga_datos compares
                // against.
                if (alumno_falta == "falta") {
                    PreferenceManager.getDefaultSharedPreferences(this).edit()
                        .putString("faltas_alumno", "FALTA").apply()
                } else {
                    PreferenceManager.getDefaultSharedPreferences(this).edit()
                        .putString("faltas_alumno", "").apply()
                }

            },
            Response.ErrorListener { error ->
                toast("Non se recuperaron as datos, tes conexión a internet (gardar falta)")
            }
        )

        queue.add(resultado)

    }

    /**
     * Same flow as marca_faltas, but for the delay flag. It uses the xestion_retraso_app action
     * and writes faltas_retraso_alumno.
     */
    fun marca_faltas_retraso(alumno_falta: String) {

        val id_usuario_control =
            PreferenceManager.getDefaultSharedPreferences(this).getString("id_usuario_control", "")
        val contrasinal_control =
            PreferenceManager.getDefaultSharedPreferences(this).getString("contrasinal_control", "")
        val usuario_control =
            PreferenceManager.getDefaultSharedPreferences(this).getString("usuario_control", "")
        val id_cartafol =
            PreferenceManager.getDefaultSharedPreferences(this).getString("id_cartafol", "")
        val id_dia_actual =
            PreferenceManager.getDefaultSharedPreferences(this).getString("id_dia_actual", "")
        val nome_alumno =
            PreferenceManager.getDefaultSharedPreferences(this).getString("nome_alumno", "")
        val foto_alumno =
            PreferenceManager.getDefaultSharedPreferences(this).getString("foto_alumno", "")
        val nacemento_alumno =
            PreferenceManager.getDefaultSharedPreferences(this).getString("nacemento_alumno", "")
        val id_alumno =
            PreferenceManager.getDefaultSharedPreferences(this).getString("id_alumno", "")
        val faltas_alumno =
            PreferenceManager.getDefaultSharedPreferences(this).getString("faltas_alumno", "")

        val ahora = LocalDateTime.now()
        val dia = ahora.format(DateTimeFormatter.ofPattern("d"))
        val mes_formato = ahora.format(DateTimeFormatter.ofPattern("M"))
        val anho = ahora.format(DateTimeFormatter.ofPattern("yyyy"))
        val fecha = dia + "/" + mes_formato + "/" + anho


        // The query parameters are the same as in marca_faltas; only the accion value differs.
        val url =
            servidor(this) + "/software/online/programame_udis/API/operacions_watch.php?accion=xestion_retraso_app&sistema=android&jsoncallback=lista&id_alumno=${Uri.encode(id_alumno)}&fecha=$fecha&id_cartafol=${Uri.encode(id_cartafol)}&usuario_control=${Uri.encode(usuario_control)}&contrasinal_control=${Uri.encode(contrasinal_control)}&que=$alumno_falta"

        val queue = Volley.newRequestQueue(this)
        queue.addRequestFinishedListener<String> { queue.stop() }

        val resultado = StringRequest(
            Request.Method.GET, url,
            Response.Listener<String> { response ->

                val respuesta = response.toString()

                try {

                    JSONObject(respuesta)

                } catch (e: Exception) {

                    toast("Erro gardando a falta, téntao de novo")
                    return@Listener
                }

                // Writes the stored value that carga_datos checks to set switch_falta_retraso the
                // next time the screen opens.
                if (alumno_falta == "falta") {
                    PreferenceManager.getDefaultSharedPreferences(this).edit()
                        .putString("faltas_retraso_alumno", "FALTA").apply()

                } else {
                    PreferenceManager.getDefaultSharedPreferences(this).edit()
                        .putString("faltas_retraso_alumno", "").apply()
                }

            },
            Response.ErrorListener { error ->
                toast("Non se recuperaron as datos, tes conexión a internet (gardar falta)")
            }
        )

        queue.add(resultado)

}


}
