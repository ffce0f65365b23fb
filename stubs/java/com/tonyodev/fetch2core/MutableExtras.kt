// Stand-in for com.tonyodev.fetch2core.MutableExtras (Fetch 2 download library, fetch2core), which
// no registry here serves: the string key/value extras a request carries to its download.
package com.tonyodev.fetch2core

class MutableExtras(private val data: MutableMap<String, String> = mutableMapOf()) {

    fun putString(key: String, value: String) {
        data[key] = value
    }

    fun putInt(key: String, value: Int) {
        data[key] = value.toString()
    }

    fun getString(key: String, defaultValue: String): String = data[key] ?: defaultValue

    fun getInt(key: String, defaultValue: Int): Int = data[key]?.toIntOrNull() ?: defaultValue

    override fun toString(): String = data.toString()
}
