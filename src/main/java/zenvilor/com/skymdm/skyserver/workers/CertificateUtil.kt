package zenvilor.com.skymdm.skyserver.workers

import android.util.Base64
import java.io.InputStream
import java.security.KeyFactory
import java.security.KeyStore
import java.security.PrivateKey
import java.security.cert.X509Certificate
import java.security.spec.InvalidKeySpecException
import java.security.spec.PKCS8EncodedKeySpec

/**
 * Reads the client credentials of a Wi-Fi config: a PKCS#12 bundle, or a PKCS#8 private key in
 * PEM or plain Base64.
 */
object CertificateUtil {

    // The fields are transient because PolicyModels.KeyPair carries this holder through Gson, and
    // neither a key nor a certificate is JSON.
    class PKCS12ParseInfo(
        @Transient val privateKey: PrivateKey,
        @Transient val certChain: Array<X509Certificate>
    )

    /**
     * Takes the first key entry of the bundle, with its chain. A wrong password throws the
     * IOException of KeyStore.load, which the workers catch and report as a failure.
     */
    fun parsePKCS12Certificate(inputStream: InputStream, password: String): PKCS12ParseInfo {
        val pw = password.toCharArray()
        val keyStore = KeyStore.getInstance("PKCS12")
        keyStore.load(inputStream, pw)

        val alias = keyStore.aliases().toList().first { keyStore.isKeyEntry(it) }
        val privateKey = keyStore.getKey(alias, pw) as PrivateKey
        val certChain = keyStore.getCertificateChain(alias).map { it as X509Certificate }.toTypedArray()
        return PKCS12ParseInfo(privateKey, certChain)
    }

    /**
     * The PEM armour lines are dropped and Base64.DEFAULT skips the line breaks; an RSA key is
     * tried first, then EC.
     */
    fun getPrivateKey(key: String?): PrivateKey {
        val der = Base64.decode(key!!.replace(Regex("-----[^-]+-----"), ""), Base64.DEFAULT)
        val keySpec = PKCS8EncodedKeySpec(der)
        return try {
            KeyFactory.getInstance("RSA").generatePrivate(keySpec)
        } catch (e: InvalidKeySpecException) {
            KeyFactory.getInstance("EC").generatePrivate(keySpec)
        }
    }
}
