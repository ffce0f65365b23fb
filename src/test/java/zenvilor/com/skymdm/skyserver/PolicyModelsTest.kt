package zenvilor.com.skymdm.skyserver

import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import zenvilor.com.skymdm.skyserver.workers.CertificateUtil
import java.io.File
import java.io.IOException

class PolicyModelsTest {
    @get:Rule
    val tmp = TemporaryFolder()

    private val policyJson = """
        {"policy": {"id": 12, "name": "Office", "template_version": 3, "version": 7},
         "android": {
           "mdmTypes": {"version": 1, "mdmType": 0, "mainNetworkProfile": 0, "pullPeriod": 15},
           "deviceOwner": {
             "version": 7,
             "GlobalSetting": {"fields": [{"key": "auto_time", "value": "1"}], "version": 2},
             "hidden_apps": {"apps": ["com.example.games"], "version": 1},
             "password_policy": {"minimum_quality": 131072, "min_length": 6, "expiration_time": 0,
                                 "history_length": 2},
             "kiosk_config": {"mode": "single", "kiosk_apps": [], "version": 4},
             "wifi_policy": {"wifi_config_list": [{"uuid": "w-1", "SSID": "Office"}], "version": 5},
             "wallpaper": {"wallpaper_list": [{"wallpaper_id": "wp1", "which": 1}], "version": 1}
           }
         }}
    """.trimIndent()

    @Test
    fun policyDocumentReadsThroughGetPolicyWorkersGsonPath() {
        val policy = Gson().fromJson(policyJson, PolicyModels.SkyPolicy::class.java)

        assertEquals(PolicyModels.PolicyVersion(12, "Office", 3, 7), policy.policyVersion)
        val owner = policy.android.deviceOwner
        assertEquals(PolicyModels.Tuple("auto_time", "1"), owner.globalSetting.fields.single())
        assertEquals(listOf("com.example.games"), owner.hiddenApps.apps)
        assertEquals(131072, owner.password.minimumQuality)
        assertEquals(6, owner.password.minLength)
        assertEquals("single", owner.kioskConfig.mode)
        assertEquals("w-1", owner.wifiPolicy.wifiConfigList!!.single().uuid)
        assertEquals("wp1", owner.wallpaper.wallpaperList!!.single().wallpaper_id)
        assertNull(owner.launcherTitle)
    }

    @Test
    fun pkcs12YieldsKeyAndChainAndAWrongPasswordThrows() {
        val p12 = File(tmp.root, "client.p12")
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        val proc = ProcessBuilder(keytool, "-genkeypair", "-alias", "client", "-keyalg", "RSA",
            "-keysize", "2048", "-dname", "CN=device", "-validity", "2", "-storetype", "PKCS12",
            "-keystore", p12.path, "-storepass", "secret1", "-keypass", "secret1")
            .redirectErrorStream(true).start()
        assertEquals(0, proc.waitFor())

        val info = p12.inputStream().use { CertificateUtil.parsePKCS12Certificate(it, "secret1") }
        assertEquals("RSA", info.privateKey.algorithm)
        assertEquals("CN=device", info.certChain.single().subjectX500Principal.name)
        assertTrue(info.certChain.single().publicKey.algorithm == "RSA")

        assertThrows(IOException::class.java) {
            p12.inputStream().use { CertificateUtil.parsePKCS12Certificate(it, "wrong") }
        }
    }
}
