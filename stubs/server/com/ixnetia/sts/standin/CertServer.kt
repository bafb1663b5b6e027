// Stand-in for the certificate server that the SDK (com.ixnetia.sts, callback/HttpClient) posts to under
// "/sjd/". It checks the app key and the MD5 signature, keeps users, identity checks, certificates and their
// status, PIN-reset applications, QR codes, the signing platform's scan codes, key-cache tokens and sign
// images in memory, and answers each path in the JSON shape the SDK's reply parsers read. Keys and
// certificates come from StandInCa.
package com.ixnetia.sts.standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsExchange
import com.sun.net.httpserver.HttpServer
import org.bouncycastle.asn1.x500.style.BCStyle
import org.bouncycastle.asn1.x509.KeyUsage
import org.json.JSONObject
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.util.Base64
import java.util.Date
import java.util.UUID

class CertServer(private val appKeys: Map<String, String> = mapOf(APP_KEY to SECRET_KEY)) {

    /** What getConfigInfo hands out in `data` (levels a?ci, PIN rules, key-cache rules); ksit is added per certificate. */
    val config = linkedMapOf(
        "auci" to "2", "aeci" to "2", "avci" to "2", "spi" to "1", "vps" to "1", "vpd" to "1", "vpl" to "1",
        "kii" to "1", "kiu" to "h", "kit" to "2", "at" to "", "sfi" to "0"
    )
    /** Department number to name. */
    val departments = linkedMapOf("0001" to "总部", "0002" to "分部")
    /** Known users: identity number (card number, company register number, or a VH's organisation) to name. */
    val users = mutableMapOf<String, String>()
    /** Identity numbers of deregistered users. */
    val blacklist = mutableSetOf<String>()
    var certValidDays = 365L

    private val ca = StandInCa()
    private val random = SecureRandom()
    private val certs = mutableMapOf<String, Cert>()
    private val smsCodes = mutableMapOf<String, Pair<String, Long>>()
    private val marks = mutableMapOf<String, Mark>()
    private val resets = mutableMapOf<String, ResetApplication>()
    private val qcids = mutableMapOf<String, Pair<String, Long>>()
    private val grants = mutableMapOf<String, Grant>()
    private val signImages = mutableMapOf<String, String>()
    private val scans = mutableMapOf<String, Scan>()
    private var httpServer: HttpServer? = null

    /** The stand-in CA's certificate, which every issued certificate chains to. */
    val caCertificate: X509Certificate get() = ca.certificate

    private val routes: Map<String, (Req) -> Map<String, Any>> = mapOf(
        "msgApi/smsSend" to ::sendSms,
        "userApi/bankVerify" to ::bankVerify,
        "userApi/entAndBankVerify" to ::companyVerify,
        "userApi/faceVerify" to ::faceVerify,
        "userApi/policeVerify" to ::faceVerify,
        "sdk2/certApply.action" to ::apply,
        "sdk3/certDown.action" to ::download,
        "untieApi/untiePhone" to ::untie,
        "untieApi/getQrcode" to ::qrCode,
        "config/checkCert.action" to ::checkCert,
        "config/getConfigInfo.action" to ::preprocess,
        "sdk3/getDeptInfo.action" to ::departmentList,
        "sdk/certSign.action" to ::sign,
        "sdk2/certLogin.action" to ::sign,
        "sdk/certVerify.action" to ::verify,
        "sdk/certEncrypt.action" to ::encrypt,
        "sdk/certDecrypt.action" to ::decrypt,
        "certSeal/recCertAndPicOrSign.action" to ::seal,
        "certSign/recCertAndPicOrSign.action" to ::storeSignImage,
        "certSign/getCertAndPicOrSign.action" to ::signImage,
        "sdk2/cachePriKey.action" to ::cachePrivateKey,
        "sdk/certUpdate.action" to ::update,
        "sdk/certStatusUpdate.action" to ::updateStatus,
        "sdk/certPostpone.action" to ::postpone,
        "sdk/certQuery.action" to ::query,
        "sdk/certPasswordReset.action" to ::resetApply,
        "sdk/certPasswordResetResult.action" to ::resetResult,
        "sdk/certPasswordResetResult2.action" to ::resetResult2,
        "scanApi/scanSign" to ::scanSign,
    )

