/*
 * Shows the chosen palpites as removable rows, each with its text and a delete icon. Replacing the
 * list, addItem, clearItens and delItem all redraw the rows and then call onUpdatePalpites when it
 * is set.
 */
package com.app.revenda.ui.jogos.jogoteclado

import android.app.Activity
import android.content.Context
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.app.revenda.R
import com.app.revenda.utils.TextViewUtils
import com.app.revenda.utils.extensions.find

class PalpitesAdapter(
    private val context: Context
) : BaseAdapter() {
    var onUpdatePalpites: (() -> Unit)? = null

    /**
     * The adapter keeps the list it is given and mutates it in place, so the caller's list changes
     * too.
     */
    var palpites: MutableList<String> = arrayListOf()
        set(value) {
            field = value
            notifyDataSetChanged()
            if (onUpdatePalpites != null) {
                onUpdatePalpites!!()
            }
        }

    /**
     * Passing the current size as the index appends at the end.
     */
    fun addItem(item: String) {
        palpites.add(palpites.size, item)
        notifyDataSetChanged()
        if (onUpdatePalpites != null) {
            onUpdatePalpites!!()
        }
    }

    fun clearItens() {
        palpites.clear()
        notifyDataSetChanged()
        if (onUpdatePalpites != null) {
            onUpdatePalpites!!()
        }
    }

    /**
     * An out-of-range position makes removeAt throw. The exception is logged, and neither the
     * redraw nor the callback runs.
     */
    fun delItem(position: Int) {
        try {
            palpites.removeAt(position)
            notifyDataSetChanged()
            if (onUpdatePalpites != null) {
                onUpdatePalpites!!()
            }
        } catch (e: Exception) {
            Log.d("PalpitesAdapter", e.message!!)
        }
    }

    override fun getCount(): Int = palpites.size

    override fun getItem(position: Int): String = palpites[position]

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
            text = palpites[position]
            TextViewUtils.breakLineOnTextViewCreated(this)
            // The click handler uses the position captured at bind time. notifyDataSetChanged
            // after a deletion rebinds the rows, so the captured positions match the list again.
            setOnClickListener {
                delItem(position)
            }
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
        var btDeletePalpite: ImageView = view.find(R.id.bt_deletar)
    }
}
