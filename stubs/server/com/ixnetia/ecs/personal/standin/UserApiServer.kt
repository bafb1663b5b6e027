// Stand-in for the app's user-API server (https://api.example:88/wqyd/...: app version and APK, SMS codes,
// login, user info, phone change, real-name grades, face search and comparison, sealed documents, the
// agreement page) and for the signing platform's scan pages on https://online.example:88/qrcode/ that
// SignRequest posts to. It keeps its users in memory and does the work on what it is sent.
package com.ixnetia.ecs.personal.standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import io.sigpipe.jbsdiff.Diff
import org.json.JSONArray
import org.json.JSONObject
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.Signature
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import javax.imageio.ImageIO
import kotlin.math.abs

class UserApiServer {

    class User(var phone: String) {
        var grade = 1
        var name = ""
        var idCard = ""
        /** equipmentId of the device logged in, null when logged out. */
        var device: String? = null
        /** Serial of the certificate bound by the real-name upgrade, and the device that bound it. */
        var certSerial: String? = null
        var certDevice: String? = null
        var pushIds = ""
        val cacheTokens = mutableMapOf<String, String>()
    }

    /** A released version: the full APK, and optionally a patch (bsdiff, made here) from baseApk, the APK of version patchFrom. */
    class Release(val versionCode: Int, val versionName: String, val apk: ByteArray, val content: List<String>,
                  val patchFrom: Int = 0, val baseApk: ByteArray? = null) {
        val patch: ByteArray? = baseApk?.let { ByteArrayOutputStream().also { out -> Diff.diff(it, apk, out) }.toByteArray() }
    }

    /** A QR code shown by the signing platform: type 1/4 seal, 2 login, 3/5 sign; data is what gets signed. */
    class Scan(val type: String, val data: String, val minGrade: Int, val projectNo: String, val projectKindNo: String) {
        var signedBy: String? = null
        var signData: String? = null
    }

    val users = mutableMapOf<String, User>()
    /** The identity registry face comparison checks against: ID number to name and photo. */
    val identities = mutableMapOf<String, Pair<String, ByteArray>>()
    /** Faces that passed a comparison, found again by face search: photo, name, ID number. */
    val faces = mutableListOf<Triple<ByteArray, String, String>>()
    private val smsCodes = mutableMapOf<String, String>()
    val scans = mutableMapOf<String, Scan>()
    var release: Release? = null
    /** Versions older than this get 365 (no longer maintained). */
    var minVersion = 0
    /** The certificate authority's certificate; while it is null only the signature is verified. */
    var ca: X509Certificate? = null

    private val random = SecureRandom()

    private val routes: Map<String, (Req) -> Map<String, Any>> = mapOf(
        "appVersion/getAppVersion" to ::version,
        "msg/api/smsSend" to ::sendSms,
        "user/api/register" to ::register,
        "user/api/certLogin" to ::certLogin,
        "user/api/info" to ::info,
        "user/api/logout" to ::logout,
        "user/api/modify" to ::modify,
        "user/api/threeGrade" to ::threeGrade,
        "user/api/cacheToken" to ::cacheToken,
        "user/api/faceSearch" to ::faceSearch,
        "user/api/faceComparison" to ::faceComparison,
        "project/doc2/sealFixSign" to ::seal,
        "project/doc2/sealHwSign" to ::seal,
        "qrcode/scan" to ::scan,
        "qrcode/upload" to ::upload,
    )

    /** Registers "/wqyd/" and the scan pages "/qrcode/", so one HttpServer can carry other stand-ins beside it. */
    fun mount(server: HttpServer) {
        server.createContext("/wqyd/") { exchange -> try { answer(exchange, "/wqyd/") } finally { exchange.close() } }
        server.createContext("/qrcode/") { exchange -> try { answer(exchange, "/") } finally { exchange.close() } }
    }

    /** The last SMS code sent to the phone and not yet used. */
    @Synchronized
    fun lastSmsCode(phone: String): String? = smsCodes[phone]

    /** Shows a QR code (its url is SCAN_URL); returns its qcid. */
    @Synchronized
    fun newScan(type: String, data: String, minGrade: Int = 1, projectNo: String = "", projectKindNo: String = ""): String {
        val qcid = digits(12)
        scans[qcid] = Scan(type, data, minGrade, projectNo, projectKindNo)
        return qcid
    }

