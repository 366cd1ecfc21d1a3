/*
 * Calls NotificationFirebaseMessagingService's hooks directly, the way the push host would, and
 * checks what follows. A notification message posts a system notification. A data message is
 * logged under KODAMA when it reaches a running MainActivity. A notificationID extra decides the
 * page the activity opens. A new token produces log lines.
 */
package pro.selsatra.application

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** Le service push appelé comme l'hôte push l'appelle */
@RunWith(RobolectricTestRunner::class)
class NotificationTest {

    /**
     * Set up per test instance, so each test gets its own service after onCreate.
     */
    private val service = Robolectric.setupService(NotificationFirebaseMessagingService::class.java)

    private fun logs() = ShadowLog.getLogsForTag("KODAMA").map { it.msg }

    @Test
    fun notificationMessagePostsNotificationOpeningMainActivity() {
        service.onMessageReceived(RemoteMessage(emptyMap(), RemoteMessage.Notification("Titre", "Corps")))
        val notificationManager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)
        // The notification is read back under ID 0; the next test shows that a later message
        // reuses that ID and replaces the earlier one.
        val notification = shadowOf(notificationManager).getNotification(0)
        assertEquals("Titre", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Corps", notification.extras.getString(Notification.EXTRA_TEXT))
        assertEquals("default_channel", notification.channelId)
        assertEquals(R.drawable.ic_notification, notification.smallIcon.resId)
        // Tapping the notification opens MainActivity: the pending intent's saved intent names
        // that class.
        assertEquals(MainActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component?.className)
    }

    @Test
    fun notificationWithoutTitleOrBodyIsStillPosted() {
        val notificationManager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)
        service.onMessageReceived(RemoteMessage(emptyMap(), RemoteMessage.Notification(null, "Corps")))
        assertEquals("Corps", shadowOf(notificationManager).getNotification(0).extras.getString(Notification.EXTRA_TEXT))
        service.onMessageReceived(RemoteMessage(emptyMap(), RemoteMessage.Notification("Titre", null)))
        // ID 0 now holds the second message, whose title is kept even though its body is null.
        assertEquals("Titre", shadowOf(notificationManager).getNotification(0).extras.getString(Notification.EXTRA_TITLE))
    }

    @Test
    fun dataMessageReachesActivityInFront() {
        // Data messages are checked with an activity started; idling the main looper runs what the
        // service hands to it.
        startMainActivity()
        service.onMessageReceived(RemoteMessage(mapOf("notificationID" to "42"), null))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(logs().contains("NEW Notification 42"))
        // A message without the notificationID key still reaches the activity and is logged with
        // the value null.
        service.onMessageReceived(RemoteMessage(mapOf("autre" to "x"), null))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(logs().contains("NEW Notification null"))
    }

    @Test
    fun openingFromNotificationRedirectsToIt() {
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java).putExtra("notificationID", "42")
        val activity = startMainActivity(intent).get()
        // The extra's value is appended to the home URL as idNotificationDisplay on the
        // app-homepage path.
        assertEquals("https://app.webapp-host.example/app-homepage?idNotificationDisplay=42", webViewOf(activity).lastLoadedUrl)
    }

    @Test
    fun newTokenIsLoggedAndSentToServer() {
        service.onNewToken("jeton-neuf")
        assertTrue(logs().containsAll(listOf("Refreshed token: jeton-neuf", "sendRegistrationTokenToServer(jeton-neuf)")))
    }
}
