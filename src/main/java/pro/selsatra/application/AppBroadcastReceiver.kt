/*
 * Holds two fixed strings as instance properties and extends no Android receiver type.
 */
package pro.selsatra.application

class AppBroadcastReceiver {

    val  EXTRA_NOTIFICATION_ID : String = "TEST"
    val  ACTION_SNOOZE : String = "ZZ"
}
