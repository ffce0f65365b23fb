/*
 * Keeps a non-null String preference encrypted through the Kotpref cipher adapter. Writes store
 * the encrypted text under the explicit key or, when that is null, the property name, and reads
 * decrypt it back. Without an adapter, reads yield the default and writes do nothing.
 */
package com.zalreto.kotpref.encrypt.support.pref

import android.content.SharedPreferences
import com.chibatching.kotpref.Kotpref
import com.chibatching.kotpref.pref.AbstractPref
import com.zalreto.kotpref.encrypt.support.cipherAdapter
import kotlin.reflect.KProperty

class EcStringPref(
    val default: String,
    override val key: String?
) : AbstractPref<String>() {

  override fun getFromPreference(property: KProperty<*>, preference: SharedPreferences): String {
    if (Kotpref.cipherAdapter == null) return default
    try {
      val key = this.key ?: property.name
      // If the key is absent, the plain default is decrypted, and if that throws, the catch still
      // returns the default.
      return Kotpref.cipherAdapter!!.decrypt(preference.getString(key, this.default))
    } catch (e: Exception) {
      return default
    }
  }

  override fun setToEditor(property: KProperty<*>, value: String, editor: SharedPreferences.Editor
  ) {
    if (Kotpref.cipherAdapter == null) return
    try {
      editor.putString(this.key ?: property.name,
          Kotpref.cipherAdapter!!.encrypt(value))
    } catch (e: Exception) {
      e.printStackTrace()
    }
  }

  override fun setToPreference(property: KProperty<*>, value: String,
      preference: SharedPreferences
  ) {
    if (Kotpref.cipherAdapter == null) return
    try {
      preference.edit().putString(this.key ?: property.name,
          Kotpref.cipherAdapter!!.encrypt(value))
          .apply()
    } catch (e: Exception) {
      e.printStackTrace()
    }
  }
}
