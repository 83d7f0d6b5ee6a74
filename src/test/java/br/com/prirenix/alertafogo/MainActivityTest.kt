package br.com.prirenix.alertafogo

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.NotificationManager
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper.getMainLooper
import android.provider.Settings
import android.view.ViewGroup
import android.webkit.GeolocationPermissions
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class MainActivityTest : ComSite() {
    private val inicio get() = "${Api.site(app)}/index.html?app=android"

    private fun iniciar() = Robolectric.buildActivity(MainActivity::class.java).setup()
    private fun web(a: MainActivity) = a.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
    private fun dialogo() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun titulo() = dialogo().findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString()
    private fun tocar(botao: Int) {
        dialogo().getButton(botao).performClick()
        shadowOf(getMainLooper()).idle()
    }
    private fun pedido(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test fun inicioCriaCanalEAbreOSite() {
        val c = iniciar()
        assertNotNull(app.getSystemService(NotificationManager::class.java).getNotificationChannel("alarme"))
        val web = web(c.get())
        assertEquals(inicio, shadowOf(web).lastLoadedUrl)
        assertTrue(web.settings.javaScriptEnabled && web.settings.domStorageEnabled)
        assertFalse(web.settings.mediaPlaybackRequiresUserGesture)
        assertTrue(web.settings.userAgentString.endsWith(" AlertaFogoApp/1.0"))
        assertNotNull(shadowOf(web).getJavascriptInterface("AlertaFogoApp"))
        // Recreated, the page comes back from the saved state instead of the start page.
        web.loadUrl("${Api.site(app)}/outra.html")
        assertNull(shadowOf(web(c.recreate().get())).lastLoadedUrl)
    }

    @Test fun linksDeForaAbremFora() {
        val a = iniciar().get()
        val cliente = shadowOf(web(a)).webViewClient
        fun abreFora(url: String) = cliente.shouldOverrideUrlLoading(web(a), pedido(url))
        assertFalse(abreFora("${Api.site(app)}/mapa.html"))
        assertNull(shadowOf(a).nextStartedActivity)
        for (url in listOf("https://example.org/x", "tel:193", "ftp://127.0.0.1/x")) {
            assertTrue(abreFora(url))
            val i = shadowOf(a).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW to url, i.action to i.dataString)
        }
        shadowOf(app).checkActivities(true)
        assertTrue(abreFora("geo:0,0"))
    }

    @Test fun paginaPedeLocalizacao() {
        val a = iniciar().get()
        val respostas = mutableListOf<Boolean>()
        val cb = GeolocationPermissions.Callback { _, ok, lembrar -> respostas += ok; assertFalse(lembrar) }
        val chrome = shadowOf(web(a)).webChromeClient
        shadowOf(app).grantPermissions(ACCESS_COARSE_LOCATION)
        chrome.onGeolocationPermissionsShowPrompt("o", cb)
        assertEquals(listOf(true), respostas)

        shadowOf(app).denyPermissions(ACCESS_COARSE_LOCATION)
        chrome.onGeolocationPermissionsShowPrompt("o", cb)
        val p = shadowOf(a).lastRequestedPermission
        assertArrayEquals(arrayOf(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION), p.requestedPermissions)
        a.onRequestPermissionsResult(p.requestCode, p.requestedPermissions, intArrayOf(PERMISSION_DENIED, PERMISSION_GRANTED))
        assertEquals(listOf(true, true), respostas)
    }

    @Test fun permissoesUmaDeCadaVez() {
        // "Continuar" on the first step asks for the permission; the answer leads to the next step.
        val b = iniciar().get()
        tocar(DialogInterface.BUTTON_POSITIVE)
        val p = shadowOf(b).lastRequestedPermission
        assertArrayEquals(arrayOf(POST_NOTIFICATIONS), p.requestedPermissions)
        b.onRequestPermissionsResult(p.requestCode, p.requestedPermissions, intArrayOf(PERMISSION_DENIED))
        assertEquals("Permitir alarme em tela cheia", titulo())

        // "Agora não" goes on to the next step; "Continuar" opens the settings screen.
        val c = iniciar()
        val a = c.get()
        assertEquals("Permitir notificações para receber o alerta", titulo())
        tocar(DialogInterface.BUTTON_NEGATIVE)
        assertEquals("Permitir alarme em tela cheia", titulo())
        tocar(DialogInterface.BUTTON_POSITIVE)
        assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, shadowOf(a).nextStartedActivity.action)
        // Back from the settings screen, the walk goes on.
        c.pause().resume()
        assertEquals("Não bloquear o alarme", titulo())
        // No screen for this setting: the app's details screen opens instead.
        shadowOf(app).checkActivities(true)
        val detalhes = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${a.packageName}"))
        shadowOf(app.packageManager).addResolveInfoForIntent(detalhes,
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "ajustes"; name = "Detalhes" } })
        tocar(DialogInterface.BUTTON_POSITIVE)
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(a).nextStartedActivity.action)
        // Each step is offered once.
        val mostrados = ShadowDialog.getShownDialogs().size
        c.pause().resume()
        assertEquals(mostrados, ShadowDialog.getShownDialogs().size)
    }

    @Test fun voltarNoHistoricoSenaoSai() {
        val a = iniciar().get()
        shadowOf(web(a)).setCanGoBack(true)
        a.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(web(a)).goBackInvocations)
        assertFalse(a.isFinishing)
        shadowOf(web(a)).setCanGoBack(false)
        a.onBackPressedDispatcher.onBackPressed()
        assertTrue(a.isFinishing)
    }

    @Test fun ponteDaPagina() {
        val a = iniciar().get()
        val ponte = shadowOf(web(a)).getJavascriptInterface("AlertaFogoApp") as MainActivity.Ponte
        Prefs.salvarFcm(a, "fcm-1")
        assertEquals("fcm-1", ponte.getFcmToken())
        ponte.salvarPessoa("pessoa-1")
        assertEquals("pessoa-1", Prefs.tokenPessoa(a))
        val (acao, corpo) = recebido()!!
        assertEquals("fcm_registrar", acao)
        assertEquals("pessoa-1" to "fcm-1", corpo.getString("token") to corpo.getString("fcm"))
        ponte.salvarPessoa("  ")
        assertNull(Prefs.tokenPessoa(a))
        assertNull(recebido(300))

        tocar(DialogInterface.BUTTON_NEGATIVE)
        ponte.pedirPermissoes()
        shadowOf(getMainLooper()).idle()
        assertEquals("Permitir notificações para receber o alerta", titulo())

        ponte.testarSirene()
        shadowOf(getMainLooper()).idle()
        assertTrue(AlarmeService.tocando && AlarmeService.teste)
        assertEquals(0, AlarmeService.alertaId)
        assertEquals("Teste do sistema", AlarmeService.local)
    }
}
