/*
 * Reads a file path from the pdfFile extra, decodes the file's bytes as a bitmap and shows it.
 * When the extra is missing, it shows a toast and goes back.
 */
package com.ixnetia.ecs.personal.ui.home

import android.graphics.BitmapFactory
import android.os.Bundle
import android.widget.ImageView
import com.ixnetia.ecs.personal.R
import com.ixnetia.ecs.personal.base.BaseActivity
import java.io.File

class PdfImgShowActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pdf_img)
        val pdfBytes = intent.getStringExtra("pdfFile")?.let { File(it).readBytes() }
        if (pdfBytes != null) {
            // decodeByteArray returns null for bytes it cannot decode, which leaves the image view
            // empty.
            val bitmap = BitmapFactory.decodeByteArray(pdfBytes, 0, pdfBytes.size)
            findViewById<ImageView>(R.id.iv_pdf).setImageBitmap(bitmap)
        } else {
            showToast("PDF数据有误！")
            onBackPressed()
        }
    }

    override fun refreshData() {
    }
}
