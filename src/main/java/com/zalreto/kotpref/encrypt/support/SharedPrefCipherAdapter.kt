/*
 * Implements CipherAdapter on top of AESUtil. The key is built from the Context once, at
 * construction, and is reused for every call. A null AESUtil result throws NullPointerException.
 */
package com.zalreto.kotpref.encrypt.support

import android.content.Context

class SharedPrefCipherAdapter(context: Context) : CipherAdapter {
    private val secretKey = AESUtil.generateKey(context)
    override fun decrypt(encoded: String): String {
        return AESUtil.execDecrypted(secretKey, encoded)!!
    }

    override fun encrypt(plain: String): String {
        return AESUtil.execEncrypted(secretKey, plain)!!
    }
}
