/*
 * Calls the Android bridge the way page script does, taken from the WebView of a freshly started
 * MainActivity. It checks the effects: stored files, GlobalData values, loaded URLs, toasts,
 * started intents and logs.
 */
package pro.selsatra.application

import android.content.Intent
import android.net.Uri
import android.os.Looper
import com.google.firebase.messaging.FirebaseMessaging
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

/** Le pont "Android" tel que la page l'appelle, pris sur la WebView de MainActivity */
@RunWith(RobolectricTestRunner::class)
class WebAppInterfaceTest {

    private val home = "https://app.webapp-host.example"
    /**
     * Started in a field, so each test, having its own instance, gets a new activity with
     * GlobalData reset.
     */
    private val activity = startMainActivity().get()
    private val bridge = bridgeOf(activity)

    @Test
    fun appVersion() {
        assertEquals("4.15.1", bridge.getAppVersion())
    }

    @Test
    fun deviceAndNotificationIDs() {
        assertTrue(bridge.getDeviceID().startsWith("WNF_"))
        assertEquals(FirebaseMessaging.getInstance().token.result, bridge.getNotificationID())
    }

    @Test
    fun tokenFileKeepsPageToken() {
        // Before any save the token file reads as an empty string.
        assertEquals("", bridge.loadFileData())
        bridge.saveFileData("jeton-page")
        assertEquals("jeton-page", bridge.loadFileData())
    }

    @Test
    fun urlWebAppFileAndReferenceUrl() {
        bridge.saveFileURLWebApp("https://autre.example")
        assertEquals("https://autre.example", bridge.loadFileURLWebApp())
        bridge.setUrlWebAppRef("https://ref.example")
        // Saving an empty URL makes the load fall back to the reference URL set just before.
        bridge.saveFileURLWebApp("")
        assertEquals("https://ref.example", bridge.loadFileURLWebApp())
    }

    @Test
    fun reloadHomepageLoadsSavedUrl() {
        bridge.saveFileURLWebApp("https://autre.example")
        // Loads the URL from the saved file, not the startup home.
        bridge.reloadHompepage()
        assertEquals("https://autre.example", webViewOf(activity).lastLoadedUrl)
    }

    @Test
    fun initDeviceDataEmptiesFilesAndLogsOut() {
        bridge.saveFileData("jeton-page")
        bridge.saveFileURLWebApp("https://autre.example")
        // Empties the token file and puts the URL file back to home. It also posts a logout load,
        // run by the idle below: home plus /?mode=LOGOUT.
        bridge.initDeviceData()
        assertEquals("", bridge.loadFileData())
        assertEquals(home, bridge.loadFileURLWebApp())
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("$home/?mode=LOGOUT", webViewOf(activity).lastLoadedUrl)
    }

    @Test
    fun displayMessageShowsToast() {
        bridge.displayMessage("Bonjour")
        assertEquals("Bonjour", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun openExternalUrlStartsViewIntent() {
        bridge.openExternalUrl("https://externe.example/doc")
        // The external URL leaves the WebView as an ACTION_VIEW intent.
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(Uri.parse("https://externe.example/doc"), intent.data)
    }

    @Test
    fun sendAppNotificationLogs() {
        bridge.sendAppNotification()
        assertEquals("TEST NOTIFICATION", ShadowLog.getLogsForTag("KODAMA").last().msg)
    }
}