    /** Registers the server under "/sjd/", so one HttpServer can carry other stand-ins beside it. */
    fun mount(server: HttpServer) {
        server.createContext("/sjd/") { exchange -> try { answer(exchange) } finally { exchange.close() } }
    }

    /** Serves on this machine at the port (0 for any free one) and returns the port. */
    fun start(port: Int = 0): Int {
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        mount(server)
        server.start()
        httpServer = server
        return server.address.port
    }

    fun stop() {
        httpServer?.stop(0)
    }

    /** The last SMS code sent to the phone and not yet used. */
    @Synchronized
    fun lastSmsCode(phone: String): String? = smsCodes[phone]?.first

    /** The review of a PIN-reset application that waits for one; false when none waits under that id. */
    @Synchronized
    fun reviewReset(uniqueReset: String, approve: Boolean): Boolean {
        val application = resets[uniqueReset]?.takeIf { !it.bySms && it.status == PENDING } ?: return false
        application.status = if (approve) APPROVED else REFUSED
        return true
    }

    /** Shows a QR code of the signing platform asking for a signature of the given type on data; returns its qcid. */
    @Synchronized
    fun newScan(type: String, data: String): String = newId().also { scans[it] = Scan(type, data) }

    /** The unique id of the certificate whose key signed the scan's data, null while unsigned. */
    @Synchronized
    fun scanSignedBy(qcid: String): String? = scans[qcid]?.signedBy

    /** Signs with a private key the server holds under a key-cache or seal token, while the token lives. */
    @Synchronized
    fun signWithToken(token: String, data: String): String? {
        val grant = grants[token]?.takeIf { it.until > now() && certs[it.uniqueId]?.status == Status.ACTIVE } ?: return null
        if (grant.autoExtend) grant.until = now() + grant.period
        return b64(ca.sign(grant.key, data.toByteArray()))
    }

    private fun answer(exchange: HttpExchange) {
        val route = routes[exchange.requestURI.path.removePrefix("/sjd/")]
        if (route == null || exchange.requestMethod != "POST") {
            exchange.sendResponseHeaders(404, -1)
            return
        }
        val params = exchange.requestBody.readBytes().toString(Charsets.UTF_8).split('&').filter { it.isNotEmpty() }
            .associate { decode(it.substringBefore('=')) to decode(it.substringAfter('=', "")) }
        val reply = synchronized(this) {
            try {
                authorize(params)
                route(Req(params, (if (exchange is HttpsExchange) "https://" else "http://") + exchange.requestHeaders.getFirst("Host")))
            } catch (refusal: Refusal) {
                mapOf("rtnCode" to refusal.code, "rtnMsg" to refusal.message.orEmpty())
            }
        }
        val body = JSONObject(reply).toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json;charset=utf-8")
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.write(body)
    }

    /** As HttpClient signs: MD5 hex of the secret key followed by every other value in the order of their keys. */
    private fun authorize(params: Map<String, String>) {
        val secret = appKeys[params["app_key"]] ?: refuse(BAD_APP_KEY, "app_key无效")
        val values = params.filterKeys { it != "signature" }.toSortedMap().values.joinToString("")
        val digest = MessageDigest.getInstance("MD5").digest((secret + values).toByteArray())
        if (digest.joinToString("") { "%02x".format(it) } != params["signature"]) refuse(BAD_SIGNATURE, "签名错误")
    }

    private fun sendSms(r: Req): Map<String, Any> {
        val phone = r.need("phone")
        if (!phone.matches(Regex("1\\d{10}"))) refuse(BAD_PHONE, "手机号格式有误")
        sendCode(phone)
        return ok()
    }

    private fun sendCode(phone: String) {
        val code = "%06d".format(random.nextInt(1_000_000))
        smsCodes[phone] = code to now() + SMS_MS
        // In this stub the code is only printed to the console, while the real server sends it to
        // the phone by SMS; tests read it back through lastSmsCode.
        println("CertServer SMS to $phone: $code")
    }

