/*
 * Shows a printable statement (Impressao) as a rendered image inside a dialog with no title bar,
 * plus email, print and close buttons. Callers go through Builder. Builder calls newInstance to
 * put the Impressao into the fragment arguments, stores the three callbacks on the fragment and
 * then shows it, so the callbacks must be set before show. onCreateView reads the argument back
 * and draws the ticket, and onViewCreated wires the buttons. Close cancels the dialog, so onCancel
 * fires the close callback both for that button and for any other cancel.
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
import com.app.revenda.R
import com.app.revenda.data.models.Impressao
import com.app.revenda.utils.extensions.find

class BilheteExtratoDialogFragment : DialogFragment() {

    /**
     * Optional callbacks filled in by Builder; each is invoked with ?., so an unset one makes its
     * button do nothing.
     */
    var onCloseClickListener: (() -> Unit)? = null
    var onEmailClickListener: (() -> Unit)? = null
    var onPrintClickListener: (() -> Unit)? = null

    companion object {
        /**
         * Stores the statement under the "extrato" key, which onCreateView reads back with the
         * same key.
         */
        fun newInstance(extrato: Impressao): BilheteExtratoDialogFragment {
            val dialog = BilheteExtratoDialogFragment()
            val bundle = Bundle()
            bundle.putSerializable("extrato", extrato)
            dialog.arguments = bundle
            return dialog
        }
    }

    class Builder(private val activity: AppCompatActivity, val extrato: Impressao) {

        /**
         * Created once per Builder, so every setter and show act on this same fragment.
         */
        private val dialog: BilheteExtratoDialogFragment = newInstance(extrato)

        fun setOnCloseClickListener(onCloseClickListener: () -> Unit) = apply {
            dialog.onCloseClickListener = onCloseClickListener
        }

        fun setOnEmailClickListener(onEmailClickListener: () -> Unit) = apply {
            dialog.onEmailClickListener = onEmailClickListener
        }

        fun setOnPrintClickListener(onPrintClickListener: () -> Unit) = apply {
            dialog.onPrintClickListener = onPrintClickListener
        }

        fun show(): BilheteExtratoDialogFragment {
            // Adds the fragment under the tag "activity" and returns it so the caller can dismiss
            // it later.
            dialog.show(activity.supportFragmentManager, "activity")
            return dialog
        }
    }

    /**
     * Runs when the dialog is cancelled (close button, back press or touch outside), not when it
     * is dismissed.
     */
    override fun onCancel(dialog: DialogInterface?) {
        super.onCancel(dialog)
        onCloseClickListener?.invoke()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // Removes the title bar; this must happen before the dialog's content is set, which the
        // fragment does later when it attaches its view.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val root = inflater.inflate(R.layout.dialog_impressao_geral, container)

        // The cast throws if the argument is missing, so the fragment must be created through
        // newInstance.
        val extrato = arguments?.getSerializable("extrato") as Impressao
        val ivBilhete = root.find<ImageView>(R.id.iv_bilhete)
        val context = this.context!!
        // Scaling to the bitmap's own width and height keeps the size unchanged.
        val bitmap = extrato.buildTicket(context).build()
        ivBilhete.setImageBitmap(Bitmap.createScaledBitmap(bitmap, bitmap.width, bitmap.height, false))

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
            // Uses cancel rather than dismiss so that onCancel runs and reports the close.
            dialog!!.cancel()
        }
    }
}
