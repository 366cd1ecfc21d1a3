/*
 * Starts MainActivity under Robolectric through startMainActivity, which clears GlobalData first.
 * Results are read through the WebView shadow from webViewOf and the Android bridge from bridgeOf.
 * The tests cover startup settings and the home load, the device ID file, the push token with and
 * without network, state kept across recreation, the back-to-home button and the file chooser. The
 * chooser tests follow the order the activity needs: the page asks, storage permission is
 * requested, then a picker's result reaches the page's callback, recorded in picked.
 */
package pro.selsatra.application

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Uri
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Looper
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import com.google.firebase.messaging.FirebaseMessaging
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * Must equal the URL startMainActivity puts in GlobalData.urlWebApp, since every home-load
     * assertion compares against this string.
     */
    private val home = "https://app.webapp-host.example"

    // Démarrage

    @Test
    fun startSetsUpChannelWebViewAndLoadsHomePage() {
        val activity = startMainActivity().get()
        val notificationManager = activity.getSystemService(NotificationManager::class.java)
        // The same channel ID that NotificationTest expects on posted notifications.
        assertEquals("Notifications", notificationManager.getNotificationChannel("default_channel").name)
        val webView = activity.findViewById<WebView>(R.id.contentView)
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(webView.settings.domStorageEnabled)
        assertEquals(WebSettings.LOAD_NO_CACHE, webView.settings.cacheMode)
        assertFalse(webView.settings.supportZoom())
        assertNotNull(webViewOf(activity).webChromeClient)
        assertNotNull(bridgeOf(activity))
        assertEquals(home, webViewOf(activity).lastLoadedUrl)
    }

    @Test
    fun deviceIdIsWrittenOnceThenReadBack() {
        startMainActivity()
        val deviceID = GlobalData.appDeviceID
        // WNF_ followed by 36 characters of hex digits and hyphens, the length of a UUID written
        // as 8-4-4-4-12 with four hyphens.
        assertTrue(deviceID.matches(Regex("WNF_[0-9a-f-]{36}")))
        // The second start resets appDeviceID to an empty string, so getting the same ID back
        // shows it was read from UserDeviceID.conf, not kept in memory.
        startMainActivity()
        assertEquals(deviceID, GlobalData.appDeviceID)
        assertEquals(deviceID, RuntimeEnvironment.getApplication().openFileInput("UserDeviceID.conf").reader().readText())
    }

    @Test
    fun pushTokenLandsInGlobalData() {
        startMainActivity()
        // The token task is already complete here, so its result can be read at once and compared
        // with what the activity stored.
        assertEquals(FirebaseMessaging.getInstance().token.result, GlobalData.appNotificationID)
        assertTrue(GlobalData.appNotificationID.isNotEmpty())
    }

    @Test
    fun pushTokenFailureOfflineIsToldAndHomeButtonStillWorks() {
        // With no active network the token task fails, so the activity toasts and
        // appNotificationID stays empty.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        val activity = startMainActivity().get()
        assertEquals("FCM registration token failed", ShadowToast.getTextOfLatestToast())
        assertEquals("", GlobalData.appNotificationID)
        activity.actionBackToHome(activity.findViewById(R.id.contentView))
        assertEquals(home, webViewOf(activity).lastLoadedUrl)
    }

    // État sauvé et recréation

    @Test
    fun savedStateKeepsHistoryAndRecreatedWebViewIsSetUp() {
        val controller = startMainActivity()
        // Gives saveInstanceState a history entry to store, which the recreated WebView must then
        // show as current.
        webViewOf(controller.get()).pushEntryToHistory("$home/page")
        val bundle = Bundle()
        controller.saveInstanceState(bundle)
        assertTrue(bundle.containsKey("ShadowWebView.History"))

        controller.recreate()
        shadowOf(Looper.getMainLooper()).idle()
        val webView = controller.get().findViewById<WebView>(R.id.contentView)
        assertEquals("$home/page", webView.copyBackForwardList().currentItem?.url)
        assertTrue(webView.settings.javaScriptEnabled)
        assertNotNull(webViewOf(controller.get()).webChromeClient)
        assertNotNull(bridgeOf(controller.get()))
    }

    // Écran

    @Test
    fun backToHomeButtonRunsPageScriptThenLoadsHome() {
        val activity = startMainActivity().get()
        val loaded = mutableListOf<String?>()
        val webView = activity.findViewById<WebView>(R.id.contentView)
        // Replaces the activity's own client for the rest of the test, recording the URL of every
        // load that starts, in order.
        webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) { loaded += url }
        }
        // Fires the shadow's page-load callbacks, then clicks the first child of the WebView's
        // parent as the back-to-home button.
        webViewOf(activity).performSuccessfulPageLoadClientCallbacks()
        (webView.parent as ViewGroup).getChildAt(0).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The page script must start before the home URL; the reverse order fails this list.
        assertEquals(listOf("javascript:reloadHomepageFromApp()", home), loaded)
    }

    /**
     * Gets one entry per value the page's file callback receives, and null means no file. JUnit
     * makes a new instance per test, so it starts empty.
     */
    private val picked = mutableListOf<Array<Uri>?>()

    /** La page demande un fichier par le chrome client de la WebView */
    private fun askForFile(activity: MainActivity) {
        // Only mode and accept types are given, and createIntent returns null, so the picker
        // intent checked below comes from the activity.
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("*/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = null
        }
        val webView = activity.findViewById<WebView>(R.id.contentView)
        // True means the activity took the callback; the tests then expect one value in picked per
        // request.
        assertTrue(webViewOf(activity).webChromeClient.onShowFileChooser(webView, ValueCallback { picked += it }, params))
    }

    @Test
    fun fileChooserAsksPermissionThenOpensAndReturnsPickedFile() {
        val activity = startMainActivity().get()
        askForFile(activity)
        val request = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), request.requestedPermissions)

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        // The started intent is a chooser; the GET_CONTENT intent it offers sits in its
        // EXTRA_INTENT.
        val chooser = shadowOf(activity).nextStartedActivityForResult.intent
        val getContent = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_GET_CONTENT, getContent.action)
        assertEquals("*/*", getContent.type)
        assertTrue(getContent.hasCategory(Intent.CATEGORY_OPENABLE))

        val file = Uri.parse("content://fichiers/photo.jpg")
        // receiveResult answers the request that started the chooser; the data URI reaches the
        // page as a one-element array.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(file))
        assertArrayEquals(arrayOf(file), picked.single())
    }

    @Test
    fun fileChooserDeniedPermissionOrCancelledPickShowsToastAndAnswersPage() {
        val activity = startMainActivity().get()
        askForFile(activity)
        val request = shadowOf(activity).lastRequestedPermission
        // On denial there is a toast, and the pending callback gets null so the page is still
        // answered.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("Oops you just denied the permission", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf(null), picked)

        // With the permission held, the second request goes straight to the picker, which is then
        // cancelled with no data.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        askForFile(activity)
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals("Oops Erreur get file information", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf(null, null), picked)
    }
}
