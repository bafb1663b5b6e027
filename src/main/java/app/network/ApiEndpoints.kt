package app.network

import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

object ApiEndpoints {

    val downloadUrl: String = "http://api.example:88/wqyd/download/android/axduser_android.apk"
    val versionUrl: String = "http://api.example:88/wqyd/appVersion/getAppVersion"

    val cacheTokenUrl: String = "http://api.example:88/wqyd/user/api/cacheToken"
    val certLoginUrl: String = "http://api.example:88/wqyd/user/api/certLogin"
    val faceComparisonUrl: String = "http://api.example:88/wqyd/user/api/faceComparison"
    val faceSearchUrl: String = "http://api.example:88/wqyd/user/api/faceSearch"
    val registerUrl: String = "http://api.example:88/wqyd/user/api/register"
    val logoutUrl: String = "http://api.example:88/wqyd/user/api/logout"
    val modifyUrl: String = "http://api.example:88/wqyd/user/api/modify"
    val sealFixSignUrl: String = "http://api.example:88/wqyd/project/doc2/sealFixSign"
    val sealHwSignUrl: String = "http://api.example:88/wqyd/project/doc2/sealHwSign"
    val threeGradeUrl: String = "http://api.example:88/wqyd/user/api/threeGrade"
    val agreementUrl: String = "http://api.example:88/wqyd/static/docs/user/UserAgreementPrivacyStatement.html"
    val infoUrl: String = "http://api.example:88/wqyd/user/api/info"
    val smsSendUrl: String = "http://api.example:88/wqyd/msg/api/smsSend"


    val client: OkHttpClient = OkHttpClient.Builder().apply {
        connectTimeout(20L, TimeUnit.SECONDS)
        readTimeout(20L, TimeUnit.SECONDS)
        writeTimeout(6L, TimeUnit.SECONDS)
    }.build()

}
