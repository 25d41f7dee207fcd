package velsanix.mobile.network.login.repository

import velsanix.mobile.model.LoginCredentials
import velsanix.mobile.model.PatronInfo

/**
 * Starts and ends the patron's session and reads who is signed in. Each call returns a failed
 * [Result] instead of throwing.
 */
interface LoginRepository {

    /**
     * Fails when the server refuses the card number and PIN.
     */
    suspend fun performLogin(loginCredentials: LoginCredentials): Result<Unit>

    suspend fun getPatronInfo(): Result<PatronInfo>

    suspend fun logout(): Result<Unit>
}
