package velsanix.mobile.network.profile.repository

import java.net.HttpURLConnection.HTTP_UNAUTHORIZED
import retrofit2.HttpException
import velsanix.mobile.states.PatronState
import velsanix.mobile.utils.ExceptionLogger

/**
 * Runs a call that needs the patron's session. Any failure is logged and returned as
 * [Result.failure]; a 401 means the server no longer knows the session, so it is marked stale.
 */
internal suspend fun <T> patronCall(patronState: PatronState, call: suspend () -> T): Result<T> =
    try {
        Result.success(call())
    } catch (ex: Throwable) {
        if ((ex as? HttpException)?.code() == HTTP_UNAUTHORIZED) patronState.markSessionStale()
        ExceptionLogger.error(ex)
        Result.failure(ex)
    }
