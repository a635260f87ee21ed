/*
 * Looks up a prize ticket and records its payment from a form with a terminal id, a game number
 * and a bet date, or from a scanned QR code. The form fields are padded into one key that goes to
 * PagamentoPresenter, and the presenter's answers arrive through the PagamentoContract.View
 * callbacks. Those callbacks switch between three panels: wrapper_form for input, wrapper_confirm
 * for a payable or already paid ticket, and wrapper_form_nao_encontrado for a message. The
 * presenter is built once in onCreate, attached and started in onViewCreated, and detached in
 * onDestroyView, so it outlives each view it drives.
 */
package com.app.revenda.ui.pagamento_premios

import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import com.app.revenda.R
import com.app.revenda.RevendaApplication
import com.app.revenda.data.remote.AuthModel
import com.app.revenda.ui.extrato.BilhetePagamentoDialogFragment
import com.app.revenda.ui.main.MainActivity
import com.app.revenda.utils.AuthHelper
import com.app.revenda.utils.DateTimeMaskUtils
import com.app.revenda.utils.LoaderHelper
import com.app.revenda.utils.extensions.formatMoney
import com.app.revenda.utils.extensions.requireView
import com.google.zxing.integration.android.IntentIntegrator

class PagamentoFragment : Fragment(), PagamentoContract.View {
    /**
     * Set in onCreate by casting the host activity, so this fragment only works inside
     * MainActivity; it also receives the QR callback and is passed to the loader and the ticket
     * dialog.
     */
    private lateinit var parentActivity: MainActivity

    /**
     * Created in onCreate from the application's api and printer; every view callback depends on
     * it being attached between onViewCreated and onDestroyView.
     */
    private lateinit var presenter: PagamentoPresenter

    private var progressDialog: ProgressDialog? = null

    /**
     * Null until onViewCreated creates it, so a showLoader call before that does nothing through
     * the safe calls.
     */
    private var loader: LoaderHelper? = null

    companion object {
        /**
         * The getter runs on every access, so each read returns a new, separate fragment.
         */
        val startInstance: PagamentoFragment
            get() = PagamentoFragment()
    }

    // Removes the mask separators from the typed date and pads it to 12 digits
    private fun dateField(dateField: String): String {
        // The result is padded but never cut: a value with 8 digits after stripping gets four '0's
        // appended, while one longer than 12 digits is kept whole.
        return dateField
                .replace("/", "")
                .replace(":", "")
                .replace(" ", "")
                .padEnd(12, '0')
    }

    /**
     * Builds the lookup key from the three form fields and asks the presenter to search for it.
     */
    private fun onClickBuscar(view: View) {

        // The return inside the inline apply leaves onClickBuscar itself when the field is empty;
        // the elvis return covers a missing view or text, because apply otherwise yields a
        // non-null length.
        requireView().findViewById<EditText>(R.id.ed_id_terminal)?.text?.length?.apply {
            if(this == 0) return
        } ?: return

        requireView().findViewById<EditText>(R.id.ed_numero_jogo)?.text?.length?.apply {
            if(this == 0) return
        } ?: return

        requireView().findViewById<EditText>(R.id.ed_dt_aposta)?.text?.length?.apply {
            if(this == 0) return
        } ?: return

        // A new search starts with the ordinary confirm buttons shown and the pix panel hidden,
        // undoing onClickPixPagamento.
        requireView().findViewById<LinearLayout>(R.id.ll_pix_confirmacao).visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.ll_botoes_confirmacao).visibility = View.VISIBLE

        // Terminal and game are left-padded with zeros, for example "42" becomes "000042" and "7"
        // becomes "00007", giving a 6+5+12 = 23 character key when no field overflows; longer
        // input is not shortened.
        val idTerminalOrigem = requireView().findViewById<EditText>(R.id.ed_id_terminal)?.text.toString().padStart(6, '0')
        val nrJogo = requireView().findViewById<EditText>(R.id.ed_numero_jogo)?.text.toString().padStart(5, '0')
        val dtAposta = dateField(requireView().findViewById<EditText>(R.id.ed_dt_aposta)?.text.toString())

