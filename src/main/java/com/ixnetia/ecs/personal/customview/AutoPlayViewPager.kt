/*
 * A looping image banner with a row of dot indicators, inflated from a layout into this
 * RelativeLayout. The images list holds the real pages plus one copy at each end. When a copy is
 * selected, the pager silently jumps to the matching real page. When a real page is selected, the
 * next page is scheduled after five seconds. A user drag cancels that pending advance, and the
 * next selection schedules a new one.
 */
package com.ixnetia.ecs.personal.customview

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager

import com.ixnetia.ecs.personal.R

class AutoPlayViewPager : RelativeLayout, ViewPager.OnPageChangeListener {

    /**
     * Pending auto-advance, kept so a drag can remove it from the handler queue.
     */
    private var autoPlayTask: Runnable? = null

    private lateinit var viewPager: ViewPager

    private lateinit var dotLine: LinearLayout

    /**
     * Holds the last ViewPager scroll state.
     */
    private var pageScrollState = 0

    private val images by lazy {
        ArrayList<ImageView>()
    }

    override fun onPageScrollStateChanged(state: Int) {
        pageScrollState = state
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        // Cancels only while the user is dragging, not during settling or programmatic scrolls.
        if (autoPlayTask != null && pageScrollState == ViewPager.SCROLL_STATE_DRAGGING) {
            handler.removeCallbacks(autoPlayTask!!)
            autoPlayTask = null
            System.gc()
        }
    }

    override fun onPageSelected(position: Int) {
        // There is one dot per real page, so two fewer than images. All dots are reset before one
        // is marked selected.
        for (dotNum in 0 until images.size - 2) {
            dotLine.getChildAt(dotNum).background = ContextCompat.getDrawable(context, R.drawable.dot_noselected)
        }
        // The first and last pages are copies that let the pager loop around
        val childPosi = when (position) {
            // With 5 images (3 real pages, dots 0 to 2): position 0 maps to dot 2, position 4 maps
            // to dot 0, and position 2 maps to dot 1.
            0 -> images.size - 3
            images.size - 1 -> 0
            else -> {
                position - 1
            }
        }
        dotLine.getChildAt(childPosi).background = ContextCompat.getDrawable(context, R.drawable.dot_selected)

        // With 5 images, landing on 0 jumps to 3 and landing on 4 jumps to 1, without animation
        // after 300 ms. That jump fires onPageSelected again for the real page, which schedules
        // the next five-second advance.
        when (position) {
            0 -> handler.postDelayed({ viewPager.setCurrentItem(images.size - 2, false) }, 300)
            images.size - 1 -> handler.postDelayed({ viewPager.setCurrentItem(1, false) }, 300)
            else -> {
                autoPlayTask = Runnable { viewPager.currentItem = position + 1 }
                handler.postDelayed(autoPlayTask, 5000)
            }
        }
    }

    constructor(context: Context) : super(context) {
        initViews(context)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initViews(context)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initViews(context)
    }

    /**
     * Attaches the inflated layout to this view. The listener must be registered here, because all
     * dot and loop handling runs from page-change callbacks.
     */
    private fun initViews(context: Context) {
        val rootView = LayoutInflater.from(context).inflate(R.layout.layout_auto_play_view_pager, this, true)
        viewPager = rootView.findViewById(R.id.viewPager)
        dotLine = rootView.findViewById(R.id.dot_line)
        viewPager.addOnPageChangeListener(this)
    }

}
