/*
 * Backs a grid of prize entries kept as numeric strings, showing each one as a formatted prize and
 * passing taps to onSelectPremio as an Int. Replacing, adding or clearing the list calls
 * notifyDataSetChanged and then onUpdatePalpites, so the owner reacts after the grid is told to
 * refresh. getView reuses inflated rows through an ItemViewHolder stored in each view's tag.
 */
package com.app.revenda.ui.jogos.jogoteclado

import android.app.Activity
import android.content.Context
import android.support.v4.content.res.ResourcesCompat
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.app.revenda.R
import com.app.revenda.utils.PremioFormatHelper
import com.app.revenda.utils.TextViewUtils
import com.app.revenda.utils.extensions.find

class PremiosSelecionaveisAdapter(private val context: Context) : BaseAdapter() {
    /**
     * Every entry must parse as an Int. getView and the tap handler call toInt on it, so a
     * non-numeric string throws NumberFormatException. The setter stores the given list itself, so
     * editing that list elsewhere sends no notification.
     */
    var premios: MutableList<String> = mutableListOf()
        set(value) {
            field = value
            notifyDataSetChanged()
            onUpdatePalpites?.invoke()
        }
    var onSelectPremio: ((Int) -> Unit)? = null
    var onUpdatePalpites: (() -> Unit)? = null
    fun addItem(item: String) {
        // Inserting at index size appends to the end, so the grid shows items in the order they
        // were added.
        premios.add(premios.size, item)
        notifyDataSetChanged()
        onUpdatePalpites?.invoke()
    }

    fun clearItens() {
        premios.clear()
        notifyDataSetChanged()
        onUpdatePalpites?.invoke()
    }

    override fun getCount(): Int {
        return premios.size
    }

    override fun getItem(position: Int): String {
        return premios[position]
    }

    /**
     * Ids are just positions, so they shift whenever an item is added or the list is replaced.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val holder: ItemViewHolder
        val view: View
        // A recycled view already holds the holder set as its tag below, which skips inflation and
        // the child lookups.
        if (convertView != null) {
            view = convertView
            holder = (convertView).tag as ItemViewHolder
        } else {
            val inflater = (context as Activity).layoutInflater
            view = inflater.inflate(R.layout.item_grid_palpites, parent, false)
            holder = ItemViewHolder(view)
            view.tag = holder
        }
        // The string is turned into an Int before formatting, so "10" reaches formatPremio as 10.
        holder.tvPalpite.text = PremioFormatHelper.formatPremio(premios[position].toInt())
        TextViewUtils.breakLineOnTextViewCreated(holder.tvPalpite)
        // The listener is set again on every bind, so a recycled view reports the prize at its
        // current position.
        holder.tvPalpite.setOnClickListener {
            selectPremio(premios[position].toInt())
        }
        // Every row gets the orange tint and a hidden delete button, whatever state the reused
        // layout was in.
        holder.llBackground.backgroundTintList = ResourcesCompat.getColorStateList(context.resources, R.color.bt_orange, null)
        holder.btDeletePalpite.visibility = View.GONE
        return view
    }

    fun selectPremio(premio: Int) {
        onSelectPremio?.invoke(premio)
    }

    /**
     * Finds the three child views once per inflated row.
     */
    class ItemViewHolder(view: View) {
        var tvPalpite: TextView = view.find(R.id.tv_palpite_escolhido)
        var llBackground: LinearLayout = view.find(R.id.ll_background_item_grid_jogo_21)
        var btDeletePalpite: ImageView = view.find(R.id.bt_deletar)
    }

}
