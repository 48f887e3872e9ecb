/*
 * Wraps suspend Retrofit calls so callers get a Result instead of exceptions, in four variants
 * that differ in what the block returns and how failures are reported. safeApiCall unwraps a
 * BaseResponse envelope by checking the HTTP status, the body code and the data. safeApiCall2
 * returns the raw body. safeApiCall1 and safeApiCall3 pass failures through the injected
 * ErrorHandler, and the throwable it returns becomes the failure. Each variant lets coroutine
 * cancellation propagate instead of turning it into a failure.
 */
package com.media.systemadsolution.net

import com.media.systemadsolution.ErrorHandler
import com.media.systemadsolution.net.api.ApiException
import com.media.systemadsolution.net.api.BaseResponse
import com.media.systemadsolution.util.SkyLog
import kotlin.coroutines.cancellation.CancellationException
import retrofit2.HttpException
import retrofit2.Response

class NetworkHandler(private val errorHandler: ErrorHandler) {
    /**
     * Returns success only for HTTP 2xx with body code 0 and non-null data. Every other outcome,
     * including thrown exceptions, becomes a failure; a cancellation is rethrown.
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
                        // Example: HTTP 200 with body code 5 and msg "x" gives ApiException(5,
                        // "x"), even if data is present.
                        return Result.failure(ApiException(body.code, body.msg))
                    }
                } ?: return Result.failure(NullPointerException("body为空"))
            } else {
                return Result.failure(HttpException(response))
            }
        } catch (e: CancellationException) {
            // This catch must come before the Exception catch. CancellationException is itself an
            // Exception, so without this rethrow a cancellation would be swallowed into a failure
            // Result.
            throw e
        } catch (e: Exception) {
            return Result.failure(e)
        }
    }

    /**
     * Success holds the body, which is null for a 2xx response with no body. Every failure reaches
     * recoverCatching and goes through errorHandler.handleError. For a non-2xx status, that
     * includes the handler's own result from the first call.
     */
    suspend fun <T : Any> safeApiCall1(block: suspend () -> Response<T>): Result<T?> {
        return runCatching {
            val response = block()
            if (response.isSuccessful) {
                response.body()
            } else {
                throw errorHandler.handleError(
                    HttpException(response)
                )
            }
        }.onFailure { if (it is CancellationException) throw it }.recoverCatching {
            throw when (it) {
                is IllegalArgumentException -> errorHandler.handleError(it)
                else -> errorHandler.handleError(it)
            }
        }
    }

    /**
     * Unlike safeApiCall1, a missing body is a failure, and failures are returned without
     * errorHandler. Only Exception is caught, not other Throwables.
     */
    suspend fun <T : Any> safeApiCall2(block: suspend () -> Response<T>): Result<T> {
        return try {
            val response = block()
            if (response.isSuccessful) {
                val body = response.body()
                if (body != null) {
                    Result.success(body)
                } else {
                    Result.failure(NullPointerException("body为空"))
                }
            } else {
                Result.failure(HttpException(response))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Here the block returns the decoded envelope directly. A non-success code becomes an
     * Exception carrying response.msg, passed through handleError. Success holds the value from
     * getDataOrThrow, and anything it throws falls to the catch below.
     */
    suspend fun <T : Any> safeApiCall3(block: suspend () -> BaseResponse<T>): Result<T?> {
        return try {
            val response = block()
            if (response.isSuccess()) {
                Result.success(response.getDataOrThrow())
            } else {
                when (response.code) {
                    401 -> Result.failure(
                        errorHandler.handleError(
                            Exception(
                                response.msg
                            )
                        )
                    )

                    500 -> Result.failure(
                        errorHandler.handleError(
                            Exception(
                                response.msg
                            )
                        )
                    )

                    else -> Result.failure(
                        errorHandler.handleError(
                            Exception(
                                response.msg
                            )
                        )
                    )
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Retrofit throws HttpException from a suspend method that returns a body type when
            // the status is not 2xx. Its message() is the HTTP reason phrase, so only that text
            // reaches the handler, not the code or the body.
            if (e is HttpException) {
                when (e.code()) {
                    401 -> Result.failure(
                        errorHandler.handleError(
                            Exception(
                                e.message()
                            )
                        )
                    )

                    500 -> Result.failure(
                        errorHandler.handleError(
                            Exception(
                                e.message()
                            )
                        )
                    )

                    else -> Result.failure(
                        errorHandler.handleError(
                            Exception(
                                e.message()
                            )
                        )
                    )
                }
            } else {
                // All other exceptions go to the handler as they are.
                Result.failure(errorHandler.handleError(e))
            }
        }
    }
}