    private fun takeSmsCode(phone: String, code: String) {
        val (sent, until) = smsCodes[phone] ?: refuse(BAD_CODE, "验证码错误或已失效")
        if (sent != code || now() > until) refuse(BAD_CODE, "验证码错误或已失效")
        smsCodes.remove(phone)
    }

    private fun bankVerify(r: Req): Map<String, Any> {
        val name = r.need("user_name")
        val idCard = r.need("id_card")
        // Here the bank card only has to be present, while the real bank check matches the card
        // against the name and card number before passing.
        r.need("bank_card")
        takeSmsCode(r.need("phone"), r.need("verify_code"))
        return verified(name, idCard, "bank", "")
    }

    private fun companyVerify(r: Req): Map<String, Any> {
        r.need("user_name"); r.need("id_card"); r.need("bank_card")
        val company = r.need("ent_name")
        val registerNo = r.need("szhyh")
        takeSmsCode(r.need("phone"), r.need("verify_code"))
        return verified(company, registerNo, "ent", "")
    }

    private fun faceVerify(r: Req): Map<String, Any> {
        // Here any non-empty image that decodes as Base64 passes, while the real face or police
        // check compares the face with the named identity.
        decode64(r.need("best_image"))
        return verified(r.need("user_name"), r.need("id_card"), "face", r["unique_mark"])
    }

    /** Records a passed identity check (added to the earlier one when its mark is given) and knows the user from then on. */
    private fun verified(name: String, number: String, kind: String, earlier: String): Map<String, Any> {
        val mark = if (earlier.isEmpty()) Mark(name, number)
        else marks[earlier]?.takeIf { it.name == name && it.number == number } ?: refuse(NOT_VERIFIED, "认证信息不符")
        mark.kinds += kind
        val id = earlier.ifEmpty { newId() }
        marks[id] = mark
        users[number] = name
        return ok("uniqueMark" to id)
    }

    private fun preprocess(r: Req): Map<String, Any> {
        val category = r["cert_category"]
        val cert = certs[r["unique_id"]]
        val name = if (category.isEmpty()) cert?.name.orEmpty() else r["user_name"]
        val number = if (category.isEmpty()) cert?.number.orEmpty() else identityNumber(category, r.params)
        val held = certs.values.any { it.category == category && it.number == number && it.status != Status.REVOKED }
        val keySeconds = pkGrant(cert?.uniqueId)?.let { (it.until - now()) / 1000 } ?: 0
        return ok(
            "black" to (number in blacklist).toString(),
            "white" to (number.isNotEmpty() && users[number] == name).toString(),
            "popup" to held.toString(),
            "popupMsg" to if (held) "您已有证书，继续申请将注销原有证书" else "",
            "data" to config + ("ksit" to keySeconds.toString()),
        )
    }

    private fun departmentList(r: Req): Map<String, Any> =
        ok("deptList" to departments.map { (no, name) -> mapOf("deptNo" to no, "deptName" to name) })

    private fun apply(r: Req): Map<String, Any> {
        val category = r.need("cert_category")
        val level = LEVELS[category] ?: refuse(MISSING, "证书类型有误")
        val fields = HOLDER_FIELDS.associateWith { r[it] }.toMutableMap()
        val name = r.need("user_name")
        val number = identityNumber(category, fields).ifEmpty { refuse(MISSING, "参数不全") }
        if (number in blacklist) refuse(BLACKLISTED, "用户已被注销，无法申请证书")
        if (users[number] != name) refuse(UNKNOWN_USER, "用户信息不存在，无法申请证书")
        if (fields.getValue("dept_no").isNotEmpty() && fields["dept_no"] !in departments) refuse(UNKNOWN_DEPT, "部门不存在")
        val needed = when (config[level]) { "4", "5" -> 1; "6" -> 2; else -> 0 }
        val mark = marks[r["unique_mark"]]
        if (needed > 0 && (mark == null || mark.name != name || mark.number != number || mark.kinds.size < needed)) {
            refuse(NOT_VERIFIED, "实名认证未通过")
        }
        certs.values.filter { it.category == category && it.number == number }.forEach(::revoke)
        return newCert(category, fields)
    }

