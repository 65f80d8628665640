/*
 * Shows the signed-in user's agenda entries as a scrolling list of cards. On creation the activity
 * reads stored credentials and asks the server for the current day's agenda with one Volley GET
 * request. When the response arrives, it inflates one card per entry into the agenda container,
 * then adds a blank spacer. Entries dated today get a light card with dark text, and the others a
 * dark card with light text. The back button closes the screen, and the reload button closes it
 * and starts a fresh instance, so the list is rebuilt from an empty container.
 */
package net.torvavex.progrmame_udis_watch

import android.content.res.ColorStateList
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.squareup.picasso.Picasso
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlinx.android.synthetic.main.activity_axenda.*
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.toast
import org.json.JSONObject

class axenda : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_axenda)

        cargar_datos()

        boton_volver_axenda.setOnClickListener {
            finish()
        }
        // Reloading restarts the activity instead of calling cargar_datos again, because
        // cargar_datos only appends cards and never clears contenedor_axenda; a second call on the
        // same instance would duplicate the list.
        boton_recargar_axenda.setOnClickListener {
            finish()
            startActivity<axenda>()
        }

    }

    /**
     * Starts the request and returns at once, and all list building happens later in the response
     * listener. On a failed request only a toast is shown, and the info text keeps its loading
     * message.
     */
    fun cargar_datos() {

        // USAMOS A VOLLEY PAR AOBTER LOS DATOS EN ONLINE (JSON)

        texto_info_axenda.text = "Cargando datos..."

        // Missing preferences default to an empty string, which is still encoded and sent in the
        // URL.
        var id_conta_android_programame = PreferenceManager.getDefaultSharedPreferences(this).getString("id_usuario_control", "")
        var clave_conta_android_programame = PreferenceManager.getDefaultSharedPreferences(this).getString("contrasinal_control", "")
        var usuario_control = PreferenceManager.getDefaultSharedPreferences(this).getString("usuario_control", "")

        // OBTENEMOS EL DIA ACTUAL
        val momento_actual = LocalDateTime.now()
        // Patterns d and M give no leading zero, so the fifth day of the third month yields 5 and
        // 3; hoxe must match that exact form for the today highlight when the cards are coloured.
        var dia = momento_actual.format(DateTimeFormatter.ofPattern("d")) /* DIA*/
        var mes = momento_actual.format(DateTimeFormatter.ofPattern("M")) /*MES*/
        var ano = momento_actual.format(DateTimeFormatter.ofPattern("yyyy")) /*AÑO*/
        var hoxe = "${dia}/${mes}/${ano}"

        // Only the credential and id values are Uri-encoded; the date parts are plain digits from
        // the formatter and need no encoding.
        var url = servidor(this) + "/software/online/programame_udis/API/operacions_watch.php?" +
                "usuario_control=${Uri.encode(usuario_control)}" +
                "&contrasinal_control=${Uri.encode(clave_conta_android_programame)}" +
                "&accion=un_dia_axenda_watch" +
                "&sistema=android" +
                "&jsoncallback=lista" +
                "&dia=${dia}" +
                "&id_usuario=${Uri.encode(id_conta_android_programame)}" +
                "&mes=${mes}" +
                "&ano=${ano}"


        val queue = Volley.newRequestQueue(this)
        // A new queue is made on each call, so this listener stops it once its single request
        // finishes, whether it succeeded or failed.
        queue.addRequestFinishedListener<String> { queue.stop() }
        val stringRequest = StringRequest(Request.Method.GET, url,
                Response.Listener<String> { response ->

                    var response_limpo = response.toString()
                    texto_info_axenda.text = "Anotacións e citas pendentes"

                    // Se a resposta non é un JSON válido, úsase unha lista baleira
                    try {
                        // This parse only validates the text; the parsed object is discarded and
                        // the text is parsed again below.
                        JSONObject(response_limpo)
                    } catch (e: Exception) {
                        response_limpo = "{\"lista\":[]}"
                    }

                    val jsonObject = JSONObject(response_limpo)
                    val jsonArray = jsonObject.getJSONArray("lista")

                    // Loop bound traced: 4 entries give fin_for 3, so indices 0 to 2 are drawn and
                    // the last entry is not; 1 entry gives 0, raised to 1, so that entry is drawn;
                    // 0 entries give -1 and nothing is drawn.
                    var fin_for = jsonArray.length() - 1

                    if (fin_for == 0) {
                        fin_for = 1
                    }
                    // DESCODIFICAMOS O JSON
                    for (i in 0 until fin_for) {
                        val item = jsonArray.getJSONObject(i)

                        // JSONObject.get throws if a key is absent, so every entry must carry all
                        // of these keys even when a value is empty.
                        var texto = item.get("texto").toString()
                        var dia = item.get("dia").toString()
                        var mes = item.get("mes").toString()
                        var ano = item.get("ano").toString()
                        item.get("aviso").toString()
                        var tipo = item.get("tipo").toString()
                        var antes = item.get("antes").toString()
                        var hora = item.get("hora").toString()


                        // With hora 10:00 and antes 15 the label becomes ( 10:00 15); an empty
                        // antes leaves hora unchanged.
                        if (antes != "") {
                            hora = "( $hora $antes)"
                        }


                        var cadea_dia = "${dia}/${mes}/${ano}"


                        // Crea a vista de cada anotación a partir do molde
                        var vista_molde = layoutInflater.inflate(R.layout.molde, null)

                        //Activa o WIDTH EN CODIGO
                        val parametros = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                        parametros.setMargins(40, 10, 40, 10)
                        // Inflating with a null parent drops the root layout params from the XML,
                        // so the width and the margins, in pixels, are set here instead.
                        vista_molde.layoutParams = parametros


                        // This is a plain string comparison, so a server date written as 05/03
                        // would not match the formatter's 5/3 and the card would stay dark.
                        if (cadea_dia == hoxe) {
                            vista_molde.findViewById<ConstraintLayout>(R.id.molde_base).setBackgroundColor(Color.parseColor("#FFFFFF"))
                            vista_molde.findViewById<ConstraintLayout>(R.id.molde_base).backgroundTintList = ColorStateList.valueOf(Color.parseColor("#FFFFFF"));
                            vista_molde.findViewById<TextView>(R.id.molde_texto_centro).setTextColor(Color.parseColor("#000000"));
                        } else {
                            vista_molde.findViewById<ConstraintLayout>(R.id.molde_base).setBackgroundColor(Color.parseColor("#343335"))
                            vista_molde.findViewById<TextView>(R.id.molde_texto_centro).setTextColor(Color.parseColor("#FFFFFF"));
                        }

                        vista_molde.setBackgroundResource(R.drawable.boton_cadrado_esquinas_redondeadas)
                        vista_molde.findViewById<TextView>(R.id.molde_texto_arriba_izquierda).text = cadea_dia
                        vista_molde.findViewById<TextView>(R.id.molde_texto_arriba_izquierda).setTextColor(Color.parseColor("#1FB3FB"));

                        vista_molde.findViewById<TextView>(R.id.molde_texto_arriba_derecha).text = "derecha"
                        vista_molde.findViewById<TextView>(R.id.molde_texto_arriba_derecha).visibility = View.GONE

                        vista_molde.findViewById<TextView>(R.id.molde_texto_centro).text = texto

                        vista_molde.findViewById<TextView>(R.id.molde_texto_abaixo_dereita).text = hora
                        vista_molde.findViewById<TextView>(R.id.molde_texto_abaixo_dereita).setTextColor(Color.parseColor("#1FB3FB"));

                        // Any other tipo value is passed to Picasso as the location of the image
                        // to load.
                        if (tipo == "anotacion_teclado") {
                            vista_molde.findViewById<ImageView>(R.id.molde_imagen_abajo).visibility = View.GONE
                        } else {
                            Picasso.get().load(tipo).into(vista_molde.findViewById<ImageView>(R.id.molde_imagen_abajo))
                            vista_molde.findViewById<ImageView>(R.id.molde_imagen_abajo).visibility = View.VISIBLE
                        }

                        // Cards are appended in array order below any views already in the
                        // container.
                        findViewById<LinearLayout>(R.id.contenedor_axenda).addView(vista_molde)
                    }

                    // PON UN espazo vacio al final
                    val espazo_final = View(this)
                    // The spacer has no content, so its height is zero and it adds only its
                    // margins, mainly the 70 pixel bottom margin below the last card.
                    val parametros2 = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                    parametros2.setMargins(40, 10, 40, 70)
                    espazo_final.layoutParams = parametros2
                    findViewById<LinearLayout>(R.id.contenedor_axenda).addView(espazo_final)

                },
                Response.ErrorListener { error ->
                    toast("Non se recuperaron as datos, tes conexión a internet")
                })
        // Volley delivers responses on the main thread, so the listeners can change the views
        // directly.
        queue.add(stringRequest)
    }
}
