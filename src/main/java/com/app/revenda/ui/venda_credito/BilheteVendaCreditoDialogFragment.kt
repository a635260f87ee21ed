/*
 * Shows a credit sale ticket in a dialog with no title bar, reading the ticket from the fragment's
 * arguments and filling three text views. Callers use Builder, which creates the fragment through
 * newInstance, stores the close, email and print callbacks on it, then shows it. The close button
 * cancels the dialog, so every way of closing goes through onCancel and its callback.
 */
package com.app.revenda.ui.venda_credito

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v7.app.AppCompatActivity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageButton
import android.widget.TextView

import com.app.revenda.R
import com.app.revenda.data.models.BilheteVendaCredito
import com.app.revenda.utils.extensions.find
import com.app.revenda.utils.extensions.formatMoney

class BilheteVendaCreditoDialogFragment : DialogFragment() {

    /**
     * Each callback stays null until a Builder setter assigns it, and a null callback makes its
     * button do nothing.
     */
    var onCloseClickListener: (() -> Unit?)? = null
    var onEmailClickListener: (() -> Unit?)? = null
    var onPrintClickListener: (() -> Unit?)? = null

    /**
     * Runs for a back press, a tap outside the dialog and the close button, since bt_close calls
     * cancel.
     */
    override fun onCancel(dialog: DialogInterface?) {
        super.onCancel(dialog)
        if(onCloseClickListener != null)
            onCloseClickListener?.invoke()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // Removes the default title area, so only the inflated layout is shown.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.dialog_bilhete_venda_credito, container)

        // The key must match the one newInstance writes; the non-null cast throws if the arguments
        // or the ticket are missing.
        val bilhete = arguments?.getSerializable("bilhete") as BilheteVendaCredito

        view.apply {
            // Builds three lines, for example "DATA EMISSÃO: <date>", then "TERMINAL: <agent>" and
            // "CELULAR: <phone>".
            find<TextView>(R.id.tv_infos).text =  "DATA EMISSÃO: ${bilhete.dataEmissao}\nTERMINAL: ${bilhete.agente}\nCELULAR: ${bilhete.celularCliente}"
            find<TextView>(R.id.tv_codigo).text =  bilhete.codigo
            find<TextView>(R.id.tv_total).text =  "TOTAL: ${bilhete.valorTotal?.formatMoney()}"
        }

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<ImageButton>(R.id.bt_email).setOnClickListener {
            if(onEmailClickListener != null)
                onEmailClickListener?.invoke()
        }

        view.findViewById<ImageButton>(R.id.bt_print).setOnClickListener {
            if(onPrintClickListener != null)
                onPrintClickListener?.invoke()
        }

        view.findViewById<ImageButton>(R.id.bt_close).setOnClickListener {
            // cancel is used instead of dismiss so onCancel runs and fires the close callback.
            dialog.cancel()
        }

    }

    /**
     * Chains setter calls on one fragment instance and returns it from show so the caller can keep
     * a reference.
     */
    class Builder(private val activity: AppCompatActivity, bilhete: BilheteVendaCredito){

        /**
         * Created once when the builder is made; each setter changes this same instance.
         */
        private val dialog = newInstance(bilhete)

        fun setOnCloseClickListener(onCloseClickListener: () -> Unit?) : Builder{
            dialog.onCloseClickListener = onCloseClickListener
            return this
        }

        fun setOnEmailClickListener(onEmailClickListener: () -> Unit?) : Builder{
            dialog.onEmailClickListener = onEmailClickListener
            return this
        }

        fun setOnPrintClickListener(onPrintClickListener: () -> Unit?) : Builder{
            dialog.onPrintClickListener = onPrintClickListener
            return this
        }

        fun show() : BilheteVendaCreditoDialogFragment{
            dialog.show(activity.supportFragmentManager, "activity")
            return dialog
        }

    }

    companion object {
        /**
         * Puts the ticket in the arguments Bundle under the key that onCreateView reads back.
         */
        fun newInstance(bilhete: BilheteVendaCredito): BilheteVendaCreditoDialogFragment {
            val fragment = BilheteVendaCreditoDialogFragment()
            val args = Bundle()
            args.putSerializable("bilhete", bilhete)
            fragment.arguments = args
            return fragment
        }
    }
}
