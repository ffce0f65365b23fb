package com.zalreto.kotpref.encrypt.support

import android.content.Context
import android.content.pm.PackageManager
import android.util.Base64
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

/**
 * AES for the encrypted preferences. The key is derived from the same password that
 * DeviceLogActivity writes beside the logs as password.txt (first-install time + package name),
 * so that settings in a log zip can be read by whoever has that zip.
 */
object AESUtil {
    private const val TRANSFORMATION = "AES/CBC/PKCS5Padding"
    private const val IV_SIZE = 16

    fun generateKey(context: Context): SecretKey {
        val time = context.packageManager
            .getPackageInfo(context.packageName, PackageManager.GET_META_DATA).firstInstallTime
        val password = (time.toString() + context.packageName).toCharArray()
        val spec = PBEKeySpec(password, context.packageName.toByteArray(), 1000, 256)
        val raw = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).encoded
        return SecretKeySpec(raw, "AES")
    }

    fun execEncrypted(key: SecretKey, plain: String): String? {
        val iv = ByteArray(IV_SIZE).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, key, IvParameterSpec(iv))
        val encrypted = cipher.doFinal(plain.toByteArray(Charsets.UTF_8))
        return Base64.encodeToString(iv + encrypted, Base64.NO_WRAP)
    }

    fun execDecrypted(key: SecretKey, encoded: String): String? {
        val data = Base64.decode(encoded, Base64.NO_WRAP)
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.DECRYPT_MODE, key, IvParameterSpec(data, 0, IV_SIZE))
        return String(cipher.doFinal(data, IV_SIZE, data.size - IV_SIZE), Charsets.UTF_8)
    }
}
