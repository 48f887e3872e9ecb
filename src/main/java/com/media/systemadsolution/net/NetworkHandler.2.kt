package com.media.systemadsolution.net

import com.media.systemadsolution.ErrorHandler
import com.media.systemadsolution.net.api.ApiException
import com.media.systemadsolution.net.api.BaseResponse
import com.media.systemadsolution.util.SkyLog
import retrofit2.HttpException
import retrofit2.Response

class NetworkHandler(private val errorHandler: ErrorHandler) {
    /**
     * Returns success only for HTTP 2xx with body code 0 and non-null data. Every other outcome,
     * including thrown exceptions, becomes a failure.
     */
    suspend fun <T : Any> safeApiCall(call: suspend () -> Response<BaseResponse<T>>): Result<T> {
        return try {
            val response = call()
            if (response.isSuccessful) {
                response.body()?.let { body ->
                    if (body.code == 0) {
                        SkyLog.d("NetworkHandler", "data:${body.data} body:${response.body()}")
                        body.data?.let {
                            return Result.success(it)
                        } ?: return Result.failure(NullPointerException("data为空"))
                    } else {
                        return Result.failure(ApiException(body.code, body.msg))
                    }
                } ?: return Result.failure(NullPointerException("body为空"))
            } else {
                return Result.failure(HttpException(response))
            }
        } catch (e: Exception) {
            // Also catches CancellationException, so cancellation returns a failure rather than
            // propagating.
            return Result.failure(e)
        }
    }
}
