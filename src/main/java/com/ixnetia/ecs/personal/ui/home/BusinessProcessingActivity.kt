/*
 * Shows the business-handling screen and passes on the showSignPanel flag it was started with. The
 * flag is read in onCreate, and the apply button bound in refreshData forwards it to
 * PdfFormActivity, so the form screen learns which path to take.
 */
package com.ixnetia.ecs.personal.ui.home

import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import com.ixnetia.ecs.personal.R
import com.ixnetia.ecs.personal.base.BaseActivity

class BusinessProcessingActivity : BaseActivity() {

    /**
     * Copied from the launching intent; stays false when the extra is absent.
     */
    private var showSignPanel: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_business_processing)

        val tvHeaderTitle = findViewById<TextView>(R.id.tv_header_title)
        tvHeaderTitle.text = "业务办理"

        showSignPanel = intent.getBooleanExtra("showSignPanel", false)
    }

    override fun refreshData() {
        findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            onBackPressed()
        }

        findViewById<TextView>(R.id.tv_apply).setOnClickListener {
            val intent = Intent(this@BusinessProcessingActivity, PdfFormActivity::class.java)
            intent.putExtra("showSignPanel", showSignPanel)
            startActivity(intent)
        }
    }
}
