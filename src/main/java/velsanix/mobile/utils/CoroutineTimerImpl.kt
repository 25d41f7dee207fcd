/*
 * Delegates every delay to kotlinx.coroutines.delay, suspending without blocking the thread.
 */
package velsanix.mobile.utils

class CoroutineTimerImpl : CoroutineTimer {
    override suspend fun delay(timeMillis: Long) {
        kotlinx.coroutines.delay(timeMillis)
    }
}
