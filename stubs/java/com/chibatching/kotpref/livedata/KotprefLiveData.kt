// Stand-in for com.chibatching.kotpref.livedata.asLiveData (kotpref livedata-support), which no
// registry here serves: a KotprefModel property as LiveData.
package com.chibatching.kotpref.livedata

import android.content.SharedPreferences
import androidx.lifecycle.LiveData
import com.chibatching.kotpref.KotprefModel
import kotlin.reflect.KProperty0

/**
 * Emits the property's current value when it gains an active observer, and again each time its
 * preference key changes while it has one.
 */
fun <T> KotprefModel.asLiveData(property: KProperty0<T>): LiveData<T> {
    val key = getPrefKey(property)
        ?: throw IllegalArgumentException("${property.name} is not delegated to a Kotpref preference")
    val preferences = preferences
    return object : LiveData<T>(), SharedPreferences.OnSharedPreferenceChangeListener {
        override fun onActive() {
            preferences.registerOnSharedPreferenceChangeListener(this)
            value = property.get()
        }

        override fun onInactive() {
            preferences.unregisterOnSharedPreferenceChangeListener(this)
        }

        // SharedPreferences calls its listeners on the main thread.
        override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, changedKey: String?) {
            if (changedKey == key) {
                value = property.get()
            }
        }
    }
}
