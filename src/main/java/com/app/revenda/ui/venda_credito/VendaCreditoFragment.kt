/*
 * Takes a credit sale amount and a customer cell phone, checks them, shows a confirmation panel,
 * then passes the sale to VendaCreditoPresenter and shows the ticket it returns. The screen
 * switches between wrapper_form and wrapper_confirm by visibility. The presenter is built in
 * onCreate, attached in onViewCreated and detached in onDestroyView, and it calls back through
 * showLoader, showAlert, showToast and showBilheteCredito. The amount and phone are read from the
 * fields again on every access, so the sale uses whatever the fields hold at the moment of the
 * click.
 */
package com.app.revenda.ui.venda_credito

import android.app.ProgressDialog
import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Toast

import com.app.revenda.R
import com.app.revenda.RevendaApplication
import com.app.revenda.data.models.BilheteVendaCredito
import com.app.revenda.ui.main.MainActivity
import com.app.revenda.utils.AuthHelper
import com.app.revenda.utils.CellPhoneUtils
import com.app.revenda.utils.LoaderHelper
import com.app.revenda.utils.MoneyTextWatcher
import com.app.revenda.utils.extensions.formatMoney
import kotlinx.android.synthetic.main.fragment_venda_credito.*

class VendaCreditoFragment : Fragment(), VendaCreditoContract.View {

    private var progressDialog: ProgressDialog? = null
    private lateinit var presenter: VendaCreditoPresenter
    private var loader: LoaderHelper? = null
    private lateinit var parentActivity: MainActivity

    // Shows the literal "PROBLEMA" when AuthHelper returns no auth or no id, so tv_info always
    // gets some text.
    private val agente get() = AuthHelper.getAuth(parentActivity)?.id ?: "PROBLEMA"

    // Strips the mask that the watcher adds in onViewCreated. It reads ed_celular each time, so it
    // only works while the view exists.
    private val cellPhone get() = CellPhoneUtils.CellPhoneTextWatcher.unmask(ed_celular.text.toString())

    // Strips the currency prefix, spaces and thousands dots and turns the decimal comma into a dot,
    // so "R$ 1.012,50" gives 1012.5. Empty or unparseable text gives 0F, which onVenderClick rejects.
    private val valor
        get() = ed_valor_credito.text.toString()
            .replace("[^0-9,]".toRegex(), "")
            .replace(",", ".")
            .toFloatOrNull() ?: 0F

    companion object {
        val startInstance: VendaCreditoFragment get() = VendaCreditoFragment()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Throws ClassCastException if the host is not a MainActivity.
        parentActivity = activity as MainActivity
        val app = parentActivity.application as RevendaApplication
        presenter = VendaCreditoPresenter(app.defaultApi, app.defaultPrinter)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_venda_credito, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Pairs with attachView in onViewCreated, so the presenter stops reaching views that have
        // been destroyed.
        presenter.detachView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Attaches before start(), so any callbacks made during start() reach this view.
        presenter.attachView(this)
        presenter.start()

        ed_valor_credito.addTextChangedListener(MoneyTextWatcher(ed_valor_credito))
        ed_celular.addTextChangedListener(CellPhoneUtils.CellPhoneTextWatcher.insert(ed_celular, "+## (##) #####-####"))

        bt_vender.setOnClickListener { onVenderClick(it) }
        bt_confirmar.setOnClickListener { onConfirmarVenda(it) }
        bt_cancelar.setOnClickListener { onCancelarVenda(it) }

        // The loader is created after start(). Any showLoader call made before this line finds
        // loader null and does nothing.
        loader = LoaderHelper(
            parentActivity,
            bt_confirmar.parent as ViewGroup
        )
    }

    override fun showAlert(title: String, message: String) {
        // context!! throws if the fragment is no longer attached.
        AlertDialog.Builder(context!!)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok) { dialog, _ -> dialog.dismiss() }
            .show()
    }

    override fun showBilheteCredito(bilheteCredito: BilheteVendaCredito) {
        // Clears both fields and goes back to the form before showing the ticket, so the next sale
        // starts empty. The dialog's print button calls presenter.printBilhete.
        ed_valor_credito.setText("")
        ed_celular.setText("")
        wrapper_form.visibility = View.VISIBLE
        wrapper_confirm.visibility = View.GONE
        BilheteVendaCreditoDialogFragment.Builder(parentActivity, bilheteCredito)
            .setOnPrintClickListener { presenter.printBilhete(parentActivity) }
            .show()
    }

    override fun showLoader(flag: Boolean, title: String?, message: String?) {
        if (flag) {
            loader?.enableOn(bt_confirmar, message)
        } else {
            loader?.disableOn(bt_confirmar)
        }
    }

    override fun showToast(message: String) {
        Toast.makeText(parentActivity, message, Toast.LENGTH_SHORT)
            .show()
    }


    private fun onVenderClick(button: View) {
        when {
            // The amount is checked first, so at most one field shows an error per click.
            valor == 0F -> ed_valor_credito.error = "Valor inválido!"
            !CellPhoneUtils.isValidCellPhone(cellPhone) -> ed_celular.error = "CELULAR inválido! +DDI (DDD) 9999-99999"
            else -> {
                // DADOS VALIDOS DEIXA IR
                tv_info.text = "AGENTE:" + agente + "\nCELULAR CLIENTE: " + cellPhone
                tv_valor_total.text = valor.formatMoney()
                wrapper_form.visibility = View.GONE
                wrapper_confirm.visibility = View.VISIBLE

                //ESCONDER TECLADO
                val view = activity?.currentFocus
                if (view != null) {
                    // Hides the keyboard only when some view has focus.
                    val imm = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(view.windowToken, 0)
                }
            }
        }
    }

    private fun onConfirmarVenda(view: View) {
        // Sends both the unmasked and the masked phone. The confirm panel stays visible while the
        // request runs.
        presenter.vender(valor, cellPhone, ed_celular.text.toString())
        wrapper_form.visibility = View.GONE
        wrapper_confirm.visibility = View.VISIBLE
    }

    private fun onCancelarVenda(view: View) {
        // Returns to the form and keeps the typed values, so the user can edit them and press
        // vender again.
        wrapper_form.visibility = View.VISIBLE
        wrapper_confirm.visibility = View.GONE
    }

}
