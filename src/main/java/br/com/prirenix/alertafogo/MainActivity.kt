/*
 * Shows the site inside a WebView and links it to native code. The page loads fresh, or is
 * restored from saved state. Links to the site's own host stay in the view, and other links go to
 * external apps. Page geolocation prompts are answered, asking for location permission first when
 * it is missing. When the Firebase token arrives, it is stored, registered with the server and
 * announced to the page. At startup, or when the page asks, the activity offers the notification,
 * full-screen and battery permissions one dialog at a time, and each step is offered at most once
 * per pass.
 */
package br.com.prirenix.alertafogo

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.webkit.GeolocationPermissions
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.firebase.messaging.FirebaseMessaging

class MainActivity : AppCompatActivity() {

    private lateinit var web: WebView
    /**
     * Set just before a settings screen opens, so onResume knows to continue the permission chain
     * when the user returns.
     */
    private var voltouDeAjuste = false
    /**
     * This and geoOrigem hold the WebView's pending location prompt while the system permission
     * request runs. pedirLocal answers and clears it.
     */
    private var geoCallback: GeolocationPermissions.Callback? = null
    private var geoOrigem: String? = null
    /**
     * Keys of permission steps already offered. Set.add returns false on a repeat, so each step
     * shows once until pedirPermissoes clears the set.
     */
    private val jaPerguntou = mutableSetOf<String>()

    /**
     * Whatever the user answers, the chain moves on to the next step.
     */
    private val pedirNotificacao = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { proximaPermissao() }

    private val pedirLocal = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { r ->
        val ok = r.values.any { it }
        geoCallback?.invoke(geoOrigem, ok, false)
        // Cleared so the same prompt is never answered twice.
        geoCallback = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AlarmeService.criarCanais(this)

        web = WebView(this)
        setContentView(web)

        web.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            setGeolocationEnabled(true)
            mediaPlaybackRequiresUserGesture = false
            userAgentString = userAgentString + " AlertaFogoApp/1.0"
        }
        // Page scripts can call Ponte's @JavascriptInterface methods as window.AlertaFogoApp.
        web.addJavascriptInterface(Ponte(), "AlertaFogoApp")

