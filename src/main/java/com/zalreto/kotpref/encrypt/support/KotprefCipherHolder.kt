/*
 * Holds one app-wide CipherAdapter, which stays null until something assigns it.
 */
package com.zalreto.kotpref.encrypt.support

object KotprefCipherHolder {

    var cipherAdapter: CipherAdapter? = null
}
