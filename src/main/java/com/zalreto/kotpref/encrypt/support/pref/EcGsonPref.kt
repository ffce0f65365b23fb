/*
 * Stores an object of targetClass as JSON that is encrypted before it is saved. Writing serializes
 * with Kotpref's gson and then encrypts. Reading decrypts and then deserializes. Any read failure
 * falls back to default. Both steps need gson and the cipher adapter to be set beforehand.
 */
package com.zalreto.kotpref.encrypt.support.pref

import android.content.SharedPreferences

import com.chibatching.kotpref.Kotpref
import com.chibatching.kotpref.pref.AbstractPref
import com.zalreto.kotpref.encrypt.support.cipherAdapter
import com.zalreto.kotpref.encrypt.support.gson

import kotlin.reflect.KClass
import kotlin.reflect.KProperty

class EcGsonPref<T : Any>(
            val targetClass: KClass<T>,
            val default: T,
            override val key: String? = null
    ) : AbstractPref<T>() {

        private fun deserializeFromJson(json: String): T? {
            // A missing gson throws IllegalStateException before the try, so the read fails
            // instead of returning default.
            val gson = Kotpref.gson ?: throw IllegalStateException("Gson has not been set to Kotpref")
            return try {
                // With no adapter this yields null, so getFromPreference returns default.
                Kotpref.cipherAdapter?.let {
                    gson.fromJson(it.decrypt(json), targetClass.java)
                }
            } catch (e: Exception) {
                null
            }
        }

        private fun serializeToJson(value: T): String {
            val gson = Kotpref.gson ?: throw IllegalStateException("Gson has not been set to Kotpref")
            return try {
                // A null adapter or any encrypt or toJson exception stores an empty string instead
                // of the value.
                Kotpref.cipherAdapter?.encrypt(gson.toJson(value)) ?: ""
            } catch (e: Exception) {
                ""
            }
        }

        override fun getFromPreference(
            property: KProperty<*>,
            preference: SharedPreferences
        ): T {
            // A null default here separates a missing key, which returns default without calling
            // gson, from a stored value.
            return preference.getString(key ?: property.name, null)?.let {
                deserializeFromJson(it)
            } ?: default
        }

        override fun setToEditor(property: KProperty<*>, value: T, editor: SharedPreferences.Editor) {
            editor.putString(key ?: property.name, serializeToJson(value))
        }

        override fun setToPreference(
            property: KProperty<*>,
            value: T,
            preference: SharedPreferences
        ) {
            preference.edit().putString(key ?: property.name, serializeToJson(value)).apply()
        }
    }
