// Stand-in de Firebase Cloud Messaging (le service push de Google n'est pas disponible ici) :
// un jeton généré sur l'appareil, le même pour l'instance.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseMessaging private constructor() {

    private val deviceToken = UUID.randomUUID().toString()

    val token: Task<String>
        get() = Tasks.forResult(deviceToken)

    companion object {
        private val shared = FirebaseMessaging()

        @JvmStatic
        fun getInstance(): FirebaseMessaging = shared
    }
}
