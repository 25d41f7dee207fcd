package velsanix.mobile.utils

import android.util.Log

/**
 * Records exceptions that the app catches and recovers from, so they still show up in the log.
 */
object ExceptionLogger {
    private const val TAG = "ExceptionLogger"

    fun error(throwable: Throwable) {
        Log.e(TAG, throwable.message ?: throwable.javaClass.name, throwable)
    }
}

/**
 * Logs this exception through [ExceptionLogger].
 */
fun Throwable.error() = ExceptionLogger.error(this)
