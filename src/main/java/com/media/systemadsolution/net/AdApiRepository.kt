/*
 * Fetches the ad-placement strategy for one ad space by joining a fixed path onto a base URL the
 * caller supplies. The service call runs inside NetworkHandler.safeApiCall, which returns it as a
 * Result.
 */
package com.media.systemadsolution.net

import androidx.annotation.Keep
import com.media.systemadsolution.ErrorHandler
import com.media.systemadsolution.ad.AdSpace
import com.media.systemadsolution.net.api.AdStrategy
import com.media.systemadsolution.net.api.IAdApiService

@Keep
public object AdApiRepository {

    /**
     * The service is built lazily, so ServiceCreator runs on the first request rather than when
     * the object initializes.
     */
    private val adService: IAdApiService by lazy {
        ServiceCreator.create(IAdApiService::class.java)
    }
    private val networkHandler = NetworkHandler(ErrorHandler())

    @Keep
    public var adType: Int = 2

    public suspend fun getAdStrategy(
        url: String,
        country: String,
        adType: Int,
        adSpace: AdSpace
    ): Result<AdStrategy> {
        return networkHandler.safeApiCall {
            adService.getAdStrategy(
                url + "/lite-os/advert/api/strategy/ad-placement",
                country,
                adType,
                adSpace.code
            )
        }
    }

}
