package com.zalreto.kotpref.encrypt.support

interface CipherAdapter {
    fun encrypt(encode: String): String
    fun decrypt(decode: String): String
}
