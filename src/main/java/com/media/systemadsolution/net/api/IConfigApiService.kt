/*
 * Retrofit endpoints for service nodes and IP details; both send caller-built headers and return
 * Response, so non-2xx statuses don't throw.
 */
package com.media.systemadsolution.net.api

import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.HeaderMap

interface IConfigApiService {
    /**
     * A leading slash resolves from the base URL's host root, dropping any base path.
     */
    @GET("/lite-os/basic/api/service/getServiceNodes")
    suspend fun getServiceConfig(@HeaderMap options: Map<String, String>): Response<BaseResponse<List<ServiceConfig>>>

    @GET("/lite-os/basic/api/ip/detail")
    suspend fun getIpConfig(@HeaderMap options: Map<String, String>): Response<BaseResponse<IPConfig>>
}
