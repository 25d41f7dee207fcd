package velsanix.mobile.workmanager

import android.content.Context
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager

/**
 * Schedules and cancels the app's background work by name. Work is unique per name: enqueueing
 * it again restarts it, so a new login restarts the auto-logout timer.
 */
open class WorkManagerWrapper(private val context: Context) {

    open fun enqueue(workName: String) {
        WorkManager.getInstance(context)
            .enqueueUniqueWork(workName, ExistingWorkPolicy.REPLACE, request(workName))
    }

    open fun cancel(workName: String) {
        WorkManager.getInstance(context).cancelUniqueWork(workName)
    }

    private fun request(workName: String): OneTimeWorkRequest = when (workName) {
        AutoLogoutWorker.NAME -> OneTimeWorkRequestBuilder<AutoLogoutWorker>()
            .setInitialDelay(AutoLogoutWorker.SESSION_LENGTH)
            .build()

        else -> throw IllegalArgumentException("No work is named $workName")
    }
}
