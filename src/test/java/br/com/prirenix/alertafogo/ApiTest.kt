package br.com.prirenix.alertafogo

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test

class ApiTest : ComSite() {
    @Test fun chamadasAoSite() {
        val corpo = JSONObject().put("token", "pessoa-1").put("alerta_id", 3)
        assertEquals(true, Api.post(app, "visto", corpo)?.getBoolean("ok"))
        assertEquals("visto" to 3, recebido()!!.let { it.first to it.second.getInt("alerta_id") })
        // The site's error body is read too.
        assertEquals("acao desconhecida", Api.post(app, "nada", corpo)?.getString("erro"))

        // Without a person token nothing is sent.
        Prefs.salvarFcm(app, "fcm-1")
        Api.registrarFcm(app)
        Api.local(app, 1.0, 2.0, 3f)
        Api.visto(app, 3)
        assertFalse(Api.confirmar(app, 3))
        assertNull(recebido(300))

        site.close()
        assertNull(Api.post(app, "visto", corpo))
    }
}
