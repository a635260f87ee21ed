/*
 * Shows a bet receipt dialog built from an ApostaUnico and the RespostaUnico that confirmed it.
 * The companion newInstance stores both objects in the fragment's arguments, and onCreateView
 * reads them back to fill the header and add one row per bilhete, each holding one row per
 * palpite. onViewCreated then connects the buttons to the callbacks that Builder puts on the same
 * instance. Closing runs from the close button through dialog.cancel() to onCancel, which fires
 * onCloseClickListener.
 */
package com.app.revenda.ui.shopping_cart

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v7.app.AppCompatActivity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.app.revenda.R
import com.app.revenda.data.models.ApostaUnico
import com.app.revenda.data.models.RespostaUnico
import com.app.revenda.ui.main.MainActivity
import com.app.revenda.utils.CustomImageHelper
import com.app.revenda.utils.StartupDataHelper
import com.app.revenda.utils.TextViewUtils
import com.app.revenda.utils.extensions.asString
import com.app.revenda.utils.extensions.parseArmyLongDate
import com.app.revenda.utils.extensions.formatMoney
import com.app.revenda.utils.extensions.formatDecimal
import com.app.revenda.utils.extensions.find
import kotlinx.android.synthetic.main.dialog_bilhete_unico.*

class BilheteShopCartDialogFragment : DialogFragment() {

    var onCloseClickListener: (() -> Unit)? = null
    var onEmailClickListener: (() -> Unit)? = null
    // The listener receives a completion function, and calling it re-enables the close button. The
    // caller should call it once printing ends.
    var onPrintClickListener: ((() -> Unit) -> Unit)? = null
    var onWhatsappListener: (() -> Unit)? = null

    // Both values are copied from MainActivity in onCreateView and read in onViewCreated, which
    // runs after it. A value of "N" disables the matching button.
    lateinit var Imprime: String
    lateinit var EnviaWhatsapp: String

    // Only bt_close is affected. The flag is assigned straight to isEnabled, so false disables the
    // button and true enables it. Once the dialog's view is gone, it changes nothing.
    fun changeStateButtons(enabled: Boolean) {
        bt_close?.isEnabled = enabled
    }

    // newInstance sets isCancelable to false, so back presses and outside taps never get here. The
    // close button's dialog.cancel() does, and the close listener then runs.
    override fun onCancel(dialog: DialogInterface?) {
        super.onCancel(dialog)
        onCloseClickListener?.invoke()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // The title bar is removed here, before the dialog gets its content view.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        return dialog
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view: View = inflater.inflate(R.layout.dialog_bilhete_unico, container)
        // Both entries must be present, as newInstance stores them. A non-null cast of a missing
        // value throws.
        var bilhete = arguments?.getSerializable("bilhete") as ApostaUnico
        var resposta = arguments?.getSerializable("resposta") as RespostaUnico
        // The hosting activity must be a MainActivity.
        Imprime = (activity as MainActivity).inImprimeBilhete
        EnviaWhatsapp = (activity as MainActivity).inEnviaBilheteWhatsapp
        val icPrint = CustomImageHelper(context!!).getDrawable("ic_impressao.png")

        // When the drawable loads, it replaces the image in iv_ic_whatsapp. On null, the layout's
        // own image stays.
        if (icPrint != null) {
            view.findViewById<ImageView>(R.id.iv_ic_whatsapp).setImageDrawable(icPrint)
        }

        val tvTotal: TextView = view.find(R.id.tv_total)
        val tvDtAposta: TextView = view.find(R.id.tv_bilhete_unico_data)
        val tvIdBilhete: TextView = view.find(R.id.tv_bilhete_unico_id)
        val tvNrSorteio: TextView = view.find(R.id.tv_bilhete_unico_nr_jogo)
        val tvMsgValidade: TextView = view.find(R.id.tv_msgRodape)

        tvTotal.text = "${bilhete.valorTotal.formatMoney()}"
        tvIdBilhete.text = bilhete.idBilheteUnico
        tvDtAposta.text =
            resposta.dtAposta.parseArmyLongDate().asString("dd/MM/yyyy HH:mm:ss")

        // The draw number comes only from the first bilhete of the response.
        val nrSorteio = resposta.bilhetes?.get(0)?.nrJogo

        // The number is padded with zeros to five characters, so 42 shows as "00042". Longer
        // values are left as they are.
        tvNrSorteio.text = "${nrSorteio.toString().padStart(5, '0')}"
        // The text is left empty when there is no app config or no message.
        tvMsgValidade.text = StartupDataHelper.loadAppConfig()?.msgValidadePremio ?: ""

        val wrapBilhetes: LinearLayout = view.find(R.id.wrap_bilhetes)

        // Each item view keeps its holder in its tag. Its palpite rows are added to that holder's
        // container before the item is added to wrap_bilhetes.
        for (b in bilhete.bilhetes) {
            val itemBilhete: View = inflater.inflate(R.layout.item_bilhete_unico, null)

            val holderBilhete = BilheteViewHolder(itemBilhete)
            itemBilhete.tag = holderBilhete

            holderBilhete.tvLoteria.text = b.dsLoteria
            holderBilhete.tvDataAposta.text = b.dataApostaAgendamento

            val wrapPalpites = holderBilhete.wrapPalpites

            for (p in b.palpites) {

                val itemPalpite: View = inflater.inflate(R.layout.item_palpite_unico, null)
                val holderPalpite = PalpiteViewHolder(itemPalpite)
                itemPalpite.tag = holderPalpite

                holderPalpite.tvModalidade.text = "${p.modalidade} ${p.premioLabel}"
                holderPalpite.tvPalpites.text =
                    p.numeros.joinToString(separator = " - ") + if (p.isCombinada) " (${p.qtdPalpites()})" else ""
                TextViewUtils.breakLineOnTextViewCreated(holderPalpite.tvPalpites)
                holderPalpite.tvValorBilhete.text = p.valorTotal.formatDecimal()

                wrapPalpites.addView(itemPalpite)
            }

            wrapBilhetes.addView(itemBilhete)
        }

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Only the exact string "N" disables a button. Any other value leaves it enabled.
        if(Imprime == "N"){ bt_print.isEnabled = false}
        if(EnviaWhatsapp == "N"){bt_whatsapp.isEnabled = false}

        bt_whatsapp.setOnClickListener {
            onWhatsappListener?.invoke()
        }

        bt_print.setOnClickListener {
            // Close is disabled before the print listener runs, and the listener's completion
            // function turns it back on.
            changeStateButtons(false)
            this.onPrintClickListener?.invoke { changeStateButtons(true) }
        }

        bt_close.setOnClickListener {
            dialog!!.cancel()
        }
    }

