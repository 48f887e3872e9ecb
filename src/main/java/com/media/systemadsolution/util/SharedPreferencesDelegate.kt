/*
 * Property delegate that keeps a Kotlin property in a named, private SharedPreferences file, keyed
 * by the explicit key or else the property's own name. The runtime type of the default or of the
 * assigned value picks the typed getter or putter, so a property's declared type has to match its
 * default. Each write uses a fresh editor. The write is committed synchronously when commit is
 * true and otherwise applied asynchronously.
 */
package com.media.systemadsolution.util

import android.content.Context
import android.content.SharedPreferences

import kotlin.LazyThreadSafetyMode
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class SharedPreferencesDelegate<T : Any>(private val context: Context, private val spName: String, private val defaultValue: T, private val key: String? = null, private val commit: Boolean = false) :
    ReadWriteProperty<Any?, T> {
    /**
     * The file is opened on first access without locking (LazyThreadSafetyMode.NONE), so two
     * threads racing on the first access may both run the initializer.
     */
    private val sp: SharedPreferences by lazy(LazyThreadSafetyMode.NONE) {context.getSharedPreferences(spName, Context.MODE_PRIVATE)   }
    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: Any?, property: KProperty<*>): T {
        val rKey = key ?: property.name
        // Dispatch is on the default value, not the stored one. For example, a default of 0 reads
        // through getInt, while 0L reads through getLong. Any other type throws
        // IllegalStateException.
        return with(defaultValue) {
            when (this) {
                is Int -> sp.getInt(rKey, this) as T
                is Long -> sp.getLong(rKey, this) as T
                is Float -> sp.getFloat(rKey, this) as T
                is Boolean -> sp.getBoolean(rKey, this) as T
                is String -> sp.getString(rKey, this) as T
                is Set<*> -> sp.getStringSet(rKey, this as Set<String>) as T
                else -> throw IllegalStateException("Unsupported type")
            }
        }
    }

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        val wKey = key ?: property.name
        sp.edit().also { editor ->
            with(value) {
                when (this) {
                    is Int -> editor.putInt(wKey, this)
                    is Long -> editor.putLong(wKey, this)
                    is Float -> editor.putFloat(wKey, this)
                    is Boolean -> editor.putBoolean(wKey, this)
                    is String -> editor.putString(wKey, this)
                    is Set<*> -> editor.putStringSet(wKey, this.map { it.toString() }.toHashSet())
                    else -> throw IllegalStateException("Unsupported type")
                }
            }
        }.let {
            if (commit) it.commit() else it.apply()
        }
    }
}
