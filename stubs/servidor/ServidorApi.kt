// Stand-in for the planner's API server and its QR generator, which can't be had here: a small HTTP
// server on 127.0.0.1 that answers every call the watch makes from its own stored state (datos.json,
// then what the calls store). It also plays the phone app's one call: linking the code read from the
// watch's QR code to the teacher (vincular). Used by the tests and the start only.
package servidor

import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.DayOfWeek
import java.time.LocalDate
import java.util.concurrent.CopyOnWriteArrayList
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject

class ServidorApi {

    private val datos = JSONObject(javaClass.getResource("/datos.json")!!.readText())
    private val conta = datos.getJSONObject("conta")
    private val hoxe = LocalDate.now()
    private val dias = listOf("luns", "martes", "mércores", "xoves", "venres", "sábado", "domingo")
    private val vinculados = mutableSetOf<String>()
    private var ultimo_id = 900

    /** The query of every API call received, oldest first. */
    val pedidos = CopyOnWriteArrayList<Map<String, String>>()
    /** The codes whose QR image was asked for, oldest first. */
    val codigos_qr = CopyOnWriteArrayList<String>()

    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val enderezo get() = "http://127.0.0.1:${http.address.port}"

    init {
        http.createContext("/") { intercambio -> synchronized(this) { responder(intercambio) } }
        http.start()
    }

    fun parar() = http.stop(0)

    /** What the phone app does once it has scanned the watch's QR code. */
    @Synchronized
    fun vincular(texto_qr: String) {
        vinculados.add(texto_qr.removePrefix("activarwatch"))
    }

    /** The stored entries of a diary week. */
    @Synchronized
    fun semana(id_semana: String) = entradas(semanas().first { it.getString("id_semana") == id_semana })

    /** The stored pupil, with its absences, lateness and notes. */
    @Synchronized
    fun alumno(id_alumno: String) = alumnos().first { it.getString("id_alumno") == id_alumno }

    private fun responder(intercambio: HttpExchange) {
        val p = (intercambio.requestURI.rawQuery ?: "").split("&").filter { "=" in it }.associate {
            val (clave, valor) = it.split("=", limit = 2)
            URLDecoder.decode(clave, "UTF-8") to URLDecoder.decode(valor, "UTF-8")
        }
        val ruta = intercambio.requestURI.path
        when {
            ruta.startsWith("/imaxes/") -> enviar(intercambio, "image/png", png(imaxe(ruta)))
            ruta == "/software/online/generador_qr/generador.php" -> {
                codigos_qr.add(p["codigo"] ?: "")
                enviar(intercambio, "image/png", png(qr(p["codigo"] ?: "")))
            }
            ruta.startsWith("/software/online/programame_udis/API/") -> {
                pedidos.add(p)
                val lista = JSONArray(accion(p))
                if (lista.length() >= 2) lista.put(JSONObject()) // the API closes longer lists with {}
                enviar(intercambio, "application/json; charset=utf-8", JSONObject().put("lista", lista).toString().toByteArray())
            }
            else -> enviar(intercambio, "text/plain", "non existe".toByteArray(), 404)
        }
    }

