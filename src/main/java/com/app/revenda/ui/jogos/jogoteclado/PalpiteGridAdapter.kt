/*
 * Backs a grid of numbered buttons for choosing up to maxPalpites palpites, by tapping or by
 * random draw. getView binds each button from palpites, styles it from palpitesSelecionados
 * through the view contract and records it in btn_list. Taps go through onClickPalpite, which
 * keeps palpitesManual as the subset picked by hand. selectAllRandom fills the open slots; when
 * the selection is already full, it redraws everything but the manual picks.
 */
package com.app.revenda.ui.jogos.jogoteclado

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import com.app.revenda.R
import com.app.revenda.utils.SoundHelper
import com.app.revenda.utils.extensions.find

class PalpiteGridAdapter(
    private val context: Context,
    private val jogoFragment: JogoTecladoContract.View,
    var onSelectionChanged: (() -> Unit)? = null
) : BaseAdapter() {

    /**
     * Upper bound on palpitesSelecionados; at the default 0, selectItem refuses every pick.
     */
    var maxPalpites = 0L
    private var runningRandom = false
    var btn_list: List<Button> = listOf()

    var palpites: List<String> = arrayListOf()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    /**
     * Holds the hand-picked subset so a random redraw restores it. Each reassignment of this list
     * or of palpitesSelecionados fires onSelectionChanged.
     */
    private var palpitesManual: List<String> = listOf()
        set(value) {
            field = value
            onSelectionChanged?.invoke()
        }

    var palpitesSelecionados: List<String> = listOf()
        set(value) {
            field = value
            onSelectionChanged?.invoke()
        }

    /**
     * Only unstyles buttons already registered in btn_list. palpitesManual survives unless
     * clearManual is true, which the redraw in selectAllRandom relies on.
     */
    fun clearItens(clearManual: Boolean = false) {
        if (clearManual) palpitesManual = listOf()
        palpitesSelecionados = listOf()
        btn_list.forEach {
            jogoFragment.UNSELECT_BUTTON(it)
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
            val inflated = (context as Activity).layoutInflater.inflate(R.layout.item_jogo_buttom_grid, parent, false)
            val holder = ItemViewHolder(inflated)
            inflated.tag = holder
            inflated to holder
        }

        with(holder.btPalpite) {
            text = palpites[position]
            // The view id is the palpite's number, so the text must parse as an Int; btn_list
            // deduplicates by this id.
            id = palpites[position].toInt()
            setOnClickListener {
                globalOnClick(it)
                onClickPalpite(position)
            }
            // A recycled button shows whether the palpite it now holds is selected.
            if (palpitesSelecionados.contains(palpites[position])) jogoFragment.SELECT_BUTTON(this) else jogoFragment.UNSELECT_BUTTON(this)

            // Register each button only once, identified by its number
            val duplicados = btn_list.filter { it.id == id}
            if (duplicados.isEmpty())
                btn_list = btn_list + this
        }
        return itemView
    }

    class ItemViewHolder(view: View) {
        var btPalpite: Button = view.find(R.id.bt_padrao)
    }

    fun globalOnClick(view: View? = null) {
        SoundHelper.playSound(context)
    }
    /**
     * A free palpite goes into both lists. One already selected is removed from both. Tapping an
     * unselected palpite when the limit is reached removes nothing.
     */
    fun onClickPalpite(position: Int){
        if (selectItem(position)) {
            palpitesManual = palpitesManual + palpites[position]
        } else {
            val unselect = palpitesSelecionados.filter { it == palpites[position] }
            if (unselect.isNotEmpty())
                palpitesSelecionados = palpitesSelecionados - unselect.first()

            val unselectman = palpitesManual.filter { it == palpites[position] }
            if (unselectman.isNotEmpty())
                palpitesManual = palpitesManual - unselectman.first()
        }
        // Rows are recycled, so the bound buttons are restyled from the selection in getView.
        notifyDataSetChanged()
    }

    fun selectAllRandom(rangeMax: Long){
        // With maxPalpites 6 and 3 selected, pos becomes 3 and three are drawn. With 6 selected
        // and manual "3" and "7", those return at positions 2 and 6, pos stays 2 and four are
        // drawn.
        var pos = palpitesManual.size

        // When the selection is already full, keep only the manual picks and draw the rest again
        if (palpitesSelecionados.size.toLong() == maxPalpites){
            clearItens()
            palpitesManual.forEach {
                selectItem(it.toInt() - 1)
            }
            notifyDataSetChanged()
        }else{
            pos = palpitesSelecionados.size
        }

        if (runningRandom) return
        runningRandom = true

        for (num in pos until maxPalpites) {
            var randNumber = 0
            do {
                val sorteado = Math.random()
                // With rangeMax 60, a draw of 0.5 gives ceil(29) = 29. A number already taken
                // makes selectItem fail and forces another draw.
                randNumber = Math.ceil(sorteado * rangeMax - 1).toInt()
            } while (!selectItem(randNumber))
        }
        notifyDataSetChanged()
        runningRandom = false
    }

    fun selectItem(position: Int): Boolean {
        val duply = palpitesSelecionados.filter { it == palpites[position] }
        if (duply.isNullOrEmpty() && palpitesSelecionados.size.toLong() < maxPalpites) {
            palpitesSelecionados = palpitesSelecionados + palpites[position]
            return true
        }
        return false
    }

    /**
     * Each value is replayed as a tap, so a value already selected is toggled off. Every value
     * must be present in palpites.
     */
    fun setPalpitesByList(palp: List<String>) {
        Handler(Looper.getMainLooper()).post {
            // A button not bound yet shows its selection once getView binds it.
            palp.forEach { it ->
                onClickPalpite(palpites.indexOf(it))
            }
        }
    }
}