    /** Moves the certificate of a QR code's qcid to the device that scanned it: a new key pair, the old one revoked. */
    private fun untie(r: Req): Map<String, Any> {
        val (uniqueId, until) = qcids.remove(r.need("qcid")) ?: refuse(BAD_QCID, "二维码无效或已过期")
        if (now() > until) refuse(BAD_QCID, "二维码无效或已过期")
        val old = cert(uniqueId)
        revoke(old)
        return newCert(old.category, old.fields)
    }

    /**
     * A download to this device: by a QR code's qcid as untie does, or by the holder's phone (and department,
     * when given): the live certificate of a known user on that phone is issued again on new keys, the old one revoked.
     */
    private fun download(r: Req): Map<String, Any> {
        if (r["qcid"].isNotEmpty()) return untie(r)
        val phone = r.need("phone_num")
        val deptNo = r["dept_no"]
        if (deptNo.isNotEmpty() && deptNo !in departments) refuse(UNKNOWN_DEPT, "部门不存在")
        val old = certs.values.lastOrNull {
            it.status != Status.REVOKED && it.fields["phone_num"] == phone && (deptNo.isEmpty() || it.fields["dept_no"] == deptNo)
        } ?: refuse(CERT_MISSING, "证书不存在")
        if (old.number in blacklist) refuse(BLACKLISTED, "用户已被注销，无法下载证书")
        if (users[old.number] != old.name) refuse(UNKNOWN_USER, "用户信息不存在，无法下载证书")
        revoke(usable(old.uniqueId))
        return newCert(old.category, old.fields)
    }

    private fun newCert(category: String, fields: MutableMap<String, String>): Map<String, Any> {
        val signKeys = ca.newKeyPair()
        val encKeys = ca.newKeyPair()
        val cert = Cert(newId(), category, fields, signKeys.public, encKeys.public)
        issue(cert)
        certs[cert.uniqueId] = cert
        return ok(*bundle(cert), "signPrivateKey" to b64(signKeys.private.encoded), "encPrivateKey" to b64(encKeys.private.encoded))
    }

    private fun issue(cert: Cert) {
        val f = cert.fields
        val subject = ca.subject(linkedMapOf(
            BCStyle.CN to cert.name,
            BCStyle.O to f["cert_o"].orEmpty().ifEmpty { if (cert.category == "ENT") cert.name else "" },
            BCStyle.OU to f["cert_ou"].orEmpty().ifEmpty { departments[f["dept_no"]].orEmpty() },
            BCStyle.GIVENNAME to f["legal_person"].orEmpty(),
            BCStyle.L to f["cert_l"].orEmpty().ifEmpty { f["user_city"].orEmpty() },
            BCStyle.ST to f["cert_s"].orEmpty().ifEmpty { f["phone_num"].orEmpty() },
            BCStyle.E to f["cert_e"].orEmpty().ifEmpty { f["user_email"].orEmpty() },
            BCStyle.C to "CN",
        ))
        cert.notAfter = now() + certValidDays * StandInCa.DAY
        val ext = (2..4).associate { "certExt$it" to f["cert_ext$it"].orEmpty() }
        val sign = ca.issue(subject, cert.signKey, Date(cert.notAfter), KeyUsage.digitalSignature or KeyUsage.nonRepudiation)
        val enc = ca.issue(subject, cert.encKey, Date(cert.notAfter), KeyUsage.keyEncipherment or KeyUsage.dataEncipherment or KeyUsage.keyAgreement)
        cert.signCert = b64(sign.encoded)
        cert.signInfo = ca.info(sign, ext)
        cert.encCert = b64(enc.encoded)
        cert.encInfo = ca.info(enc, ext)
    }

    private fun bundle(cert: Cert): Array<Pair<String, Any>> = arrayOf(
        "uniqueId" to cert.uniqueId, "signCert" to cert.signCert, "signCertInfo" to cert.signInfo,
        "encCert" to cert.encCert, "encCertInfo" to cert.encInfo,
    )

    /** The certificate is here and both private keys the device holds belong to it. */
    private fun checkCert(r: Req): Map<String, Any> {
        val cert = cert(r.need("unique_id"))
        key(r.need("sign_private_key"), cert.signKey)
        key(r.need("enc_private_key"), cert.encKey)
        return ok(*bundle(cert))
    }

