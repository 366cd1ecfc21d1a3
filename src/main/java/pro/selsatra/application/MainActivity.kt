/*
 * Hosts the web app in a WebView and ties it to Firebase Cloud Messaging, app-private files and
 * the system file picker. onCreate sets up the WebView, exposes a WebAppInterface to page script
 * and asks Firebase for the messaging token. Only when the token arrives does initHomePage load a
 * page and gestionNotification follow a notification ID from the launching intent. App-private
 * files keep the web app URL, a token and a generated device ID, and GlobalData holds the IDs
 * shared with other code. An upload goes through onShowFileChooser, openFileExplorer, the
 * permission result and onActivityResult, which all answer one stored callback.
 */
package pro.selsatra.application

import android.Manifest
import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.firebase.messaging.FirebaseMessaging
import java.io.File
import java.io.IOException
import java.util.UUID

class MainActivity : AppCompatActivity() {

    // Variable to store callback
    private var urlFilePathList: ValueCallback<Array<Uri>>? = null

    //Variables support Filechooser
    private val  fileChooserResultCode : Int = 111
    /**
     * Request code matched in onRequestPermissionsResult; fileChooserResultCode plays the same
     * role for onActivityResult.
     */
    private val  storagePermissionCode: Int = 777

    /**
     * Assigned at the end of onCreate and used by onSaveInstanceState; other methods look the view
     * up again by ID.
     */
    private var appWebView: WebView? = null

    /**
     * URL loaded by initHomePage(false); it starts as the stored or default web app URL and is
     * replaced by the current page URL each time state is saved.
     */
    private var urlWebAppRedirect : String = ""


