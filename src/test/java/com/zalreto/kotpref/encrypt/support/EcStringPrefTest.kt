/*
 * Checks the encrypted preference delegates of a KotprefModel against the SharedPreferences file
 * under it. With Kotpref.cipherAdapter set, a string is stored in a form other than its plain text
 * and reads back through a new model. Without an adapter, a write stores nothing and the default
 * comes back. Because the adapter is global, tearDown clears it after every test.
 */
package com.zalreto.kotpref.encrypt.support

import android.content.Context
import zenvilor.com.skymdm.AppTestBase
import com.chibatching.kotpref.Kotpref
import com.chibatching.kotpref.KotprefModel
import com.zalreto.kotpref.encrypt.support.pref.EcStringNullablePref
import com.zalreto.kotpref.encrypt.support.pref.EcStringPref
import com.zalreto.kotpref.encrypt.support.pref.GsonNullablePref
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test

class EcStringPrefTest : AppTestBase() {
    private val context: Context get() = app

    class Prefs(context: Context) : KotprefModel(context) {
        override val kotprefName = "ec_test"
        /**
         * The keys data1 to data3 are the names the tests read back from the raw preferences file.
         */
        var secret: String by EcStringPref("none", key = "data1")
        var company: String? by EcStringNullablePref(null, key = "data2")
        var group: Group? by GsonNullablePref(Group::class, Group("Default"), key = "data3")
    }

    data class Group(val name: String)

    @After
    fun tearDown() {
        /**
         * The adapter is a static of Kotpref and would otherwise carry over into the next test.
         */
        Kotpref.cipherAdapter = null
    }

    @Test
    fun storesEncryptedAndReadsBack() {
        Kotpref.cipherAdapter = SharedPrefCipherAdapter(context)
        val prefs = Prefs(context)
        prefs.secret = "company-42"

        // The raw value is read from the file named by kotprefName, bypassing the delegate.
        val raw = context.getSharedPreferences("ec_test", Context.MODE_PRIVATE).getString("data1", null)
        assertNotEquals("company-42", raw)
        // A second Prefs instance has to read back through the adapter, which shows the value
        // survived storage.
        assertEquals("company-42", Prefs(context).secret)
    }

    @Test
    fun withoutCipherAdapterDefaultComesBackAndNothingIsWritten() {
        Kotpref.cipherAdapter = null
        val prefs = Prefs(context)
        prefs.secret = "company-42"

        // The write was dropped, so the read gives the default "none" and the file has no data1
        // key.
        assertEquals("none", prefs.secret)
        assertFalse(context.getSharedPreferences("ec_test", Context.MODE_PRIVATE).contains("data1"))
    }

    @Test
    fun nullablePrefsGiveTheirDefaultWhenNothingIsStoredOrNullIsSet() {
        Kotpref.cipherAdapter = SharedPrefCipherAdapter(context)
        val prefs = Prefs(context)
        // With nothing stored, the Gson delegate gives the default object it was built with.
        assertEquals(Group("Default"), prefs.group)
        prefs.company = "company-42"
        // Setting null after a value leaves a new model reading null, the nullable pref's default.
        prefs.company = null
        assertNull(Prefs(context).company)
    }
}
