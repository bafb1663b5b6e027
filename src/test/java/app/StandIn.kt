package app

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import app.callback.DataCallback
import app.callback.ProgressCallback
import app.callback.StateCallback
import app.callback.TextCallback
import app.callback.UpdateCallback
import app.cert.HashUtils
import com.ixnetia.ecs.personal.App
import com.ixnetia.ecs.personal.beans.LoginEvent
import com.ixnetia.ecs.personal.beans.UpdateInfo
import com.ixnetia.ecs.personal.standin.UserApiServer
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import com.ixnetia.sts.standin.StandInCa
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.KeyUsage
import java.security.PublicKey
import java.util.Base64
import java.util.Date

/**
 * The user-API stand-in on port 88 (api.example and online.example map to this machine), trusting the
 * certificate stand-in's CA, and what the tests share: a user certificate from that CA and its signing.
 */
object StandIn {
    private val ca = StandInCa()
    val server: UserApiServer by lazy { UserApiServer().apply { ca = StandIn.ca.certificate; start(88) } }

    private val keys = ca.newKeyPair()
    val certificate: String = certificateFrom(ca, keys.public)

    internal fun certificateFrom(ca: StandInCa, key: PublicKey): String = Base64.getEncoder().encodeToString(
        ca.issue(X500Name("CN=Zhang San"), key, Date(System.currentTimeMillis() + 86_400_000L), KeyUsage.digitalSignature).encoded)

    fun sign(data: String): String = Base64.getEncoder().encodeToString(ca.sign(keys.private, data.toByteArray()))

    /** A user logged in on this device, with the network up. */
    fun loggedIn(phone: String, grade: Int = 1): UserApiServer.User {
        online()
        return UserApiServer.User(phone).also {
            it.grade = grade
            it.device = HashUtils.getDeviceId()
            synchronized(server) { server.users[phone] = it }
        }
    }

    fun online() {
        val cm = App.instance.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, capabilities)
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
class RecordingView : DataCallback, StateCallback, TextCallback, ProgressCallback, UpdateCallback {
    val calls = mutableListOf<String>()
    var update: UpdateInfo? = null
    var data: Map<String, String>? = null

    override fun onError(msg: String) { calls.add("loading") }
    override fun showToast(msg: String) { calls.add("toast $msg") }
    override fun onFinish() { calls.add("finish") }
    override fun onSuccess(code: Int, params: Map<String, String>) { data = params; calls.add("success $code") }
    override fun onStatus(code: Int) { calls.add("status $code") }
    override fun onDone() { calls.add("done") }
    override fun onCancel() { calls.add("cancel") }
    override fun onMessage(msg: String?) { calls.add("message") ; data = mapOf("doc" to msg.orEmpty()) }
    override fun onRetry() { calls.add("retry") }
    override fun onData(code: Int, data: HashMap<String, String>?) { this.data = data; calls.add("data $code") }
    override fun onProgress(progress: Int) { calls.add("progress $progress") }
    override fun onUpdate(code: Int, info: UpdateInfo) { update = info; calls.add("update $code") }
    override fun onUpdateError(code: Int, msg: String) { calls.add("updateError $code $msg") }
}
