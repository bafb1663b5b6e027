/*
 * Displays one certificate passed in the launching intent: serial, version, validity, algorithm,
 * the issuer and subject name parts, and three extension values. onCreate reads the Parcelable
 * extra. If the extra is present, it copies each field into its own text view. If it is absent, it
 * shows a toast and leaves. refreshData only wires the back button. Nothing here changes the
 * certificate.
 */
package com.ixnetia.ecs.personal.ui.mine.cert

import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import com.ixnetia.ecs.personal.R
import com.ixnetia.ecs.personal.base.BaseActivity
import com.ixnetia.sts.models.StsCertInfo

class CertInfoActivity : BaseActivity() {
    override fun refreshData() {
        findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cert_info)

        findViewById<TextView>(R.id.tv_header_title).text = getString(R.string.cert_info)
        // The caller must put a StsCertInfo under exactly this key. A missing extra yields null
        // and takes the failure branch.
        val certInfo = intent.getParcelableExtra<StsCertInfo>("certsInfo")
        if (null == certInfo) {
            showToast("读取证书数据失败")
            // No fields are filled on this path. The screen is left through onBackPressed.
            onBackPressed()
        } else {
            // Values are assigned as they are, with no formatting. The validity dates appear in
            // whatever string form StsCertInfo holds.
            findViewById<TextView>(R.id.tv_cert_info_cert_sn).text = certInfo.certSN
            findViewById<TextView>(R.id.tv_cert_info_cert_version).text = certInfo.version
            findViewById<TextView>(R.id.tv_cert_info_not_before).text = certInfo.notBefore
            findViewById<TextView>(R.id.tv_cert_info_not_after).text = certInfo.notAfter
            findViewById<TextView>(R.id.tv_cert_info_cert_algorithm).text = certInfo.certAlgorithm

            val issuerDN = certInfo.issuerDN
            findViewById<TextView>(R.id.tv_cert_info_issuer_cn).text = issuerDN.cn
            findViewById<TextView>(R.id.tv_cert_info_issuer_ou).text = issuerDN.ou
            findViewById<TextView>(R.id.tv_cert_info_issuer_o).text = issuerDN.o
            findViewById<TextView>(R.id.tv_cert_info_issuer_l).text = issuerDN.l
            findViewById<TextView>(R.id.tv_cert_info_issuer_st).text = issuerDN.st
            findViewById<TextView>(R.id.tv_cert_info_issuer_c).text = issuerDN.c

            // The subject section has givenname and e rows that the issuer section lacks. The
            // other parts map one-to-one by name.
            val subjectDN = certInfo.subjectDN
            findViewById<TextView>(R.id.tv_cert_info_subject_cn).text = subjectDN.cn
            findViewById<TextView>(R.id.tv_cert_info_subject_ou).text = subjectDN.ou
            findViewById<TextView>(R.id.tv_cert_info_subject_givenname).text = subjectDN.givenname
            findViewById<TextView>(R.id.tv_cert_info_subject_o).text = subjectDN.o
            findViewById<TextView>(R.id.tv_cert_info_subject_l).text = subjectDN.l
            findViewById<TextView>(R.id.tv_cert_info_subject_e).text = subjectDN.e
            findViewById<TextView>(R.id.tv_cert_info_subject_st).text = subjectDN.st
            findViewById<TextView>(R.id.tv_cert_info_subject_c).text = subjectDN.c

            // Only certExt2, certExt3 and certExt4 are displayed, each in its own row.
            val subjectEXT = certInfo.subjectEXT
            findViewById<TextView>(R.id.tv_cert_info_ext_2).text = subjectEXT.certExt2
            findViewById<TextView>(R.id.tv_cert_info_ext_3).text = subjectEXT.certExt3
            findViewById<TextView>(R.id.tv_cert_info_ext_4).text = subjectEXT.certExt4
        }
    }
}
