/*
 * Runs the SDK's reply callbacks on fixed JSON replies inside a Robolectric activity, then checks
 * the code each one reports and what it leaves in StsCacheUtil. setUp fills the cache with an id,
 * a certificate, a key and a base URL before each test. The helpers common and net feed one reply
 * into a parser through onSuccess and keep the single result it reports; if the parser never calls
 * back, the !! throws.
 */
package com.ixnetia.sts.callback

import android.app.Activity
import com.ixnetia.sts.models.CommonResult
import com.ixnetia.sts.util.StsCacheUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The reply branches the SDK's jobs rest on: certificate errors, 10502/10503 and PIN-reset status. */
@RunWith(RobolectricTestRunner::class)
class ReplyParserTest {
    private lateinit var activity: Activity

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        StsCacheUtil.setUniqueId(activity, "u1")
        StsCacheUtil.setSignCert(activity, "old-cert")
        StsCacheUtil.setSignPrivateKey(activity, "key")
        StsCacheUtil.setBaseUrl(activity, "http://online.example:88")
    }

    private fun common(parser: ((CommonResult) -> Unit) -> HttpCallback, json: String): CommonResult {
        var result: CommonResult? = null
        // The capture lambda is the callback the parser reports to, and the next line relies on
        // onSuccess reporting before it returns.
        parser { result = it }.onSuccess(json)
        return result!!
    }

    /** (success, code, message) of a NetworkCallback parser. */
    private fun net(parser: (NetworkCallback) -> HttpCallback, json: String): Triple<Boolean, Int, String> {
        var result: Triple<Boolean, Int, String>? = null
        // Both branches are captured, so a test can tell a failure from a success that carries the
        // same code.
        parser(object : NetworkCallback {
            override fun onNetworkSuccess(resultCode: Int, resultMsg: String) { result = Triple(true, resultCode, resultMsg) }
            override fun onNetworkFailure(resultCode: Int, resultMsg: String) { result = Triple(false, resultCode, resultMsg) }
        }).onSuccess(json)
        return result!!
    }

    @Test
    fun certificateCheckAnswers10503AndRefreshesTheCertificate() {
        val result = common({ CertServiceClient.CertExistCallback(activity, it) },
            """{"rtnCode":1,"rtnMsg":"ok","signCert":"new-cert","signCertInfo":"{\"subjectDN\":{\"cn\":\"张三\"}}"}""")
        // rtnCode 1 with a certificate in it is reported as 10503, and both the new certificate
        // and the JSON nested in signCertInfo are stored.
        assertEquals(10503, result.resultCode)
        assertEquals("new-cert", StsCacheUtil.getSignCert(activity))
        assertEquals("张三", StsCacheUtil.getSignCertInfo(activity)!!.subjectDN.cn)
    }

    @Test
    fun certificateErrorCodesClearTheCertificateAndBecome10502() {
        // rtnCode 496 becomes 10502 and removes the stored certificate, but the base URL is kept.
        assertEquals(10502, common({ CertServiceClient.CertExistCallback(activity, it) }, """{"rtnCode":496}""").resultCode)
        assertFalse(StsCacheUtil.isCertExist(activity))
        assertEquals("http://online.example:88", StsCacheUtil.getBaseUrl(activity))

        // The id is set again so that the empty id checked below can only come from the sign
        // callback.
        StsCacheUtil.setUniqueId(activity, "u1")
        var sign = -1
        // A signing reply of 392 also maps to 10502 and clears the unique id.
        CertSignResultCallback(activity) { sign = it.resultCode }.onSuccess("""{"rtnCode":392,"rtnMsg":"x"}""")
        assertEquals(10502, sign)
        assertEquals("", StsCacheUtil.getUniqueId(activity))
    }

    @Test
    fun resetApplicationStatusReplies() {
        // The same status string maps differently per parser: for ResetApplyCallback, 100 succeeds
        // and records 4, while 101 fails with 10204. ApplyStatusCallback fails 103 with code 1 and
        // records 1, and ReviewStatusCallback fails 101 with code 1 and records 3.
        assertTrue(net({ ResetApplyCallback(activity, it) }, """{"rtnCode":1,"status":"100"}""").first)
        assertEquals(4, StsCacheUtil.getResetApplyStatus(activity))
        assertEquals(Triple(false, 10204, "服务返回数据为空"), net({ ResetApplyCallback(activity, it) }, """{"rtnCode":1,"status":"101"}"""))
        assertEquals(Triple(false, 1, "审核被拒绝，请重新提交或联系工作人员"),
            net({ ApplyStatusCallback(activity, it) }, """{"rtnCode":1,"status":"103"}"""))
        assertEquals(1, StsCacheUtil.getResetApplyStatus(activity))
        assertEquals(Triple(false, 1, "正在审核，请等待"), net({ ReviewStatusCallback(activity, it) }, """{"rtnCode":1,"status":"101"}"""))
        assertEquals(3, StsCacheUtil.getResetApplyStatus(activity))
    }
}
