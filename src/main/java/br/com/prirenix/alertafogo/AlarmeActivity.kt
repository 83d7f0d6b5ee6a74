package br.com.prirenix.alertafogo

import android.Manifest
import android.animation.ArgbEvaluator
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

/**
 * Tela cheia do alarme: SIRENE GIGANTE, fundo piscando e o botão "Recebi, vou evacuar".
 * - Volta a atualizar sozinha quando o AlarmeService avisa (estado: tocando → confirmado/falhou).
 * - Aparece por cima da tela de bloqueio sem precisar destravar o celular.
 * - Manda a localização a cada novo ponto do GPS enquanto a tela está aberta.
 */
class AlarmeActivity : AppCompatActivity() {

    private lateinit var raiz: View
    private lateinit var titulo: TextView
    private lateinit var sub: TextView
    private lateinit var local: TextView
    private lateinit var mensagem: TextView
    private lateinit var estado: TextView
    private lateinit var sirene: ImageView
    private lateinit var botao: Button
    private val animacoes = mutableListOf<ValueAnimator>()

    // GPS: ouve a posição e manda pro painel (no máximo a cada 4 segundos)
    private var gps: LocationManager? = null
    private var ultimoEnvio = 0L
    private val ouvinteLocal = object : LocationListener {
        override fun onLocationChanged(loc: Location) {
            val agora = System.currentTimeMillis()
            // Both providers feed this listener every 3 s, so the 4 s gate keeps it to one send
            // per window. The first fix always goes out because ultimoEnvio starts at 0.
            if (agora - ultimoEnvio < 4000) return
            ultimoEnvio = agora
            Api.local(this@AlarmeActivity, loc.latitude, loc.longitude, loc.accuracy)
        }
        @Deprecated("Deprecated in Java")
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
        override fun onProviderEnabled(provider: String) {}
        override fun onProviderDisabled(provider: String) {}
    }