    private fun answer(exchange: HttpExchange, prefix: String) {
        val path = exchange.requestURI.path.removePrefix(prefix)
        if (exchange.requestMethod == "GET") {
            val page = synchronized(this) { page(path) }
            if (page == null) {
                exchange.sendResponseHeaders(404, -1)
            } else {
                exchange.responseHeaders.add("Content-Type", page.first)
                exchange.sendResponseHeaders(200, page.second.size.toLong())
                exchange.responseBody.write(page.second)
            }
            return
        }
        val route = routes[path]
        if (route == null) {
            exchange.sendResponseHeaders(404, -1)
            return
        }
        val params = exchange.requestBody.readBytes().toString(Charsets.UTF_8).split('&').filter { it.isNotEmpty() }
            .associate { decode(it.substringBefore('=')) to decode(it.substringAfter('=', "")) }
        val reply = synchronized(this) {
            try {
                if (params["signature"] != md5(params.filterKeys { it != "signature" }.toSortedMap().values.joinToString(""))) {
                    throw Refusal(400, "签名校验失败")
                }
                route(Req(params))
            } catch (refusal: Refusal) {
                mapOf("rtnCode" to refusal.code, "rtnMsg" to refusal.message.orEmpty())
            }
        }
        val body = JSONObject(reply).toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json;charset=utf-8")
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.write(body)
    }

    private fun page(path: String): Pair<String, ByteArray>? = when (path) {
        "download/android/axduser_android.apk" -> release?.let { "application/vnd.android.package-archive" to it.apk }
        "download/android/patch" -> release?.patch?.let { "application/octet-stream" to it }
        "static/docs/user/UserAgreementPrivacyStatement.html" -> "text/html;charset=utf-8" to AGREEMENT.toByteArray()
        else -> null
    }

    private fun version(r: Req): Map<String, Any> {
        if (r.get("phone").isNotEmpty()) session(r)
        val version = r.need("version").toInt()
        val latest = release?.takeIf { it.versionCode > version } ?: throw Refusal(201, "当前已是最新版本")
        val reply = mutableMapOf<String, Any>(
            "rtnCode" to if (version < minVersion) 365 else 200, "rtnMsg" to "发现新版本",
            "fileSize" to latest.apk.size.toLong(), "md5Hash" to md5(latest.apk), "versionName" to latest.versionName,
            "time" to SimpleDateFormat("yyyy-MM-dd").format(Date()), "content" to JSONArray(latest.content),
            "updateType" to 1,
        )
        if (latest.baseApk != null && latest.patch != null) {
            reply["updateType"] = 2
            reply["patchInfo"] = JSONObject(mapOf(
                "version" to latest.patchFrom, "fileSize" to latest.baseApk.size.toLong(), "md5Hash" to md5(latest.baseApk),
                "patchURL" to "https://api.example:88/wqyd/download/android/patch", "hash" to md5(latest.patch), "size" to latest.patch.size.toLong(),
            ))
        }
        return reply
    }

    private fun sendSms(r: Req): Map<String, Any> {
        val phone = r.need("phone")
        if (!phone.matches(Regex("^1[3-9]\\d{9}$"))) throw Refusal(300, "手机号格式错误")
        // Only stores a fresh six-digit code for the phone, replacing any earlier one, and sends
        // no message. Tests read the code back with lastSmsCode, and register or modify remove it
        // once it matches.
        smsCodes[phone] = digits(6)
        return ok("验证码已发送")
    }

    private fun register(r: Req): Map<String, Any> {
        val phone = r.need("phone")
        if (smsCodes[phone] == null || smsCodes[phone] != r.get("verifyCode")) throw Refusal(302, "验证码错误")
        smsCodes.remove(phone)
        return login(users.getOrPut(phone) { User(phone) }, r)
    }

    private fun certLogin(r: Req): Map<String, Any> {
        val user = users[r.need("phone")] ?: throw Refusal(300, "用户不存在")
        val cert = certificate(r.need("signCert"))
        if (cert.serialNumber.toString(16) != user.certSerial) throw Refusal(440, "证书已失效，请重新申请证书")
        if (!verify(cert, r.need("data"), r.need("signData"))) throw Refusal(300, "签名验证失败")
        return login(user, r)
    }

    private fun login(user: User, r: Req): Map<String, Any> {
        user.device = r.need("equipmentId")
        user.pushIds = r.get("registrationId") + "," + r.get("registrationId_xm")
        return ok("登录成功")
    }

    private fun info(r: Req): Map<String, Any> {
        val user = session(r)
        return ok("查询成功") + ("userInfo" to JSONObject(mapOf("idCard" to user.idCard, "userName" to user.name, "grade" to user.grade)))
    }

