/*
 * Generic server reply; success needs code 0 and non-null data, otherwise getDataOrThrow throws
 * ApiException.
 */
package com.media.systemadsolution.net.api

data class BaseResponse<T>(val code: Int = -1, val data: T? = null, val msg: String? = "") {
    fun isSuccess(): Boolean {
        return code == 0 && data != null
    }

    fun getDataOrThrow(): T {
        return if (isSuccess()) {
            data!!
        } else {
            throw ApiException(code, msg)
        }
    }
}
