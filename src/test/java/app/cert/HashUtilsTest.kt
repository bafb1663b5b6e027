/*
 * Pins HashUtils' request signature, file digest and mobile-number check against
 * UserApiServer.md5.
 */
package app.cert

import com.ixnetia.ecs.personal.App
import com.ixnetia.ecs.personal.standin.UserApiServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class HashUtilsTest {

    @Test
    fun requestSignatureIsTheMd5OfTheValuesInKeyOrder() {
        // The map is given out of order, and the signature must be the MD5 of the values joined in
        // sorted key order. Sorting appKey, phone and time gives 1, 2, 3, so the expected input is
        // "123".
        assertEquals(UserApiServer.md5("1" + "2" + "3"), HashUtils.signParams(mapOf("time" to "3", "appKey" to "1", "phone" to "2")))
    }

    @Test
    fun fileDigestIsTheMd5InLowerCaseHex() {
        val file = File(App.instance.cacheDir, "apk").apply { writeBytes(ByteArray(5000) { it.toByte() }) }
        assertEquals(UserApiServer.md5(file.readBytes()), HashUtils.digestFile(file))
    }

    @Test
    fun mobileNumbersAreElevenDigitsFrom13To19() {
        assertTrue(HashUtils.isMobileNumber("13800000001"))
        // Ten digits fail, and so does a second digit of 2.
        assertFalse(HashUtils.isMobileNumber("1380000000"))
        assertFalse(HashUtils.isMobileNumber("12800000001"))
    }
}
