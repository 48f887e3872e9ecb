package com.media.systemadsolution.util

import java.lang.reflect.Method

/**
 * Calls a static, possibly hidden, method by reflection:
 * `Reflector.on(className).method(name, vararg paramTypes).call(vararg args)`.
 */
class Reflector private constructor(private val clazz: Class<*>) {
    private var method: Method? = null

    fun method(name: String, vararg paramTypes: Class<*>?): Reflector {
        method = clazz.getDeclaredMethod(name, *paramTypes).apply { isAccessible = true }
        return this
    }

    /**
     * The result is cast to the caller's type; a wrong type throws ClassCastException.
     */
    @Suppress("UNCHECKED_CAST")
    fun <R> call(vararg args: Any?): R {
        val m = method ?: throw IllegalStateException("method() was not called on ${clazz.name}")
        return m.invoke(null, *args) as R
    }

    companion object {
        fun on(className: String): Reflector = Reflector(Class.forName(className))
    }
}
