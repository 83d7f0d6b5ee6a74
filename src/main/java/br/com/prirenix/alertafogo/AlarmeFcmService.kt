package br.com.prirenix.alertafogo

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * Recebe as mensagens do Firebase (FCM) e inicia ou encerra o alarme.
 */
class AlarmeFcmService : FirebaseMessagingService() {

    /**
     * The new token is stored first and then registered.
     */
    override fun onNewToken(token: String) {
        // o Firebase renovou o token do aparelho: guarda e registra de novo
        Prefs.salvarFcm(this, token)
        Api.registrarFcm(this)
    }

    override fun onMessageReceived(msg: RemoteMessage) {
        val dados = msg.data
        // A missing or unknown tipo is ignored.
        when (dados["tipo"]) {
            "alerta", "teste" -> AlarmeService.iniciar(this, dados)
            "encerrado"       -> AlarmeService.encerrar(this)
        }
    }
}
