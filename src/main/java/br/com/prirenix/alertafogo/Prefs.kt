/*
 * Keeps the person token and the Firebase token in a private SharedPreferences file. Reads return
 * null if nothing was saved. Saving null removes the key, and apply writes asynchronously.
 */
package br.com.prirenix.alertafogo

import android.content.Context
import android.content.SharedPreferences

// Dados pequenos guardados no celular: quem é você + token FCM.
object Prefs {
    private fun sp(c: Context): SharedPreferences = c.getSharedPreferences("alertafogo", Context.MODE_PRIVATE)

    fun tokenPessoa(c: Context): String? = sp(c).getString("token_pessoa", null)
    fun salvarTokenPessoa(c: Context, t: String?) =
        sp(c).edit().putString("token_pessoa", t).apply()

    fun fcm(c: Context): String? = sp(c).getString("fcm", null)
    fun salvarFcm(c: Context, t: String?) = sp(c).edit().putString("fcm", t).apply()
}
