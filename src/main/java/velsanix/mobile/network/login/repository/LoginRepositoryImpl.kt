package velsanix.mobile.network.login.repository

import velsanix.mobile.model.LoginCredentials
import velsanix.mobile.model.PatronInfo
import velsanix.mobile.network.login.api.LoginApi
import velsanix.mobile.network.profile.repository.patronCall
import velsanix.mobile.network.throwIfResponseFailed
import velsanix.mobile.states.PatronState
import velsanix.mobile.utils.ExceptionLogger

/**
 * Implementation of [LoginRepository] over the [LoginApi]. A refused login is only a failure;
 * the calls made within a session mark it stale in [patronState] when the server answers 401.
 */
class LoginRepositoryImpl(
    private val api: LoginApi,
    private val patronState: PatronState
) : LoginRepository {

    override suspend fun performLogin(loginCredentials: LoginCredentials): Result<Unit> = try {
        Result.success(throwIfResponseFailed(api.login(loginCredentials)))
    } catch (ex: Throwable) {
        ExceptionLogger.error(ex)
        Result.failure(ex)
    }

    override suspend fun getPatronInfo(): Result<PatronInfo> =
        patronCall(patronState) { api.patronInfo() }

    override suspend fun logout(): Result<Unit> =
        patronCall(patronState) { throwIfResponseFailed(api.logout()) }
}
