/*
 * Shows prêmios as removable rows on the same item layout as the palpites list, with a blue tint.
 * Unlike that list, only deletion reports back: onUpdatePremios runs after delItem with the
 * removed position. Replacing the list, addItem and clearItens only redraw.
 */
package com.app.revenda.ui.jogos.jogoteclado

import android.app.Activity
import android.content.Context
import android.support.v4.content.res.ResourcesCompat
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.app.revenda.R
import com.app.revenda.utils.TextViewUtils
import com.app.revenda.utils.extensions.find

class PremiosAdapter(
    private val context: Context
) : BaseAdapter() {
    /**
     * Receives the index the removed entry held before removal.
     */
    var onUpdatePremios: ((position: Int) -> Unit)? = null

    /**
     * Kept by reference and mutated in place by addItem, clearItens and delItem, so the caller's
     * list sees those changes.
     */
    var premios: MutableList<String> = arrayListOf()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    fun addItem(item: String) {
        premios.add(premios.size, item)
        notifyDataSetChanged()
    }

    fun clearItens() {
        premios.clear()
        notifyDataSetChanged()
    }

    /**
     * If removeAt throws for a bad position, the exception is logged and the callback is skipped.
     */
    fun delItem(position: Int) {
        try {
            premios.removeAt(position)
            notifyDataSetChanged()
            if (onUpdatePremios != null) {
                onUpdatePremios!!(position)
            }
        } catch (e: Exception) {
            Log.d("PalpitesAdapter", e.message!!)
        }
    }

    override fun getCount(): Int = premios.size

    override fun getItem(position: Int): String = premios[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val (itemView, holder) = if (convertView != null) {
            val holder = convertView.tag as ItemViewHolder
            convertView to holder
        } else {
            val inflated = (context as Activity).layoutInflater.inflate(R.layout.item_grid_palpites, parent, false)
            val holder = ItemViewHolder(inflated)
            inflated.tag = holder
            inflated to holder
        }
        with(holder.tvPalpite) {
            text = premios[position]
            TextViewUtils.breakLineOnTextViewCreated(this)
            setOnClickListener {
                delItem(position)
            }
        }
        with(holder.llBackground) {
            // The tint is applied on every bind, so recycled rows keep it as well.
            backgroundTintList = ResourcesCompat.getColorStateList(this@PremiosAdapter.context.resources, R.color.blue_box, null)
        }
        with(holder.btDeletePalpite) {
            setOnClickListener {
                delItem(position)
            }
        }
        return itemView
    }

    class ItemViewHolder(view: View) {
        var tvPalpite: TextView = view.find(R.id.tv_palpite_jogo)
        var llBackground: LinearLayout = view.find(R.id.ll_bt_container)
        var btDeletePalpite: ImageView = view.find(R.id.bt_deletar)
    }
}