    private fun logout(r: Req): Map<String, Any> {
        session(r).device = null
        return ok("已退出登录")
    }

    private fun modify(r: Req): Map<String, Any> {
        val user = session(r)
        val phone2 = r.need("phone2")
        if (smsCodes[phone2] == null || smsCodes[phone2] != r.get("verifyCode")) throw Refusal(302, "验证码错误")
        if (users.containsKey(phone2)) throw Refusal(300, "该手机号已注册")
        smsCodes.remove(phone2)
        users.remove(user.phone)
        user.phone = phone2
        users[phone2] = user
        return ok("修改成功")
    }

    private fun threeGrade(r: Req): Map<String, Any> {
        val user = session(r)
        val cert = certificate(r.need("signCert"))
        val device = r.need("equipmentId")
        if (user.certDevice != null && user.certDevice != device && r.get("agree") != "agree") {
            throw Refusal(401, "您已在其他设备做过实名认证")
        }
        user.certSerial = cert.serialNumber.toString(16)
        user.certDevice = device
        user.grade = 3
        if (user.name.isEmpty()) user.name = Regex("CN=([^,]+)").find(cert.subjectX500Principal.name)?.groupValues?.get(1).orEmpty()
        return ok("实名认证成功")
    }

    private fun cacheToken(r: Req): Map<String, Any> {
        session(r).cacheTokens[r.get("pn")] = r.get("token") + "@" + r.get("token_time")
        return ok("提交成功")
    }

    private fun faceSearch(r: Req): Map<String, Any> {
        val face = image(r.need("bestImage"))
        val found = faces.firstOrNull { sameFace(it.first, face) } ?: return ok("未找到") + ("status" to 0)
        return ok("识别成功") + mapOf("status" to 1, "userName" to found.second, "idCard" to found.third)
    }

    private fun faceComparison(r: Req): Map<String, Any> {
        val face = image(r.need("bestImage"))
        val name = r.need("userName")
        val idCard = r.need("idCard")
        val identity = identities[idCard] ?: throw Refusal(300, "身份信息不存在")
        if (identity.first != name) throw Refusal(300, "姓名与身份证号不符")
        if (!sameFace(identity.second, face)) throw Refusal(300, "人脸比对不通过")
        faces.add(Triple(face, name, idCard))
        users.values.firstOrNull { it.device == r.get("equipmentId") }?.let {
            it.name = name
            it.idCard = idCard
            it.grade = maxOf(it.grade, 2)
        }
        return ok("比对成功")
    }

    /** Builds the sealed document (a PNG page): project, signer, time, the seal token and, for sealHwSign, the hand-signed image. */
    private fun seal(r: Req): Map<String, Any> {
        val user = session(r)
        val tokens = r.need("tokens")
        val page = BufferedImage(600, 800, BufferedImage.TYPE_INT_RGB)
        page.createGraphics().apply {
            color = Color.WHITE
            fillRect(0, 0, 600, 800)
            color = Color.BLACK
            listOf("Project: ${r.get("projectNo")}", "Document type: ${r.get("docType")}", "Name: ${user.name}",
                "ID: ${user.idCard}", "Phone: ${user.phone}", "Signed: ${SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date())}",
                "Seal: ${tokens.take(40)}").forEachIndexed { i, line -> drawString(line, 40, 60 + i * 30) }
            color = Color.RED
            drawOval(380, 520, 160, 160)
            drawString("SEAL", 440, 605)
            r.get("signImg").takeIf { it.isNotEmpty() }?.let { drawImage(ImageIO.read(ByteArrayInputStream(image(it))), 40, 520, 300, 150, null) }
            dispose()
        }
        val png = ByteArrayOutputStream().also { ImageIO.write(page, "png", it) }.toByteArray()
        return ok("签章成功") + ("docBase64" to Base64.getEncoder().encodeToString(png))
    }

    /** A scan posted from the app: with signData it is a login (qcid signed), else a signing request. */
    private fun scan(r: Req): Map<String, Any> {
        val user = session(r)
        val qcid = r.need("qcid")
        val scan = scans[qcid]?.takeIf { it.signedBy == null } ?: throw Refusal(300, "二维码已失效")
        if (r.get("signData").isNotEmpty()) return finish(scan, user, r, qcid)
        if (user.grade < scan.minGrade) {
            return mapOf("rtnCode" to 315, "rtnMsg" to "认证等级不足", "grade" to scan.minGrade.toString(),
                "projectNo" to scan.projectNo, "projectKindNo" to scan.projectKindNo)
        }
        return ok("请签署") + mapOf("data" to scan.data, "putSignDataUrl" to "https://online.example:88/qrcode/upload")
    }

