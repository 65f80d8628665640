/*
 * Fetches a group's student list from a remote API and shows each student as a tappable card.
 * onCreate sets the layout and calls cargar_datos. cargar_datos reads the login and group
 * selection from the default shared preferences, builds a GET URL from URL-encoded values and
 * sends it through a one-off Volley queue. The success listener parses the "lista" array and
 * inflates molde_grupo cards into contenedor_grupo. Tapping a card stores that student's fields
 * under shared-preference keys and replaces this screen with ver_alumno, so data passes between
 * screens through preferences.
 */
package net.torvavex.progrmame_udis_watch

import android.graphics.Color
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.View
import android.widget.Button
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
import de.hdodenhof.circleimageview.CircleImageView
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.toast
import org.json.JSONObject
import java.net.URLEncoder

class grupo : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before cargar_datos, because that method looks up
        // texto_info_grupo and the card container by id.
        setContentView(R.layout.activity_grupo)

        cargar_datos()

        val volve_grupo : Button = findViewById<Button>(R.id.boton_volver_grupo)
        volve_grupo.setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                finish()
            }
        })

        val boton_recargar : ImageView = findViewById<ImageView>(R.id.boton_recargar_grupo)
        boton_recargar.setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                // Reloading finishes this instance and starts a fresh one, so onCreate runs again
                // and a new request fills an empty container instead of adding cards after the old
                // ones.
                finish()
                startActivity<grupo>()
            }
        })
    }

    fun cargar_datos(){

        val texto_estado : TextView = findViewById<TextView>(R.id.texto_info_grupo)
        texto_estado.setText("Cargando datos...")

        // Missing keys fall back to an empty string, and codificar turns a null into an empty
        // string, so the URL always carries every parameter even when nothing is stored.
        val id_usuario = PreferenceManager.getDefaultSharedPreferences(this@grupo).getString("id_usuario_control", "")
        val contrasinal_control = PreferenceManager.getDefaultSharedPreferences(this@grupo).getString("contrasinal_control", "")
        val usuario_control = PreferenceManager.getDefaultSharedPreferences(this@grupo).getString("usuario_control", "")
        val id_semana = PreferenceManager.getDefaultSharedPreferences(this@grupo).getString("id_semana", "")
        val etapa = PreferenceManager.getDefaultSharedPreferences(this@grupo).getString("etapa", "")
        val nome_semana = PreferenceManager.getDefaultSharedPreferences(this@grupo).getString("nome_semana", "")
        val grupo = PreferenceManager.getDefaultSharedPreferences(this@grupo).getString("grupo", "")


        // Each value goes through codificar, so characters such as & or spaces in the password or
        // group name are escaped and cannot split the query string.
        var url_lista = servidor(this) + "/software/online/programame_udis/" +
                "API/operacions_watch.php?" +
                "usuario_control=" + codificar(usuario_control) + "" +
                "&contrasinal_control=" + codificar(contrasinal_control) + "" +
                "&accion=ver_grupo_watch" +
                "&sistema=android&jsoncallback=lista&grupo=" + codificar(grupo) + ""  +
                "&id_usuario=" + codificar(id_usuario) + "&etapa=" + codificar(etapa)


        // A new queue is made on each call and stopped once its request finishes, so its worker
        // threads do not stay running after this single fetch.
        val queue = Volley.newRequestQueue(this)
        queue.addRequestFinishedListener<String> { queue.stop() }
        val stringRequest = StringRequest(Request.Method.GET, url_lista,
            Response.Listener { response ->
                var respuesta: String = response.toString()

                val texto_estado : TextView = findViewById<TextView>(R.id.texto_info_grupo)
                // The status text changes from the loading message only on success; on a network
                // error it stays at "Cargando datos..." and a toast is shown instead.
                texto_estado.setText("Grupo elexido no smartphone: " +  grupo)


                // Respostas neste estilo
                // {"lista":[{"nome_alumno":"...","id_alumno":"30","id_clase":"3",
                // "estado_actividade_alumno":"AUSENTE","id_usuario":"3","foto_alumno":"https:\/\/...jpg","faltas_alumno":"1"},

                try {
                    // A body that is not a JSON object is replaced by an empty list, so the parse
                    // below does not throw and no cards are drawn.
                    JSONObject(respuesta)
                } catch (e: Exception) {
                    respuesta = "{\"lista\":[]}"
                }

                val array_objetos = JSONObject(respuesta).getJSONArray("lista")

                var numero_alumnos : Int = array_objetos.length()-1

                if(numero_alumnos==0){
                    numero_alumnos = 1
                }

                for (i in 0..(numero_alumnos - 1)) {

                    val datos = array_objetos.getJSONObject(i)

                    // Id do alumno ao que lle falta
                    val id_alumno = (datos.get("id_alumno")).toString()
                    val nome_aluno = (datos.get("nome_alumno")).toString()
                    val foto_usuario = (datos.get("foto_alumno")).toString()
                    // JSONObject.get throws when a key is absent, so every drawn entry must carry
                    // all six fields or the listener stops with an exception.
                    val estado_faltas_retraso = (datos.get("faltas_retraso_alumno")).toString()
                    val veces_faltadas = (datos.get("faltas_alumno")).toString()
                    val nacemento_aluno = (datos.get("nacemento_alumno")).toString()


                    // Inflo un molde
                     // Inflating with a null parent drops the root's XML layout params, so the
                     // width, height and margins are set by hand further down.
                     val vista_molde = layoutInflater.inflate(R.layout.molde_grupo,null)



                    // Defino a posción e os colores de todos os datos
                    var estado_faltas_alumno = ""
                    val parametros2 = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT)
                    // setMargins takes pixels, so these 40 and 10 margins are not scaled by screen
                    // density.
                    parametros2.setMargins(40, 10, 40, 10)
                    vista_molde.setLayoutParams(parametros2)

                    val contedor_molde : ConstraintLayout = vista_molde.findViewById<ConstraintLayout>(R.id.molde_base_grupo)
                    contedor_molde.setBackgroundColor(Color.parseColor("#343335"))

                    val texto_central : TextView = vista_molde.findViewById<TextView>(R.id.molde_grupo_texto_centro)
                    texto_central.setTextColor(Color.parseColor("#FFFFFF"))

                    vista_molde.setBackgroundResource(R.drawable.boton_cadrado_esquinas_redondeadas)

                    // Only the exact value "FALTA" adds a suffix. With faltas_alumno "1" and
                    // faltas_retraso_alumno "FALTA", the lower-right text reads "1 RETRASO"; any
                    // other value leaves just "1".
                    if(estado_faltas_retraso.equals("FALTA")){ estado_faltas_alumno = " RETRASO" }

                    texto_central.setText(nome_aluno)

                    val texto_abaixo_dereita : TextView = vista_molde.findViewById<TextView>(R.id.molde_grupo_texto_abaixo_dereita)
                    texto_abaixo_dereita.setText(veces_faltadas+estado_faltas_alumno)

                    val imaxe_foto : CircleImageView = vista_molde.findViewById<CircleImageView>(R.id.molde_grupo_foto)
                    // Picasso loads the photo URL in the background, so the card shows no image
                    // until the download completes.
                    Picasso.get().load(foto_usuario).into(imaxe_foto)



                    // Se se fai clic és no botón ...
                    vista_molde.setOnClickListener(object : View.OnClickListener {
                        // The values used here were captured from this iteration's entry, so each
                        // card stores its own student's data.
                        override fun onClick(p0: View?) {

                            // apply updates the in-memory preferences at once and writes to disk
                            // in the background, so the screen started next can read these keys
                            // straight away.
                            PreferenceManager.getDefaultSharedPreferences(this@grupo).edit()
                                .putString("nome_alumno", nome_aluno)
                                .putString("id_alumno", id_alumno)
                                .putString("faltas_alumno", veces_faltadas)
                                .putString("foto_alumno", foto_usuario)
                                .putString("faltas_retraso_alumno", estado_faltas_retraso)
                                .putString("nacemento_alumno", nacemento_aluno).apply()


                            // Mudo de paxina
                            finish()
                            // Finishing first removes this list from the back stack, so pressing
                            // back from ver_alumno does not return here.
                            startActivity<ver_alumno>()
                        }
                    })



                    val contedor_xeral : LinearLayout = this@grupo.findViewById<LinearLayout>(R.id.contenedor_grupo)
                    // Cards are appended in array order below any views already in the container.
                    contedor_xeral.addView(vista_molde)


                }// Fin For

                val linearLayout : LinearLayout = this@grupo.findViewById<LinearLayout>(R.id.contenedor_grupo)

                //divisor
                val vista = View(this@grupo)
                // The divider has no content and wraps to zero height, so it acts only as a
                // spacer; its 70-pixel bottom margin leaves room below the last card.
                val parametros2 = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
                parametros2.setMargins(40, 10, 40, 70)
                vista.setLayoutParams(parametros2)

                linearLayout.addView(vista)




            },
            Response.ErrorListener { error ->

                toast("Non se recuperaron as datos, tes conexión a internet")


            })

        // The request runs off the main thread, but Volley delivers both listeners on the main
        // thread, which is why they can change views directly.
        queue.add(stringRequest)
    }

    private fun codificar(valor: String?): String {
        // A null value becomes an empty parameter. Encoding is form-style UTF-8, so "a b&c"
        // becomes "a+b%26c".
        return URLEncoder.encode(valor ?: "", "UTF-8")
    }
}
