/*
 * Manages the locally stored certificate from a settings screen: each row click calls a
 * CertService operation and handles its outcome in a callback, except for clearing the
 * certificate, which returns its result directly. Result messages are toasted, and every
 * CertService result reporting the certificate missing closes the screen. Successful reads open
 * CertInfoActivity or SignImgActivity with the data as an intent extra. The fingerprint switch is
 * loaded from CertService in onCreate, changed only by clicks, and re-read from CertService after
 * every change.
 */
package com.ixnetia.ecs.personal.ui.mine.cert

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import app.cert.CertService
import app.network.UserApi
import com.ixnetia.ecs.personal.R
import com.ixnetia.ecs.personal.base.BaseActivity
import com.ixnetia.sts.StsCodeTable

class CertManagerActivity : BaseActivity() {

    /**
     * Suppresses the lint warning raised because a touch listener is set on the switch below
     * without a performClick call.
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun refreshData() {
        findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            onBackPressed()
        }

        findViewById<RelativeLayout>(R.id.auto_cert_info).setOnClickListener {
            CertService.requestCert(this@CertManagerActivity) {
                if (it.resultCode == StsCodeTable.rtnCode_success) {
                    val stsCertInfo = it.stsCertInfo
                    // A success code can still carry no certificate info, which is reported as a
                    // read failure.
                    if (stsCertInfo != null) {
                        val intent = Intent(this, CertInfoActivity::class.java)
                        intent.putExtra("certsInfo", stsCertInfo)
                        startActivity(intent)
                    } else {
                        showToast("读取证书信息失败")
                    }
                } else if (it.resultCode == StsCodeTable.rtnCode_cert_not_exist) {
                    showToast(it.resultMsg)
                    finish()
                } else {
                    // 其他错误
                    showToast(it.resultMsg)
                }
            }
        }

        findViewById<RelativeLayout>(R.id.auto_set_sign_img).setOnClickListener {
            CertService.getOrCreateSignImage(this@CertManagerActivity) {
                when (it.resultCode) {
                    StsCodeTable.rtnCode_success -> {
                        val intent = Intent(this, SignImgActivity::class.java)
                        // The image travels as a string under "img", which SignImgActivity
                        // Base64-decodes into a bitmap.
                        intent.putExtra("img", it.signImg)
                        startActivity(intent)
                    }
                    StsCodeTable.rtnCode_cert_not_exist -> {
                        showToast(it.resultMsg)
                        finish()
                    }
                    else -> { showToast(it.resultMsg) }
                }
            }
        }

        // 清除本地证书信息
        findViewById<RelativeLayout>(R.id.auto_clear_local_cert).setOnClickListener {
            // Runs synchronously, unlike the other operations here.
            val result = CertService.clearLocalCert(this@CertManagerActivity)
            showToast(result.resultMsg)
            // A success or an already missing certificate both leave nothing to manage, so the
            // screen closes.
            if (result.resultCode == StsCodeTable.rtnCode_success || result.resultCode == StsCodeTable.rtnCode_cert_not_exist) {
                finish()
            }
        }

        // 清空密码组件缓存的口令
        findViewById<RelativeLayout>(R.id.auto_clear_cache_time).setOnClickListener {
            CertService.clearPkCache(this@CertManagerActivity, "") {
                showToast(it.resultMsg)
                if (it.resultCode == StsCodeTable.rtnCode_success) {
                    // Without a current user, the phone number is sent empty.
                    val phoneNum = getCurrentUser()?.phoneNum ?: ""
                    // The server is told only after the local cache was cleared, and its reply
                    // message is toasted too.
                    UserApi.submitCachedToken(this@CertManagerActivity, phoneNum, "", "0", "") { _, rtnMsg ->
                        showToast(rtnMsg)
                    }
                } else if (it.resultCode == StsCodeTable.rtnCode_cert_not_exist) {
                    finish()
                }
            }

        }

        // 重置PIN
        findViewById<RelativeLayout>(R.id.auto_reset_pin).setOnClickListener {
            CertService.resetPin(this@CertManagerActivity) {
                showToast(it.resultMsg)
                if (it.resultCode == StsCodeTable.rtnCode_cert_not_exist) {
                    finish()
                }
            }
        }

        // 修改PIN
        findViewById<RelativeLayout>(R.id.auto_modify_pin).setOnClickListener {
            CertService.modifyPin(this@CertManagerActivity) {
                showToast(it.resultMsg)
                if (it.resultCode == StsCodeTable.rtnCode_cert_not_exist) {
                    finish()
                }
            }
        }
        // 指纹开关
        findViewById<SwitchCompat>(R.id.switch_fingerprint).setOnClickListener {
            toggleFingerprint()
        }
        // The row and the switch share one handler, so both routes flip the same stored setting.
        findViewById<RelativeLayout>(R.id.auto_switch_fingerprint).setOnClickListener {
            toggleFingerprint()
        }
        // Swallowing drags means the switch cannot change by swiping, only through the click that
        // runs toggleFingerprint.
        findViewById<SwitchCompat>(R.id.switch_fingerprint).setOnTouchListener(MoveTouchListener)
    }

    fun toggleFingerprint() {
        val isOpen = CertService.isFingerprintOpen(this@CertManagerActivity)
        // Requests the opposite of the stored state, not of the switch's display, which a direct
        // click has already toggled.
        CertService.setFingerprintEnabled(this@CertManagerActivity, !isOpen) {
            showToast(it.resultMsg)
            if (it.resultCode == StsCodeTable.rtnCode_cert_not_exist) {
                finish()
            } else {
                // Re-syncs the switch from CertService, so a refused or cancelled change puts it
                // back to the real state.
                findViewById<SwitchCompat>(R.id.switch_fingerprint).isChecked = CertService.isFingerprintOpen(this@CertManagerActivity)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cert_manager)
        findViewById<TextView>(R.id.tv_header_title).text = getString(R.string.cert_manager)
        findViewById<SwitchCompat>(R.id.switch_fingerprint).isChecked = CertService.isFingerprintOpen(this@CertManagerActivity)
    }
}
