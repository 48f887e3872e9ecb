/*
 * Fetches the IP configuration and the list of service configurations through one lazily built
 * IConfigApiService. Each request is wrapped by NetworkHandler.safeApiCall into a Result.
 */
package com.media.systemadsolution.net

import com.media.systemadsolution.net.api.IConfigApiService
import com.media.systemadsolution.net.api.IPConfig
import com.media.systemadsolution.net.api.ServiceConfig
import com.media.systemadsolution.ErrorHandler

object ConfigApiRepository {

    /**
     * The lazy function reference delays building the service until the first request.
     */
    private val apiService: IConfigApiService by lazy(::createApiService)

    private fun createApiService(): IConfigApiService {
        return ServiceCreator.create(IConfigApiService::class.java)
    }

    private val networkHandler = NetworkHandler(ErrorHandler())

    suspend fun getIpConfig(): Result<IPConfig> {
        return networkHandler.safeApiCall {
            // A new empty map is made on each call, so requests never share one map instance.
            apiService.getIpConfig(mutableMapOf())
        }
    }

    suspend fun getServiceConfig(): Result<List<ServiceConfig>> {
        return networkHandler.safeApiCall {
            apiService.getServiceConfig(mutableMapOf())
        }
    }


}
