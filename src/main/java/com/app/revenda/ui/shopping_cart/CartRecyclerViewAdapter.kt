/*
 * Shows a shopping cart as a RecyclerView list with one row per bilhete of an ApostaUnico, each
 * row holding an expandable panel of its palpites. onBindViewHolder fills the bilhete header and
 * rebuilds the panel, using createPalpiteView for each palpite row. Delete buttons change aposta
 * first and then notify the adapter. Edit and repeat taps are passed to lambdas the host sets
 * through the chaining setters, and updateListener fires after every deletion so the host can
 * refresh what depends on the cart.
 */
package com.app.revenda.ui.shopping_cart

import android.app.Activity
import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TableRow
import android.widget.TextView

import com.app.revenda.R
import com.app.revenda.data.models.ApostaUnico
import com.app.revenda.utils.TextViewUtils
import com.app.revenda.utils.extensions.find
import com.app.revenda.utils.extensions.formatDecimal
import com.github.aakira.expandablelayout.ExpandableLayoutListener
import com.github.aakira.expandablelayout.ExpandableRelativeLayout

/**
 * aposta and bilhetes are initialised from apostaUnico once, so assigning apostaUnico later
 * doesn't change them.
 */
class CartRecyclerViewAdapter(val context: Context, var apostaUnico: ApostaUnico) : RecyclerView.Adapter<CartRecyclerViewAdapter.ViewHolder>() {


    private val FRAGMENT_STACK_KEY = "Fragments_stack"
    /**
     * Called when a palpite row is tapped, with that palpite and the bilhete it was created under.
     */
    var editListener: ((ApostaUnico.PalpiteUnico, ApostaUnico.BilheteUnico) -> Unit)? = null
    /**
     * The palpite is null when the whole bilhete's repeat button is used, and non-null when a
     * single palpite's repeat button is used.
     */
    var repeatListener: ((ApostaUnico.PalpiteUnico?, ApostaUnico.BilheteUnico) -> Unit)? = null
    /**
     * Fired after a bilhete or palpite has been removed from aposta, so the model has already
     * changed when it runs.
     */
    var updateListener: (() -> Unit)? = null

    var view: View? = null
    var parent:ViewGroup? = null

    var aposta = apostaUnico
    var bilhetes: List<ApostaUnico.BilheteUnico> = aposta.bilhetes
    // Every bilhete except the first one starts expanded
    val expandState: List<Boolean> = ArrayList<Boolean>(bilhetes.size).apply {
        bilhetes.forEachIndexed { i, _ -> add(i != 0) }
    }

    override fun getItemCount(): Int = bilhetes.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        this.parent = parent
        val view = LayoutInflater.from(context).inflate(R.layout.shop_cart_bilhete, null)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder?.contentHeader?.setOnClickListener { holder.expandableLayout.toggle() }
        // Holders are recycled, so the expanded state is set again on every bind.
        holder?.expandableLayout?.setExpanded(expandState[position])
        // The listener is replaced on each bind. Only the pre-open and pre-close events act: they
        // switch the background colour before the animation runs.
        holder?.expandableLayout?.setListener(object : ExpandableLayoutListener {
            override fun onAnimationEnd() = Unit
            override fun onAnimationStart() = Unit
            override fun onOpened() = Unit
            override fun onClosed() = Unit
            override fun onPreOpen() {
                holder.contentMain.setBackgroundResource(R.color.cart_opened)
            }

            override fun onPreClose() {
                holder.contentMain.setBackgroundResource(R.color.cart_closed)
            }

        })

        holder?.tvProductTitle?.text = bilhetes[position].descProduto
        holder?.tvLottery?.text = bilhetes[position].dsLoteria
        holder?.tvLotteryDate?.text = bilhetes[position].dataApostaAgendamento
        holder?.tvSubamount?.text = bilhetes[position].valorTotal.formatDecimal()

        holder?.btDeleteBilhete?.setOnClickListener {
            // Removes the entry at the item's current position, which shifts as items above it go.
            removeBilhete(holder, holder.adapterPosition)
            updateListener?.invoke()
        }

        holder?.btRepeatBilhete?.setOnClickListener {
            // adapterPosition is read at tap time rather than using the bound position, so the
            // bilhete matches the row even after rows above it are removed.
            repeatListener?.invoke(null, bilhetes[holder.adapterPosition])
        }

