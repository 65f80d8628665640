/*
 * Sends a short note about a student to the server, as an anecdote or as a meeting depending on
 * the "que" preference, from typed or dictated text. Typing and then pressing the button or the
 * keyboard's Done action, or finishing speech recognition, all lead to engadir_anecdota_reunion.
 * That method builds a GET URL from identifiers kept in the default shared preferences and sends
 * it through Volley. A reply that parses as JSON finishes the screen, returns to ver_alumno and
 * shows a success confirmation. A reply that does not parse, or a network error, shows a toast and
 * restores the button label and the input field.
 */
package net.torvavex.progrmame_udis_watch

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.preference.PreferenceManager
import android.speech.RecognizerIntent
import android.support.wearable.activity.ConfirmationActivity
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley

import java.net.URLEncoder

import org.jetbrains.anko.startActivity
import org.jetbrains.anko.toast
import org.json.JSONObject

class nova_anecdota_reunion : AppCompatActivity() {

    /**
     * Matches the speech recognizer's result in onActivityResult; the value only has to be the
     * same in both places.
     */
    private val SPEECH_REQUEST_CODE = 0
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_nova_anecdota_reunion)

        // Closes this screen and opens ver_alumno again.
        val boton = findViewById(R.id.boton_volver_engadir_anecdota) as Button
        boton.setOnClickListener {
            finish()
            startActivity<ver_alumno>()
        }

        val pref = PreferenceManager.getDefaultSharedPreferences(this)
        // The same "que" value later chooses the server action and rebuilds the button label
        // "Engadir " + que.
        var que = pref.getString("que", "")

        val texto_engadir_anecdota = findViewById(R.id.texto_engadir_anecdota) as TextView

        texto_engadir_anecdota.text = que


        val boton_engadir_anecdota = findViewById(R.id.boton_engadir_anecdota) as Button
        boton_engadir_anecdota.setOnClickListener({
            // The input is read at click time, so whatever is in the field at that moment is sent.
            engadir_anecdota_reunion((findViewById(R.id.input_engadir_anecdota) as EditText).text.toString())
        })

        (findViewById(R.id.boton_dictar) as ImageView).setOnClickListener {
            voz()
        }
        //permitimos poñer intro no teclado para que funcione
        val input_editext = findViewById(R.id.input_engadir_anecdota) as EditText
        input_editext.setOnEditorActionListener { view, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                engadir_anecdota_reunion(input_editext.text.toString())
            }
            // Returning false lets the editor keep its default handling of the action after the
            // note is submitted.
            false
        }


    }

    /**
     * Shows a "saving" confirmation at once, hides the input, builds the URL and queues one
     * request, then clears the input before any reply arrives, so a failed send leaves the field
     * empty.
     */
    fun engadir_anecdota_reunion(texto:String) {
        val intent = Intent(this, ConfirmationActivity::class.java)
        intent.putExtra(ConfirmationActivity.EXTRA_MESSAGE, "gardando...")
        this.startActivity(intent)
        //comunicación co servidor
        val boton_engadir_anecdota = findViewById(R.id.boton_engadir_anecdota) as Button
        boton_engadir_anecdota.text = "engadindo..."
        var preferencias = PreferenceManager.getDefaultSharedPreferences(this)
        // Keys that are missing read as empty strings, so the URL still builds, with empty
        // parameters.
        val id_usuario_control = preferencias.getString("id_usuario_control", "")
        val contrasinal_control = preferencias.getString("contrasinal_control", "")
        val usuario_control = preferencias.getString("usuario_control", "")
        var id_cartafol = preferencias.getString("id_cartafol", "")
        val id_dia_actual = preferencias.getString("id_dia_actual", "")
        val etapa = preferencias.getString("etapa", "")
        val que = preferencias.getString("que", "")
        val grupo = preferencias.getString("grupo", "")
        val nome_alumno = preferencias.getString("nome_alumno", "")
        val foto_alumno = preferencias.getString("foto_alumno", "")
        val nacemento_alumno = preferencias.getString("nacemento_alumno", "")
        val id_alumno = preferencias.getString("id_alumno", "")
        val faltas_alumno = preferencias.getString("faltas_alumno", "")
        val entrada_anecdota = findViewById(R.id.input_engadir_anecdota) as EditText
        // Stays hidden while the request is in flight; the success, parse-failure and error paths
        // all make it visible again.
        entrada_anecdota.visibility = View.GONE

        // The note goes through URLEncoder form encoding, so spaces become '+'. For example, "ola
        // mundo" is sent as "ola+mundo".
        var datos = servidor(this) + "/software/online/programame_udis/API/operacions_watch.php?accion=engadir_anecdota&sistema=json&jsoncallback=lista&id_alumno="+Uri.encode(id_alumno)+"&id_usuario="+Uri.encode(id_usuario_control)+"&grupo="+Uri.encode(grupo)+"&id_cartafol="+Uri.encode(id_cartafol)+"&usuario_control="+Uri.encode(usuario_control)+"&contrasinal_control="+Uri.encode(contrasinal_control)+"&anecdota="+URLEncoder.encode(texto, "UTF-8")

        // This is an exact, accented match; any other value, including an empty one, keeps the
        // anecdote URL.
        if (que=="Reunión"){
            datos = servidor(this) + "/software/online/programame_udis/API/operacions_watch.php?accion=engadir_reunion&sistema=json&jsoncallback=lista&id_alumno="+Uri.encode(id_alumno)+"&id_usuario="+Uri.encode(id_usuario_control)+"&grupo="+Uri.encode(grupo)+"&id_cartafol="+Uri.encode(id_cartafol)+"&usuario_control="+Uri.encode(usuario_control)+"&contrasinal_control="+Uri.encode(contrasinal_control)+"&reunion="+URLEncoder.encode(texto, "UTF-8")

        }

        val cola = Volley.newRequestQueue(this)
        // Each call creates its own queue, and this listener stops it once its single request
        // finishes.
        cola.addRequestFinishedListener<String> { cola.stop() }
        val peticion = StringRequest(Request.Method.GET, datos,
                Response.Listener<String> { response ->

                    try { JSONObject(response.toString()) }
                    catch (e: Exception) {
                        toast("Erro recuperando os datos, téntao nuns segundos")
                        boton_engadir_anecdota.text = "Engadir "+que
                        entrada_anecdota.visibility = View.VISIBLE
                        return@Listener
                    }

                    val intent = Intent(this, ConfirmationActivity::class.java)
                    intent.putExtra(
                            ConfirmationActivity.EXTRA_ANIMATION_TYPE,
                            ConfirmationActivity.SUCCESS_ANIMATION)
                    intent.putExtra(ConfirmationActivity.EXTRA_MESSAGE, que+" engadida")

                    // Finishes first, then opens ver_alumno, and starts the confirmation last so
                    // it appears on top.
                    finish()
                    startActivity<ver_alumno>()
                    startActivity(intent)
                    boton_engadir_anecdota.text = "Engadir "+que
                    val entrada_anecdota = findViewById(R.id.input_engadir_anecdota) as EditText
                    entrada_anecdota.visibility = View.VISIBLE

                },
                Response.ErrorListener
                { error ->
                    toast("Non se recuperaron as datos, tes conexión a internet")
                    // Looks up the views again instead of using the captured ones; it restores the
                    // same button and field.
                    val boton_engadir = findViewById(R.id.boton_engadir_anecdota) as Button
                    boton_engadir.text = "Engadir "+que
                    val entrada = findViewById(R.id.input_engadir_anecdota) as EditText
                    entrada.visibility = View.VISIBLE
                })
        cola.add(peticion)

        val ed  = findViewById(R.id.input_engadir_anecdota) as EditText
        ed.getText().clear()
    }
    //fin da comunicación co servidor

    // este método lanza o recoñecemento de voz
    private fun voz() {
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        // The recognizer's answer comes back through onActivityResult under this request code.
        startActivityForResult(intent, SPEECH_REQUEST_CODE)
    }
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A cancelled or failed recognition does not match, so nothing is sent.
        if (requestCode == SPEECH_REQUEST_CODE && resultCode == RESULT_OK) {
            val results = data!!.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
            // EXTRA_RESULTS is ordered by confidence, so index 0 is the best guess; it is sent
            // directly, without being shown in the field.
            val spokenText = results?.get(0)
            engadir_anecdota_reunion(spokenText.toString())

        }
        super.onActivityResult(requestCode, resultCode, data)
    }
}