    companion object {
        fun newInstance(aposta: ApostaUnico, resposta: RespostaUnico): BilheteShopCartDialogFragment {
            val fragment = BilheteShopCartDialogFragment()
            // Setting this to false blocks back-press and outside-touch dismissal, so the close
            // button is left as the way out.
            fragment.isCancelable = false // call setCancelable()
            val bundle = Bundle()
            bundle.putSerializable("bilhete", aposta)
            bundle.putSerializable("resposta", resposta)
            fragment.arguments = bundle

            return fragment
        }
    }

    // The fragment is created as soon as the Builder is constructed. Each setter stores its
    // listener on that instance, and show() adds it under the tag "activity" and returns it.
    class Builder(private val activity: AppCompatActivity, val aposta: ApostaUnico, val resposta: RespostaUnico) {

        private val dialog: BilheteShopCartDialogFragment = BilheteShopCartDialogFragment.newInstance(this.aposta, this.resposta)

        fun setOnCloseClickListener(onCloseClickListener: () -> Unit): Builder {
            this.dialog.onCloseClickListener = onCloseClickListener
            return this
        }

        fun setOnEmailClickListener(onEmailClickListener: () -> Unit): Builder {
            this.dialog.onEmailClickListener = onEmailClickListener
            return this
        }

        fun setOnPrintClickListener(onPrintClickListener: (() -> Unit) -> Unit): Builder {
            this.dialog.onPrintClickListener = onPrintClickListener
            return this
        }

        fun setOnWhatsappClickListener(onWhatsappListener: () -> Unit): Builder {
            this.dialog.onWhatsappListener = onWhatsappListener
            return this
        }

        fun show(): BilheteShopCartDialogFragment {
            val fm = activity.supportFragmentManager
            dialog.show(fm, "activity")
            return dialog
        }
    }


    // These holders are kept in each inflated row's tag, together with the views they looked up.
    class BilheteViewHolder(view: View) {
        var wrapPalpites: LinearLayout = view.find(R.id.ll_palpites)
        var tvLoteria: TextView = view.find(R.id.tv_bilhete_loteria_ds)
        var tvDataAposta: TextView = view.find(R.id.tv_bilhete_data)
    }

    class PalpiteViewHolder(view: View) {
        var tvModalidade: TextView = view.find(R.id.tv_bilhete_modalidade)
        var tvPalpites: TextView = view.find(R.id.tv_bilhete_palpites_ds)
        var tvValorBilhete: TextView = view.find(R.id.tv_bilhete_valor_total)
    }
}