        // Each palpite of the bilhete becomes one row of the expandable content of this holder,
        // emptied first of the rows of the bilhete it showed before.
        holder?.expandableContent?.removeAllViews()
        // Each palpite row is built with the current bilhete, so that row's edit, delete and
        // repeat actions act on this bilhete.
        bilhetes[position].palpites.forEach { holder?.expandableContent?.addView(createPalpiteView(it, holder,bilhetes[position])) }

    }


    /**
     * The view is inflated against expandableContent with attachToRoot false, so it gets that
     * parent's layout params but is left for the caller to add. Its holder is kept in the view's
     * tag.
     */
    private fun createPalpiteView(palpite: ApostaUnico.PalpiteUnico, viewHolder: ViewHolder, bilhete: ApostaUnico.BilheteUnico): View {
        val v = (context as Activity).layoutInflater.inflate(R.layout.shop_cart_palpite, viewHolder.expandableContent, false)
        val holder = PalpiteViewHolder(v)
        v.tag = holder

        holder.tvModalidade.text = palpite.modalidade.toString()

        holder.tvSorteios.text = palpite.premioLabel

        // Numbers 12 and 34 give "12 - 34". For a combinada palpite whose qtdPalpites() is 6, they
        // give "12 (6) - 34 (6)".
        holder.tvPalpites.text = palpite.numeros.map { "${it}${if (palpite.isCombinada) " (${palpite.qtdPalpites()})" else ""}" }.joinToString(" - ")

        TextViewUtils.breakLineOnTextViewCreated(holder.tvPalpites)

        holder.tvValor.text = palpite.valorTotal.formatDecimal()

        holder.tvTeimosinha.text = palpite.nrRepeticao.toString()

        // The row is freshly inflated, so the teimosinha row is visible unless it is hidden here.
        // It is hidden only when nrRepeticao is exactly 1, so it still shows for any other value,
        // including 0.
        if (palpite.nrRepeticao == 1)
            holder.trTeimosinha.visibility = View.GONE

        holder.llBilhete.setOnClickListener { editListener?.invoke(palpite,bilhete) }

        // The palpite is removed from the model before its view, then the subtotal is read again
        // from the bilhete after the removal.
        holder.btDeletePalpite.setOnClickListener {
            aposta.removePalpite(bilhete, palpite)
            (v.parent as ViewGroup).removeView(v)
            viewHolder.tvSubamount.text = bilhete.valorTotal.formatDecimal()
            // Its last palpite gone, the bilhete has left aposta and leaves the list too.
            if (bilhete.palpites.isEmpty()) notifyItemRemoved(viewHolder.adapterPosition)
            updateListener?.invoke()
        }

        holder.btRepeatPalpite?.setOnClickListener {
            repeatListener?.invoke(palpite,bilhete)
        }

        return v
    }


    /**
     * holder is passed in but not read; the index alone selects the bilhete.
     */
    private fun removeBilhete(holder: ViewHolder?, i: Int) {
        // An item already removed, tapped again, has no position.
        if (i == RecyclerView.NO_POSITION) return
        aposta.removeBilhete(i)
        // The model is changed before notifyItemRemoved, because RecyclerView expects the data to
        // already match when it is notified.
        notifyItemRemoved(i)
    }


    /**
     * Each setter returns the adapter, so the calls can be chained, as in setOnEditListener {
     * }.setOnRepeatListener { }.
     */
    fun setOnEditListener(onEditListener: (ApostaUnico.PalpiteUnico, ApostaUnico.BilheteUnico) -> Unit): CartRecyclerViewAdapter {
        editListener = onEditListener
        return this
    }

    fun setOnRepeatListener(onRepeatListener: (ApostaUnico.PalpiteUnico?, ApostaUnico.BilheteUnico) -> Unit): CartRecyclerViewAdapter {
        repeatListener = onRepeatListener
        return this
    }


    fun setOnUpdateListener(onUpdateListener: () -> Unit): CartRecyclerViewAdapter {
        updateListener = onUpdateListener
        return this
    }

    /**
     * Empties the model and tells the list.
     */
    fun clearCarrinho(){
        aposta.clearApostas()
        // Every row may have gone, so the whole list is rebound rather than notifying single
        // removals.
        notifyDataSetChanged()
    }

    /**
     * Looks up the bilhete row's views once, when the holder is created, for reuse across binds.
     */
    class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        var contentHeader = v.find<LinearLayout>(R.id.content_header)
        var contentMain = v.find<LinearLayout>(R.id.content_main)
        var expandableLayout = v.find<ExpandableRelativeLayout>(R.id.expandable_layout)
        var expandableContent = v.find<LinearLayout>(R.id.content_expandable)
        var tvProductTitle = v.find<TextView>(R.id.tv_product_title)
        var tvLottery = v.find<TextView>(R.id.tv_lottery)
        var tvLotteryDate = v.find<TextView>(R.id.tv_lottery_date)
        var tvSubamount = v.find<TextView>(R.id.tv_subamount)
        var btDeleteBilhete = v.find<ImageButton>(R.id.bt_delete_bilhete)
        var btRepeatBilhete = v.find<ImageButton>(R.id.bt_repetir_bilhete)
    }

    /**
     * This is not a RecyclerView holder. One is made per palpite row in createPalpiteView and
     * stored in that row's tag.
     */
    class PalpiteViewHolder(v: View) {
        var tvModalidade: TextView = v.find<TextView>(R.id.tv_palpite_modalidade)
        var llBilhete = v.find<LinearLayout>(R.id.ll_itemBilhete)
        var tvSorteios = v.find<TextView>(R.id.tv_palpite_sorteios)
        var tvPalpites = v.find<TextView>(R.id.tv_palpite_palpites)
        var trTeimosinha = v.find<TableRow>(R.id.tr_teimosinha)
        var tvTeimosinha = v.find<TextView>(R.id.tv_teimosinha)
        var tvValor = v.find<TextView>(R.id.tv_palpite_valor)
        var btDeletePalpite = v.find<ImageView>(R.id.bt_palpite_deletar)
        var btRepeatPalpite = v.find<ImageButton>(R.id.bt_palpite_repetir)
    }
}