    override fun onCreate(savedInstanceState: Bundle?) {

        Log.e("KODAMA", "**** APP CREATE ****")

        super.onCreate(savedInstanceState)

        //Create  Notification channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels exist only from Android O on; creating a channel whose ID already exists
            // adds no second one, so this can run on every onCreate.
            val channelId: String = getString(R.string.default_notification_channel_id)
            val channelName: String = getString(R.string.default_notification_channel_name)
            val notificationManager = getSystemService(NotificationManager::class.java)
            notificationManager?.createNotificationChannel(
                NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT)
            )
        }

        setContentView(R.layout.activity_main) //Lien Layout xml

        // This local val shadows the appWebView property until the assignment after the state
        // restore.
        val appWebView: WebView = findViewById(R.id.contentView)

        urlWebAppRedirect = loadUrlWebAppFile() //init  valeur par defaut

        Log.e("KODAMA", "**** INIT Webview INSTANCE *****")
        val webAppInterface = WebAppInterface(this, this)
        appWebView.settings.javaScriptEnabled = true
        appWebView.settings.allowFileAccess = true
        appWebView.settings.allowContentAccess = true
        appWebView.settings.domStorageEnabled = true
        // With LOAD_NO_CACHE and the clearCache call below, pages are fetched from the network
        // instead of from the cache.
        appWebView.settings.cacheMode = WebSettings.LOAD_NO_CACHE
        appWebView.settings.setSupportZoom(false);
        appWebView.settings.setGeolocationEnabled(true)
        appWebView.webViewClient = WebViewClient()
        // Page script reaches the WebAppInterface methods through a global object named Android.
        appWebView.addJavascriptInterface(webAppInterface, "Android")
        appWebView.clearCache(true)
        appWebView.clearHistory()

        appWebView.webChromeClient = object : WebChromeClient() {

            override fun onShowFileChooser(webView: WebView?, filePathCallback: ValueCallback<Array<Uri>>?, fileChooserParams: FileChooserParams): Boolean {
                super.onShowFileChooser(webView, filePathCallback, fileChooserParams)
                // The callback is kept so a later permission or picker result can answer it;
                // returning true tells the WebView the app will call it.
                urlFilePathList = filePathCallback
                openFileExplorer()
                return true
            }
        }

        // Restores back and forward history; the page itself is loaded later by initHomePage once
        // the token arrives.
        if (savedInstanceState != null) {
            Log.e("KODAMA", "**** Restore State SAVED INSTANCE *****")
            appWebView.restoreState(savedInstanceState)
        }
        this.appWebView = appWebView

        // No page is loaded here; the first load waits for the Firebase token callback.
        initFcmTokenID(false)
    }

    override fun onStart() {
        Log.e("KODAMA", "**** APP START ****")
        super.onStart()
    }

    override fun onResume() {
        Log.e("KODAMA", "**** APP RESUME ****")
        super.onResume()
        // Registered only while resumed and removed in onPause, so FBR-IMAGE broadcasts reach
        // FCMReceiver only while the activity is in the foreground.
        registerReceiver(FCMReceiver, IntentFilter("FBR-IMAGE"))
    }

    /**
     * The APP_ACTIF branch of gestionNotification only logs, so a foreground broadcast never
     * changes the page.
     */
    var FCMReceiver: BroadcastReceiver? = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            val notificationID = intent.getStringExtra("notificationID")
            gestionNotification(notificationID, "APP_ACTIF")
        }
    }

    override fun onPause() {
        super.onPause()
        unregisterReceiver(FCMReceiver)
    }

    override fun onStop() {
        Log.e("KODAMA", "**** APP STOP ****")
        super.onStop()
    }

    override fun onSaveInstanceState(outState: Bundle) {

        super.onSaveInstanceState(outState)
        urlWebAppRedirect = findViewById<WebView>(R.id.contentView).url.toString() //Save URL WEbview
        appWebView?.saveState(outState)
    }

    /**
     * Fills in any missing IDs, then loads the stored base URL when reloadApp is true, or
     * urlWebAppRedirect otherwise. If the token is still empty, initFcmTokenID starts again, and
     * its success path calls initHomePage(false) itself, so a page can be loaded twice.
     */
    fun initHomePage(reloadApp: Boolean) {

        if(GlobalData.appNotificationID == "") {
            initFcmTokenID(reloadApp)
        }

        if(GlobalData.appDeviceID == "") {
            initAppDeviceID()
        }

        val webLayer: WebView = findViewById(R.id.contentView)

        if (reloadApp) {
            webLayer.loadUrl(loadUrlWebAppFile())
            Log.e("KODAMA", "ReLoad Homepage Init")
        } else {
            webLayer.loadUrl(urlWebAppRedirect)
            Log.e("KODAMA", "Load Homepage : " + urlWebAppRedirect)
        }
    }

    /**
     * The listener runs later on the main thread; on failure it shows a toast and loads no page.
     * reloadApp is not read inside it, so a success always goes on to initHomePage(false) and then
     * to the launching intent's notificationID extra.
     */
    fun initFcmTokenID(reloadApp : Boolean) {
        FirebaseMessaging.getInstance().token.addOnCompleteListener {
            task ->

            if (!task.isSuccessful) {
                Toast.makeText(baseContext, "FCM registration token failed", Toast.LENGTH_SHORT).show()
                Log.e("KODAMA","FCM registration token failed")
                return@addOnCompleteListener
            }

            GlobalData.appNotificationID = task.result.toString()
            Log.e("KODAMA",GlobalData.appNotificationID)

            initHomePage(false)
            gestionNotification(intent.getStringExtra("notificationID"), "APP_NOT_ACTIF")
        }
    }

    /**
     * The ID is made once per install and then reused. The first run writes an ID such as WNF_
     * followed by a random UUID, and later runs read the file back word for word.
     */
    fun initAppDeviceID() {

        val file = File(applicationContext.filesDir, GlobalData.UserDeviceIDFileName)

        if (file.exists()) {
            openFileInput(GlobalData.UserDeviceIDFileName).bufferedReader().use { reader ->
                GlobalData.appDeviceID = reader.readText()
                Log.e("KODAMA", "App ID >> READ :"+GlobalData.appDeviceID);
            }
        } else {
            GlobalData.appDeviceID = GlobalData.appDeviceRefID + "_" + UUID.randomUUID().toString();
            openFileOutput(GlobalData.UserDeviceIDFileName, Context.MODE_PRIVATE).use {
                it.write(GlobalData.appDeviceID.toByteArray())
                Log.e("KODAMA","App ID >> NEW :"+GlobalData.appDeviceID);
            }
        }
    }

    /**
     * Writes empty strings over the stored URL and token, which loadUrlWebAppFile treats as
     * absent, then loads the logout page.
     */
    @Throws(IOException::class)
    fun initDataDevice() {
        saveUrlWebAppFile("")
        saveTokenFile("")
        appLogout()
    }

    @Throws(IOException::class)
    fun saveUrlWebAppFile(fileContents: String) {

        val fileName = GlobalData.urlWebAppFileName
        openFileOutput(fileName, Context.MODE_PRIVATE).use {
            it.write(fileContents.toByteArray())
        }
    }

    /**
     * A missing or empty file gives GlobalData.urlWebApp; a file holding a URL gives that text as
     * it is, with no trimming.
     */
    fun loadUrlWebAppFile(): String {

        var urlWebAppValue = GlobalData.urlWebApp
        val file = File(applicationContext.filesDir, GlobalData.urlWebAppFileName)

        if (file.exists()) {
            openFileInput(GlobalData.urlWebAppFileName)
                .bufferedReader().use { reader ->

                urlWebAppValue = reader.readText()
            }
        }

        if (TextUtils.isEmpty(urlWebAppValue)) {
            urlWebAppValue = GlobalData.urlWebApp
        }

        return urlWebAppValue
    }

    @Throws(IOException::class)
    fun saveTokenFile(fileContents: String) {

        val fileName = GlobalData.tokenFileName
        openFileOutput(fileName, Context.MODE_PRIVATE).use {
            it.write(fileContents.toByteArray())
        }
    }

    @Throws(IOException::class)
    fun loadTokenFile(): String {

        // Stays empty when no token file exists.
        var tokenValue = ""
        val file = File(applicationContext.filesDir, GlobalData.tokenFileName)

        if (file.exists()) {
            openFileInput(GlobalData.tokenFileName)
                .bufferedReader().use { reader ->

                tokenValue = reader.readText()
            }
        }
        return tokenValue
    }

    fun appLogout() {
        // Always built on the default GlobalData.urlWebApp, never on a stored URL.
        val url = GlobalData.urlWebApp + GlobalData.urlLogOut

        // loadUrl on the UI thread
        val webLayer: WebView = findViewById(R.id.contentView)
        webLayer.post {

            webLayer.loadUrl(url)

        }
    }

    /**
     * Hands the URL to whatever app handles ACTION_VIEW; startActivity throws
     * ActivityNotFoundException if no app does.
     */
    fun openUrlExternalBrowser(url: String) {
        val i = Intent(Intent.ACTION_VIEW)
        i.data = Uri.parse(url)
        startActivity(i)
    }

    /**
     * Runs the page's reloadHomepageFromApp function, then loads the stored base URL, which
     * replaces that page.
     */
    fun actionBackToHome(button: View) {
        findViewById<WebView>(R.id.contentView).loadUrl("javascript:reloadHomepageFromApp()")
        initHomePage(true)
    }

    fun openFileExplorer() {

        Log.e("KODAMA", "Open File Explorer")

        // Without the permission it asks for it instead; onRequestPermissionsResult calls back
        // here when it is granted, and the page callback stays pending until then.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

            val i = Intent(Intent.ACTION_GET_CONTENT)
            i.addCategory(Intent.CATEGORY_OPENABLE)
            // Accepts any MIME type; CATEGORY_OPENABLE limits the results to content that can be
            // opened as a stream.
            i.type = "*/*"

            // Create the chooser
            val chooserIntent = Intent.createChooser(i, "File Chooser")

            // Launch the intent
            startActivityForResult(chooserIntent, fileChooserResultCode)
        } else {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), storagePermissionCode)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when(requestCode) {
            storagePermissionCode -> {
                // grantResults can be empty when the request is interrupted; in that case, and on
                // denial, the page gets null so its file input is released.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted open chooser
                    openFileExplorer()
                } else {
                    Toast.makeText(this, "Oops you just denied the permission", Toast.LENGTH_LONG).show()
                    urlFilePathList?.onReceiveValue(null)
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        // Stays null unless the picker returned RESULT_OK with data.
        var results: Array<Uri>? = null

        if (requestCode == fileChooserResultCode) {

            // Check that the response is a good one
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    // Wraps the single URI from data.data in the one-element array the WebView
                    // callback expects.
                    results = arrayOf(data.data) as Array<Uri>
                }
            }

            // A cancel, an error or missing data all end here and give the page null.
            if (results == null) {
                super.onActivityResult(requestCode, resultCode, data)
                Toast.makeText(this, "Oops Erreur get file information", Toast.LENGTH_LONG).show()
                urlFilePathList?.onReceiveValue(null)
                return
            } else {
                Log.e("KODAMA", "Add Selected File")
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data)
            return
        }

        // Only a successful picker result reaches this line.
        urlFilePathList?.onReceiveValue(results)

    }

    fun sendNotificationInterne() {
        Log.e("KODAMA", "TEST NOTIFICATION")
    }

    /**
     * Builds the target from the stored base URL, so base B with ID 42 gives
     * B/app-homepage?idNotificationDisplay=42. APP_NOT_ACTIF, used after launch, loads that page
     * only when an ID is present; APP_ACTIF, from the foreground broadcast, only logs.
     */
    fun gestionNotification(idNotification : String?, typeApp : String?) {

        val urlDirect = loadUrlWebAppFile() + "/app-homepage?idNotificationDisplay=" + idNotification

        if (typeApp == "APP_NOT_ACTIF") {
            if (idNotification != null) {
                val webLayer: WebView = findViewById(R.id.contentView)
                Log.e("KODAMA", "Redirect URL : "+urlDirect);
                webLayer.loadUrl(urlDirect)
            }

        } else if (typeApp == "APP_ACTIF") {
            Log.e("KODAMA", "NEW Notification "+idNotification);
        }

    }
}
