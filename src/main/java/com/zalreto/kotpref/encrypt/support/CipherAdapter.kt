/*
 * Pair of string transforms: one turns plain text into an encoded string, the other turns an
 * encoded string back.
 */
package com.zalreto.kotpref.encrypt.support

interface CipherAdapter {
    fun encrypt(plain: String): String
    fun decrypt(encoded: String): String
}
