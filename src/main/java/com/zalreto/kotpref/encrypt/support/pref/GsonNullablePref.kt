/*
 * Stores an object of targetClass as unencrypted JSON text using the Gson instance held on
 * Kotpref. Reads parse the string under the explicit key or the property name. Writes serialize
 * the value, either into a caller's editor or applied straight away. If no Gson is set,
 * serializing or parsing throws IllegalStateException, which these methods do not catch.
 */
package com.zalreto.kotpref.encrypt.support.pref

import android.content.SharedPreferences
import com.chibatching.kotpref.Kotpref
import com.chibatching.kotpref.pref.AbstractPref
import com.zalreto.kotpref.encrypt.support.gson
import kotlin.reflect.KClass
import kotlin.reflect.KProperty

class GsonNullablePref<T : Any>(
    val targetClass: KClass<T>,
    val default: T?,
    override val key: String?
) : AbstractPref<T?>() {

  private fun deserializeFromJson(json: String): T? {
    val gson = Kotpref.gson ?: throw IllegalStateException("Gson has not been set to Kotpref")
    return gson.fromJson<T>(json, targetClass.java)
  }

  private fun serializeToJson(value: T?): String = Kotpref.gson?.toJson(value)
      ?: throw IllegalStateException("Gson has not been set to Kotpref")

  // A missing entry, or a stored JSON that parses to null, yields the default.
  override fun getFromPreference(property: KProperty<*>, preference: SharedPreferences): T? {
    var obj: T? = default
    preference.getString(key ?: property.name, null)?.also {
      obj = deserializeFromJson(it) ?: default
    }
    return obj
  }

  override fun setToEditor(property: KProperty<*>, value: T?, editor: SharedPreferences.Editor) {
    // Writing null stores Gson's "null" text, which reads back as the default.
    editor.putString(key ?: property.name, serializeToJson(value))
  }

  override fun setToPreference(property: KProperty<*>, value: T?, preference: SharedPreferences) {
    preference.edit().putString(key ?: property.name, serializeToJson(value)).apply()
  }
}
