/*
 * Stores a Float preference as an encrypted string, under key or the property name. Reads decrypt
 * and parse the stored text. Writes encrypt value.toString(). Every failure is absorbed: reads
 * fall back to default and writes print the stack trace. With no cipher adapter, reads return
 * default and writes store nothing.
 */
package com.zalreto.kotpref.encrypt.support.pref

import android.content.SharedPreferences

import com.chibatching.kotpref.Kotpref
import com.chibatching.kotpref.pref.AbstractPref
import com.zalreto.kotpref.encrypt.support.cipherAdapter

import kotlin.reflect.KProperty

class EcFloatPref(
        val default: Float,
        override val key: String? = null
) : AbstractPref<Float>() {

    override fun getFromPreference(
            property: KProperty<*>,
            preference: SharedPreferences
    ) = Kotpref.cipherAdapter?.let {
        try {
            // If no entry exists, default's text such as "1.5" is passed to decrypt. Any
            // exception, including toFloat rejecting decrypted text like "abc", returns default.
            it.decrypt(preference.getString(key
                    ?: property.name, default.toString())!!).toFloat()
        } catch (e: Exception) {
            default
        }
    } ?: default

    override fun setToEditor(
            property: KProperty<*>,
            value: Float,
            editor: SharedPreferences.Editor
    ) {
        Kotpref.cipherAdapter?.let {
            try {
                // This only stages the value in the editor; the caller owns apply or commit.
                editor.putString(key ?: property.name, it.encrypt(value.toString()))
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }

    override fun setToPreference(
            property: KProperty<*>,
            value: Float,
            preference: SharedPreferences
    ) {
        Kotpref.cipherAdapter?.let {
            try {
                // Writes at once through apply, so the change is saved asynchronously.
                preference.edit().putString(key ?: property.name, it.encrypt(value.toString())).apply()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
