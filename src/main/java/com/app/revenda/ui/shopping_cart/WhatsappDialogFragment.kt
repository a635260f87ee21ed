/*
 * Shows a dialog where the user enters a cell phone number and sends it through one of two
 * buttons. The chosen button is passed to a callback as "Enviar" or "Contato". The Builder creates
 * the fragment, stores the callback and shows it with the activity's support fragment manager.
 * onCreateView inflates the layout, finds its widgets through the holder and connects their
 * listeners.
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
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton

import com.app.revenda.R
import com.app.revenda.utils.CellPhoneUtils

class WhatsappDialogFragment : DialogFragment() {

  /**
   * When this is null, both send buttons do nothing. It is read at click time, so a value set
   * after show() still applies.
   */
  var onSendClickListener: ((celular: String, tipo: String) -> Unit)? = null

  override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
    val dialog = super.onCreateDialog(savedInstanceState)
    // Removes the title bar; this is done before the dialog is returned for display.
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
    return dialog
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    val dialog_view = inflater.inflate(R.layout.dialog_whatsapp, container)!!
    val holder = WhatsappHolder(dialog_view)

    // The callback gets the field's text as it is displayed, after any changes made by this
    // watcher.
    holder.ed_celular.addTextChangedListener(CellPhoneUtils.CellPhoneTextWatcher.insert(holder.ed_celular))

    holder.bt_enviar.setOnClickListener {
      onSendClickListener?.let {
        it(holder.ed_celular.text.toString(), "Enviar")
      }
    }

    holder.bt_enviar_contato.setOnClickListener {
      onSendClickListener?.let {
        it(holder.ed_celular.text.toString(), "Contato")
      }
    }

    holder.bt_close.setOnClickListener {
      // Cancelling the dialog triggers onCancel and closes it without calling the callback.
      dialog.cancel()
    }

    return dialog_view
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
  }

  override fun onCancel(dialog: DialogInterface?) {
    super.onCancel(dialog)
  }

  class WhatsappHolder(view: View) {
    /**
     * Each cast throws if the layout lacks that id or uses a different widget type.
     */
    var ed_celular = view.findViewById<View>(R.id.ed_celular) as EditText
    var bt_enviar = view.findViewById<View>(R.id.bt_enviar) as Button
    var bt_enviar_contato = view.findViewById<View>(R.id.bt_enviar_contato) as Button
    var bt_close = view.findViewById<View>(R.id.bt_close) as ImageButton
  }

  class Builder(private val activity: AppCompatActivity){
    /**
     * Each Builder holds a single fragment, and show() returns that same instance.
     */
    private val dialog: WhatsappDialogFragment = newInstance()
    fun setOnSendClickListener(onSendClickListener: (celular: String, tipo: String) -> Unit): Builder{
      dialog.onSendClickListener = onSendClickListener
      return this
    }
    fun show(): WhatsappDialogFragment{
      val fm = activity.supportFragmentManager
      dialog.show(fm, "activity")
      return dialog
    }
  }


  companion object {
    fun newInstance(): WhatsappDialogFragment {
      return WhatsappDialogFragment()
    }
  }
}
