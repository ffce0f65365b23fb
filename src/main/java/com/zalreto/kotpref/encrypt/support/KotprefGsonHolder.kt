/*
 * Holds one app-wide Gson instance, which stays null until something assigns it.
 */
package com.zalreto.kotpref.encrypt.support

import com.google.gson.Gson

object KotprefGsonHolder {

    var gson: Gson? = null
}
