/*
 * Lists ItemMenu entries as buttons and reports the tapped entry's id through
 * onClickSelecionaJogo. Replacing items refreshes the list, and rows are recycled through an
 * ItemViewHolder stored in each view's tag.
 */
package com.app.revenda.ui.jogos

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.LinearLayout
import com.app.revenda.R
import com.app.revenda.data.models.ItemMenu
import com.app.revenda.utils.extensions.find

class JogosAdapter(private val context: Context) : BaseAdapter() {

    /**
     * Receives ItemMenu.id, not the position; taps do nothing while it is null.
     */
    var onClickSelecionaJogo: ((jogo: Int) -> Unit)? = null

    var items: List<ItemMenu> = ArrayList()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    override fun getCount(): Int = items.size

    override fun getItem(position: Int): ItemMenu = items[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var view = convertView
        val holder: JogosAdapter.ItemViewHolder

        if (view != null) {
            holder = view.tag as JogosAdapter.ItemViewHolder
        } else {
            // context must be an Activity, or this cast throws ClassCastException.
            view = (context as Activity).layoutInflater.inflate(R.layout.item_button, parent, false)

            holder = JogosAdapter.ItemViewHolder(view)
            view.tag = holder
        }
        holder.btnOpcao.text = items[position].dsNome

        // Rebound on every call because a recycled row may have held another position.
        holder.btnOpcao.setOnClickListener {
            onClickSelecionaJogo?.invoke(items[position].id)
        }

        return view!!
    }

    class ItemViewHolder(view: View) {
        val btnOpcao: Button = view.find(R.id.btn_item)
        val background: LinearLayout = view.find(R.id.background)
    }

}
