package com.media.systemadsolution.net

import com.media.systemadsolution.ErrorHandler
import com.media.systemadsolution.net.api.IConfigApiService

object ConfigApiRepository {

    // create service
    val apiService: IConfigApiService by lazy(::createApiService)

    /**
     * First access to apiService also fixes ServiceCreator's client and base URL.
     */
    private fun createApiService(): IConfigApiService {
        return ServiceCreator.create(IConfigApiService::class.java)
    }

    val networkHandler = NetworkHandler(ErrorHandler())

    /**
     * A 2xx reply with an empty body yields success(null), not a failure.
     */
    suspend fun getServiceConfig() =
        networkHandler.safeApiCall { apiService.getServiceConfigCall() }

    suspend fun getIpConfig() =
        networkHandler.safeApiCall { apiService.getIpConfigCall() }
}
