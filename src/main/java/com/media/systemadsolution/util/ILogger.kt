/*
 * Declares ten methods in five pairs. In each pair, one method takes a tag and a message, and the
 * other also takes a Throwable that may be null.
 */
package com.media.systemadsolution.util

interface ILogger {

    fun v(tag: String, msg: String)

    fun v(tag: String, msg: String, tr: Throwable?)

    fun d(tag: String, msg: String)

    fun d(tag: String, msg: String, tr: Throwable?)

    fun i(tag: String, msg: String)

    fun i(tag: String, msg: String, tr: Throwable?)

    fun w(tag: String, msg: String)

    fun w(tag: String, msg: String, tr: Throwable?)

    fun e(tag: String, msg: String)

    fun e(tag: String, msg: String, tr: Throwable?)
}
