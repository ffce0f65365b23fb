/*
 * Keeps a nullable String preference encrypted through the Kotpref cipher adapter, and removes the
 * entry when null is written. Reads decrypt the text stored under the explicit key or, if that is
 * null, the property name. With no adapter set, reads return the default and writes are skipped.
 */
package com.zalreto.kotpref.encrypt.support.pref

import android.content.SharedPreferences
import com.chibatching.kotpref.Kotpref
import com.chibatching.kotpref.pref.AbstractPref
import com.zalreto.kotpref.encrypt.support.cipherAdapter
import kotlin.reflect.KProperty

class EcStringNullablePref(
    val default: String?,
    override val key: String?
) : AbstractPref<String?>() {

  override fun getFromPreference(property: KProperty<*>, preference: SharedPreferences): String? {
    if (Kotpref.cipherAdapter == null) return default
    try {
      val key = this.key ?: property.name
      // A missing entry passes the default, possibly null, straight to decrypt, and any exception
      // returns the default unencrypted.
      return Kotpref.cipherAdapter!!.decrypt(preference.getString(key, this.default))
    } catch (e: Exception) {
      return default
    }
  }

  override fun setToEditor(property: KProperty<*>, value: String?, editor: SharedPreferences.Editor
  ) {
    if (Kotpref.cipherAdapter == null) return
    // A null value removes the entry, so later reads return the default.
    if (value == null) { editor.remove(this.key ?: property.name); return }
    try {
      editor.putString(this.key ?: property.name,
          Kotpref.cipherAdapter!!.encrypt(value))
    } catch (e: Exception) {
      e.printStackTrace()
    }
  }

  override fun setToPreference(property: KProperty<*>, value: String?, preference: SharedPreferences
  ) {
    if (Kotpref.cipherAdapter == null) return
    // The removal is applied at once, matching the put path below.
    if (value == null) { preference.edit().remove(this.key ?: property.name).apply(); return }
    try {
      preference.edit().putString(this.key ?: property.name,
          Kotpref.cipherAdapter!!.encrypt(value))
          .apply()
    } catch (e: Exception) {
      e.printStackTrace()
    }
  }
}
