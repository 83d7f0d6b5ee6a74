package br.com.prirenix.alertafogo

import android.app.Application
import android.net.Uri
import com.google.firebase.provider.FirebaseInitProvider
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.Site
import java.util.concurrent.TimeUnit

/** Tests with the site's stand-in answering at site_url, and the content provider Android creates. */
@RunWith(RobolectricTestRunner::class)
abstract class ComSite {
    val app: Application = RuntimeEnvironment.getApplication()
    lateinit var site: Site

    @Before fun subir() {
        site = Site(Uri.parse(Api.site(app)).port)
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "${app.packageName}.firebaseinitprovider")
    }

    @After fun descer() = site.close()

    /** The next call the site received within the time given, or null. */
    fun recebido(ms: Long = 5000): Pair<String, JSONObject>? = site.recebido.poll(ms, TimeUnit.MILLISECONDS)
}