    /**
     * The lint warning is silenced because iniciarGps checks both location permissions before
     * requesting updates.
     */
    @Suppress("MissingPermission") // só chamado DEPOIS de conferir as permissões
    private fun iniciarGps() {
        val fina = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
        val grossa = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
        // Returning here leaves gps null, so pararGps has nothing to remove.
        if (!fina && !grossa) return // sem permissão de local: não envia posição
        val mgr = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        gps = mgr
        try {
            // The GPS provider is used only with fine permission. The network provider is also
            // tried with coarse permission alone.
            if (fina && mgr.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                mgr.requestLocationUpdates(LocationManager.GPS_PROVIDER, 3000, 2f, ouvinteLocal)
            }
            if (mgr.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                mgr.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 3000, 2f, ouvinteLocal)
            }
        } catch (e: SecurityException) { /* sem permissão: segue sem GPS */ }
    }

    private fun pararGps() {
        // Errors are swallowed so leaving the screen never crashes. gps is cleared either way.
        try { gps?.removeUpdates(ouvinteLocal) } catch (e: Exception) {}
        gps = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Aparece por cima da tela de bloqueio e acende a tela
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            )
        }
        // This flag is added on every version, so the screen stays lit while the alarm is shown.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        setContentView(R.layout.activity_alarme)
        raiz = findViewById(R.id.raiz)
        titulo = findViewById(R.id.titulo)
        sub = findViewById(R.id.sub)
        local = findViewById(R.id.local)
        mensagem = findViewById(R.id.mensagem)
        estado = findViewById(R.id.estado)
        sirene = findViewById(R.id.sirene)
        botao = findViewById(R.id.btnCiente)

        // Fechar a tela NÃO para o alarme — só o botão confirma o recebimento
        botao.setOnClickListener {
            // The button is disabled after atualizar, which still sees the state from before the
            // service takes the request, so repeated taps don't send repeated confirmations.
            startService(Intent(this, AlarmeService::class.java).setAction(AlarmeService.CONFIRMAR))
            atualizar()
            botao.isEnabled = false
        }

        animar()
    }

    override fun onResume() {
        super.onResume()
        // The service may call back off the main thread, so views are touched only through
        // runOnUiThread. The listener lives only between onResume and onPause.
        AlarmeService.setOuvinte { runOnUiThread { atualizar() } }
        // This redraws at once, since the state may have changed while the screen was paused.
        atualizar()
        iniciarGps() // começa a acompanhar ONDE está (e enviar pro painel)
    }

    override fun onPause() {
        super.onPause()
        AlarmeService.setOuvinte(null)
        pararGps()
    }

    override fun onDestroy() {
        // These animators repeat forever and must be cancelled so they stop updating the views.
        animacoes.forEach { it.cancel() }
        super.onDestroy()
    }

    /** Fundo vermelho piscando + sirene balançando. */
    private fun animar() {
        // a sirene balança pros dois lados
        ObjectAnimator.ofFloat(sirene, "rotation", -10f, 10f).apply {
            // The sirene swings from -10° to 10° and back. Each leg takes 110 ms.
            duration = 110; repeatCount = ValueAnimator.INFINITE; repeatMode = ValueAnimator.REVERSE
        }.also { it.start(); animacoes.add(it) }
        // a sirene “respira” (cresce e diminui)
        ObjectAnimator.ofFloat(sirene, "scaleX", 0.92f, 1.08f).apply {
            duration = 450; repeatCount = ValueAnimator.INFINITE; repeatMode = ValueAnimator.REVERSE
        }.also { it.start(); animacoes.add(it) }
        ObjectAnimator.ofFloat(sirene, "scaleY", 0.92f, 1.08f).apply {
            duration = 450; repeatCount = ValueAnimator.INFINITE; repeatMode = ValueAnimator.REVERSE
        }.also { it.start(); animacoes.add(it) }
        // o fundo alterna preto/vermelho
        ValueAnimator.ofObject(ArgbEvaluator(), Color.BLACK, Color.parseColor("#B30000")).apply {
            duration = 500; repeatCount = ValueAnimator.INFINITE; repeatMode = ValueAnimator.REVERSE
            addUpdateListener { raiz.setBackgroundColor(it.animatedValue as Int) }
        }.also { it.start(); animacoes.add(it) }
    }

    private fun pararAnimacao(cor: String) {
        // The list is cleared after cancelling, so a later onDestroy or repeated call does
        // nothing.
        animacoes.forEach { it.cancel() }
        animacoes.clear()
        sirene.rotation = 0f; sirene.scaleX = 1f; sirene.scaleY = 1f
        raiz.setBackgroundColor(Color.parseColor(cor))
    }

    private fun atualizar() {
        // A blank location is shown as "—".
        local.text = "Local: " + AlarmeService.local.ifBlank { "—" }
        mensagem.text = AlarmeService.mensagem
        // sub is set only in test mode. Otherwise it keeps its earlier text until a branch below
        // replaces it.
        if (AlarmeService.teste) sub.text = "TESTE — não é um incêndio real"

        when {
            // tocando is checked before estado, so a ringing alarm wins over any estado value.
            AlarmeService.tocando -> {
                // alarme soando: vermelho piscando + botão visível
                if (animacoes.isEmpty()) animar() // volta a piscar depois de confirmado/encerrado
                titulo.text = if (AlarmeService.teste) "TESTE DO ALARME" else "ALERTA DE INCÊNDIO!"
                botao.visibility = View.VISIBLE
                botao.isEnabled = true
                botao.text = "✅  RECEBI, VOU EVACUAR"
                estado.text = "Toque no botão para avisar o administrador"
            }
            // "enviando" leaves the animations and the button visibility as they are.
            AlarmeService.estado == "enviando" -> {
                botao.isEnabled = false
                botao.text = "Enviando…"
                estado.text = "Avisando o administrador…"
            }
            AlarmeService.estado == "confirmado" -> {
                // confirmou: para de piscar, fundo esverdeado
                pararAnimacao("#0B3D1F")
                titulo.text = "VOCÊ CONFIRMOU"
                sub.text = "Siga para o ponto de encontro"
                botao.visibility = View.GONE
                estado.text = "✅ O administrador já sabe que você está evacuando. Não volte ao local."
            }
            AlarmeService.estado == "falhou" -> {
                // sem internet: deixa tentar o botão de novo
                botao.visibility = View.VISIBLE
                botao.isEnabled = true
                botao.text = "TENTAR CONFIRMAR DE NOVO"
                estado.text = "⚠️ Sem internet: não conseguimos avisar o administrador."
            }
            AlarmeService.estado == "encerrado" -> {
                pararAnimacao("#1A1A1A")
                titulo.text = "ALARME ENCERRADO"
                sub.text = "Aguarde as orientações no ponto de encontro"
                botao.visibility = View.GONE
                estado.text = ""
            }
            else -> {
                // não tem alarme
                pararAnimacao("#1A1A1A")
                titulo.text = "Nenhum alarme agora"
                sub.text = ""
                botao.visibility = View.GONE
                estado.text = ""
            }
        }
    }
}
