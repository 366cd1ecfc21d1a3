/*
 * Receives Firebase Cloud Messaging pushes and turns them into two independent actions. A
 * notification payload becomes a system notification that opens MainActivity when tapped. A data
 * payload's "notificationID" value is rebroadcast inside the app as an intent with action
 * "FBR-IMAGE". Both branches run for the same message, so a push carrying both payloads produces a
 * notification and a broadcast. Token refreshes are only logged, and every notification is posted
 * under the same id, so a newer one replaces the one already shown.
 */
package pro.selsatra.application

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

@Suppress("DEPRECATION")
class NotificationFirebaseMessagingService : FirebaseMessagingService() {

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {

        Log.e("KODAMA","Message Received")

        // Check if message contains a notification payload.
        remoteMessage.notification?.let {
            // A missing title or body becomes an empty string, so sendNotification always receives
            // non-null text.
            val notificationTitle = remoteMessage.notification?.title ?: ""
            val notificationBody = remoteMessage.notification?.body ?: ""

            sendNotification(notificationTitle, notificationBody)
        }

        // Check if message contains a data payload.
        if (remoteMessage.data.isNotEmpty()) {
            // If the data map has no "notificationID" key this is null, and the broadcast is still
            // sent carrying a null extra.
            val notificationID = remoteMessage.data["notificationID"]
            val updateNotificationId = Intent("FBR-IMAGE")
            // Data you need to pass to activity
            updateNotificationId.putExtra("notificationID", notificationID)
            // The intent names only an action, so it is delivered to whatever receivers are
            // registered for "FBR-IMAGE".
            sendBroadcast(updateNotificationId)
        }



    }

    /**
     * Called when the registration token is refreshed.
     */
    override fun onNewToken(token: String) {

        Log.e("KODAMA","Refreshed token: $token")

        // The refreshed token goes no further than sendRegistrationToServer, which only writes it
        // to the log.
        sendRegistrationToServer(token)
    }

    /**
     * Schedule async work using WorkManager.
     */
    private fun scheduleJob() {
        // Builds a one-time request so WorkManager runs NotificationProcessing.doWork on a
        // background thread, outside this service's lifetime.
        val work = OneTimeWorkRequest.Builder(NotificationProcessing::class.java)
                .build()
        WorkManager.getInstance(this)
                .beginWith(work)
                .enqueue()
    }

    /**
     * Logs that the short lived task is done.
     */
    private fun handleNow() {
        Log.e("KODAMA","Short lived task is done.")
    }

    /**
     * Logs the new registration token.
     *
     * @param token The new token.
     */
    private fun sendRegistrationToServer(token: String?) {
        Log.e("KODAMA","sendRegistrationTokenToServer($token)")
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param messageTitle FCM message title received.
     * @param messageBody FCM message body received.
     */
    private fun sendNotification(messageTitle: String, messageBody: String) {
        val intent = Intent(this, MainActivity::class.java)
        // With CLEAR_TOP, if MainActivity is already in the task, the activities above it are
        // closed instead of stacking a new copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // FLAG_ONE_SHOT lets this pending intent fire only once, so a single tap opens
        // MainActivity.
        val pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT)

        // The same channel id feeds both the builder and the channel created below, which places
        // the notification on that channel from Oreo on.
        val channelId = getString(R.string.default_notification_channel_id)
        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val notificationBuilder = NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(messageTitle)
                .setContentText(messageBody)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent)

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // This runs on every notification, and creating a channel whose id already exists
            // keeps that channel's current settings.
            val channel = NotificationChannel(channelId,
                    "Channel human readable title",
                    NotificationManager.IMPORTANCE_DEFAULT)
            notificationManager.createNotificationChannel(channel)
        }

        // Because the id is always 0, each new message replaces the notification that is still
        // showing instead of adding another.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build())
    }



}