    private fun qrCode(r: Req): Map<String, Any> {
        val cert = usable(r.need("unique_id"))
        val qcid = newId()
        qcids[qcid] = cert.uniqueId to now() + QR_MS
        return ok("data" to "${r.base}\\qcid=$qcid")
    }

    private fun sign(r: Req): Map<String, Any> {
        val cert = usable(r.need("unique_id"))
        val key = key(r.need("sign_private_key"), cert.signKey)
        val signature = ca.sign(key, r.need("data").toByteArray())
        return ok("signData" to b64(signature), "signCert" to cert.signCert, "token2" to cacheKey(cert, key, r["token_time"], r["token_attach"]))
    }

    private fun verify(r: Req): Map<String, Any> {
        val cert = cert(r.need("unique_id"))
        val key = r["sign_public_key"].let { if (it.isEmpty()) cert.signKey else ca.publicKey(it) ?: refuse(BAD_DATA, "公钥格式有误") }
        if (!ca.verify(key, r.need("data").toByteArray(), decode64(r.need("sign_data")))) refuse(VERIFY_FAILED, "验签失败")
        return ok()
    }

    private fun encrypt(r: Req): Map<String, Any> {
        val cert = usable(r.need("unique_id"))
        val key = r["enc_public_key"].let { if (it.isEmpty()) cert.encKey else ca.publicKey(it) ?: refuse(BAD_DATA, "公钥格式有误") }
        return ok("encData" to b64(ca.encrypt(key, r.need("data").toByteArray())))
    }

    private fun decrypt(r: Req): Map<String, Any> {
        val cert = usable(r.need("unique_id"))
        val key = key(r.need("enc_private_key"), cert.encKey)
        val data = decode64(r.need("data"))
        val plain = runCatching { ca.decrypt(key, data) }.getOrNull() ?: refuse(BAD_DATA, "解密失败")
        return ok("decData" to String(plain))
    }

    /** The seal request hands over the signing key (data_base64) of the certificate data_id; the token lets the server seal with it. */
    private fun seal(r: Req): Map<String, Any> {
        val cert = usable(r.need("data_id"))
        val key = key(r.need("data_base64"), cert.signKey)
        return ok("tokens" to grant(cert, key, false, SEAL_SECONDS, false))
    }

    private fun cachePrivateKey(r: Req): Map<String, Any> {
        val cert = usable(r.need("unique_id"))
        val key = key(r.need("sign_private_key"), cert.signKey)
        return ok("token" to cacheKey(cert, key, r.need("token_time"), r["token_attach"]))
    }

    /** token_time in seconds: above 0 caches the key anew, 0 drops it, below 0 keeps what is cached. Answers the live token. */
    private fun cacheKey(cert: Cert, key: PrivateKey, time: String, attach: String): String {
        val seconds = time.toLongOrNull() ?: -1
        if (seconds < 0) return pkGrant(cert.uniqueId)?.token.orEmpty()
        grants.values.removeIf { it.keyCache && it.uniqueId == cert.uniqueId }
        return if (seconds == 0L) "" else grant(cert, key, true, seconds, attach.substringAfter('|') == "true")
    }

    private fun grant(cert: Cert, key: PrivateKey, keyCache: Boolean, seconds: Long, autoExtend: Boolean): String {
        val grant = Grant(newId(), cert.uniqueId, key, keyCache, seconds * 1000, autoExtend)
        grant.until = now() + grant.period
        grants[grant.token] = grant
        return grant.token
    }

    private fun pkGrant(uniqueId: String?) = grants.values.firstOrNull { it.keyCache && it.uniqueId == uniqueId && it.until > now() }

    private fun storeSignImage(r: Req): Map<String, Any> {
        val image = r.need("data_base64")
        decode64(image)
        signImages[r.need("data_id")] = image
        return ok()
    }

    private fun signImage(r: Req): Map<String, Any> =
        ok("data" to mapOf("data_base64" to (signImages[r.need("data_id")] ?: refuse(NO_SIGN_IMAGE, "未设置签名图片"))))

