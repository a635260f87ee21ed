/*
 * Shows a pre-settlement receipt, rendered as a bitmap, in a dialog with no title bar. It offers
 * email, print and close buttons. The receipt travels in the fragment arguments. The button
 * actions are plain lambda fields that Builder sets before show() adds the fragment. Closing with
 * the button or by cancelling the dialog both run the close lambda through onCancel.
 */
package com.app.revenda.ui.pre_acerto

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

class PreAcertoDialogFragment : DialogFragment() {
    companion object {
        /**
         * The receipt is stored under the key "extrato", and onCreateView reads it back from that
         * key. Impressao must therefore be Serializable to compile here.
         */
        fun newInstance(extrato: Impressao): PreAcertoDialogFragment {
            val fragment = PreAcertoDialogFragment()
            val args = Bundle()
            args.putSerializable("extrato", extrato)
            fragment.arguments = args
            return fragment
        }
    }

    var onCloseClickListener: (() -> Unit)? = null
    var onEmailClickListener: (() -> Unit)? = null
    var onPrintClickListener: (() -> Unit)? = null

    /**
     * bt_close calls dialog.cancel(), which ends up here. So the close lambda runs once whether
     * the user taps the button, presses back or touches outside the dialog.
     */
    override fun onCancel(dialog: DialogInterface?) {
        super.onCancel(dialog)
        onCloseClickListener?.invoke()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // Drops the dialog title bar. This is done on the Dialog before any content view is
        // attached.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        return dialog
    }
    
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.dialog_impressao_geral, container)
        val extrato = (arguments?.getSerializable("extrato") as Impressao)
        view.find<ImageView>(R.id.iv_bilhete).apply {
            // Needs the fragment to be attached, because context!! throws otherwise. The ticket is
            // drawn for that context.
            var bitmap = extrato.buildTicket(this@PreAcertoDialogFragment.context!!).build()
            // Caps the height at 2048 px and keeps the width. For example, 384x3000 becomes
            // 384x2048, so a long ticket is squeezed vertically, not cropped. Shorter tickets keep
            // their size.
            val height = minOf(bitmap.height, 2048)
            bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.width, height, false)
            setImageBitmap(bitmap)
        }

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // These lookups use the view returned by onCreateView. The button IDs must therefore exist
        // in dialog_impressao_geral.
        this.view!!.findViewById<ImageButton>(R.id.bt_email).setOnClickListener {
            onEmailClickListener?.invoke()
        }
        this.view!!.findViewById<ImageButton>(R.id.bt_print).setOnClickListener {
            onPrintClickListener?.invoke()
        }
        this.view!!.findViewById<ImageButton>(R.id.bt_close).setOnClickListener {
            dialog!!.cancel()
        }
    }

    /**
     * The fragment is created as soon as the Builder is. Each setter changes that same instance,
     * so listeners must be set before show().
     */
    class Builder(
        private val activity: AppCompatActivity,
        val extrato: Impressao,
    ) {
        private val dialog: PreAcertoDialogFragment = newInstance(extrato)

        fun setOnCloseClickListener(onCloseClickListener: () -> Unit): Builder {
            dialog.onCloseClickListener = onCloseClickListener
            return this
        }

        fun setOnEmailClickListener(onEmailClickListener: () -> Unit): Builder {
            dialog.onEmailClickListener = onEmailClickListener
            return this
        }

        fun setOnPrintClickListener(onPrintClickListener: () -> Unit): Builder {
            dialog.onPrintClickListener = onPrintClickListener
            return this
        }

        fun show(): PreAcertoDialogFragment {
            // Shows the dialog with the fixed tag "activity" in the activity's support
            // FragmentManager.
            dialog.show(activity.supportFragmentManager, "activity")
            return dialog
        }
    }
}
