/*
 * Shows a receipt for a prize payment in a dialog with no title bar, filling text views from a
 * VerificaPremioResponse. Builder creates the fragment through newInstance, which stores the
 * response in the arguments. Builder also sets the email, print and close callbacks and shows the
 * dialog. onCreateView reads the response back, loads a custom logo with a bundled fallback, shows
 * or hides the PIX block and writes the terminal, amount and movement id. onViewCreated then binds
 * the buttons. Closing cancels the dialog, so onCancel reports it through the close callback.
 */
package com.app.revenda.ui.extrato

import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Bitmap
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v7.app.AppCompatActivity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.app.revenda.R
import com.app.revenda.ui.pagamento_premios.VerificaPremioResponse
import com.app.revenda.utils.AuthHelper
import com.app.revenda.utils.CustomImageHelper
import com.app.revenda.utils.bitmapFrom
import com.app.revenda.utils.extensions.formatMoney
import kotlin.math.roundToInt

class BilhetePagamentoDialogFragment : DialogFragment() {

    /**
     * Optional callbacks set by Builder before show; a null one leaves its button inert.
     */
    var onCloseClickListener: (() -> Unit)? = null
    var onEmailClickListener: (() -> Unit)? = null
    var onPrintClickListener: (() -> Unit)? = null

    companion object {
        fun newInstance(
            verificaPremioResponse: VerificaPremioResponse
        ): BilhetePagamentoDialogFragment {
            val dialog = BilhetePagamentoDialogFragment()
            val bundle = Bundle()
            // The key must match the one read in onCreateView.
            bundle.putSerializable("premioResponse", verificaPremioResponse)
            dialog.arguments = bundle
            return dialog
        }
    }

    class Builder(
        private val activity: AppCompatActivity,
        verificaPremioResponse: VerificaPremioResponse
    ) {

        /**
         * Built eagerly so the setters and show all operate on the same fragment.
         */
        private val dialog: BilhetePagamentoDialogFragment =
            newInstance(verificaPremioResponse)

        fun setOnCloseClickListener(onCloseClickListener: () -> Unit) = apply {
            dialog.onCloseClickListener = onCloseClickListener
        }

        fun setOnEmailClickListener(onEmailClickListener: () -> Unit) = apply {
            dialog.onEmailClickListener = onEmailClickListener
        }

        fun setOnPrintClickListener(onPrintClickListener: () -> Unit) = apply {
            dialog.onPrintClickListener = onPrintClickListener
        }

        fun show(): BilhetePagamentoDialogFragment {
            // Shows the fragment under the tag "activity" and returns it so the caller can dismiss
            // it later.
            dialog.show(activity.supportFragmentManager, "activity")
            return dialog
        }
    }

    /**
     * Fires the close callback for the close button and for back-press or outside-touch cancels;
     * dismiss does not reach it.
     */
    override fun onCancel(dialog: DialogInterface?) {
        super.onCancel(dialog)
        onCloseClickListener?.invoke()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // Must come before the content view is set, which happens later when the fragment attaches
        // its view.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        return dialog
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val root = inflater.inflate(R.layout.dialog_bilhete_pagamento, container)

        // The cast throws if the argument is missing, so the fragment must be created through
        // newInstance.
        val premioResponse = arguments?.getSerializable("premioResponse") as VerificaPremioResponse
        val context = this.context!!
        // Null when no auth is stored; the string templates below would then print "null" as the
        // terminal.
        val terminalId = AuthHelper.getAuth(context)?.id
        // Prefers the custom image ic_impressao.png and falls back to the bundled logo drawable
        // only when that lookup returns null.
        val imageBitmap = CustomImageHelper(context).getBitmap("ic_impressao.png")
            ?: bitmapFrom(context, R.drawable.logo)

        // The factor 1.0 keeps the original size (for example, width 240 stays 240); the !! throws
        // if both image sources gave null.
        val customWidth = (imageBitmap!!.width * 1.0).roundToInt()
        val customHeight = (imageBitmap.height * 1.0).roundToInt()
        val logoBitmap = Bitmap.createScaledBitmap(imageBitmap, customWidth, customHeight, false)

        // The PIX block appears only when a key is present. A null or empty key hides the block
        // with GONE, so it takes no space and the type text is never written.
        if (!premioResponse.pixChave.isNullOrEmpty()){
            root.findViewById<LinearLayout>(R.id.ll_pix_info).visibility = View.VISIBLE
            root.findViewById<TextView>(R.id.tv_pixTipo).text = premioResponse.pixTipo
            root.findViewById<TextView>(R.id.tv_pixChave).text = premioResponse.pixChave
        }else{
            root.findViewById<LinearLayout>(R.id.ll_pix_info).visibility = View.GONE
        }


        root.findViewById<ImageView>(R.id.img_logo).setImageBitmap(logoBitmap)
        root.findViewById<TextView>(R.id.tv_info_terminal).text = "TERMINAL: $terminalId"
        root.findViewById<TextView>(R.id.tv_info_cliente).text = "Revendedor Nº $terminalId realizou um pagamento de prêmio referente ao terminal: ${premioResponse.idAgenciaOriginal} no valor de:"
        // The same formatted amount is written into two views, tv_valor_premio and
        // tv_valor_premio_s.
        root.findViewById<TextView>(R.id.tv_valor_premio).text =
            premioResponse.valorPremio.formatMoney()
        root.findViewById<TextView>(R.id.tv_valor_premio_s).text = premioResponse.valorPremio.formatMoney()
        root.findViewById<TextView>(R.id.tv_idMovimento).text = premioResponse.idMovimento.toString()

        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        this.view!!.findViewById<ImageButton>(R.id.bt_email).setOnClickListener {
            onEmailClickListener?.invoke()
        }

        this.view!!.findViewById<ImageButton>(R.id.bt_print).setOnClickListener {
            onPrintClickListener?.invoke()
        }

        this.view!!.findViewById<ImageButton>(R.id.bt_close).setOnClickListener {
            // Cancelling rather than dismissing makes onCancel run the close callback.
            dialog!!.cancel()
        }
    }
}
