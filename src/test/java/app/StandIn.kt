package app

import android.app.Activity
import android.app.Dialog
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import app.callback.DataCallback
import app.callback.ProgressCallback
import app.callback.SelectCallback
import app.callback.StateCallback
import app.callback.TextCallback
import app.callback.UpdateCallback
import app.cert.CacheRepository
import app.cert.HashUtils
import com.ixnetia.ecs.personal.App
import com.ixnetia.ecs.personal.R
import com.ixnetia.ecs.personal.beans.LoginEvent
import com.ixnetia.ecs.personal.beans.UpdateInfo
import com.ixnetia.ecs.personal.greendao.CacheData
import com.ixnetia.ecs.personal.service.DownloadAppService
import com.ixnetia.ecs.personal.standin.UserApiServer
import com.ixnetia.sts.callback.CertServiceClient
import com.ixnetia.sts.callback.NetworkCallback
import com.ixnetia.sts.standin.CertServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import com.ixnetia.sts.standin.StandInCa
import com.ixnetia.sts.util.StsBaseUtil
import com.ixnetia.sts.util.StsCacheUtil
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.KeyUsage
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.PublicKey
import java.util.Base64
import java.util.Date
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/**
 * The app's two servers on one HttpsServer on port 88, as the app reaches them (api.example and online.example
 * map to this machine): the certificate stand-in, accepting the keys the app hands the SDK at start, and the
 * user-API stand-in, trusting the certificate stand-in's CA; and what the tests share: a user certificate
 * that the certificate stand-in issues to this device, and signing with its key.
 */
object StandIn {
    val certServer = CertServer(mapOf(App.instance.getString(R.string.sts_app_key) to App.instance.getString(R.string.sts_secret_key)))
    val server = UserApiServer().apply { ca = certServer.caCertificate }

