// The start, with Robolectric as the Android host: runs the site's stand-in, creates the manifest's
// content provider as Android does before the first activity, launches the manifest's launcher
// activity and prints what the app shows. Not a test: `mvn -q test -Dtest=Inicio`.
package stubs

import android.net.Uri
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import br.com.prirenix.alertafogo.Api
import com.google.firebase.provider.FirebaseInitProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class Inicio {
    @Test
    fun iniciar() {
        val app = RuntimeEnvironment.getApplication()
        Site(Uri.parse(Api.site(app)).port).use {
            Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "${app.packageName}.firebaseinitprovider")
            val lancar = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            val tela = Robolectric.buildActivity(Class.forName(lancar.component!!.className)
                .asSubclass(android.app.Activity::class.java), lancar).setup().get()
            println("Tela: ${tela.javaClass.simpleName}")
            val web = tela.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
            println("Página: ${shadowOf(web).lastLoadedUrl}")
            val d = ShadowDialog.getLatestDialog()
            println("Diálogo: ${d.findViewById<TextView>(androidx.appcompat.R.id.alertTitle).text}")
            println("         ${d.findViewById<TextView>(android.R.id.message).text}")
        }
    }
}
