package br.com.prirenix.alertafogo

import android.content.Context
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

// Fala com o site (processa.php) em nome do app.
object Api {
    fun site(c: Context): String =
        c.getString(R.string.site_url).trimEnd('/')

    // Chamada genérica: envia JSON, devolve JSON (ou null se falhou).
    fun post(c: Context, acao: String, dados: JSONObject): JSONObject? {
        // Any failure (connection, timeout, body that is not JSON) returns null instead of
        // throwing.
        var con: HttpURLConnection? = null
        return try {
            con = URL("${site(c)}/processa.php?acao=$acao")
                .openConnection() as HttpURLConnection
            con.requestMethod = "POST"
            con.connectTimeout = 8000
            con.readTimeout = 10000
            con.doOutput = true
            con.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            con.outputStream.use { it.write(dados.toString().toByteArray(Charsets.UTF_8)) }
            // Codes of 400 or more read errorStream so the server's JSON error body still gets
            // parsed; a null stream gives empty text, which JSONObject rejects, ending in null.
            val texto = (if (con.responseCode < 400) con.inputStream else con.errorStream)
                ?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            JSONObject(texto)
        } catch (e: Exception) {
            null
        } finally {
            con?.disconnect()
        }
    }

    // Registra o token FCM no servidor (fire-and-forget). Sem token de pessoa ou FCM, não faz nada.
    fun registrarFcm(c: Context) {
        val tp = Prefs.tokenPessoa(c) ?: return
        val fcm = Prefs.fcm(c) ?: return
        // The application context keeps the background thread from holding on to the caller, such
        // as an Activity.
        val app = c.applicationContext
        thread {
            post(app, "fcm_registrar", JSONObject().put("token", tp).put("fcm", fcm))
        }
    }

    // Tenta algumas vezes até o servidor confirmar.
    // Devolve true se o servidor respondeu com "ok:true". Bloqueia a thread que chama.
    fun confirmar(c: Context, alertaId: Int): Boolean {
        val tp = Prefs.tokenPessoa(c) ?: return false
        // Six tries with a 2500 ms pause after each failure: up to 15 s of sleeping plus the
        // timeouts, so never call this on the main thread.
        for (tentativa in 0 until 6) {
            val r = post(c, "confirmar", JSONObject().put("token", tp).put("alerta_id", alertaId))
            if (r != null && r.optBoolean("ok")) return true
            Thread.sleep(2500)
        }
        return false
    }

    // Envia a localização atual ao servidor (fire-and-forget).
    fun local(c: Context, lat: Double, lng: Double, precisao: Float) {
        val tp = Prefs.tokenPessoa(c) ?: return
        val app = c.applicationContext
        thread {
            post(app, "local", JSONObject().put("token", tp).put("lat", lat).put("lng", lng)
                .put("precisao", precisao.toInt()))
        }
    }

    // Avisa o servidor que o alerta foi visto (fire-and-forget).
    fun visto(c: Context, alertaId: Int) {
        val tp = Prefs.tokenPessoa(c) ?: return
        val app = c.applicationContext
        thread {
            post(app, "visto", JSONObject().put("token", tp).put("alerta_id", alertaId))
        }
    }
}
