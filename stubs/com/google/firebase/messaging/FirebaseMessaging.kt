// Stand-in de Firebase Cloud Messaging (le service push de Google n'est pas disponible ici) :
// un jeton généré sur l'appareil, le même pour l'instance ; sans réseau, la demande échoue comme avec le vrai service.
package com.google.firebase.messaging

import android.app.ActivityThread
import android.content.Context
import android.net.ConnectivityManager
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.io.IOException
import java.util.UUID

class FirebaseMessaging private constructor() {

    private val deviceToken = UUID.randomUUID().toString()

    /**
     * Gives an already completed task holding a local UUID; the real task completes later with an
     * FCM-issued token.
     */
    val token: Task<String>
        get() {
            val connectivity = ActivityThread.currentApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            return if (connectivity.activeNetworkInfo?.isConnected == true) Tasks.forResult(deviceToken)
            else Tasks.forException(IOException("SERVICE_NOT_AVAILABLE"))
        }

    companion object {
        private val shared = FirebaseMessaging()

        @JvmStatic
        fun getInstance(): FirebaseMessaging = shared
    }
}
