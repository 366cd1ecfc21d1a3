/*
 * Worker that WorkManager runs for the service's one-time request; it only logs and always reports
 * success.
 */
package pro.selsatra.application

import android.content.Context
import android.util.Log

import androidx.work.Worker
import androidx.work.WorkerParameters

class NotificationProcessing(appContext: Context, workerParams: WorkerParameters): Worker(appContext, workerParams) {


    override fun doWork(): Result {
        Log.e("KODAMA","Process Long running task in scheduled job")
        return Result.success()
    }
}
