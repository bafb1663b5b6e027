/*
 * Collects finger strokes as lists of points, commits each finished stroke into an off-screen
 * bitmap, and shows that bitmap plus the stroke still in progress. Down, move and up events feed
 * the current point list and a running bounding box; on up the stroke is smoothed into the bitmap,
 * and its points and box are kept in two index-aligned lists. Resizing, undo and clear rebuild the
 * bitmap from those lists, and getCropBitmap redraws them scaled and centred into a new bitmap of
 * a requested size. The backing canvas exists only after the first size change, so strokes
 * finished before layout are stored but not painted.
 */
package com.ixnetia.sts.view.custom

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PaintFlagsDrawFilter
import android.graphics.Path
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.ixnetia.sts.util.StsLogUtil

/**
 * 描述：签字 View
 */
class StsSignView : View {
    /**
     * Off-screen image holding every committed stroke; it is replaced, not edited, on resize, undo
     * and clear.
     */
    private var bitmap: Bitmap? = null
    /**
     * Draws into bitmap; created on the first size change and re-targeted with setBitmap
     * afterwards.
     */
    private var canvas: Canvas? = null
    /**
     * Becomes true on the first move event, not on a bare tap, and only clear sets it back to
     * false.
     */
    var isTouch = false
        private set
    /**
     * Path reused for the stroke in progress; it stays null until the first touch-down.
     */
    private var path: Path? = null

    /**
     * 设置画笔粗细;以基准画布计算画笔粗细，用以适应所有分辨率的设备
     * @param paintStrokeWidth 画笔粗细
     */
    fun setPaintStrokeWidth(paintStrokeWidth: Float) {
        // Non-positive values are ignored. The width is scaled from the reference canvas: on a 540
        // px wide view, 10 becomes 10 / (1080 / 540) = 5. Before layout width is 0, so only the
        // stored value changes and onSizeChanged applies it.
        if (paintStrokeWidth > 0) {
            this.paintStrokeWidth = paintStrokeWidth
            if (width > 0) {
                paint.strokeWidth = this.paintStrokeWidth / (standardCanvasWidth / width)
            }
        }
    }

    private var paintStrokeWidth = standardPaintStrokeWidth
    private var paintColor = Color.BLACK

    fun setPaintColor(paintColor: Int) {
        this.paintColor = paintColor
        // Applies at once to the shared paint, so the live stroke, repaints of stored strokes and
        // later crops all use the new color.
        paint.color = this.paintColor
    }

    fun setImgBackgroundColor(imgBackgroundColor: Int) {
        // Only stored; it takes effect the next time a bitmap is filled in onSizeChanged,
        // stepBack, clear or getCropBitmap.
        this.imgBackgroundColor = imgBackgroundColor
    }

    /**
     * A color int of 0 is fully transparent, so by default the bitmap background stays
     * transparent.
     */
    private var imgBackgroundColor = 0
    private var posX = 0f
    private var posY = 0f
    /**
     * One paint shared by on-screen drawing and crop output; getCropBitmap changes its width and
     * then sets it back.
     */
    private val paint by lazy { Paint() }
    /**
     * Points of the current stroke. touchDown swaps in a new list, so the list stored in
     * pointsArray on touch-up is not reused.
     */
    private var points: ArrayList<SignPoint> = ArrayList()
    private val pointsArray = ArrayList<ArrayList<SignPoint>>()
    /**
     * Bounding box of all strokes so far, with -1 meaning unset. It is never reset between
     * strokes, so each saved box covers everything drawn up to that stroke.
     */
    private var leftPoint = -1F
    private var rightPoint = -1F
    private var topPoint = -1F
    private var bottomPoint = -1F

    companion object {
        /**
         * Reference values: a stroke width set here is the width it would have on a 1080 px wide
         * view, and it is scaled in proportion to the real width.
         */
        const val standardPaintStrokeWidth = 10F
        const val standardCanvasWidth = 1080F
        private fun logI(string: String) {
            StsLogUtil.logI("StsSignView: $string")
        }
    }

