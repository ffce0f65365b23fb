/*
 * Keeps a Long preference as encrypted decimal text via the Kotpref cipher adapter. Writes encrypt
 * value.toString(), so 42 is stored as the cipher text of "42", and reads decrypt and parse it
 * back. With no adapter set, reads return the default and writes are skipped.
 */
package com.zalreto.kotpref.encrypt.support.pref

import android.content.SharedPreferences
import com.chibatching.kotpref.Kotpref
import com.chibatching.kotpref.pref.AbstractPref
import com.zalreto.kotpref.encrypt.support.cipherAdapter
import kotlin.reflect.KProperty

class EcLongPref(
    val default: Long,
    override val key: String?
) : AbstractPref<Long>() {

  override fun getFromPreference(property: KProperty<*>, preference: SharedPreferences): Long {
    if (Kotpref.cipherAdapter == null) return default
    return try {
      val key = this.key ?: property.name
      // A missing entry sends the plain default text to decrypt, and any exception from decrypting
      // or parsing yields the default.
      Kotpref.cipherAdapter!!.decrypt(preference.getString(key, default.toString())).toLong()
    } catch (e: Exception) {
      default
    }
  }

  override fun setToEditor(property: KProperty<*>, value: Long, editor: SharedPreferences.Editor) {
    if (Kotpref.cipherAdapter == null) return
    try {
      editor.putString(this.key ?: property.name,
          Kotpref.cipherAdapter!!.encrypt(value.toString()))
    } catch (e: Exception) {
      e.printStackTrace()
    }
  }

  override fun setToPreference(property: KProperty<*>, value: Long, preference: SharedPreferences) {
    if (Kotpref.cipherAdapter == null) return
    try {
      preference.edit().putString(this.key ?: property.name,
          Kotpref.cipherAdapter!!.encrypt(value.toString()))
          .apply()
    } catch (e: Exception) {
      e.printStackTrace()
    }
  }
}
