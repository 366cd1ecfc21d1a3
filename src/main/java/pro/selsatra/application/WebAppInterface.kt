/*
 * Bridge object for a WebView page, where each @JavascriptInterface method can be called from
 * JavaScript. The methods forward to MainActivity helpers for files, notifications, external URLs
 * and the home page, or they read and write GlobalData values. The page calls these methods on a
 * WebView background thread, not the UI thread.
 */
package pro.selsatra.application

import android.content.Context
import android.webkit.JavascriptInterface
import android.widget.Toast

import java.io.IOException

/** Instantiate the interface and set the context */
@Suppress("DEPRECATION")
class WebAppInterface(private val mContext: Context, private val ma: MainActivity) {


    @JavascriptInterface
    fun getAppVersion():String{
        return GlobalData.AppVersion
    }

    @JavascriptInterface
    @Throws(IOException::class)
    fun saveFileData(dataFile:String){
        ma.saveTokenFile(dataFile)
    }


    @JavascriptInterface
    @Throws(IOException::class)
    fun loadFileData():String{
        return ma.loadTokenFile()
    }

    @JavascriptInterface
    fun setUrlWebAppRef(urlRef:String){
        // Only updates GlobalData.urlWebApp; writing the value to a file is the separate
        // saveFileURLWebApp call.
        GlobalData.urlWebApp = urlRef
    }

    @JavascriptInterface
    @Throws(IOException::class)
    fun saveFileURLWebApp(dataFile:String){
        ma.saveUrlWebAppFile(dataFile)
    }

    @JavascriptInterface
    fun loadFileURLWebApp():String{
        return ma.loadUrlWebAppFile()
    }


    @JavascriptInterface
    fun sendAppNotification(){
        ma.sendNotificationInterne()
    }



    /** Show a toast from the web page */
    @JavascriptInterface
    fun displayMessage(toast: String) {
        Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show()
    }

    @JavascriptInterface
    fun openExternalUrl(url: String) {
        ma.openUrlExternalBrowser(url)
    }

    @JavascriptInterface
    fun getNotificationID():String{
        return GlobalData.appNotificationID
    }

    @JavascriptInterface
    fun getDeviceID():String{
        return GlobalData.appDeviceID
    }

    @Throws(IOException::class)
    @JavascriptInterface
    fun initDeviceData(){
        ma.initDataDevice()
    }

    @JavascriptInterface
    fun reloadHompepage(){
        // Bridge calls arrive off the UI thread, so the home-page reload is posted to it before
        // touching the activity.
        ma.runOnUiThread { ma.initHomePage(true) }
    }

}