    /**
     * Mutable so onSizeChanged can rescale stored points in place.
     */
    class SignPoint(x: Float, y: Float) {
        var x: Float = x
        var y: Float = y
    }

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context, attrs, defStyleAttr
    ) {
        init()
    }

    fun init() {
        logI(" ")
        logI("init()")
        // Stroke style draws paths as lines, not filled shapes; the width is set later in
        // onSizeChanged, once the view width is known.
        paint.isAntiAlias = true
        paint.style = Paint.Style.STROKE
        paint.color = paintColor
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        logI(" ")
        logI("onSizeChanged()")
        logI("画笔直径 = ${paintStrokeWidth / (standardCanvasWidth / width)}")
        logI("width = $w")
        logI("height = $h")
        logI("oldWidth = $oldw")
        logI("oldHeight = $oldh")
        logI("面板宽度 = $width")
        logI("面板高度 = $height")

        // Requires a non-zero width; for example, a 720 px view gives 10 / (1080 / 720) ≈ 6.67.
        paint.strokeWidth = paintStrokeWidth / (standardCanvasWidth / width)
        // A fresh bitmap replaces the old one, so earlier strokes are repainted below from stored
        // points instead of being copied.
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        canvas = Canvas(bitmap!!)
        canvas!!.drawColor(imgBackgroundColor)
        canvas!!.drawFilter =
            PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        // On the first layout there is no earlier size to scale from and nothing to repaint.
        if (oldw == 0 || oldh == 0) {
            return
        }
        // 先将已有的签名/图片换算到新的大小, 再画上去
        val wRatio = oldw.toFloat() / w
        val hRatio = oldh.toFloat() / h
        logI("宽度变化比例 = $wRatio")
        logI("高度变化比例 = $hRatio")
        for (i in pointsArray.indices) {
            // viewSizes and pointsArray share indices, so entry i is the cumulative box after
            // stroke i.
            val signViewSize = viewSizes[i]
            signViewSize.right = signViewSize.right / wRatio
            signViewSize.left = signViewSize.left / wRatio
            signViewSize.top = signViewSize.top / hRatio
            signViewSize.bottom = signViewSize.bottom / hRatio

            val points = pointsArray[i]
            val path = Path()
            var preX = 0f
            var preY = 0f

            for (j in points.indices) {
                val point = points[j]
                point.x = point.x / wRatio
                point.y = point.y / hRatio
                // The first point starts the path. Each later point curves to the midpoint between
                // it and the previous point, with the previous point as control; previous (0,0)
                // and next (10,4) end the curve at (5,2).
                if (j == 0) {
                    preX = point.x
                    preY = point.y
                    path.moveTo(preX, preY)
                } else {
                    path.quadTo(preX, preY, (point.x + preX) / 2, (point.y + preY) / 2)
                    preX = point.x
                    preY = point.y
                }
            }
            canvas?.drawPath(path, paint)
        }
        // The running box continues from the last saved box, now in the new scale.
        if (viewSizes.size > 0) {

            leftPoint = viewSizes[viewSizes.size - 1].left
            rightPoint = viewSizes[viewSizes.size - 1].right
            topPoint = viewSizes[viewSizes.size - 1].top
            bottomPoint = viewSizes[viewSizes.size - 1].bottom
        }
    }

    /**
     * Committed strokes come from the bitmap, and the stroke in progress is rebuilt from its
     * points on every frame so it shows live before touch-up.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val bitmap = this.bitmap
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, 0F, 0F, paint)
        }
        if (points.size > 0) {
            // path is null before the first touch-down, so nothing is drawn in that case.
            var path = this.path
            if (path != null) {
                // 重置path
                path.reset()
                var preX = points[0].x
                var preY = points[0].y
                // 重新画了
                path.moveTo(preX, preY)
                for (i in 1 until points.size) {
                    val point = points[i]
                    path.quadTo(preX, preY, (point.x + preX) / 2, (point.y + preY) / 2)
                    preX = point.x
                    preY = point.y
                }
                canvas.drawPath(path, paint)
            }
        }
    }

    /**
     * Every event is consumed and triggers a redraw; actions other than down, move and up change
     * no state.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> touchDown(event) // 按下
            MotionEvent.ACTION_MOVE -> touchMove(event) // 移动
            MotionEvent.ACTION_UP -> touchUp() // 抬起
        }
        invalidate()
        return true
    }


    // MARK: - action
    private fun touchDown(event: MotionEvent) {
        // Each touch-down starts a new path and point list, while the previous list stays
        // referenced by pointsArray.
        path = Path()
        posX = event.x
        posY = event.y
        calculationBoundary(posX, posY)

        points = ArrayList()
        points.add(SignPoint(posX, posY))
    }

    private fun touchMove(event: MotionEvent) {
        // A stroke counts as written only once the finger moves.
        isTouch = true
        val x = event.x
        val y = event.y
        calculationBoundary(x, y)
        posX = x
        posY = y
        points.add(SignPoint(posX, posY))
    }

    private fun touchUp() {
        // Saves a snapshot of the running box, covering all strokes so far, for undo and cropping.
        viewSizes.add(SignViewSize(leftPoint, rightPoint, topPoint, bottomPoint))
        if (points.size > 0) {
            val path = this.path
            if (path != null) {
                // 重置path
                path.reset()
                var preX = points[0].x
                var preY = points[0].y
                // 重新画了
                path.moveTo(preX, preY)
                for (i in 1 until points.size) {
                    val point = points[i]
                    // 两点之间画曲线
                    path.quadTo(preX, preY, (point.x + preX) / 2, (point.y + preY) / 2)
                    preX = point.x
                    preY = point.y
                }
                // Committing to the bitmap keeps the stroke visible after the point list is
                // replaced.
                canvas?.drawPath(path, paint)
            }
        }
        // The list object itself is stored, which is why touchDown allocates a new list instead of
        // clearing this one.
        pointsArray.add(points)
    }

    private fun calculationBoundary(x: Float, y: Float) {
        // A point whose stroke would pass any edge by half the configured width leaves the box
        // unchanged; with width 10 on a 500 px view, x = 3 or x = 498 is skipped.
        if (x - paintStrokeWidth / 2 < 0 || x + paintStrokeWidth / 2 > width || y - paintStrokeWidth / 2 < 0 || y + paintStrokeWidth / 2 > height) {
            return
        }

        // -1 marks an unset side, so the first accepted point sets all four sides and later points
        // can only widen the box.
        if (leftPoint == -1F || (x < leftPoint && x >= 0)) {
            leftPoint = x
        }

        if (rightPoint == -1F || (x > rightPoint && x <= width)) {
            rightPoint = x
        }

        if (topPoint == -1F || (y < topPoint && y >= 0)) {
            topPoint = y
        }

        if (bottomPoint == -1F || (y > bottomPoint && y <= height)) {
            bottomPoint = y
        }
    }

    /**
     * Cumulative bounding box after each finished stroke, index-aligned with pointsArray.
     */
    private val viewSizes = ArrayList<SignViewSize>()

    /**
     * Mutable so onSizeChanged can rescale it in place.
     */
    class SignViewSize(l: Float, r: Float, t: Float, b: Float) {
        var left: Float = l
        var right: Float = r
        var top: Float = t
        var bottom: Float = b
    }

    /**
     * Removes the last stroke and its box, restores the running box from the previous entry, and
     * repaints the remaining strokes into a fresh bitmap. With one stroke or none it falls back to
     * clear.
     */
    fun stepBack() {
        if (pointsArray.size > 1) {
            val lastIndex = pointsArray.size - 1
            viewSizes.removeAt(lastIndex)
            pointsArray.removeAt(lastIndex)
            val preLastIndex = lastIndex - 1
            val viewSize = viewSizes[preLastIndex]
            leftPoint = viewSize.left
            rightPoint = viewSize.right
            topPoint = viewSize.top
            bottomPoint = viewSize.bottom
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            // Re-targets the existing canvas at the new bitmap rather than creating another
            // canvas.
            canvas?.setBitmap(bitmap)
            canvas?.drawColor(imgBackgroundColor)
            canvas?.drawFilter =
                PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
            for (i in pointsArray.indices) {
                val points = pointsArray[i]
                val path = Path()
                var preX = 0f
                var preY = 0f

                for (j in points.indices) {
                    val point = points[j]
                    if (j == 0) {
                        preX = point.x
                        preY = point.y
                        path.moveTo(preX, preY)
                    } else {
                        path.quadTo(preX, preY, (point.x + preX) / 2, (point.y + preY) / 2)
                        preX = point.x
                        preY = point.y
                    }
                }
                canvas?.drawPath(path, paint)
            }
            // Empties the list of the stroke just removed, so onDraw stops painting it over the
            // bitmap.
            points.clear()
            invalidate()
        } else {
            clear()
        }
    }

    /**
     * Resets the box to unset, drops all stored strokes and the current points, and replaces the
     * bitmap with one filled with the background color.
     */
    fun clear() {
        isTouch = false
        leftPoint = -1F
        rightPoint = -1F
        topPoint = -1F
        bottomPoint = -1F
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        canvas?.setBitmap(bitmap)
        canvas?.drawColor(imgBackgroundColor)
        canvas?.drawFilter =
            PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        viewSizes.clear()
        pointsArray.clear()
        points.clear()
        invalidate()
    }


    /**
     * 获取裁剪后的签字图片，签字按比例缩放并居中到目标大小
     *
     * @param w 目标图片宽度
     * @param h 目标图片高度
     * @return 裁剪结果；参数无效时返回当前画布图片
     */
    fun getCropBitmap(w: Int, h: Int): Bitmap? {

        if (w <= 0 || h <= 0) {
            return bitmap
        }

        // With no stroke there is nothing to crop, and null is returned.
        val viewSize = viewSizes.lastOrNull() ?: return null
        val left = viewSize.left
        val right = viewSize.right
        val top = viewSize.top
        val bottom = viewSize.bottom

        // 偏移
        val offsetX = (left - paintStrokeWidth / 2).toInt()
        val offsetY = (top - paintStrokeWidth / 2).toInt()
        val signWidth = (right - left + paintStrokeWidth).toInt()
        val signHeight = (bottom - top + paintStrokeWidth).toInt()
        logI("签字范围 ：width = $signWidth ；height = $signHeight")
        // 需要放大多少，取最大倍数 (为了画笔粗细一致，宽高同时放大)
        val multipleWidth = if (signWidth <= w) {
            1
        } else {
            signWidth / w + if (signWidth % w > 0) 1 else 0
        }
        var multipleHeight = 1
        if (signHeight > h) {
            multipleHeight = signHeight / h
            // 有余数时需要进一位
            if (signHeight % h > 0) {
                multipleHeight++
            }
        }

        // Taking the larger factor makes the sign fit on both axes.
        val multiple = maxOf(multipleWidth, multipleHeight)
        logI("倍数 ：multipleWidth = $multipleWidth ；multipleHeight = $multipleHeight")
        // 宽度和高度需要放大的倍数 - 原来的大小
        val wWithoutZoom = multiple * w - signWidth.toFloat()
        val hHeightWithoutZoom = multiple * h - signHeight.toFloat()
        logI("宽高差值 ：w = $wWithoutZoom ；h = $hHeightWithoutZoom")
        val bitmapWidth = multiple * w
        val bitmapHeight = multiple * h
        logI("扩大画布 ：width = $bitmapWidth ；height = $bitmapHeight")
        // The stroke width as drawn on screen, divided by the factor so lines shrink with the
        // drawing.
        val viewStrokeWidth = paintStrokeWidth / (standardCanvasWidth / width)
        paint.strokeWidth = viewStrokeWidth / multiple
        // The output is exactly w by h; the drawing is scaled by dividing coordinates, not by
        // resizing a bitmap.
        val newBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val newCanvas = Canvas(newBitmap)
        newCanvas.drawColor(imgBackgroundColor)
        newCanvas.drawFilter =
            PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        for (i in pointsArray.indices) {
            val points = pointsArray[i]
            val path = Path()
            var preX = 0f
            var preY = 0f

            for (j in points.indices) {
                val point = points[j]
                // 坐标转换
                // 减去偏移点坐标，并将签名居中后按倍数缩小（存储的点保持不变）
                val x = (point.x - offsetX + wWithoutZoom / 2) / multiple
                val y = (point.y - offsetY + hHeightWithoutZoom / 2) / multiple
                if (j == 0) {
                    preX = x
                    preY = y
                    path.moveTo(preX, preY)
                } else {
                    path.quadTo(preX, preY, (x + preX) / 2, (y + preY) / 2)
                    preX = x
                    preY = y
                }
            }
            newCanvas.drawPath(path, paint)
        }
        // The view's own stroke width comes back for the strokes still to be drawn on it.
        paint.strokeWidth = viewStrokeWidth
        logI("最终生成 ：width = ${newBitmap.width} ；height = ${newBitmap.height}")
        return newBitmap
    }
}
