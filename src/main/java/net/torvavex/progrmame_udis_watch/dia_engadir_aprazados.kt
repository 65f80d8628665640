/*
 * Lets the user add a typed or dictated text entry to the server's aprazados list for a chosen
 * weekday and session slot. onCreate wires the controls: the slot button opens a dialog whose
 * choice is written back onto that button's label, and both the add button and the keyboard's Done
 * action pass the field text to engadir. engadir reads stored credentials and ids from default
 * shared preferences, turns the button label into a day id and sends one Volley GET request. The
 * reply decides whether the screen closes with a success confirmation or the form is restored.
 */
package net.torvavex.progrmame_udis_watch

import android.content.Intent
import android.os.Bundle
import android.preference.PreferenceManager
import android.app.AlertDialog
import android.content.DialogInterface
import android.net.Uri
import android.speech.RecognizerIntent
import android.support.wearable.activity.ConfirmationActivity
import android.view.KeyEvent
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
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.toast
import org.json.JSONObject
import java.net.URLEncoder

class dia_engadir_aprazados : AppCompatActivity() {
    /**
     * Request code shared by voz_aprazados and onActivityResult; both must use the same value for
     * dictated text to reach engadir.
     */
    private var SPEECH_REQUEST_CODE = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dia_engadir_aprazados)

        val boton_volver = findViewById(R.id.boton_volver_engadir) as Button
        boton_volver.setOnClickListener {
            // Closes this screen and opens diario in its place.
            finish()
            startActivity<diario>()
        }

        var boton_engadir = findViewById(R.id.boton_engadir) as Button
        boton_engadir.setOnClickListener {
            engadir((findViewById(R.id.input_engadir_aprazados) as EditText).text.toString())
        }

        var boton_voz = findViewById(R.id.boton_dictar_diario) as ImageView
        boton_voz.setOnClickListener {
            voz_aprazados()
        }

        val boton_hora = findViewById(R.id.boton_escolle_hora) as Button
        boton_hora.setOnClickListener {
            val sp = PreferenceManager.getDefaultSharedPreferences(this)
            val sesions = sp.getString("sesions", "")
            // 'sesions' must hold an integer string; its value sets how many slots each weekday
            // gets.
            val numsesions = Integer.parseInt(sesions!!)
            val horas_escolle = ArrayList<String>()
            // Slots are listed weekday by weekday, so with 3 sessions the 15 items run luns 1ª to
            // luns 3ª, then martes 1ª and so on; picking index 4 gives martes 2ª.
            for (i in 1..numsesions) {
                horas_escolle.add("luns $i" + "ª")
            }
            for (i in 1..numsesions) {
                horas_escolle.add("martes $i" + "ª")
            }
            for (i in 1..numsesions) {
                horas_escolle.add("mércores $i" + "ª")
            }
            for (i in 1..numsesions) {
                horas_escolle.add("xoves $i" + "ª")
            }
            for (i in 1..numsesions) {
                horas_escolle.add("venres $i" + "ª")
            }
            val items = horas_escolle.toTypedArray()

            val builder: AlertDialog.Builder = AlertDialog.Builder(this)
            builder.setTitle("Escolle o día e a hora")
            builder.setItems(items, DialogInterface.OnClickListener { dialog, which ->
                val item = items[which]
                val s = findViewById(R.id.boton_escolle_hora) as Button
                // The chosen label is kept only as the button text, which engadir later reads back
                // as the slot.
                s.text = item
            })
            // Cancel does nothing, so the previous label stays in place.
            builder.setNegativeButton("Cancelar", DialogInterface.OnClickListener { dialog, which ->

            })
            val dialog = builder.create()
            dialog.show()

        }

        var campo = findViewById(R.id.input_engadir_aprazados) as EditText
        campo.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(view: TextView?, accion: Int, event: KeyEvent?): Boolean {

                // Only the Done action submits; returning false lets the system still handle the
                // action as usual.
                if ((accion) == EditorInfo.IME_ACTION_DONE) {
                    engadir(campo.text.toString())
                }
                return false

            }
        })

    }

    /**
     * Shows a saving confirmation and hides the input before the request, so the screen shows work
     * in progress until a response listener restores it.
     */
    fun engadir(texto: String) {

        val intent_put: Intent = Intent(this, ConfirmationActivity::class.java)
        intent_put.putExtra(ConfirmationActivity.EXTRA_MESSAGE, "gardando...")
        startActivity(intent_put)
        val boton = findViewById(R.id.boton_engadir) as Button
        boton.setText("engadindo...")

        val sharedPreference = PreferenceManager.getDefaultSharedPreferences(this)
        val id_usuario = sharedPreference.getString("id_usuario_control", "")
        val contrasinal_control = sharedPreference.getString("contrasinal_control", "")
        val usuario_control = sharedPreference.getString("usuario_control", "")
        val id_cartafol = sharedPreference.getString("id_cartafol", "")
        val id_diario = sharedPreference.getString("id_dia_actual", "")
        val etapa = sharedPreference.getString("etapa", "")

        (findViewById(R.id.input_engadir_aprazados) as EditText).visibility = View.GONE

        // Turn the chosen label (e.g. "mércores 2ª") into the server's day id ("mercores_2")
        val boton_hora = findViewById(R.id.boton_escolle_hora) as Button
        var day_hour = boton_hora.text.toString()
        day_hour = day_hour.replace("mércores", "mercores")
        day_hour = day_hour.replace(" ", "_")
        day_hour = day_hour.replace("ª", "")

        // The replacements above turn a label of "Luns á 1ª" into "Luns_á_1", so that exact value
        // is mapped to the first Monday slot.
        if (day_hour.equals("Luns_á_1"))
            day_hour="luns_1";


        // The entry text is URL-encoded as UTF-8 and sent as exercicio, with id_semana fixed to
        // aprazados; day_hour is appended as built above.
        var urljson = servidor(this) + "/software/online/programame_udis/API/operacions_watch.php?" + "usuario_control=" + Uri.encode(usuario_control) + "&contrasinal_control=" + Uri.encode(contrasinal_control) + "&sistema=android&jsocallback=curso&accion=engadir_diario_app&id_cartafol=" + Uri.encode(id_cartafol) + "&id_usuario=" + Uri.encode(id_usuario) + "&exercicio=" + URLEncoder.encode(texto, "UTF-8") + "&id_semana=aprazados&id_dia=" + day_hour + "&etapa=" + Uri.encode(etapa)
        val queue = Volley.newRequestQueue(this)
        // Each call makes its own queue, which is stopped once its request finishes.
        queue.addRequestFinishedListener<String> { queue.stop() }
        val objrequest = StringRequest(Request.Method.GET, urljson, Response.Listener<String> { response ->
            var strResp = response.toString()

            // Any reply that parses as a JSON object counts as success and its content is not read
            // further; otherwise the button label and input are restored so the user can retry.
            try {
                JSONObject(strResp)
            } catch (e: Exception) {
                toast("Erro recuperando os datos, téntao nuns segundos")
                boton.setText("Engadir a aprazados")
                (findViewById(R.id.input_engadir_aprazados) as EditText).visibility = View.VISIBLE
                return@Listener
            }

            val anim_intent: Intent = Intent(this, ConfirmationActivity::class.java)
            anim_intent.putExtra(ConfirmationActivity.EXTRA_ANIMATION_TYPE,
                    ConfirmationActivity.SUCCESS_ANIMATION)
            anim_intent.putExtra(ConfirmationActivity.EXTRA_MESSAGE, "Engadido a aprazados")
            // On success the activity closes and the success animation is shown in its place.
            finish()
            startActivity(anim_intent)

            val boton = findViewById(R.id.boton_engadir) as Button
            boton.setText("Engadir a aprazados")
            (findViewById(R.id.input_engadir_aprazados) as EditText).visibility = View.VISIBLE

        }, Response.ErrorListener { error ->
            toast("Non se recuperaron as datos, tes conexión a internet (sincronizar)")
            // Network or server errors restore the button label and the input the same way as a
            // parse failure.
            val boton = findViewById(R.id.boton_engadir) as Button
            boton.setText("Engadir a aprazados")
            (findViewById(R.id.input_engadir_aprazados) as EditText).visibility = View.VISIBLE
        })
        queue.add(objrequest)
        // The field is cleared right after queuing; the text is already in the URL, so the request
        // is unaffected, but after a failure the text has to be entered again.
        var campo_escribir = findViewById(R.id.input_engadir_aprazados) as EditText
        campo_escribir.text.clear()

    }

    private fun voz_aprazados() {

        // Free-form recognition; the transcription comes back through onActivityResult.
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        startActivityForResult(intent, SPEECH_REQUEST_CODE)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only successful results for this request code are used, and only the first transcription
        // in the list is submitted.
        if (requestCode == SPEECH_REQUEST_CODE && resultCode == RESULT_OK) {
            val res = data!!.getStringArrayListExtra(
                    RecognizerIntent.EXTRA_RESULTS)

            engadir(res?.get(0).toString())
        }
        super.onActivityResult(requestCode, resultCode, data)

    }



}