    /** A scanned QR code of the signing platform, signed there with the holder's key, which is cached as token_time asks. */
    private fun scanSign(r: Req): Map<String, Any> {
        val scan = scans[r.need("qcid")]?.takeIf { it.signedBy == null && it.type == r.need("type") } ?: refuse(BAD_QCID, "二维码无效或已过期")
        val cert = usable(r.need("unique_id"))
        val key = key(r.need("sign_private_key"), cert.signKey)
        scan.signedBy = cert.uniqueId
        cacheKey(cert, key, r["token_time"], r["token_attach"])
        return ok()
    }

    private fun update(r: Req): Map<String, Any> = if (r["update_type"].isNotEmpty()) updateStatus(r) else updateInfo(r)

    private fun updateStatus(r: Req): Map<String, Any> {
        val cert = cert(r.need("unique_id"))
        val next = when (r.need("update_type")) {
            "freeze" -> Status.FROZEN
            "unfreeze" -> Status.ACTIVE
            "revoke" -> Status.REVOKED
            else -> refuse(MISSING, "update_type有误")
        }
        if (cert.status == next) refuse(UNCHANGED, "证书状态未改变")
        if (next == Status.REVOKED) revoke(cert) else cert.status = next
        return ok()
    }

    /** New holder details: the certificates are issued again with them, on the same keys. */
    private fun updateInfo(r: Req): Map<String, Any> {
        val cert = usable(r.need("unique_id"))
        for (key in listOf("user_name", "phone_num", "user_city", "user_email")) r[key].takeIf { it.isNotEmpty() }?.let { cert.fields[key] = it }
        issue(cert)
        return ok(*bundle(cert))
    }

    private fun postpone(r: Req): Map<String, Any> {
        val cert = cert(r.need("unique_id"))
        if (cert.status == Status.FROZEN) refuse(CERT_FROZEN, "证书已冻结")
        issue(cert)
        return ok(*bundle(cert))
    }

    private fun query(r: Req): Map<String, Any> {
        usable(r.need("unique_id"))
        return ok()
    }

    /** A holder whose phone is on the certificate confirms by SMS code (102); any other goes to review (101). */
    private fun resetApply(r: Req): Map<String, Any> {
        val cert = cert(r.need("unique_id"))
        if (r.need("user_name") != cert.name || (cert.category != "VH" && identityNumber(cert.category, r.params) != cert.number)) {
            refuse(IDENTITY_MISMATCH, "身份信息不符")
        }
        val phone = cert.fields["phone_num"].orEmpty()
        val bySms = phone.isNotEmpty() && r["phone_num"] == phone
        val id = newId()
        resets[id] = ResetApplication(cert.uniqueId, bySms)
        if (bySms) sendCode(phone)
        return ok("status" to if (bySms) "102" else "101", "uniqueReset" to id)
    }

    private fun resetApplication(r: Req): ResetApplication =
        resets[r.need("unique_reset")]?.takeIf { it.uniqueId == r["unique_id"] } ?: refuse(NO_RESET, "重置申请不存在")

    private fun resetResult(r: Req): Map<String, Any> = ok("status" to resetApplication(r).status)

    private fun resetResult2(r: Req): Map<String, Any> {
        val application = resetApplication(r)
        if (application.bySms && application.status == PENDING) {
            takeSmsCode(certs.getValue(application.uniqueId).fields["phone_num"].orEmpty(), r.need("verify_code"))
            application.status = APPROVED
        }
        return ok("status" to application.status)
    }

    private fun cert(uniqueId: String): Cert {
        val cert = certs[uniqueId] ?: refuse(CERT_MISSING, "证书不存在")
        if (cert.status == Status.REVOKED) refuse(CERT_REVOKED, "证书已吊销")
        return cert
    }

    private fun usable(uniqueId: String): Cert = cert(uniqueId).also {
        if (it.status == Status.FROZEN) refuse(CERT_FROZEN, "证书已冻结")
        if (now() > it.notAfter) refuse(CERT_EXPIRED, "证书已过期")
    }

    private fun key(base64: String, public: PublicKey): PrivateKey =
        ca.privateKey(base64)?.takeIf { ca.matches(it, public) } ?: refuse(KEY_MISMATCH, "私钥与证书不符")

    private fun revoke(cert: Cert) {
        cert.status = Status.REVOKED
        grants.values.removeIf { it.uniqueId == cert.uniqueId }
    }

