/*
 * Stores an Int preference as an encrypted string, under key or the property name. Reads decrypt
 * and parse the stored text, and writes encrypt value.toString(). A read failure returns default,
 * and a write failure only prints the stack trace. With no cipher adapter, reads return default
 * and writes store nothing.
 */
package com.zalreto.kotpref.encrypt.support.pref

import android.content.SharedPreferences

import com.chibatching.kotpref.Kotpref
import com.chibatching.kotpref.pref.AbstractPref
import com.zalreto.kotpref.encrypt.support.cipherAdapter

import kotlin.reflect.KProperty

class EcIntPref(
    val default: Int,
    override val key: String? = null
) : AbstractPref<Int>() {

    override fun getFromPreference(
        property: KProperty<*>,
        preference: SharedPreferences
    ) = Kotpref.cipherAdapter?.let {
        try {
            // A missing entry sends default's plain text through decrypt. toInt throws on text
            // such as "12.5" or "3000000000", which is beyond Int range, and the catch then
            // returns default.
            it.decrypt(preference.getString(key ?: property.name, default.toString())!!).toInt()
        } catch (e: Exception) {
            default
        }
    } ?: default

    override fun setToEditor(
        property: KProperty<*>,
        value: Int,
        editor: SharedPreferences.Editor
    ) {
        Kotpref.cipherAdapter?.let {
            try {
                // This stages the value only; saving depends on the caller applying the editor.
                editor.putString(key ?: property.name, it.encrypt(value.toString()))
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }

    override fun setToPreference(
        property: KProperty<*>,
        value: Int,
        preference: SharedPreferences
    ) {
        Kotpref.cipherAdapter?.let {
            try {
                preference.edit().putString(key ?: property.name, it.encrypt(value.toString())).apply()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

}