    private fun upload(r: Req): Map<String, Any> {
        val user = session(r)
        val scan = scans[r.need("qcid")]?.takeIf { it.signedBy == null } ?: throw Refusal(300, "二维码已失效")
        return finish(scan, user, r, scan.data)
    }

    private fun finish(scan: Scan, user: User, r: Req, signed: String): Map<String, Any> {
        val cert = certificate(r.need("signCert"))
        if (!verify(cert, signed, r.need("signData"))) throw Refusal(300, "签名验证失败")
        scan.signedBy = user.phone
        scan.signData = r.get("signData")
        return ok("签署成功")
    }

    /** The user of the request's phone: 411 when not logged in, 403 when logged in on another device. */
    private fun session(r: Req): User {
        val user = users[r.need("phone")]?.takeIf { it.device != null } ?: throw Refusal(411, "登录已失效，请重新登录")
        if (user.device != r.get("equipmentId")) throw Refusal(403, "您的账号已在其他设备登录")
        return user
    }

    private fun certificate(base64: String): X509Certificate {
        val cert = runCatching {
            CertificateFactory.getInstance("X.509").generateCertificate(ByteArrayInputStream(Base64.getMimeDecoder().decode(base64))) as X509Certificate
        }.getOrNull() ?: throw Refusal(440, "证书格式错误")
        val trusted = runCatching { cert.checkValidity(); ca?.let { cert.verify(it.publicKey) }; true }.getOrDefault(false)
        if (!trusted) throw Refusal(440, "证书已失效，请重新申请证书")
        return cert
    }

    private fun verify(cert: X509Certificate, data: String, signData: String): Boolean = runCatching {
        Signature.getInstance(if (cert.publicKey.algorithm == "EC") "SHA256withECDSA" else "SHA256withRSA").run {
            initVerify(cert.publicKey)
            update(data.toByteArray())
            verify(Base64.getMimeDecoder().decode(signData))
        }
    }.getOrDefault(false)

    private fun image(base64: String): ByteArray =
        runCatching { Base64.getMimeDecoder().decode(base64) }.getOrNull() ?: throw Refusal(300, "图片格式错误")

    /** Two photos show the same face when their 16x16 grey thumbnails differ by less than 8% on average. */
    private fun sameFace(a: ByteArray, b: ByteArray): Boolean {
        val x = thumbnail(a) ?: return false
        val y = thumbnail(b) ?: return false
        return x.indices.sumOf { abs(x[it] - y[it]) } < x.size * 255 * 0.08
    }

    private fun thumbnail(bytes: ByteArray): IntArray? {
        val image = runCatching { ImageIO.read(ByteArrayInputStream(bytes)) }.getOrNull() ?: return null
        return IntArray(256) { i ->
            val rgb = image.getRGB((i % 16) * image.width / 16, (i / 16) * image.height / 16)
            ((rgb shr 16 and 0xff) * 30 + (rgb shr 8 and 0xff) * 59 + (rgb and 0xff) * 11) / 100
        }
    }

    private fun digits(n: Int) = (1..n).map { random.nextInt(10) }.joinToString("")

    private fun ok(msg: String): Map<String, Any> = mapOf("rtnCode" to 200, "rtnMsg" to msg)

    private class Req(val params: Map<String, String>) {
        fun get(key: String) = params[key].orEmpty()
        fun need(key: String) = params[key]?.takeIf { it.isNotEmpty() } ?: throw Refusal(300, "缺少参数 $key")
    }

    private class Refusal(val code: Int, msg: String) : Exception(msg)

    companion object {
        const val SCAN_URL = "https://online.example:88/qrcode/scan"
        private const val AGREEMENT = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>用户协议与隐私声明</title></head>" +
            "<body><h1>用户协议与隐私声明</h1><p>本应用为您办理数字证书、电子签名与签章业务。您的手机号、姓名、身份证号及人脸图像仅用于实名认证与业务办理，" +
            "不会用于其他用途，也不会向第三方提供。</p></body></html>"

        private fun decode(s: String) = URLDecoder.decode(s, "UTF-8")

        fun md5(text: String) = md5(text.toByteArray())

        fun md5(bytes: ByteArray) = MessageDigest.getInstance("MD5").digest(bytes).joinToString("") { "%02x".format(it) }
    }
}
