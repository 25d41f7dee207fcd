/*
 * Abstraction over suspending waits; implementations decide how a millisecond delay elapses.
 */
package velsanix.mobile.utils

interface CoroutineTimer {
    suspend fun delay(timeMillis: Long)
}
