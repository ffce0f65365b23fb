/*
 * Stores a Boolean preference as an encrypted string, using the cipherAdapter extension on
 * Kotpref. Writes encrypt value.toString() under key, or under the property name when key is null.
 * Reads decrypt the stored text and parse it. With no adapter, reads return default and writes
 * store nothing.
 */
package com.zalreto.kotpref.encrypt.support.pref

import android.content.SharedPreferences

import com.chibatching.kotpref.Kotpref
import com.chibatching.kotpref.pref.AbstractPref
import com.zalreto.kotpref.encrypt.support.cipherAdapter

import kotlin.reflect.KProperty

class EcBooleanPref(
    val default: Boolean,
    override val key: String? = null
) : AbstractPref<Boolean>() {

    override fun getFromPreference(
        property: KProperty<*>,
        preference: SharedPreferences
    ) = Kotpref.cipherAdapter?.let {
        try {
            // A missing entry yields the plain text of default, which still goes through decrypt,
            // and any exception returns default. toBoolean is true only for "true" in any case, so
            // "1" reads as false.
            it.decrypt(preference.getString(key ?: property.name, default.toString())!!).toBoolean()
        } catch (e: Exception) {
            default
        }
    } ?: default

    override fun setToEditor(
        property: KProperty<*>,
        value: Boolean,
        editor: SharedPreferences.Editor
    ) {
        // Unlike setToPreference, this does not catch an exception from encrypt.
        Kotpref.cipherAdapter?.let {
            editor.putString(key ?: property.name, it.encrypt(value.toString()))
        }
    }

    override fun setToPreference(
        property: KProperty<*>,
        value: Boolean,
        preference: SharedPreferences
    ) {
        Kotpref.cipherAdapter?.let {
            try {
                preference.edit()
                    .putString(key ?: property.name, it.encrypt(value.toString()))
                    .apply()
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }
}
