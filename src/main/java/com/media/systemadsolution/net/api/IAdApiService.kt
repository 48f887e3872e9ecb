/*
 * Retrofit endpoint fetching a strategy from a caller-given full URL; country, adType (default 2)
 * and adSpace travel as request headers.
 */
package com.media.systemadsolution.net.api

import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Url

interface IAdApiService {
    //接收完整URL
    @GET
    suspend fun getAdStrategy(
        @Url url: String, @Header("country") country: String,
        @Header("adType") adType: Int = 2,
        @Header("adSpace") adSpace: String = "AVOD010"
    ): Response<BaseResponse<AdStrategy>>
}
