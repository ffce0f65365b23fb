package com.zalreto.kotpref.encrypt.support

import android.content.Context

class SharedPrefCipherAdapter(context: Context) : CipherAdapter {
    /**
     * The key is made once per adapter instance, when it is constructed.
     */
    private val secretKey = AESUtil.generateKey(context)
    override fun decrypt(decode: String): String {
        // The !! turns a null result from AESUtil into a NullPointerException.
        return AESUtil.execDecrypted(secretKey, decode)!!
    }

    override fun encrypt(encode: String): String {
        return AESUtil.execEncrypted(secretKey, encode)!!
    }
}
