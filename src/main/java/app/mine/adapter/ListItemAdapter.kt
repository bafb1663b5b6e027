/*
 * Binds list rows with an icon, a label and a content text, and reuses recycled rows through a
 * ViewHolder kept in the view's tag. The row count comes from names alone, so imgs must be at
 * least as long. tips may be shorter and fills only the rows it covers.
 */
package app.mine.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import com.ixnetia.ecs.personal.R

/**
 * @describe 个人信息适配器[ListView]
 */
class ListItemAdapter(val names: IntArray, val imgs: IntArray, val tips: ArrayList<String>) : BaseAdapter() {

    override fun getCount(): Int = names.size

    override fun getItem(position: Int): Any = names[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view: View
        val holder: ViewHolder
        if (convertView == null) {
            view = LayoutInflater.from(parent!!.context).inflate(R.layout.item_personalcenter_listview, null)
            // The three views are looked up once per inflated row, so later binds of a recycled
            // row skip the lookups.
            holder = ViewHolder(view.findViewById<AppCompatImageView>(R.id.iv_mine_gv_item), view.findViewById(R.id.tv_mine_gv_item), view.findViewById(R.id.tv_mine_gv_item_content))
            view.tag = holder
        } else {
            view = convertView
            holder = convertView.tag as ViewHolder
        }
        holder.imageView.setImageResource(imgs[position])
        holder.textView.text = parent!!.context.resources.getString(names[position])
        // tips may be shorter than the item list
        holder.content.text = if (tips.size > position) tips[position] else ""
        return view
    }

    data class ViewHolder(var imageView: ImageView, var textView: TextView, var content: TextView)
}
