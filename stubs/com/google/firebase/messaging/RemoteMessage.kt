// Stand-in de Firebase Cloud Messaging : le message que l'hôte push remet au service.
package com.google.firebase.messaging

/**
 * Built from a map here; the real class wraps a Bundle.
 */
class RemoteMessage(val data: Map<String, String>, val notification: Notification?) {

    class Notification(val title: String?, val body: String?)
}
