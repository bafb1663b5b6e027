/*
 * Holds fixed server addresses for downloads, versions, user, document and message calls, and one
 * shared OkHttp client. HttpRequester sends every form post through this client, so the timeouts
 * set here apply to each of those requests.
 */
package app.network

import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

object ApiEndpoints {

    val downloadUrl: String = "https://api.example:88/wqyd/download/android/axduser_android.apk"
    val versionUrl: String = "https://api.example:88/wqyd/appVersion/getAppVersion"

    val cacheTokenUrl: String = "https://api.example:88/wqyd/user/api/cacheToken"
    val certLoginUrl: String = "https://api.example:88/wqyd/user/api/certLogin"
    val faceComparisonUrl: String = "https://api.example:88/wqyd/user/api/faceComparison"
    val faceSearchUrl: String = "https://api.example:88/wqyd/user/api/faceSearch"
    val registerUrl: String = "https://api.example:88/wqyd/user/api/register"
    val logoutUrl: String = "https://api.example:88/wqyd/user/api/logout"
    val modifyUrl: String = "https://api.example:88/wqyd/user/api/modify"
    val sealFixSignUrl: String = "https://api.example:88/wqyd/project/doc2/sealFixSign"
    val sealHwSignUrl: String = "https://api.example:88/wqyd/project/doc2/sealHwSign"
    val threeGradeUrl: String = "https://api.example:88/wqyd/user/api/threeGrade"
    val agreementUrl: String = "https://api.example:88/wqyd/static/docs/user/UserAgreementPrivacyStatement.html"
    val infoUrl: String = "https://api.example:88/wqyd/user/api/info"
    val smsSendUrl: String = "https://api.example:88/wqyd/msg/api/smsSend"


    /**
     * Built once, when the object is first touched. Connecting and reading may each take up to 20
     * seconds, but writing the request body is cut off after 6 seconds, which only holds up while
     * form bodies stay small.
     */
    val client: OkHttpClient = OkHttpClient.Builder().apply {
        connectTimeout(20L, TimeUnit.SECONDS)
        readTimeout(20L, TimeUnit.SECONDS)
        writeTimeout(6L, TimeUnit.SECONDS)
    }.build()

}