        web.webViewClient = object : WebViewClient() {
            // Links que não são do site abrem fora do app.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val url = request.url
                val hostSite = Uri.parse(Api.site(this@MainActivity)).host
                // && binds tighter than ||, so any non-http(s) scheme, or an http(s) link to
                // another host, goes to an external app. Returning true stops the WebView from
                // loading it. If no app can open the link, the error is swallowed and nothing
                // happens.
                if (url.scheme != "https" && url.scheme != "http" || url.host != hostSite) {
                    try { startActivity(Intent(Intent.ACTION_VIEW, url)) } catch (_: Exception) {}
                    return true
                }
                return false
            }
        }
        web.webChromeClient = object : WebChromeClient() {
            override fun onGeolocationPermissionsShowPrompt(origin: String, callback: GeolocationPermissions.Callback) {
                // With location already granted, the page is allowed at once and no system dialog
                // appears.
                if (temLocal()) {
                    callback.invoke(origin, true, false)
                } else {
                    geoCallback = callback
                    geoOrigem = origin
                    pedirLocal.launch(arrayOf(
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION))
                }
            }
        }

        // On recreation, for example after rotation, the saved WebView history comes back instead
        // of reloading the start page.
        if (savedInstanceState != null) web.restoreState(savedInstanceState)
        else web.loadUrl("${Api.site(this)}/index.html?app=android")

        // Token FCM: quando ficar pronto, salva, registra no servidor e avisa o site.
        FirebaseMessaging.getInstance().token.addOnSuccessListener { token ->
            Prefs.salvarFcm(this, token)
            // Does nothing until the page has stored a person token through salvarPessoa.
            Api.registrarFcm(this)
            avisarSite()
        }

        // Voltar dentro do site volta página dentro do site, não fecha o app
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (web.canGoBack()) web.goBack()
                else {
                    // The callback is disabled so the dispatcher falls through to the default back
                    // action, then re-enabled for the next press.
                    isEnabled = false
                    onBackPressedDispatcher.onBackPressed()
                    isEnabled = true // o app pode voltar do fundo com o mesmo histórico
                }
            }
        })

        // Starts the permission chain, beginning with notifications.
        proximaPermissao()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        web.saveState(outState)
    }

    override fun onResume() {
        super.onResume()
        // Voltou da tela de ajustes do Android: tenta a próxima permissão de novo.
        if (voltouDeAjuste) {
            voltouDeAjuste = false
            proximaPermissao()
        }
    }

    private fun avisarSite() {
        // The hook is called only if the page defines it, so a page without it raises no error.
        web.evaluateJavascript(
            "window.alertaFogoTokenPronto && window.alertaFogoTokenPronto()", null)
    }

    private fun temLocal(): Boolean =
        ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED ||
        ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED

    // Pede UMA coisa por vez, explicando o porquê ANTES.
    // Ordem: notificação → tela cheia → não bloquear bateria.
    private fun proximaPermissao() {
        // 1) Notificação
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) !=
                PackageManager.PERMISSION_GRANTED && jaPerguntou.add("notificacao")) {
            // Each step shows one dialog and returns. The chain continues from the permission
            // result, from onResume after a settings screen, or from "Agora não". jaPerguntou.add
            // is evaluated last, so a step is recorded only when its permission is really missing.
            dialogo("Permitir notificações para receber o alerta",
                "Na próxima pergunta, toque em PERMITIR. Sem isso o alarme de incêndio não aparece na sua tela.") {
                pedirNotificacao.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
            return
        }
        // 2) Tela cheia (Android 14+)
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // The version check runs first and short-circuits, because canUseFullScreenIntent exists
        // only from API 34.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && !nm.canUseFullScreenIntent() &&
            jaPerguntou.add("tela_cheia")) {
            dialogo("Permitir alarme em tela cheia",
                "Para o alarme aparecer sozinho na tela, mesmo com o celular bloqueado, ative a opção do AlertaFogo na próxima tela e volte.") {
                abrirAjuste(Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                    Uri.parse("package:$packageName")))
            }
            return
        }
        // 3) Não bloquear
        val pm = getSystemService(POWER_SERVICE) as PowerManager
        // When every step is granted or already offered, the chain ends without showing anything.
        if (!pm.isIgnoringBatteryOptimizations(packageName) && jaPerguntou.add("bateria")) {
            dialogo("Não bloquear o alarme",
                "Na próxima tela, toque em PERMITIR para o Android não atrasar o alarme para economizar bateria.") {
                abrirAjuste(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:$packageName")))
            }
            return
        }
    }

    /**
     * Not cancelable, so the user must pick a button and the chain cannot stall on a dismissed
     * dialog. "Agora não" moves on because the current key is already in jaPerguntou.
     */
    private fun dialogo(titulo: String, texto: String, acao: () -> Unit) {
        AlertDialog.Builder(this)
            .setTitle(titulo)
            .setMessage(texto)
            .setCancelable(false)
            .setPositiveButton("Continuar") { _, _ -> acao() }
            .setNegativeButton("Agora não") { _, _ -> proximaPermissao() }
            .show()
    }

    private fun abrirAjuste(i: Intent) {
        // If neither the specific settings screen nor the app details screen opens, the flag is
        // cleared and the chain stops there.
        voltouDeAjuste = true
        try {
            startActivity(i)
        } catch (e: Exception) {
            try {
                startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:$packageName")))
            } catch (_: Exception) {
                voltouDeAjuste = false
            }
        }
    }

    // Tudo que o site (JavaScript) pode chamar no app
    inner class Ponte {
        @JavascriptInterface
        fun getFcmToken(): String = Prefs.fcm(this@MainActivity) ?: ""

        @JavascriptInterface
        fun salvarPessoa(token: String?) {
            // A null or blank token is stored as null, which clears the saved person. registrarFcm
            // then does nothing.
            Prefs.salvarTokenPessoa(this@MainActivity, token?.takeIf { it.isNotBlank() })
            Api.registrarFcm(this@MainActivity)
        }

        @JavascriptInterface
        fun pedirPermissoes() {
            // @JavascriptInterface methods run off the UI thread, so dialogs and service start-up
            // are posted to it.
            runOnUiThread {
                // Emptying the set lets every step be offered again.
                jaPerguntou.clear()
                proximaPermissao()
            }
        }

        @JavascriptInterface
        fun testarSirene() {
            runOnUiThread {
                // Starts the alarm with test values: tipo "teste" and alerta_id "0", all passed as
                // strings.
                AlarmeService.iniciar(this@MainActivity, mapOf(
                    "tipo" to "teste", "alerta_id" to "0",
                    "local" to "Teste do sistema",
                    "mensagem" to "Isto é só um teste. Quando for real, a tela e a sirene vão aparecer assim."))
            }
        }
    }
}