    init {
        HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 88), 0).apply {
            httpsConfigurator = HttpsConfigurator(tls())
            certServer.mount(this)
            server.mount(this)
            start()
        }
    }

    private val crypto = StandInCa()

    /** TLS with the stand-in's key for api.example and online.example (src/test/resources/standin.p12, the tests' trust store too). */
    private fun tls(): SSLContext {
        val password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply { File(System.getProperty("javax.net.ssl.trustStore")).inputStream().use { load(it, password) } }
        return SSLContext.getInstance("TLS").apply {
            init(KeyManagerFactory.getInstance("SunX509").apply { init(keys, password) }.keyManagers, null, null)
        }
    }

    internal fun certificateFrom(ca: StandInCa, key: PublicKey): String = Base64.getEncoder().encodeToString(
        ca.issue(X500Name("CN=Zhang San"), key, Date(System.currentTimeMillis() + 86_400_000L), KeyUsage.digitalSignature).encoded)

    /** Applies through the SDK's client, with the keys the app configured it with; returns the signing certificate, kept on the device. */
    fun installCertificate(activity: Activity): String {
        online()
        synchronized(certServer) { certServer.users["110101199003073456"] = "Zhang San" }
        var applied = false
        CertServiceClient.requestCertBundle(activity, hashMapOf(
            "app_key" to StsCacheUtil.getAppKey(activity), "secret_key" to StsCacheUtil.getSecretKey(activity),
            "phone_info" to StsBaseUtil.getDeviceIdentification(activity), "nonce" to StsBaseUtil.getRandomNumber(),
            "time" to System.currentTimeMillis().toString(), "cert_category" to "USER", "user_name" to "Zhang San",
            "card_type" to "00", "card_num" to "110101199003073456", "ci" to "a"), object : NetworkCallback {
            override fun onNetworkSuccess(resultCode: Int, resultMsg: String) { applied = true }
            override fun onNetworkFailure(resultCode: Int, resultMsg: String) = fail(resultMsg)
        })
        await { applied }
        return StsCacheUtil.getSignCert(activity)
    }

    /** Signs with the private key of the certificate kept on the device. */
    fun sign(context: Context, data: String): String = Base64.getEncoder().encodeToString(
        crypto.sign(crypto.privateKey(StsCacheUtil.getSignPrivateKey(context))!!, data.toByteArray()))

    /** A user logged in on this device, with the network up. */
    fun loggedIn(phone: String, grade: Int = 1): UserApiServer.User {
        online()
        return UserApiServer.User(phone).also {
            it.grade = grade
            it.device = HashUtils.getDeviceId()
            synchronized(server) {
                server.users.values.filter { u -> u.device == it.device }.forEach { u -> u.device = null } // one user a device
                server.users[phone] = it
            }
        }
    }

    /** No user logged in and no app lock, whatever an earlier test left in the database. */
    fun signedOut() {
        CacheRepository.getLoggedInUser()?.let { CacheRepository.logout(it) }
        CacheRepository.saveCacheData(CacheData("gesturePwd", "", false))
        CacheRepository.saveCacheData(CacheData("useFingerprint", "", false))
    }

    /** Has the system bind DownloadAppService to the screens that ask for it, as on a device. */
    fun bindDownloadService(): DownloadAppService {
        val intent = Intent(App.instance, DownloadAppService::class.java)
        val service = Robolectric.buildService(DownloadAppService::class.java, intent).create().get()
        shadowOf(App.instance).setComponentNameAndServiceForBindServiceForIntent(intent,
            ComponentName(App.instance, DownloadAppService::class.java), service.onBind(intent))
        return service
    }

    fun online() {
        val cm = App.instance.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, capabilities)
    }

    /**
     * Idles until [done], creating each screen the app starts (the SDK's too) and handing it, like each new dialog,
     * to [ui]; a finished screen's result goes back to the screen under it.
     */
    fun drive(under: Activity, ui: (Any) -> Unit = {}, done: () -> Boolean) {
        val screens = mutableListOf<Pair<Activity, Intent>>()
        var dialog: Dialog? = null
        repeat(1200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            shadowOf(App.instance).nextStartedActivity?.let { intent ->
                @Suppress("UNCHECKED_CAST")
                val screen = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent)
                screens += screen.setup().get() to intent
                ui(screens.last().first)
            }
            screens.filter { it.first.isFinishing }.forEach { (finished, intent) ->
                screens.removeIf { it.first === finished }
                runCatching { shadowOf(screens.lastOrNull()?.first ?: under).receiveResult(intent, shadowOf(finished).resultCode, shadowOf(finished).resultIntent) }
            }
            ShadowDialog.getLatestDialog()?.takeIf { it !== dialog && it.isShowing }?.let { dialog = it; ui(it) }
            Thread.sleep(25)
        }
        fail("the job did not finish")
    }

    /** Runs the main looper until the condition holds (replies come back through it). */
    fun await(condition: () -> Boolean) {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(25)
        }
        fail("no reply from the stand-in")
    }
}

/** Collects the LoginEvents posted on the EventBus. */
class LoginEvents {
    val events = mutableListOf<LoginEvent>()

    init {
        EventBus.getDefault().register(this)
    }

    @Subscribe
    fun onLogin(event: LoginEvent) {
        events.add(event)
        EventBus.getDefault().unregister(this)
    }
}

/** A view that writes down each callback it gets. */
class RecordingView : DataCallback, StateCallback, TextCallback, ProgressCallback, UpdateCallback, SelectCallback {
    val calls = mutableListOf<String>()
    var update: UpdateInfo? = null
    var data: Map<String, String>? = null

    override fun onRequestStart(msg: String) { calls.add("loading") }
    override fun showToast(msg: String) { calls.add("toast $msg") }
    override fun onFinish() { calls.add("finish") }
    override fun onSuccess(code: Int, params: Map<String, String>) { data = params; calls.add("success $code") }
    override fun onStatus(code: Int) { calls.add("status $code") }
    override fun onDone() { calls.add("done") }
    override fun onCancel() { calls.add("cancel") }
    override fun onMessage(msg: String?) { calls.add("message") ; data = mapOf("doc" to msg.orEmpty()) }
    override fun onRetry() { calls.add("retry") }
    override fun onData(code: Int, data: HashMap<String, String>?) { this.data = data; calls.add("data $code") }
    override fun onDataFailure(requestCode: Int) { calls.add("progress $requestCode") }
    override fun onUpdate(code: Int, info: UpdateInfo) { update = info; calls.add("update $code") }
    override fun onUpdateError(code: Int, msg: String) { calls.add("updateError $code $msg") }
    override fun onRequestSuccess(id: Int) { calls.add("select $id") }
    override fun onRequestFailure(id: Int) { calls.add("remove $id") }
}