    private fun accion(p: Map<String, String>): List<JSONObject> {
        if (p["accion"] == "activar_watch") {
            return if (p["codigo"] in vinculados) listOf(copia(conta, "id_usuario", "contrasinal")) else listOf()
        }
        val contrasinal = conta.getString("contrasinal")
        val propia = (p["id_usuario"] == conta.getString("id_usuario") && p["contrasinal"] == contrasinal) ||
                (p["usuario_control"] == conta.getString("usuario") && p["contrasinal_control"] == contrasinal)
        if (!propia) return listOf()
        val cartafol = p["id_cartafol"] == conta.getString("id_cartafol")
        return when (p["accion"]) {
            "conseguir_datos" -> listOf(copia(conta, "contrasinal", "usuario", "id_cartafol", "nome_cartafol", "etapa",
                "id_semana", "grupo", "sesions")
                .put("avatar", enderezo + conta.getString("avatar"))
                .put("nome_semana", nome(semanas().first { it.getString("id_semana") == conta.getString("id_semana") })))
            "un_dia_axenda_watch" -> axenda(LocalDate.of(p.getValue("ano").toInt(), p.getValue("mes").toInt(), p.getValue("dia").toInt()))
            "ver_unha_semana_app_watch" -> if (!cartafol) listOf() else {
                val semana = if (p["automatico"] == "si") semanas().firstOrNull { luns(it)?.let { l -> !hoxe.isBefore(l) && hoxe.isBefore(l.plusDays(7)) } == true }
                             else semanas().firstOrNull { it.getString("id_semana") == p["id_semana"] }
                if (semana == null) listOf() else entradas(semana)
            }
            "aplazar_diario" -> if (!cartafol) listOf() else aplazar(p.getValue("id_dia"))
            "engadir_diario_app" -> if (!cartafol) listOf() else engadir(p.getValue("id_semana"), p.getValue("id_dia"), p.getValue("exercicio"))
            "ver_grupo_watch" -> alumnos().filter { it.getString("grupo") == p["grupo"] }.map { ficha(it) }
            "xestion_falta_app" -> marcar(p, "faltas")
            "xestion_retraso_app" -> marcar(p, "retrasos")
            "engadir_anecdota" -> anotar(p, "anecdotas", p.getValue("anecdota"))
            "engadir_reunion" -> anotar(p, "reunions", p.getValue("reunion"))
            else -> listOf()
        }
    }

    private fun axenda(desde: LocalDate) = lista(datos.getJSONArray("axenda"))
        .map { hoxe.plusDays(it.getLong("dias_desde_hoxe")) to it }
        .filter { !it.first.isBefore(desde) }
        .sortedBy { it.first }
        .map { (data, nota) ->
            val tipo = nota.getString("tipo")
            copia(nota, "texto", "aviso", "antes", "hora")
                .put("dia", "${data.dayOfMonth}").put("mes", "${data.monthValue}").put("ano", "${data.year}")
                .put("tipo", if (tipo.startsWith("/")) enderezo + tipo else tipo)
        }

    private fun aplazar(id_dia: String): List<JSONObject> {
        for (semana in semanas().filter { it.getString("id_semana") != "aprazados" }) {
            val entradas = semana.getJSONArray("entradas")
            val indice = lista(entradas).indexOfFirst { it.getString("id_dia") == id_dia }
            if (indice >= 0) {
                val entrada = entradas.getJSONObject(indice)
                entradas.remove(indice)
                aprazados().getJSONArray("entradas").put(entrada)
                return listOf(entrada)
            }
        }
        return listOf()
    }

    // id_dia names the slot, as "mercores_2": the day, then the session
    private fun engadir(id_semana: String, id_dia: String, exercicio: String): List<JSONObject> {
        val semana = semanas().firstOrNull { it.getString("id_semana") == id_semana } ?: return listOf()
        val dia = dias.firstOrNull { it.replace("é", "e") == id_dia.substringBefore("_") } ?: return listOf()
        ultimo_id++
        val entrada = JSONObject().put("id_dia", "$ultimo_id").put("dia", dia).put("hora", id_dia.substringAfter("_"))
            .put("exercicio", exercicio).put("sen_clase", "")
        semana.getJSONArray("entradas").put(entrada)
        return listOf(entrada)
    }

    private fun marcar(p: Map<String, String>, que: String): List<JSONObject> {
        val alumno = alumnos().firstOrNull { it.getString("id_alumno") == p["id_alumno"] } ?: return listOf()
        val datas = alumno.getJSONArray(que)
        val indice = textos(datas).indexOf(p["fecha"])
        if (p["que"] == "falta" && indice < 0) datas.put(p.getValue("fecha"))
        if (p["que"] == "" && indice >= 0) datas.remove(indice)
        return listOf(ficha(alumno))
    }

