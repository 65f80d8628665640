/*
 * Shows one week's entries fetched from the server as a scrollable list of cards. cargar_datos
 * reads the stored session and week from default shared preferences, builds a GET URL and sends it
 * through Volley. The response listener parses the "lista" array, inflates one molde layout per
 * entry into contenedor_diario, then appends a spacer. Cards for weekdays with a specific hour get
 * a click handler that stores the entry in preferences and opens ver_un_dia. A deferred task
 * scrolls once to the first card whose day matches today.
 */
package net.torvavex.progrmame_udis_watch

import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.preference.PreferenceManager
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.NestedScrollView
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import java.util.Calendar
import kotlinx.android.synthetic.main.activity_diario2.*
import org.json.JSONObject
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.toast

/**
 * Activity hosting the week list; its state lives only in preferences and in the views that
 * cargar_datos builds.
 */
class diario : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_diario2)

        cargar_datos()

        boton_volver_diario.setOnClickListener {
            finish()
        }

        // Finishing and restarting gives a fresh activity, so onCreate runs cargar_datos on an
        // empty container instead of appending a second set of cards to this one.
        boton_recargar_diario.setOnClickListener {
            finish()
            startActivity<diario>() //activity diario
        }

        boton_engadir_a_aprazados.setOnClickListener {
            startActivity<dia_engadir_aprazados>()
        }
    }


    /**
     * Called once from onCreate; the request is asynchronous, so this returns before any card
     * exists, and the views are filled in later by the Volley listener.
     */
    fun cargar_datos() {

        //Código de conexión web
        val automatico = PreferenceManager.getDefaultSharedPreferences(this).getString("automatico", "")
        // Placeholder until the response listener replaces it with nome_semana; on a network error
        // it stays, because the error listener only shows a toast.
        texto_info_diario.setText("Cargando datos...")
        var id_usuario_control = PreferenceManager.getDefaultSharedPreferences(this).getString("id_usuario_control", "")
        var contrasinal_control = PreferenceManager.getDefaultSharedPreferences(this).getString("contrasinal_control", "")
        var usuario_control = PreferenceManager.getDefaultSharedPreferences(this).getString("usuario_control", "")
        var id_semana = PreferenceManager.getDefaultSharedPreferences(this).getString("id_semana", "")
        var etapa = PreferenceManager.getDefaultSharedPreferences(this).getString("etapa", "")
        var nome_semana = PreferenceManager.getDefaultSharedPreferences(this).getString("nome_semana", "")
        var id_cartafol = PreferenceManager.getDefaultSharedPreferences(this).getString("id_cartafol", "")
        // Maps the device's current weekday to strings compared against each item's dia field; on
        // Saturday and Sunday nothing is assigned, so no card triggers the scroll.
        var dia_semana = Calendar.getInstance().get(Calendar.DAY_OF_WEEK)
        var dia_semana_cadea = ""
        if (dia_semana == Calendar.MONDAY) dia_semana_cadea = "luns"
        if (dia_semana == Calendar.TUESDAY) dia_semana_cadea = "martes"
        if (dia_semana == Calendar.WEDNESDAY) dia_semana_cadea = "mércores"
        if (dia_semana == Calendar.THURSDAY) dia_semana_cadea = "xoves"
        if (dia_semana == Calendar.FRIDAY) dia_semana_cadea = "venres"
        // Shared by every scroll task posted in the loop: the first matching task sets it to "si",
        // so later matching cards do not scroll again.
        var ir_ao_da_hoxe = "non"
        var posicion: Float = 0.0F

        // Each parameter value goes through Uri.encode, so characters such as & or spaces in
        // stored values cannot split the query string.
        val datos = servidor(this) + "/software/online/programame_udis/API/operacions_watch.php?usuario_control=${Uri.encode(usuario_control)}&contrasinal_control=${Uri.encode(contrasinal_control)}&accion=ver_unha_semana_app_watch&sistema=android&id_cartafol=${Uri.encode(id_cartafol)}&id_semana=${Uri.encode(id_semana)}&id_usuario=${Uri.encode(id_usuario_control)}&etapa=${Uri.encode(etapa)}&automatico=${Uri.encode(automatico)}"

        var consulta2 = StringRequest(
            Request.Method.GET,
            datos,
            Response.Listener<String> { response ->

                var respuesta = response.toString()

                //pinta elementos de builder_lista y asigna valores
                texto_info_diario.setText(nome_semana)

                //comproba se a resposta é un JSON válido. Se non o é, coge así un array de 0 elementos
                var respuesta_array = "{\"lista\":[]}"
                // The JSONObject is built here only as a validity test; on any parse failure
                // respuesta_array keeps the literal with an empty lista, so the loop adds no
                // cards.
                try {
                    JSONObject(respuesta)
                    respuesta_array = respuesta
                } catch (e: Exception) {
                    //mantén este array baleiro
                }

                // A valid JSON object that lacks a "lista" key still makes getJSONArray throw
                // here.
                val jsonResponse = JSONObject(respuesta_array)
                val lista_diario = jsonResponse.getJSONArray("lista")

                var numero_datos = lista_diario.length() - 1
                if (numero_datos == 0) numero_datos = 1 //para o caso de un só obxecto na lista

                for (marcador in 0..numero_datos-1) {
                    var item = lista_diario.getJSONObject(marcador)
                    // get throws if the item lacks the key; toString turns a JSON null into the
                    // text "null".
                    val sen_clase = item.get("sen_clase").toString()
                    val exercicio = item.get("exercicio").toString()
                    val id_dia = item.get("id_dia").toString()
                    val dia = item.get("dia").toString()
                    var hora = item.get("hora").toString()
                    if (hora == "corona") hora = "todo o día"
                    if (hora == "celebracion") hora = "todo o día"
                    val nome_semana = item.get("nome_semana").toString()

                    var texto = ""
                    // texto is what this card's click listener stores; it holds the same value
                    // shown in molde_texto_centro below.
                    if (sen_clase == "") texto = exercicio else texto = sen_clase

                    // Inflated without a parent, so the layout parameters are supplied in code
                    // just after.
                    var molde_capa = layoutInflater.inflate(R.layout.molde, null)
                    molde_capa.setLayoutParams(LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    val params = molde_capa.getLayoutParams() as LinearLayout.LayoutParams
                    params.setMargins(40, 10, 40, 10);
                    molde_capa.setLayoutParams(params)

                    molde_capa.findViewById<ConstraintLayout>(R.id.molde_base).setBackgroundColor(Color.parseColor("#343335"))
                    molde_capa.findViewById<TextView>(R.id.molde_texto_centro).setTextColor(Color.parseColor("#FFFFFF"))
                    // Entries with a sen_clase value override the centre colour set on the line
                    // above.
                    if (sen_clase != "") molde_capa.findViewById<TextView>(R.id.molde_texto_centro).setTextColor(Color.parseColor("#8a8a8a"))
                    molde_capa.setBackgroundResource(R.drawable.boton_cadrado_esquinas_redondeadas)

                    molde_capa.findViewById<TextView>(R.id.molde_texto_arriba_izquierda).setText(dia)
                    molde_capa.findViewById<TextView>(R.id.molde_texto_arriba_izquierda).setTextColor(Color.parseColor("#ED5F93"))

                    molde_capa.findViewById<TextView>(R.id.molde_texto_arriba_derecha).setText(hora)
                    molde_capa.findViewById<TextView>(R.id.molde_texto_arriba_derecha).setTextColor(Color.parseColor("#C0CA33"))

                    molde_capa.findViewById<TextView>(R.id.molde_texto_arriba_derecha).setVisibility(View.VISIBLE)

                    if (sen_clase == "") molde_capa.findViewById<TextView>(R.id.molde_texto_centro).setText(exercicio)
                    if (sen_clase != "") molde_capa.findViewById<TextView>(R.id.molde_texto_centro).setText(sen_clase)

                    molde_capa.findViewById<TextView>(R.id.molde_texto_abaixo_dereita).setText("")
                    molde_capa.findViewById<TextView>(R.id.molde_texto_abaixo_dereita).setTextColor(Color.parseColor("#1FB3FB")) //color

                    molde_capa.findViewById<ImageView>(R.id.molde_imagen_abajo).setVisibility(View.GONE)

                    // Set again on every item, so the header ends up with the nome_semana of the
                    // last item processed, not the preference value read earlier.
                    texto_info_diario.setText(nome_semana)

                    //só os días lectivos con hora concreta abren o detalle
                    if (dia != "sábado" && dia != "domingo" && dia != "mover" && hora != "todo o día") {

                        // The listener captures this iteration's texto, dia, hora and id_dia, so
                        // each card stores its own entry.
                        molde_capa.setOnClickListener {
                            val edit1 = PreferenceManager.getDefaultSharedPreferences(this).edit()
                            edit1.putString("texto_diario_actual", texto);
                            edit1.putString("dia_diario_actual", dia);
                            edit1.putString("hora_diario_actual", hora);
                            edit1.putString("id_dia_actual", id_dia);
                            edit1.apply()
                            // The values are written before finish and startActivity, and apply
                            // updates the in-memory preferences at once, so ver_un_dia can read
                            // them as soon as it starts.
                            finish()
                            startActivity<ver_un_dia>() //ver día e modificar obxecto
                        }

                    }

                    // Cards are appended in the order of the JSON array.
                    var layout_padre = findViewById<LinearLayout>(R.id.contenedor_diario)
                    layout_padre.addView(molde_capa)

                    //despraza o scroll ata o día de hoxe unha soa vez
                    Handler().postDelayed({
                        // Runs after the listener has returned. molde_capa.y is read then rather
                        // than when the card is added, because a just-added view has no position
                        // until its container lays it out. The scroll targets 100 px above the
                        // card, over 100 ms.
                        if (dia == dia_semana_cadea && ir_ao_da_hoxe == "non") {
                            posicion = molde_capa.y
                            val scrollView = findViewById<NestedScrollView>(R.id.scrollview_diario)
                            scrollView.smoothScrollTo(0,posicion.toInt()-100, 100)
                            ir_ao_da_hoxe = "si"
                        }
                    }, 1)


                } //remata for

                //espazo final
                var espazo_final = View(this)
                // An empty view whose 70-pixel bottom margin leaves room below the last card.
                espazo_final.setLayoutParams(LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                var parametros = espazo_final.getLayoutParams() as LinearLayout.LayoutParams
                parametros.setMargins(40, 10, 40, 70);
                espazo_final.setLayoutParams(parametros)
                var layout_madre = findViewById<LinearLayout>(R.id.contenedor_diario)
                layout_madre.addView(espazo_final)


            },
            Response.ErrorListener { response ->
                    toast("Non se recuperaron as datos, tes conexión a internet")
            }
        )//REMATA VOLLEY

        // A new queue is created for every load.
        val queue = Volley.newRequestQueue(this)
        // Registered before add, so the queue stops as soon as this single request finishes,
        // whether it succeeds or fails.
        queue.addRequestFinishedListener<String> { queue.stop() }
        queue.add(consulta2)

    }
}
