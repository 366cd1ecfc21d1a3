/*
 * Holds the launcher every test uses to start MainActivity with GlobalData reset, plus readers for
 * the WebView shadow and the Android bridge. StartApp starts the app once and prints the loaded
 * URL, device ID and push token.
 */
package pro.selsatra.application

import android.content.Intent
import android.os.Looper
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog

// Démarrage de l'app (pas un test : surefire ne le prend que par -Dtest=StartApp) :
// Robolectric, l'hôte Android ici, lance MainActivity comme Android le fait.
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        // Sends Android Log output to the console.
        ShadowLog.stream = System.out
        val activity = startMainActivity().get()
        println("URL chargée : " + webViewOf(activity).lastLoadedUrl)
        println("Device ID : " + bridgeOf(activity).getDeviceID())
        println("Token push : " + bridgeOf(activity).getNotificationID())
    }
}

/** Lance MainActivity (create, start, resume) puis la file du thread principal, GlobalData remis à zéro */
fun startMainActivity(intent: Intent? = null): ActivityController<MainActivity> {
    // Clears values a previous start left behind; the URL set here is the home the tests compare
    // against.
    GlobalData.appDeviceID = ""
    GlobalData.appNotificationID = ""
    GlobalData.urlWebApp = "https://app.webapp-host.example"
    val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    // Runs what startup posted to the main thread before callers read state.
    shadowOf(Looper.getMainLooper()).idle()
    return controller
}

fun webViewOf(activity: MainActivity) = shadowOf(activity.findViewById<WebView>(R.id.contentView))

/**
 * Throws if no interface named Android was added or it is of another type.
 */
fun bridgeOf(activity: MainActivity) = webViewOf(activity).getJavascriptInterface("Android") as WebAppInterface
