/*
 * Shows an Impressao as a rendered ticket image in a dialog with no title bar, with email, print
 * and close buttons. Builder creates the fragment through newInstance, attaches the callbacks and
 * shows it. onCreateView reads the Impressao back from the arguments and draws it. Button clicks
 * call the matching callback, and every cancel reaches onCloseClickListener through onCancel.
 */
package com.app.revenda.ui.resultados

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

class ResultadosDialogFragment : DialogFragment() {

    var onPrintClickListener: (() -> Unit)? = null
    var onEmailClickListener: (() -> Unit)? = null
    var onCloseClickListener: (() -> Unit)? = null

    companion object {
        /**
         * The Impressao is passed through the arguments Bundle under the key "resposta", so
         * Impressao must be Serializable. onCreateView reads it back with the same key.
         */
        fun newInstance(resposta: Impressao): ResultadosDialogFragment {
            val dialog = ResultadosDialogFragment()
            val args = Bundle()
            args.putSerializable("resposta", resposta)
            dialog.arguments = args
            return dialog
        }
    }

    class Builder(private val activity: AppCompatActivity, val resposta: Impressao ) {
        /**
         * The fragment is created up front, so each setter writes its callback straight onto the
         * instance that show() later displays.
         */
        private val dialog: ResultadosDialogFragment = newInstance(resposta)
        fun setOnCloseClickListener(onCloseClickListener: () -> Unit): Builder = apply {
            dialog.onCloseClickListener = onCloseClickListener
        }
        fun setOnEmailClickListener(onEmailClickListener: () -> Unit): Builder = apply {
            dialog.onEmailClickListener = onEmailClickListener
        }
        fun setOnPrintClickListener(onPrintClickListener: () -> Unit): Builder = apply {
            dialog.onPrintClickListener = onPrintClickListener
        }
        fun show(): ResultadosDialogFragment {
            dialog.show(activity.supportFragmentManager, "activity")
            return dialog
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // The title feature has to be requested before the dialog's content is set, which is why
        // it is done here rather than in onCreateView.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.dialog_impressao_geral, container)
        // The cast throws if the "resposta" argument is missing, so the fragment must be created
        // through newInstance or Builder.
        val resposta = arguments?.getSerializable("resposta") as Impressao
        val ivTicket = view.find<ImageView>(R.id.iv_bilhete)
        // The non-null assertion throws if the fragment is not attached to a context when the view
        // is built.
        val bilheteImage = resposta.buildTicket(context!!).build()
        // Cap the ticket height before scaling it into the ImageView
        val height = minOf(bilheteImage.height, 2048)
        // Only the height is capped and the width is kept, so tall tickets are squashed rather
        // than cropped. For example, a 384x3000 bitmap becomes 384x2048. A false filter means no
        // bilinear smoothing is applied.
        ivTicket.setImageBitmap(Bitmap.createScaledBitmap(bilheteImage, bilheteImage.width, height, false))
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<ImageButton>(R.id.bt_email).setOnClickListener { onEmailClickListener?.invoke() }
        view.findViewById<ImageButton>(R.id.bt_print).setOnClickListener { onPrintClickListener?.invoke() }
        // cancel() rather than dismiss() is used, so onCancel runs and the close callback fires.
        view.findViewById<ImageButton>(R.id.bt_close).setOnClickListener { dialog.cancel() }
    }

    override fun onCancel(dialog: DialogInterface?) {
        super.onCancel(dialog)
        // Back presses and outside touches also cancel the dialog, so the close callback fires for
        // those as well.
        onCloseClickListener?.invoke()
    }
}
