/*
 * Calls CertServiceClient directly, with no StsApi screens, against a CertServer that is started
 * on a port before each test and stopped after it. setUp marks the active network as online and
 * caches the server URL, app key and secret key in StsCacheUtil, and params reads them back into
 * every request. reply turns callback answers into return values by idling the main looper until
 * the callback fires, and net wraps NetworkCallback answers as triples. Tests that need a
 * certificate first run applyCert, so later requests built by withCert carry the cached unique_id
 * and keys.
 */
package com.ixnetia.sts.callback

import android.app.Activity
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import com.ixnetia.sts.models.CommonResult
import com.ixnetia.sts.standin.CertServer
import com.ixnetia.sts.util.StsBaseUtil
import com.ixnetia.sts.util.StsCacheUtil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Round trips through CertServiceClient and HttpClient to the certificate server stand-in. */
@RunWith(RobolectricTestRunner::class)
class CertServiceClientTest {
    /**
     * JUnit builds a new instance for each test, so every test gets its own server with empty
     * users, SMS codes and certificates.
     */
    private val server = CertServer()
    private lateinit var activity: Activity

    @Before
    fun setUp() {
        // start returns the port that is then put into the cached base URL.
        val port = server.start()
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val connectivity = activity.getSystemService(ConnectivityManager::class.java)
        // Gives the active network the internet capability, so the client sees a connection.
        val online = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) }
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, online)
        StsCacheUtil.setBaseUrl(activity, "http://online.example:$port")
        // These are the same keys the server holds, so request signatures match.
        // badSignatureIsRefused swaps in a different secret.
        StsCacheUtil.setAppKey(activity, CertServer.APP_KEY)
        StsCacheUtil.setSecretKey(activity, CertServer.SECRET_KEY)
    }

    @After
    fun tearDown() = server.stop()

    /** Runs a request and waits, idling the main looper, for the reply its callback hands over. */
    private fun <T> reply(request: ((T) -> Unit) -> Unit): T {
        // A null result means that no reply has come yet, so a reply whose value is null would
        // read as no reply.
        var result: T? = null
        // If the callback fires during request itself, result is already set and the loop below
        // never runs.
        request { result = it }
        val deadline = System.currentTimeMillis() + 30_000
        // Idles the main looper every 5 ms until the reply arrives, and gives up after 30 seconds
        // with an AssertionError.
        while (result == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        return result ?: throw AssertionError("no reply")
    }

    /** A NetworkCallback reply as (success, code, message). */
    private fun net(request: (NetworkCallback) -> Unit): Triple<Boolean, Int, String> = reply { done ->
        request(object : NetworkCallback {
            // A success and a failure differ only in the first value of the triple.
            override fun onNetworkSuccess(resultCode: Int, resultMsg: String) = done(Triple(true, resultCode, resultMsg))
            override fun onNetworkFailure(resultCode: Int, resultMsg: String) = done(Triple(false, resultCode, resultMsg))
        })
    }

    /**
     * Every request carries app_key, secret_key, the device identification, a random nonce and the
     * current time. The extra fields go last, so in the hash map a field with the same key
     * replaces the default.
     */
    private fun params(vararg fields: Pair<String, String>) = hashMapOf(
        "app_key" to StsCacheUtil.getAppKey(activity), "secret_key" to StsCacheUtil.getSecretKey(activity),
        "phone_info" to StsBaseUtil.getDeviceIdentification(activity), "nonce" to StsBaseUtil.getRandomNumber(),
        "time" to System.currentTimeMillis().toString(), *fields
    )

    /**
     * Reads unique_id from StsCacheUtil at call time, so it carries the certificate's id only
     * after applyCert.
     */
    private fun withCert(vararg fields: Pair<String, String>) = params("unique_id" to StsCacheUtil.getUniqueId(activity), *fields)

    private fun applyCert() {
        // Registers CARD under NAME on the server before applying.
        server.users[CARD] = NAME
        val applied = net {
            CertServiceClient.requestCertBundle(activity, params("cert_category" to "USER", "user_name" to NAME,
                "card_type" to "00", "card_num" to CARD, "phone_num" to PHONE, "ci" to "a"), it)
        }
        // The apply request must report success with code 1 and the server's success message.
        assertEquals(Triple(true, 1, "成功"), applied)
    }

    @Test
    fun smsCodeThenBankCheckGivesMark() {
        // sendSms makes the server record a code for PHONE. bankVerify has to carry that code, and
        // the third value of its reply is the mark.
        assertEquals(1, reply<CommonResult> { CertServiceClient.sendSms(activity, params("msg_type" to "1", "phone" to PHONE), it) }.resultCode)
        val code = server.lastSmsCode(PHONE)!!
        val (rtnCode, _, mark) = reply<Triple<Int, String, String>> { done ->
            CertServiceClient.bankVerify(activity, params("user_name" to NAME, "id_card" to CARD, "bank_card" to "6222000011112222",
                "phone" to PHONE, "verify_code" to code)) { c, m, u -> done(Triple(c, m, u)) }
        }
        assertEquals(1, rtnCode)
        assertTrue(mark.isNotEmpty())
    }

    @Test
    fun badSignatureIsRefused() {
        // A wrong secret key breaks the request signature. The server answers BAD_SIGNATURE and
        // records no SMS code.
        StsCacheUtil.setSecretKey(activity, "not-the-secret")
        val result = reply<CommonResult> { CertServiceClient.sendSms(activity, params("msg_type" to "1", "phone" to PHONE), it) }
        assertEquals(CertServer.BAD_SIGNATURE, result.resultCode)
        assertNull(server.lastSmsCode(PHONE))
    }

    @Test
    fun preprocessApplyAndCheckCert() {
        server.users[CARD] = NAME
        val pre = reply { CertServiceClient.requestPreprocess(activity, params("cert_category" to "USER", "user_name" to NAME,
            "card_type" to "00", "card_num" to CARD), it) }
        // For a registered user the preprocess reply carries white "true", black "false" and spi
        // "1", all compared as strings.
        assertEquals(listOf(1, "true", "false", "1"), listOf(pre.resultCode, pre.white, pre.black, pre.spi))

        applyCert()
        assertTrue(StsCacheUtil.isCertExist(activity))
        assertEquals(NAME, StsCacheUtil.getSignCertInfo(activity)!!.subjectDN.cn)
        // checkCert with the cached keys of an existing certificate gives 10503, the same code
        // that StsApiTest gets for a second registerUser.
        val check = reply<CommonResult> { CertServiceClient.checkCert(activity, withCert("sign_private_key" to StsCacheUtil.getSignPrivateKey(activity),
            "enc_private_key" to StsCacheUtil.getEncPrivateKey(activity), "ci" to "a"), it) }
        assertEquals(10503, check.resultCode)
    }

    @Test
    fun signVerifyAndLogin() {
        applyCert()
        val key = "sign_private_key" to StsCacheUtil.getSignPrivateKey(activity)
        // The same data fields, including token_time "-1" and an empty pn, serve both the sign
        // call and the login call.
        val data = arrayOf("data" to "原文", "data_format" to "default", "data_type" to "1", "token_time" to "-1", "pn" to "")
        val signed = reply { CertServiceClient.requestSign(activity, withCert(key, *data), it) }
        assertEquals(1, signed.resultCode)
        // sign_public_key is sent empty, and verification of the returned signData over the same
        // text must still succeed.
        val verified = reply<CommonResult> { CertServiceClient.verifyCert(activity, withCert("sign_public_key" to "", "data" to "原文",
            "data_format" to "default", "data_type" to "1", "sign_data" to signed.signData), it) }
        assertEquals(1, verified.resultCode)
        val login = reply { CertServiceClient.requestLogin(activity, withCert(key, *data), it) }
        // Login returns the same certificate that applyCert cached.
        assertEquals(listOf(1, StsCacheUtil.getSignCert(activity)), listOf(login.resultCode, login.signCert))
    }

    @Test
    fun encryptThenDecrypt() {
        applyCert()
        val type = arrayOf("data_format" to "default", "data_type" to "1")
        // Encrypts with an empty enc_public_key, then decrypts with the cached enc_private_key
        // using the same format and type, and must recover the text.
        val encrypted = reply { CertServiceClient.requestEncrypt(activity, withCert("enc_public_key" to "", "data" to "secret", *type), it) }
        val decrypted = reply { CertServiceClient.requestDecrypt(activity, withCert("enc_private_key" to StsCacheUtil.getEncPrivateKey(activity),
            "data" to encrypted.encryptData, *type), it) }
        assertEquals(listOf(1, "secret"), listOf(decrypted.resultCode, decrypted.decryptData))
    }

    @Test
    fun sealPkCacheAndSignImage() {
        applyCert()
        // The seal request uses params rather than withCert, and sends the unique id as data_id
        // and the signing private key as data_base64.
        val seal = reply { CertServiceClient.requestSeal(activity, params("pn" to "", "type" to "1", "data_id" to StsCacheUtil.getUniqueId(activity),
            "data_base64" to StsCacheUtil.getSignPrivateKey(activity)), it) }
        assertTrue(seal.token.isNotEmpty())
        // Asks the server to hold the key for token_time 3600 with token_attach "false|false", and
        // expects a token back.
        val pk = reply { CertServiceClient.requestPkCache(activity, withCert("sign_private_key" to StsCacheUtil.getSignPrivateKey(activity),
            "token_time" to "3600", "token_attach" to "false|false", "pn" to ""), it) }
        assertTrue(pk.token.isNotEmpty())

        val image = "iVBORw0KGgo="
        // The image is stored under type "2" with a phone number as data_id, and a query with the
        // same pair must return the same string.
        assertEquals(1, reply { CertServiceClient.requestSignImage(activity, params("type" to "2", "data_id" to "13800000000",
            "data_base64" to image), it) }.resultCode)
        assertEquals(image, reply { CertServiceClient.querySignImage(activity, params("type" to "2", "data_id" to "13800000000"), it) }.signImg)
    }

    @Test
    fun departmentsQrCodeAndUntie() {
        // Only department numbers are compared, in the order of the server's keys.
        val departments = reply { CertServiceClient.requestDepartmentNo(activity, params("version" to "72", "equipment_type" to "android"), it) }
        assertEquals(server.departments.keys.toList(), departments.departmentList.map { it.deptNo })

        applyCert()
        // The id is saved before the untie, so the change afterwards can be checked.
        val oldId = StsCacheUtil.getUniqueId(activity)
        val qr = reply { CertServiceClient.requestQRCode(activity, withCert("version" to "72"), it) }
        // The qcid is the QR code text that follows "qcid=". A successful untie makes StsCacheUtil
        // hold a different unique id.
        val untied = net { CertServiceClient.untiePhone(activity, params("qcid" to qr.qrCode.substringAfter("qcid="), "ci" to "a"), it) }
        assertTrue(untied.first)
        assertNotEquals(oldId, StsCacheUtil.getUniqueId(activity))
    }

    @Test
    fun freezeUnfreezeAndRevoke() {
        applyCert()
        // A local helper that sends each update type both as the type argument and as the
        // update_type field, and returns the result code.
        fun update(type: String) = reply<CommonResult> { CertServiceClient.updateCert(activity, type, withCert("update_type" to type), it) }.resultCode
        assertEquals(1, update("freeze"))
        // While frozen, signing with the cached key is refused with CERT_FROZEN.
        val frozen = reply { CertServiceClient.requestSign(activity, withCert("sign_private_key" to StsCacheUtil.getSignPrivateKey(activity),
            "data" to "x", "data_format" to "default", "data_type" to "1", "token_time" to "-1"), it) }
        assertEquals(CertServer.CERT_FROZEN, frozen.resultCode)
        assertEquals(1, update("unfreeze"))
        // Unfreezing succeeds. Revoking then leaves no certificate cached on the device.
        assertEquals(1, update("revoke"))
        assertFalse(StsCacheUtil.isCertExist(activity))
    }

    @Test
    fun postponeAndNewDetailsReissueTheCertificate() {
        applyCert()
        val first = StsCacheUtil.getSignCert(activity)
        // Postponing caches a different signing certificate.
        assertEquals(1, reply<CommonResult> { CertServiceClient.postponeCert(activity, withCert("ci" to "a"), it) }.resultCode)
        assertNotEquals(first, StsCacheUtil.getSignCert(activity))
        // Updating the details with a city reissues the certificate, and the city shows up as the
        // l field of the subject DN.
        assertEquals(1, reply<CommonResult> { CertServiceClient.updateCertInfo(activity, withCert("user_name" to NAME,
            "phone_num" to PHONE, "user_city" to "合肥", "user_email" to "", "ci" to "a"), it) }.resultCode)
        assertEquals("合肥", StsCacheUtil.getSignCertInfo(activity)!!.subjectDN.l)
    }

    @Test
    fun pinResetBySmsCodeAndByReview() {
        applyCert()
        val who = arrayOf("user_name" to NAME, "card_type" to "00", "card_num" to CARD)
        // With phone_num set to the certificate's phone, resetPassword leaves status 3 and the
        // server sends a code to that phone. Confirming it with the cached unique_reset moves the
        // status to 4.
        assertTrue(net { CertServiceClient.resetPassword(activity, withCert(*who, "phone_num" to PHONE), it) }.first)
        assertEquals(3, StsCacheUtil.getResetApplyStatus(activity))
        val code = server.lastSmsCode(PHONE)!!
        assertTrue(net { CertServiceClient.queryPasswordResetResult2(activity, withCert("unique_reset" to StsCacheUtil.getUniqueReset(activity),
            "verify_code" to code), it) }.first)
        assertEquals(4, StsCacheUtil.getResetApplyStatus(activity))

        // With an empty phone_num the status becomes 2.
        assertTrue(net { CertServiceClient.resetPassword(activity, withCert(*who, "phone_num" to ""), it) }.first)
        assertEquals(2, StsCacheUtil.getResetApplyStatus(activity))
        // Until reviewReset approves, the query fails with code 1 and the server's in-review
        // message. After approval it succeeds and the status is 4.
        val query = { net { CertServiceClient.queryPasswordResetResult(activity, withCert("unique_reset" to StsCacheUtil.getUniqueReset(activity)), it) } }
        assertEquals(Triple(false, 1, "正在审核，请等待"), query())
        assertTrue(server.reviewReset(StsCacheUtil.getUniqueReset(activity), true))
        assertTrue(query().first)
        assertEquals(4, StsCacheUtil.getResetApplyStatus(activity))
    }

    private companion object {
        /**
         * This identity is used by applyCert, bankVerify and the reset requests. CARD is the key
         * under which the server's users map holds NAME.
         */
        const val NAME = "张三"
        const val CARD = "340104199001011234"
        const val PHONE = "13800000000"
    }
}
