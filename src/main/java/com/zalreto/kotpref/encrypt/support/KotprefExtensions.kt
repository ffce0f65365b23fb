/*
 * Extension properties that read and write the cipher adapter and Gson through Kotpref, keeping no
 * state of their own and passing every access to two holder objects.
 */
package com.zalreto.kotpref.encrypt.support

import com.chibatching.kotpref.Kotpref
import com.google.gson.Gson

var Kotpref.cipherAdapter: CipherAdapter?
    get() = KotprefCipherHolder.cipherAdapter
    set(value) {
        KotprefCipherHolder.cipherAdapter = value
    }

var Kotpref.gson: Gson?
    get() = KotprefGsonHolder.gson
    set(value) {
        KotprefGsonHolder.gson = value
    }
