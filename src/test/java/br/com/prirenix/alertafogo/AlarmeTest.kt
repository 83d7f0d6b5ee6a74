package br.com.prirenix.alertafogo

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.NotificationManager
import android.location.Location
import android.location.LocationManager
import android.location.LocationManager.GPS_PROVIDER
import android.location.LocationManager.NETWORK_PROVIDER
import android.media.RingtoneManager
import android.os.Looper.getMainLooper
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import com.google.firebase.messaging.RemoteMessage
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo
import org.robolectric.shadows.util.DataSource

class AlarmeTest : ComSite() {
    private val alerta = mapOf("tipo" to "alerta", "alerta_id" to "7", "local" to "Bloco B", "mensagem" to "Saia pela escada")
    private val notificacoes get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    @Before fun pessoaESomDeAlarme() {
        Prefs.salvarTokenPessoa(app, "pessoa-1")
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)), MediaInfo(60000, 0))
    }

    /** Android's part: runs the service the app asked for, with the intent it gave. */
    private fun rodarServico(c: ServiceController<AlarmeService>? = null): ServiceController<AlarmeService> {
        val i = shadowOf(app).nextStartedService
        return (c?.withIntent(i) ?: Robolectric.buildService(AlarmeService::class.java, i).create()).startCommand(0, 1)
    }
    private fun tela() = Robolectric.buildActivity(AlarmeActivity::class.java).setup()
    private fun AlarmeActivity.texto(id: Int) = findViewById<TextView>(id).text.toString()
    private fun recebido(acao: String) = generateSequence { recebido() }.first { it.first == acao }.second
    private fun esperar(estado: String) {
        repeat(600) { if (AlarmeService.estado == estado) return; Thread.sleep(50) }
    }

    @Test fun mensagensDoFcm() {
        val fcm = Robolectric.buildService(AlarmeFcmService::class.java).create().get()
        fcm.onNewToken("fcm-2")
        assertEquals("fcm-2", Prefs.fcm(app))
        assertEquals("fcm-2", recebido("fcm_registrar").getString("fcm"))

        fun msg(dados: Map<String, String>) = RemoteMessage.Builder("x@fcm.googleapis.com").setData(dados).build()
        fcm.onMessageReceived(msg(alerta))
        assertTrue(AlarmeService.tocando && !AlarmeService.teste)
        assertEquals(listOf(7, "Bloco B", "Saia pela escada"), listOf(AlarmeService.alertaId, AlarmeService.local, AlarmeService.mensagem))
        assertEquals(AlarmeService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        fcm.onMessageReceived(msg(alerta + ("tipo" to "teste")))
        assertTrue(AlarmeService.tocando && AlarmeService.teste)
        fcm.onMessageReceived(msg(mapOf("tipo" to "encerrado")))
        assertEquals(false to "encerrado", AlarmeService.tocando to AlarmeService.estado)
        shadowOf(app).clearStartedServices()
        fcm.onMessageReceived(msg(mapOf("tipo" to "outro")))
        fcm.onMessageReceived(msg(emptyMap()))
        assertEquals("encerrado", AlarmeService.estado)
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test fun alarmeTocaENotifica() {
        AlarmeService.iniciar(app, alerta)
        val servico = rodarServico().get()
        assertEquals("tocando", AlarmeService.estado)
        assertTrue(servico.sirene!!.isPlaying && servico.sirene!!.isLooping)
        val n = notificacoes.single()
        assertEquals("alarme", n.channelId)
        assertEquals(AlarmeActivity::class.java.name, shadowOf(n.fullScreenIntent).savedIntent.component!!.className)
        assertEquals(7, recebido("visto").getInt("alerta_id"))
    }

    @Test fun telaMostraOAlarmeERedesenha() {
        AlarmeService.iniciar(app, alerta)
        val a = tela().get()
        assertEquals("ALERTA DE INCÊNDIO!", a.texto(R.id.titulo))
        assertEquals("Local: Bloco B", a.texto(R.id.local))
        assertEquals("Saia pela escada", a.texto(R.id.mensagem))
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.btnCiente).visibility)
        assertTrue(a.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        AlarmeService.iniciar(app, mapOf("tipo" to "teste", "mensagem" to "Só um teste"))
        assertEquals("TESTE DO ALARME", a.texto(R.id.titulo))
        assertEquals("TESTE — não é um incêndio real", a.texto(R.id.sub))
        assertEquals("Local: —", a.texto(R.id.local))
    }

    @Test fun confirmarAvisaOSite() {
        AlarmeService.iniciar(app, alerta)
        val c = rodarServico()
        val sirene = c.get().sirene!!
        val a = tela().get()
        a.findViewById<View>(R.id.btnCiente).performClick()
        assertEquals(AlarmeService.CONFIRMAR, shadowOf(app).peekNextStartedService().action)
        rodarServico(c)
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(sirene).state)
        assertFalse(AlarmeService.tocando)
        esperar("confirmado")
        assertEquals(7, recebido("confirmar").getInt("alerta_id"))
        shadowOf(getMainLooper()).idle()
        assertEquals("VOCÊ CONFIRMOU", a.texto(R.id.titulo))

        // The site does not answer: after the tries, the button offers to try again.
        site.close()
        AlarmeService.iniciar(app, alerta)
        rodarServico(c)
        shadowOf(getMainLooper()).idle()
        a.findViewById<View>(R.id.btnCiente).performClick()
        rodarServico(c)
        esperar("falhou")
        shadowOf(getMainLooper()).idle()
        assertEquals("TENTAR CONFIRMAR DE NOVO", a.texto(R.id.btnCiente))
        a.findViewById<View>(R.id.btnCiente).performClick()
        assertEquals(AlarmeService.CONFIRMAR, shadowOf(app).nextStartedService.action)
    }

    @Test fun encerrarParaSireneENotificacao() {
        AlarmeService.iniciar(app, alerta)
        val c = rodarServico()
        val sirene = c.get().sirene!!
        val a = tela().get()
        AlarmeService.encerrar(app)
        assertEquals(AlarmeService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        c.destroy()
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(sirene).state)
        assertTrue(notificacoes.isEmpty())
        assertEquals(false to "encerrado", AlarmeService.tocando to AlarmeService.estado)
        assertEquals("ALARME ENCERRADO", a.texto(R.id.titulo))

        // A new alarm on the screen still open: the siren swings again.
        AlarmeService.iniciar(app, alerta)
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(55))
        assertTrue(a.findViewById<View>(R.id.sirene).rotation != 0f)
    }

    @Test fun localizacaoNaTelaDoAlarme() {
        val gps = shadowOf(app.getSystemService(LocationManager::class.java))
        gps.setProviderEnabled(GPS_PROVIDER, true)
        gps.setProviderEnabled(NETWORK_PROVIDER, true)
        tela()
        assertTrue(gps.locationUpdateListeners.isEmpty())
        shadowOf(app).grantPermissions(ACCESS_COARSE_LOCATION)
        val grossa = tela()
        assertEquals(0 to 1, gps.getLocationUpdateListeners(GPS_PROVIDER).size to gps.getLocationUpdateListeners(NETWORK_PROVIDER).size)
        grossa.pause()
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        val c = tela()
        assertEquals(1, gps.getLocationUpdateListeners(GPS_PROVIDER).size)

        // Each fix is a new place, 4 s after the last, as a provider would give it.
        var n = 0
        fun enviar(provedor: String) {
            gps.simulateLocation(Location(provedor).apply {
                latitude = -23.5 + n / 1000.0; longitude = -46.6; accuracy = 12.5f; elapsedRealtimeNanos = ++n * 4_000_000_000L })
            shadowOf(getMainLooper()).idle()
        }
        enviar(GPS_PROVIDER)
        val corpo = recebido("local")
        assertEquals(listOf(-23.5, -46.6, 12), listOf(corpo.getDouble("lat"), corpo.getDouble("lng"), corpo.getInt("precisao")))
        enviar(NETWORK_PROVIDER)
        assertNull(recebido(300))
        Thread.sleep(4000)
        enviar(NETWORK_PROVIDER)
        assertEquals("local", recebido()!!.first)
        c.pause()
        assertTrue(gps.locationUpdateListeners.isEmpty())
    }
}
