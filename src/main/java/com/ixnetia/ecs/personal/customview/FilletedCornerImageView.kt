/*
 * An image view that draws its own bitmap clipped to a circle or a rounded rectangle, on top of
 * the normal image drawing. The shape, radius and source come from XML attributes or from
 * setImageBitmap. onMeasure records viewWidth and viewHeight. The two bitmap getters read those
 * sizes to build a new masked bitmap on each draw: the shape is painted first and then the source
 * is drawn with SRC_IN, so only pixels inside the shape remain.
 */
package com.ixnetia.ecs.personal.customview

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.util.AttributeSet
import android.util.TypedValue

import androidx.appcompat.widget.AppCompatImageView

import com.ixnetia.ecs.personal.R

class FilletedCornerImageView : AppCompatImageView {

    /**
     * Drawn by this class itself. Null means only the base drawing appears.
     */
    private var sourceBitmap: Bitmap? = null

    //角度
    private var cornerRadius = 0

    //形状
    private var shape = 0

    /**
     * Set only in onMeasure. The bitmap getters size their output from it, so they rely on a
     * measure pass having run.
     */
    private var viewWidth = 0

    private var viewHeight = 0

    private val roundRectShape = 1 //圆角矩形

    /**
     * Equals 0, the default of shape. A view with no shape attribute is therefore drawn as a
     * circle.
     */
    private var circleShape = 0 //圆形

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        val ta = context.theme.obtainStyledAttributes(attrs, R.styleable.FilletedCornerImageView, defStyleAttr, 0)
        val indexCount = ta.indexCount
        // Visits only attributes actually present, so cornerRadius stays 0 unless one is given.
        // The 10dp and default_banner_bg fallbacks apply only when a present attribute cannot be
        // resolved.
        for (i in 0 until indexCount) {
            val index = ta.getIndex(i)
            if (index == R.styleable.FilletedCornerImageView_cornerRadius) {
                cornerRadius = ta.getDimensionPixelSize(index, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10f, resources.displayMetrics).toInt())
            } else if (index == R.styleable.FilletedCornerImageView_src) {
                sourceBitmap = BitmapFactory.decodeResource(resources, ta.getResourceId(index, R.drawable.default_banner_bg))
            } else if (index == R.styleable.FilletedCornerImageView_shape) {
                shape = ta.getInt(index, circleShape)
            }
        }
    }

    /**
     * Stores the bitmap without calling the superclass. The base drawing keeps whatever image it
     * had, and this bitmap is painted over it.
     */
    override fun setImageBitmap(bm: Bitmap) {
        sourceBitmap = bm
        invalidate()
    }

    val circleBitmap: Bitmap
        get() {
            // The circle fits the shorter side and sits at the top-left corner. For a 200x150
            // view, the diameter is 150 and the centre is (75, 75).
            val diameter = Math.min(viewWidth, viewHeight)
            val paint = Paint()
            paint.isAntiAlias = true
            paint.color = Color.WHITE
            val bitmap = Bitmap.createBitmap(diameter, diameter, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            canvas.drawCircle(diameter.toFloat() / 2, diameter.toFloat() / 2, diameter.toFloat() / 2, paint)
            paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
            // Drawn unscaled at the origin. A source larger than the diameter is cropped to its
            // top-left part, and a smaller one leaves the rest of the circle transparent.
            canvas.drawBitmap(sourceBitmap!!, 0f, 0f, paint)
            return bitmap
        }

    val roundRectBitmap: Bitmap
        get() {
            val paint = Paint()
            paint.isAntiAlias = true
            val bitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            val rectF = RectF(0f, 0f, viewWidth.toFloat(), viewHeight.toFloat())
            canvas.drawRoundRect(rectF, cornerRadius.toFloat(), cornerRadius.toFloat(), paint)
            paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
            // 缩放图片
            val xScale = viewWidth.toFloat() / sourceBitmap!!.width
            val yScale = viewHeight.toFloat() / sourceBitmap!!.height
            val matrix = Matrix()
            matrix.postScale(xScale, yScale)
            canvas.drawBitmap(Bitmap.createBitmap(sourceBitmap!!, 0, 0, sourceBitmap!!.width, sourceBitmap!!.height, matrix, true), 0f, 0f, paint)
            return bitmap
        }

    /**
     * Base drawing runs first and the clipped bitmap is drawn on top. A new bitmap is allocated on
     * each draw; with no sourceBitmap only the base drawing runs.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (sourceBitmap == null) return
        // Shape values other than 0 and 1 add nothing over the base drawing.
        when (shape) {
            circleShape -> canvas.drawBitmap(circleBitmap, 0f, 0f, null)
            roundRectShape -> canvas.drawBitmap(roundRectBitmap, 0f, 0f, null)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val wMod = MeasureSpec.getMode(widthMeasureSpec)
        var wSize = MeasureSpec.getSize(widthMeasureSpec)
        val hMod = MeasureSpec.getMode(heightMeasureSpec)
        var hSize = MeasureSpec.getSize(heightMeasureSpec)
        // EXACTLY takes the given size. Otherwise the desired size is the bitmap size plus
        // padding, capped by an AT_MOST bound. For example, a 400 px bitmap with 20 px padding
        // under AT_MOST 300 gives 300. UNSPECIFIED keeps the desired size, or just the padding
        // when there is no bitmap.
        if (wMod == MeasureSpec.EXACTLY) {
            viewWidth = wSize
        } else {
            viewWidth = paddingLeft + paddingRight + (sourceBitmap?.width ?: 0)
            if (wMod == MeasureSpec.AT_MOST) {
                wSize = Math.min(wSize, viewWidth)
                viewWidth = wSize
            }
        }
        if (hMod == MeasureSpec.EXACTLY) {
            viewHeight = hSize
        } else {
            viewHeight = paddingTop + paddingBottom + (sourceBitmap?.height ?: 0)
            if (hMod == MeasureSpec.AT_MOST) {
                hSize = Math.min(hSize, viewHeight)
                viewHeight = hSize
            }
        }
        setMeasuredDimension(viewWidth, viewHeight)
    }

}
