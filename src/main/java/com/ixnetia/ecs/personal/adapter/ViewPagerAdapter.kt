/*
 * Supplies a ViewPager with pages from a preset list of ImageViews. Each page's key object is the
 * ImageView itself, so isViewFromObject compares by identity, and instantiate and destroy add or
 * remove that view.
 */
package com.ixnetia.ecs.personal.adapter

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.viewpager.widget.PagerAdapter

class ViewPagerAdapter : PagerAdapter() {

    /**
     * Must be assigned before the pager first asks for the count. A page position indexes this
     * list directly.
     */
    lateinit var images: List<ImageView>

    override fun isViewFromObject(view: View, obj: Any): Boolean = view === obj

    override fun getCount(): Int = images.size

    override fun destroyItem(view: ViewGroup, position: Int, `object`: Any) {
        view.removeView(images[position])
    }

    override fun instantiateItem(view: ViewGroup, position: Int): Any {
        view.addView(images[position])
        return images[position]
    }
}
