package velsanix.mobile.network.config.repository

import velsanix.mobile.model.config.AppConfig

/**
 * The app config the library serves for an institution.
 */
interface PatronConfigRepository {
    suspend fun getLatestConfig(institutionId: String): Result<AppConfig>
}