        // The QR path sends the scanned text as the key unchanged, without this padding.
        presenter.buscar("$idTerminalOrigem$nrJogo$dtAposta")
    }

    /**
     * Used by both cancel buttons; it only switches panels, so the typed values remain for another
     * search.
     */
    private fun onClickCancelarPagamento(view: View) {
        requireView().findViewById<LinearLayout>(R.id.wrapper_form_nao_encontrado).visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.wrapper_confirm).visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.wrapper_form).visibility = View.VISIBLE
    }

    /**
     * Rebuilds the same key as onClickBuscar from the current field text, which showInfoBilhete
     * has overwritten with the presenter's parsed parts.
     */
    private fun onClickConfirmarPagamento(view: View) {
        requireView().findViewById<EditText>(R.id.ed_id_terminal)?.text?.length?.apply {
            if(this == 0) return
        } ?: return

        requireView().findViewById<EditText>(R.id.ed_numero_jogo)?.text?.length?.apply {
            if(this == 0) return
        } ?: return

        requireView().findViewById<EditText>(R.id.ed_dt_aposta)?.text?.length?.apply {
            if(this == 0) return
        } ?: return

        val idTerminalOrigem = requireView().findViewById<EditText>(R.id.ed_id_terminal)?.text.toString().padStart(6, '0')
        val nrJogo = requireView().findViewById<EditText>(R.id.ed_numero_jogo)?.text.toString().padStart(5, '0')
        val dtAposta = dateField(requireView().findViewById<EditText>(R.id.ed_dt_aposta)?.text.toString())

        // The same key is passed as both of the first two arguments of efetuarPagamento.
        val idJogo = "$idTerminalOrigem$nrJogo$dtAposta"
        // Both confirm buttons are disabled so a second tap cannot send a second payment. Only
        // showInfoBilhete and onViewCreated enable them again.
        requireView().findViewById<Button>(R.id.bt_confirmar).isEnabled = false
        requireView().findViewById<Button>(R.id.bt_baixar_premio_pix_confirmar).isEnabled = false
        // The spinner choice and pix key are read and sent for both confirm buttons, including the
        // plain one whose pix panel is hidden.
        val opcaoPagamento = requireView().findViewById<Spinner>(R.id.sp_pix_tipo).selectedItem.toString()
        val chavePix = requireView().findViewById<EditText>(R.id.ed_pix_chave).text.toString()
        presenter.efetuarPagamento(idJogo, idJogo, opcaoPagamento, chavePix)
    }


    /**
     * The callback is stored on the activity before the scan starts; the scanned text goes
     * straight to presenter.buscar and the second callback argument is ignored.
     */
    private fun onClickLerQRCode(view: View) {

        val scanIntegrator = IntentIntegrator(getActivity())
        parentActivity.onQrCodeResponse = { qrCode: String, _: String ->
            presenter.buscar(qrCode)
        }

        scanIntegrator.setCaptureActivity(CustomScannerActivity::class.java)
        scanIntegrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE)
        scanIntegrator.setPrompt("Direcione ao QR Code")
        scanIntegrator.setOrientationLocked(false)
        scanIntegrator.setBeepEnabled(true)
        scanIntegrator.initiateScan()
    }

    /**
     * Clears only the three key fields; the panels, buttons and pix key keep their state.
     */
    private fun onClickLimpar(view: View) {
        requireView().findViewById<EditText>(R.id.ed_id_terminal).setText("")
        requireView().findViewById<EditText>(R.id.ed_numero_jogo).setText("")
        requireView().findViewById<EditText>(R.id.ed_dt_aposta).setText("")
    }

    /**
     * Swaps the button row for the pix confirmation panel; onClickBuscar swaps them back.
     */
    private fun onClickPixPagamento(view: View) {
        requireView().findViewById<LinearLayout>(R.id.ll_pix_confirmacao).visibility = View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.ll_botoes_confirmacao).visibility = View.GONE
    }

    /**
     * Whatever requestCode or resultCode arrives, the "QR_CODE" extra is written into the terminal
     * field.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val qrCode = data?.getStringExtra("QR_CODE")
        requireView().findViewById<EditText>(R.id.ed_id_terminal).setText(qrCode)
    }

    /**
     * The presenter is built here rather than with the view, so it survives view recreation and is
     * only reattached.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        parentActivity = activity as MainActivity
        val application: RevendaApplication = parentActivity.application as RevendaApplication
        presenter = PagamentoPresenter(
                application.defaultApi,
                application.defaultPrinter
        )
    }

    /**
     * attachToRoot is false because the fragment manager adds the returned view to the container
     * itself.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_pagamento, container, false)
    }

    /**
     * Detaching here keeps the presenter from calling back into a destroyed view.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        presenter.detachView()
    }

    /**
     * Wires the buttons, resets the panels, then attaches and starts the presenter; start comes
     * after attachView so its results can reach this view.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The mask watcher formats the bet date as it is typed; dateField strips that mask again
        // before a key is built.
        requireView().findViewById<EditText>(R.id.ed_dt_aposta).addTextChangedListener(DateTimeMaskUtils.DateTimeTextWatcher.insert(requireView().findViewById<EditText>(R.id.ed_dt_aposta)))
        requireView().findViewById<Button>(R.id.bt_ler_qrcode).setOnClickListener { onClickLerQRCode(it) }
        requireView().findViewById<Button>(R.id.bt_limpar).setOnClickListener { onClickLimpar(it) }
        requireView().findViewById<Button>(R.id.bt_buscar).setOnClickListener { onClickBuscar(it) }
        requireView().findViewById<Button>(R.id.bt_cancelar).setOnClickListener { onClickCancelarPagamento(it) }
        requireView().findViewById<Button>(R.id.bt_confirmar).setOnClickListener { onClickConfirmarPagamento(it) }
        // Both confirm buttons share one handler, which disables both while a payment is sent.
        requireView().findViewById<Button>(R.id.bt_baixar_premio_pix_confirmar).setOnClickListener { onClickConfirmarPagamento((it)) }
        requireView().findViewById<Button>(R.id.bt_baixar_premio_pix).setOnClickListener { onClickPixPagamento(it) }
        requireView().findViewById<Button>(R.id.bt_cancelar_nao_encontrado).setOnClickListener { onClickCancelarPagamento(it) }

        // Each new view starts on the input form, for example after returning from the back stack.
        requireView().findViewById<LinearLayout>(R.id.wrapper_form_nao_encontrado).visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.wrapper_confirm).visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.wrapper_form).visibility = View.VISIBLE
        requireView().findViewById<Button>(R.id.bt_confirmar).isEnabled = true

        // The loader is tied to wrapper_form, the panel that holds the search buttons showLoader
        // locks.
        loader = LoaderHelper(parentActivity, requireView().findViewById<LinearLayout>(R.id.wrapper_form))
        presenter.attachView(this)
        presenter.start()
    }

    /**
     * Before showing the dialog, idAgenciaOriginal is overwritten with the unpadded text typed in
     * the terminal field.
     */
    override fun showBilhete(verificaPremioResponse: VerificaPremioResponse) {
        val idTerminalOrigem = requireView().findViewById<EditText>(R.id.ed_id_terminal).text.toString()
        verificaPremioResponse.idAgenciaOriginal = idTerminalOrigem

        BilhetePagamentoDialogFragment.Builder(
                parentActivity,
                verificaPremioResponse
        ).setOnCloseClickListener {
            // Closing the dialog returns to the input form with both result panels hidden.
            requireView().findViewById<LinearLayout>(R.id.wrapper_confirm).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.wrapper_form_nao_encontrado).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.wrapper_form).visibility = View.VISIBLE

        }.setOnEmailClickListener {
        }.setOnPrintClickListener {
            // Uses the stored auth id as the agency, or an empty string without one; context!!
            // requires the fragment to still be attached when print is tapped.
            val auth: AuthModel? = AuthHelper.getAuth(context!!)
            val idAgencia = auth?.id ?: ""
            presenter.printBilhete(
                context!!,
                idAgencia, requireView().findViewById<EditText>(R.id.ed_id_terminal)?.text.toString()
            )
        }.show()
    }

    /**
     * Chooses one of four layouts in order: no prize, already paid, not allowed to pay, payable;
     * each earlier case returns before the later checks.
     */
    override fun showInfoBilhete(bilhete: VerificaPremioResponse) {
        requireView().findViewById<LinearLayout>(R.id.wrapper_confirm).visibility = View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.wrapper_form).visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.wrapper_form_nao_encontrado).visibility = View.GONE


        // A prize of 0 or less shows ondeRecebeu as the message in the not-found panel instead of
        // the confirm panel.
        if(bilhete.valorPremio <= 0){
            requireView().findViewById<TextView>(R.id.msg_informacao).setText(bilhete.ondeRecebeu)
            requireView().findViewById<LinearLayout>(R.id.wrapper_confirm).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.wrapper_form_nao_encontrado).visibility = View.VISIBLE
            return
        }

        val auth: AuthModel? = AuthHelper.getAuth(context!!)
        val idAgencia = auth?.id

        // The fields get the presenter's parsed parts so a later confirm rebuilds the key from
        // them rather than from what was typed.
        requireView().findViewById<EditText>(R.id.ed_id_terminal).setText(presenter.idTerminalOrigem)
        requireView().findViewById<EditText>(R.id.ed_numero_jogo).setText(presenter.nrJogo)
        requireView().findViewById<EditText>(R.id.ed_dt_aposta).setText(presenter.dtAposta)

        val idTerminalOrigem: String = presenter.idTerminalOrigem
        val nrJogo: String = presenter.nrJogo
        val dataAposta: String = presenter.dtApostaFormatada

        requireView().findViewById<TextView>(R.id.tv_info_terminal).setText("Terminal: $idAgencia")
        requireView().findViewById<TextView>(R.id.tv_info_cliente).setText("Revendedor N\u00ba $idAgencia pr\u00eamio referente ao terminal: $idTerminalOrigem de numero de jogo $nrJogo data da aposta $dataAposta no valor de:")
        requireView().findViewById<TextView>(R.id.tv_valor_premio).setText(bilhete.valorPremio.formatMoney())
        requireView().findViewById<TextView>(R.id.tv_valor_premio_s).setText(bilhete.valorPremio.formatMoney())
        requireView().findViewById<TextView>(R.id.tv_idMovimento).setText(bilhete.idMovimento.toString())

        // An earlier paid ticket hid the client line and changed the header.
        requireView().findViewById<TextView>(R.id.tv_info_cliente).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.tv_cabecalho).setText("Confirma o pagamento do pr\u00eamio?")

        // An already paid ticket offers only the cancel button, relabelled "VOLTAR", with both pay
        // buttons hidden.
        if(bilhete.inRecebeu){
            requireView().findViewById<TextView>(R.id.tv_info_cliente).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.tv_cabecalho).setText("Esse bilherte j\u00e1 foi pago!!")
            requireView().findViewById<Button>(R.id.bt_cancelar).setText("VOLTAR")
            requireView().findViewById<Button>(R.id.bt_confirmar).visibility =  View.GONE
            requireView().findViewById<Button>(R.id.bt_baixar_premio_pix).visibility =  View.GONE
            requireView().findViewById<Button>(R.id.bt_confirmar).isEnabled = true
            return
        }

        // When paying is not allowed, both pay buttons are hidden and disabled and only "VOLTAR"
        // remains.
        if(!bilhete.inPermiteBaixar){
            requireView().findViewById<Button>(R.id.bt_cancelar).setText("VOLTAR")
            requireView().findViewById<Button>(R.id.bt_confirmar).visibility =  View.GONE
            requireView().findViewById<Button>(R.id.bt_confirmar).isEnabled = false
            requireView().findViewById<Button>(R.id.bt_baixar_premio_pix).visibility =  View.GONE
            requireView().findViewById<Button>(R.id.bt_baixar_premio_pix).isEnabled = false
            return
        }
            // A payable ticket restores every button, since an earlier result may have hidden
            // them, and re-enables the two confirm buttons that onClickConfirmarPagamento
            // disabled.
            requireView().findViewById<Button>(R.id.bt_cancelar).setText("N\u00e3o, cancelar pagamento.")
            requireView().findViewById<Button>(R.id.bt_confirmar).visibility =  View.VISIBLE
            requireView().findViewById<Button>(R.id.bt_confirmar).isEnabled = true
            requireView().findViewById<Button>(R.id.bt_baixar_premio_pix).visibility =  View.VISIBLE
            requireView().findViewById<Button>(R.id.bt_baixar_premio_pix).isEnabled = true
            requireView().findViewById<Button>(R.id.bt_baixar_premio_pix_confirmar).isEnabled = true
    }

    /**
     * Only the QR, clear and search buttons are locked through the loader; the confirm buttons are
     * handled by the payment handler and showInfoBilhete.
     */
    override fun showLoader(flag: Boolean, title: String?, message: String?) {
        if (flag) {
            loader?.enableOn(
                listOf(
                    requireView().findViewById<Button>(R.id.bt_ler_qrcode),
                    requireView().findViewById<Button>(R.id.bt_limpar),
                    requireView().findViewById<Button>(R.id.bt_buscar)
                ),
                message
            )
        } else {
            loader?.disableOn(
                listOf(
                    requireView().findViewById<Button>(R.id.bt_ler_qrcode),
                    requireView().findViewById<Button>(R.id.bt_limpar),
                    requireView().findViewById<Button>(R.id.bt_buscar)
                )
            )
        }
    }

    /**
     * Shown with the long duration using the current context.
     */
    override fun showToast(message: String) {
        Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
    }
}
