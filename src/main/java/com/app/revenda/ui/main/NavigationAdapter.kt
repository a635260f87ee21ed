/*
 * Feeds a list of ItemMenu to a list widget, one row per item showing dsNome. Assigning items
 * swaps the list and notifies the widget so rows redraw. Rows are recycled through convertView,
 * with the holder kept in the view's tag.
 */
package com.app.revenda.ui.main

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.app.revenda.R
import com.app.revenda.data.models.ItemMenu
import com.app.revenda.utils.extensions.find

class NavigationAdapter(private val context: Context) : BaseAdapter() {

    var items: List<ItemMenu> = ArrayList()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    override fun getCount() = items.size

    override fun getItem(position: Int) = items[position]

    /**
     * Every row reports id 0, so ids cannot tell rows apart.
     */
    override fun getItemId(position: Int) = 0L

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val item = items[position]
        val itemView: View
        val viewHolder: ItemViewHolder

        if (convertView != null) {
            itemView = convertView
            // The cast relies on the tag set below when this adapter inflated the row.
            viewHolder = itemView.tag as ItemViewHolder
        } else {
            // Inflation casts the constructor context to Activity, so a non-Activity context
            // throws here.
            itemView = (context as Activity).layoutInflater.inflate(R.layout.navigation_item, parent, false)
            viewHolder = ItemViewHolder(itemView)
            itemView.tag = viewHolder
        }

        viewHolder.tvTitle!!.text = item.dsNome

        return itemView
    }

    class ItemViewHolder(view: View) {
        var iconView: ImageView? = null
        /**
         * The title view is found once, when the holder is created, and reused on recycling.
         */
        var tvTitle: TextView? = view.find<TextView>(R.id.menu_title)
    }
}
