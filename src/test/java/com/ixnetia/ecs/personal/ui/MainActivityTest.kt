/*
 * Drives MainActivity through Robolectric. Each test starts signed out with the download service
 * bound, builds the activity from a chosen intent, and keeps its controller so the activity can be
 * destroyed afterwards. Tests read the header and the mine list rows and check which activity each
 * click or incoming link starts. They act as the login screen and the barcode scanner by feeding
 * results back through receiveResult. They cover update dialogs under the hidden-update flag, scan
 * links, the scan button online and offline, flows that log in first, and logout from the profile.
 */
package com.ixnetia.ecs.personal.ui

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.view.View
import android.widget.EditText
import android.widget.GridView
import android.widget.ListView
import android.widget.TextView
import app.StandIn
import app.StandIn.await
import app.cert.CacheRepository
import com.ixnetia.ecs.personal.App
import com.ixnetia.ecs.personal.R
import com.ixnetia.ecs.personal.beans.UpdateInfo
import com.ixnetia.ecs.personal.greendao.CacheData
import com.ixnetia.ecs.personal.greendao.UserInfo
import com.ixnetia.ecs.personal.ui.login.LoginActivity
import com.ixnetia.ecs.personal.ui.login.LoginActivityTest
import com.ixnetia.ecs.personal.ui.mine.authentication.UserGradeActivity
import com.ixnetia.ecs.personal.ui.scan.CertLoginActivity
import com.ixnetia.ecs.personal.ui.mine.user.UserInfoActivity
import com.ixnetia.ecs.personal.ui.scan.CertSealActivity
import com.google.zxing.client.android.Intents
import com.journeyapps.barcodescanner.CaptureActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Before
    fun noUserNoLock() {
        StandIn.signedOut()
        StandIn.bindDownloadService()
    }

    /**
     * Holds the last built activity's controller so closeMain can destroy it; JUnit makes a new
     * test instance for every test.
     */
    private var controller: ActivityController<MainActivity>? = null

    private fun main(intent: Intent = Intent()): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java, intent).also { controller = it }.setup().get()

    /** Unregisters it from the EventBus, which outlives the test. */
    @After
    fun closeMain() {
        controller?.destroy()
    }

    private fun MainActivity.mineRow(position: Int): String {
        val list = findViewById<ListView>(R.id.lv_mine)
        // Gets the row's view straight from the adapter and reads its content text, so no layout
        // pass is needed.
        return list.adapter.getView(position, null, list).findViewById<TextView>(R.id.tv_mine_gv_item_content).text.toString()
    }

    @Test
    fun loggedOutTheHeaderLeadsToLogin() {
        val main = main()
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.tv_mine_login_register).visibility)
        // Row 1 shows the account level. Signed out, it shows the generic label; signed in at
        // grade 2, it shows that grade's name.
        assertEquals("你的账号等级", main.mineRow(1))

        main.findViewById<View>(R.id.auto_mine_header).performClick()
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun loggedInTheHeaderShowsThePhoneAndLeadsToTheProfile() {
        App.instance.updateUserInfo(UserInfo(null, true, "张三", "", "13900000073", 2))
        val main = main()
        assertEquals("13900000073", main.findViewById<TextView>(R.id.tv_mine_user_phone).text.toString())
        assertEquals("中级认证", main.mineRow(1))

        main.findViewById<View>(R.id.auto_mine_header).performClick()
        assertEquals(UserInfoActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun aHiddenOptionalUpdateIsNotOfferedAForcedOneIs() {
        shadowOf(App.instance).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA)
        // The hidden-update flag is saved as a boolean cache entry before the activity is built.
        CacheRepository.saveCacheData(CacheData("hideUpdateDialog", "", true))
        val update = UpdateInfo().apply { content = "Faster signing\n" }

        // updateFlag 2 shows no dialog while updates are hidden, but 3 still shows the
        // unmaintained-version notice followed by the update content.
        main(Intent().putExtra("updateFlag", 2).putExtra("updateInfo", update))
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        // The first activity is destroyed before the second is built, so only one of them is
        // registered on the EventBus.
        closeMain()
        main(Intent().putExtra("updateFlag", 3).putExtra("updateInfo", update))
        assertEquals("此版本不再维护，请更新至最新版本！\nFaster signing\n", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
    }

    @Test
    fun aScanLinkOpensTheSealScreen() {
        // The sign URL is percent-encoded inside the url parameter, followed by qcid, type and pn.
        // The values extra must list them as 42, 1, 7.
        val link = "http://online.example:88/scan?url=" + Uri.encode("https://online.example:88/qrcode/sign") + "&qcid=42&type=1&pn=7"
        val main = main(Intent(Intent.ACTION_VIEW, Uri.parse(link)))

        val seal = shadowOf(main).nextStartedActivity
        assertEquals(CertSealActivity::class.java.name, seal.component!!.className)
        assertEquals(arrayListOf("42", "1", "7"), seal.getStringArrayListExtra("values"))
    }

    /** The login screen this one started, logged in with an SMS code; its result handed back. */
    private fun MainActivity.logInBySms(phone: String) {
        val started = shadowOf(this).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, started.component!!.className)
        val login = LoginActivityTest.codeSentTo(phone)
        login.findViewById<EditText>(R.id.et_valid_code).setText(StandIn.server.lastSmsCode(phone))
        login.findViewById<View>(R.id.tv_login).performClick()
        await { login.isFinishing }
        // Hands the login screen's own result code and intent back, as the system would for an
        // activity started for a result.
        shadowOf(this).receiveResult(started, shadowOf(login).resultCode, shadowOf(login).resultIntent)
    }

    /** The scanner this one started, handing back [text] as the camera would; what it opens. */
    private fun MainActivity.scan(text: String): Intent? {
        val scanner = shadowOf(this).nextStartedActivity
        assertEquals(CaptureActivity::class.java.name, scanner.component!!.className)
        // The scanned text travels as the RESULT extra of an intent with the scan action.
        shadowOf(this).receiveResult(scanner, Activity.RESULT_OK, Intent(Intents.Scan.ACTION).putExtra(Intents.Scan.RESULT, text))
        // Whatever the result handler started is redelivered through newIntent, and what that in
        // turn starts is returned; null means the code was dropped.
        controller!!.newIntent(shadowOf(this).nextStartedActivity)
        return shadowOf(this).nextStartedActivity
    }

    @Test
    fun theScanButtonOpensTheScannerAndOnlyTheScanServersCodesGoOn() {
        StandIn.online()
        val main = main()
        // Builds a login scan link whose inner url points at the given host.
        val login = { server: String -> "http://online.example:88/scan?url=" + Uri.encode("https://$server/qrcode/login") + "&qcid=43&type=2&pn=8" }

        main.findViewById<View>(R.id.fab_scan).performClick()
        assertEquals(CertLoginActivity::class.java.name, main.scan(login("online.example:88"))!!.component!!.className)
        main.findViewById<View>(R.id.fab_scan).performClick()
        // A code whose inner host is not the scan server's opens nothing.
        assertNull(main.scan(login("elsewhere.example:88")))
    }

    @Test
    fun offlineTheScanButtonSaysSo() {
        val cm = App.instance.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Empty network capabilities make the active network count as not connected.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance())
        val main = main()

        main.findViewById<View>(R.id.fab_scan).performClick()
        // Offline, the button shows a dialog and starts no scanner.
        assertEquals("联网授权失败！请检查网络", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        assertNull(shadowOf(main).nextStartedActivity)
    }

    @Test
    fun loggedOutThePlatformTileLogsInThenScans() {
        val main = main()
        // Signed out, tile 0 first sends the user to login, and the scanner opens only once the
        // login result comes back.
        main.findViewById<GridView>(R.id.gv_home).let { it.performItemClick(it, 0, 0) }
        main.logInBySms("13900000092")

        assertEquals(CaptureActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun loggedOutTheAccountLevelRowLogsInThenShowsTheGrade() {
        val main = main()
        // Signed out, row 1 also needs a login first and then opens the grade screen.
        main.findViewById<ListView>(R.id.lv_mine).let { it.performItemClick(it, 1, 1) }
        main.logInBySms("13900000093")

        assertEquals(UserGradeActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun logoutFromTheProfileSignsOutAndOpensLogin() {
        StandIn.loggedIn("13900000074")
        // Both the server session and the app's user are set up, so logout has something to end on
        // each side.
        App.instance.updateUserInfo(UserInfo(null, true, "", "", "13900000074", 1))
        val main = main()
        // The profile is a separate activity; logging out there must reach the main screen that is
        // already open, which then starts login.
        val profile = Robolectric.buildActivity(UserInfoActivity::class.java).setup().get()

        profile.findViewById<View>(R.id.tv_logout).performClick()
        // Waits for the server to drop the device, which is how the session ends on its side.
        await { StandIn.server.users["13900000074"]!!.device == null }

        assertNull(App.instance.userInfo)
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }
}
