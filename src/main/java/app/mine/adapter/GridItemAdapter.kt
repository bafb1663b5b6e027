/*
 * Binds a grid of icon-and-label cells, one per entry in names, and reuses recycled cell views
 * through a ViewHolder stored in the view's tag. names holds string resource ids and imgs holds
 * drawable resource ids at matching positions, so imgs needs at least as many entries as names.
 */
package app.mine.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.ixnetia.ecs.personal.R

/**
 * @describe 个人信息适配器[GridView]
 */
class GridItemAdapter(val names: IntArray, val imgs: IntArray) : BaseAdapter() {

    override fun getCount(): Int = names.size

    /**
     * Returns the string resource id, not the resolved text.
     */
    override fun getItem(position: Int): Any = names[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view: View
        val holder: ViewHolder
        if (convertView == null) {
            view = LayoutInflater.from(parent!!.context).inflate(R.layout.item_personalcenter_gridview, null)
            holder = ViewHolder(view.findViewById(R.id.iv_mine_gv_item), view.findViewById(R.id.tv_mine_gv_item))
            view.tag = holder
        } else {
            view = convertView
            // A recycled view carries the holder that was set when it was first inflated, so the
            // cast relies on every view coming from this adapter.
            holder = convertView.tag as ViewHolder
        }
        holder.imageView.setImageResource(imgs[position])
        holder.textView.text = parent!!.context.resources.getString(names[position])
        return view
    }

    data class ViewHolder(var imageView: ImageView, var textView: TextView)
}
