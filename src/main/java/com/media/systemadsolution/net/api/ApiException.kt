/*
 * Unchecked exception carrying the server's error code and message for failed replies.
 */
package com.media.systemadsolution.net.api

class ApiException(val errorCode: Int, override val message: String?) : RuntimeException(message)