    private fun anotar(p: Map<String, String>, que: String, texto: String): List<JSONObject> {
        val alumno = alumnos().firstOrNull { it.getString("id_alumno") == p["id_alumno"] && it.getString("grupo") == p["grupo"] }
            ?: return listOf()
        if (!alumno.has(que)) alumno.put(que, JSONArray())
        alumno.getJSONArray(que).put(texto)
        return listOf(JSONObject().put("id_alumno", p["id_alumno"]).put(que, texto))
    }

    private fun ficha(alumno: JSONObject) = copia(alumno, "id_alumno", "nome_alumno", "nacemento_alumno")
        .put("foto_alumno", "$enderezo/imaxes/alumno_${alumno.getString("id_alumno")}.png")
        .put("faltas_alumno", "${alumno.getJSONArray("faltas").length()}")
        .put("faltas_retraso_alumno", if (data(hoxe) in textos(alumno.getJSONArray("retrasos"))) "FALTA" else "")

    private fun entradas(semana: JSONObject) = lista(semana.getJSONArray("entradas"))
        .sortedWith(compareBy({ dias.indexOf(it.getString("dia")) }, { it.getString("hora") }))
        .map { copia(it, "sen_clase", "exercicio", "id_dia", "dia", "hora").put("nome_semana", nome(semana)) }

    private fun luns(semana: JSONObject) =
        if (semana.has("semanas_desde_hoxe")) hoxe.with(DayOfWeek.MONDAY).plusWeeks(semana.getLong("semanas_desde_hoxe")) else null

    private fun nome(semana: JSONObject) = luns(semana)?.let { "Semana do ${it.dayOfMonth}/${it.monthValue}" } ?: "Aprazados"

    private fun data(dia: LocalDate) = "${dia.dayOfMonth}/${dia.monthValue}/${dia.year}"
    private fun semanas() = lista(datos.getJSONArray("semanas"))
    private fun aprazados() = semanas().first { it.getString("id_semana") == "aprazados" }
    private fun alumnos() = lista(datos.getJSONArray("alumnos"))
    private fun lista(array: JSONArray) = (0 until array.length()).map { array.getJSONObject(it) }
    private fun textos(array: JSONArray) = (0 until array.length()).map { array.getString(it) }
    private fun copia(orixe: JSONObject, vararg claves: String) =
        JSONObject().also { for (clave in claves) it.put(clave, orixe.getString(clave)) }

    // A placeholder picture: one solid disc whose colour tells the pictures apart
    private fun imaxe(ruta: String) = BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB).also {
        val grafico = it.createGraphics()
        grafico.color = Color.getHSBColor((ruta.hashCode() and 0xFFFF) / 65535f, 0.6f, 0.9f)
        grafico.fillOval(0, 0, 64, 64)
        grafico.dispose()
    }

    private fun qr(codigo: String): BufferedImage {
        val matriz = QRCodeWriter().encode(codigo, BarcodeFormat.QR_CODE, 200, 200)
        return BufferedImage(matriz.width, matriz.height, BufferedImage.TYPE_INT_RGB).also {
            for (x in 0 until matriz.width) for (y in 0 until matriz.height) it.setRGB(x, y, if (matriz[x, y]) 0 else 0xFFFFFF)
        }
    }

    private fun png(imaxe: BufferedImage) = ByteArrayOutputStream().also { ImageIO.write(imaxe, "png", it) }.toByteArray()

    private fun enviar(intercambio: HttpExchange, tipo: String, corpo: ByteArray, estado: Int = 200) {
        intercambio.responseHeaders.add("Content-Type", tipo)
        intercambio.sendResponseHeaders(estado, corpo.size.toLong())
        intercambio.responseBody.use { it.write(corpo) }
    }
}
