// Stand-in for the site (the maker's server, not to be had here): a small working replacement of
// processa.php and index.html on the JDK's HTTP server, at the port of the app's site_url.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue

class Site(porta: Int) : AutoCloseable {
    /** What each person token sent, in order: the acao and the JSON body (which holds the token). */
    val recebido = LinkedBlockingQueue<Pair<String, JSONObject>>()
    private val servidor = HttpServer.create(InetSocketAddress("127.0.0.1", porta), 0)

    init {
        servidor.createContext("/processa.php") { t ->
            val acao = t.requestURI.query.orEmpty().substringAfter("acao=").substringBefore('&')
            val corpo = try { JSONObject(t.requestBody.readBytes().toString(Charsets.UTF_8)) } catch (e: Exception) { JSONObject() }
            when {
                acao !in ACOES -> responder(t, 404, """{"ok":false,"erro":"acao desconhecida"}""")
                corpo.optString("token").isBlank() -> responder(t, 401, """{"ok":false,"erro":"sem token"}""")
                else -> { recebido.add(acao to corpo); responder(t, 200, """{"ok":true}""") }
            }
        }
        servidor.createContext("/index.html") { t -> responder(t, 200, PAGINA, "text/html") }
        servidor.start()
    }

    override fun close() = servidor.stop(0)

    private fun responder(t: HttpExchange, status: Int, texto: String, tipo: String = "application/json") {
        val bytes = texto.toByteArray(Charsets.UTF_8)
        t.responseHeaders.add("Content-Type", "$tipo; charset=utf-8")
        t.sendResponseHeaders(status, bytes.size.toLong())
        t.responseBody.use { it.write(bytes) }
    }

    companion object {
        val ACOES = setOf("fcm_registrar", "confirmar", "local", "visto")
        val PAGINA = """<!doctype html><meta charset="utf-8"><title>AlertaFogo</title>
<p><input id="pessoa" placeholder="Seu token"> <button onclick="AlertaFogoApp.salvarPessoa(pessoa.value)">Salvar</button>
<p><button onclick="AlertaFogoApp.pedirPermissoes()">Permissões</button>
<button onclick="AlertaFogoApp.testarSirene()">Testar sirene</button>
<p id="fcm"></p>
<script>
window.alertaFogoTokenPronto = function () { fcm.textContent = 'FCM: ' + AlertaFogoApp.getFcmToken() }
if (window.AlertaFogoApp) alertaFogoTokenPronto()
</script>
"""
    }
}