    private fun decode64(base64: String): ByteArray =
        runCatching { Base64.getMimeDecoder().decode(base64) }.getOrNull()?.takeIf { it.isNotEmpty() } ?: refuse(BAD_DATA, "数据格式有误")

    private class Req(val params: Map<String, String>, val base: String) {
        operator fun get(key: String) = params[key].orEmpty()
        fun need(key: String): String = params[key]?.takeIf { it.isNotEmpty() } ?: refuse(MISSING, "参数不全：$key")
    }

    private class Refusal(val code: Int, message: String) : Exception(message)

    private enum class Status { ACTIVE, FROZEN, REVOKED }

    private class Cert(val uniqueId: String, val category: String, val fields: MutableMap<String, String>, val signKey: PublicKey, val encKey: PublicKey) {
        var status = Status.ACTIVE
        var notAfter = 0L
        var signCert = ""
        var signInfo = ""
        var encCert = ""
        var encInfo = ""
        val name get() = fields["user_name"].orEmpty()
        val number get() = identityNumber(category, fields)
    }

    private class Mark(val name: String, val number: String) {
        val kinds = mutableSetOf<String>()
    }

    private class ResetApplication(val uniqueId: String, val bySms: Boolean) {
        var status = PENDING
    }

    private class Scan(val type: String, val data: String) {
        var signedBy: String? = null
    }

    private class Grant(val token: String, val uniqueId: String, val key: PrivateKey, val keyCache: Boolean, val period: Long, val autoExtend: Boolean) {
        var until = 0L
    }

    companion object {
        const val APP_KEY = "standin-app-key"
        const val SECRET_KEY = "standin-secret-key"

        // rtnCode of a refusal; the SDK passes them on, and clears its certificate on 323, 392 and 451.
        const val BAD_APP_KEY = 301
        const val BAD_SIGNATURE = 302
        const val MISSING = 303
        const val BAD_CODE = 304
        const val BAD_PHONE = 305
        const val NOT_VERIFIED = 306
        const val UNKNOWN_USER = 307
        const val BLACKLISTED = 308
        const val UNKNOWN_DEPT = 309
        const val IDENTITY_MISMATCH = 310
        const val NO_RESET = 311
        const val BAD_QCID = 312
        const val NO_SIGN_IMAGE = 313
        const val VERIFY_FAILED = 314
        const val UNCHANGED = 315
        const val BAD_DATA = 316
        const val CERT_MISSING = 323
        const val CERT_EXPIRED = 358
        const val CERT_FROZEN = 360
        const val KEY_MISMATCH = 392
        const val CERT_REVOKED = 451

        // Reset application status as the SDK reads it: 101 waiting, 102 passed, 103 refused.
        private const val PENDING = "101"
        private const val APPROVED = "102"
        private const val REFUSED = "103"

        private const val SMS_MS = 5 * 60 * 1000L
        private const val QR_MS = 10 * 60 * 1000L
        private const val SEAL_SECONDS = 30 * 60L
        private val LEVELS = mapOf("USER" to "auci", "ENT" to "aeci", "VH" to "avci")
        private val HOLDER_FIELDS = listOf(
            "user_name", "card_type", "card_num", "phone_num", "user_city", "user_email", "ent_register_no", "legal_person",
            "dept_no", "cert_o", "cert_ou", "cert_s", "cert_l", "cert_e", "cert_ext2", "cert_ext3", "cert_ext4",
        )

        private fun identityNumber(category: String, fields: Map<String, String>): String =
            fields[when (category) { "USER" -> "card_num"; "ENT" -> "ent_register_no"; else -> "cert_o" }].orEmpty()

        private fun refuse(code: Int, message: String): Nothing = throw Refusal(code, message)
        private fun ok(vararg fields: Pair<String, Any>): Map<String, Any> = mapOf("rtnCode" to 1, "rtnMsg" to "成功", *fields)
        private fun b64(bytes: ByteArray): String = Base64.getEncoder().encodeToString(bytes)
        private fun decode(s: String): String = URLDecoder.decode(s, "UTF-8")
        private fun newId() = UUID.randomUUID().toString().replace("-", "")
        private fun now() = System.currentTimeMillis()
    }
}
