/*
 * Runs a settlement screen with two modes, chosen by radio buttons: cash, which sends credit and
 * expense amounts with a promoter ID and password to the presenter, and Pix, which asks the
 * presenter for a charge and shows it as a QR code with copy and verify buttons. onCreate builds
 * the presenter from the application's API and printer. onViewCreated wires the listeners and
 * loader, then attaches this view and starts the presenter. onDestroyView detaches it. The
 * remaining overrides are the contract methods the presenter reaches through the attached view.
 */
package com.app.revenda.ui.pre_acerto

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.v4.app.Fragment
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import com.app.revenda.R
import com.app.revenda.RevendaApplication
import com.app.revenda.data.models.Impressao
import com.app.revenda.data.models.PixModel
import com.app.revenda.ui.main.MainActivity
import com.app.revenda.utils.LoaderHelper
import com.app.revenda.utils.MoneyTextWatcher
import com.app.revenda.utils.SoundHelper
import com.app.revenda.utils.extensions.formatDecimal
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

import kotlinx.android.synthetic.main.fragment_pre_acerto.*

import net.glxn.qrgen.android.QRCode

class PreAcertoFragment : Fragment(), PreAcertoContract.View {

    companion object {
        val startInstance: PreAcertoFragment
            get() {
                return PreAcertoFragment()
            }
    }

    private lateinit var presenter: PreAcertoPresenter
    private lateinit var parentActivity: MainActivity
    private var loader: LoaderHelper? = null

    /**
     * Each invalid input sets an error on one field and stops there, so only the first failing
     * check is shown; the presenter is called only when all checks pass.
     */
    private fun onClickEnviar(view: View) {
        globalOnClick(view)

        val id_promotor = ed_id_promotor.text.toString()
        val senha = ed_senha.text.toString()

        // Parses masked currency text, for example "R$ 1.234,56" becomes "1.234,56", then
        // "1234,56", then "1234.56", and finally 1234.56. The regex also strips non-breaking
        // spaces. Text that still fails to parse counts as 0.
        val valor_credito =
            (ed_valor_credito.text.toString()).replace("R$ ", "").replace(".", "").replace(",", ".")
                .replace("[\\s\\u00A0]".toRegex(), "").toFloatOrNull() ?: 0f

        val valor_despesa =
            (ed_valor_despesa.text.toString()).replace("R$ ", "").replace(".", "").replace(",", ".")
                .replace("[\\s\\u00A0]".toRegex(), "").toFloatOrNull() ?: 0f

        // An entry counts as invalid only when both amounts are zero, so a credit alone or an
        // expense alone is accepted.
        if (valor_credito == 0f && valor_despesa == 0f) ed_valor_credito.error =
            "Valor inválido!"
        else if (senha.isEmpty()) ed_senha.error = "Preencha uma senha!"
        else if (id_promotor.isEmpty()) ed_id_promotor.error =
            "Informe o ID do Promotor!"
        else {

            presenter.enviarPreAcertoDinheiro(
                valor = valor_credito,
                valorDespesa = valor_despesa,
                idPromotor = id_promotor,
                senha = senha
            )
        }
    }

    private fun onClickGerarPix(view: View) {
       if(ed_valor_pix.text.isNullOrEmpty()){
           showToast("Informe o valor do pix!")
            return
        }
        // Keeps only the digits and reads them as cents, so "R$ 12,50" becomes "1250" and then
        // 12.5.
        val valor =ed_valor_pix.text.replace("[^0-9]".toRegex(),"").toFloat()/100f
        if(valor<5){
            showToast("Valor minímo R$ 5,00")
            return
        }
        // The copy and verify listeners are set again after each generated charge, replacing the
        // earlier ones, so both buttons always act on the latest pixData.
        presenter.gerarPix(valorBoleto=valor){ pixData ->
            showPix(pixData)
            bt_copiar_pix.setOnClickListener {
                val clipboard = context?.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                val clip = ClipData.newPlainText("label", pixData.pixCod)
                clipboard.setPrimaryClip(clip)
                showToast("Copiado...")
            }
            bt_verificar_pix.setOnClickListener {
                // The callback receives whether the payment is confirmed. If it is, the QR
                // container is hidden and an alert is shown. If it is not, the charge id appears
                // in a toast.
                presenter.verificarPagamentoPix(pixData.id){
                  if(it){
                      iv_pix_container.visibility=View.GONE
                      showAlert("Sucesso","Pagamento realizado com sucesso!")
                  }
                  else
                      showToast("Pagamento não confirmado! ${pixData.id}")
                }

            }
        }

    }

    private fun setupView() {
        // Listeners
        fun listeners() {
            ed_valor_credito.addTextChangedListener(MoneyTextWatcher(ed_valor_credito))
            ed_valor_despesa.addTextChangedListener(MoneyTextWatcher(ed_valor_despesa))
            ed_valor_pix.addTextChangedListener(MoneyTextWatcher(ed_valor_pix))
            bt_gerar_pix.setOnClickListener(::onClickGerarPix)
            bt_enviar.setOnClickListener(::onClickEnviar)

            bt_voltar.setOnClickListener {
                globalOnClick(it)
               activity?.supportFragmentManager?.popBackStackImmediate()
            }
            // The two radio listeners are exact opposites: cash shows its layout and divider and
            // hides the Pix layout, and Pix does the reverse.
            rb_dinheiro.setOnClickListener {
                ll_dinheiro.visibility=View.VISIBLE
                view_dinheiro.visibility=View.VISIBLE
                ll_pix.visibility=View.GONE
            }
            rb_pix.setOnClickListener {
                ll_dinheiro.visibility=View.GONE
                view_dinheiro.visibility=View.GONE
                ll_pix.visibility=View.VISIBLE
            }
        }

        fun loaders() {
            // The loader is attached to bt_enviar's parent, so the layout must keep that button
            // inside a ViewGroup. It runs after inflation because it uses synthetic view
            // references.
            loader = LoaderHelper(parentActivity, bt_enviar.parent as ViewGroup)
        }

        listeners()
        loaders()
    }

    fun globalOnClick(view: View? = null) {
        // context!! throws if the fragment is detached when a click sound plays.
        SoundHelper.playSound(context!!)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast fails with ClassCastException unless the host activity is a MainActivity.
        parentActivity = activity as MainActivity
        presenter = PreAcertoPresenter(
            apiService = (parentActivity.application as RevendaApplication).defaultApi,
            printer = (parentActivity.application as RevendaApplication).defaultPrinter
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_pre_acerto, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        presenter.detachView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // setupView runs before attachView and start. Until it runs, loader is null and showLoader
        // does nothing.
        setupView()
        presenter.attachView(this)
        presenter.start()
    }

    override fun clearForm() {
        ed_valor_credito.setText("0")
        ed_valor_despesa.setText("0")
        ed_id_promotor.setText("")
        ed_senha.setText("")
    }

    override fun showComprovante(impressao: Impressao) {
        // The first print is posted to the main looper, so it runs after this method returns and
        // the dialog is already shown.
        Handler(Looper.getMainLooper()).post {
            presenter.printComprovante(context!!)
        }
        // count starts at 1, so the first reprint labels the receipt "2a Via" and the next "3a
        // Via". The label is written into the fourth entry of impressao.lines before each reprint.
        var count = 1
        PreAcertoDialogFragment.Builder(parentActivity, impressao)
            .setOnCloseClickListener { }
            .setOnEmailClickListener { }
            .setOnPrintClickListener {
                impressao.lines!![3].text = "${++count}a Via"
                presenter.printComprovante(context!!)
            }
            .show()
    }

    override fun showSaldoAtual(value: Float) {
        tv_saldo_atual.text = "Saldo Atual:R$ " + value.formatDecimal()
    }

    override fun showLoader(flag: Boolean, title: String?, message: String?) {
        // The loader always targets bt_enviar, and title is ignored.
        if (flag) loader?.enableOn(bt_enviar, message) else loader?.disableOn(bt_enviar)
    }

    override fun showAlert(title: String, message: String) {
        AlertDialog.Builder(parentActivity)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok) { dialog, _ ->
                dialog.dismiss()
            }
            .show()
    }

    override fun showToast(message: String) {
        Toast.makeText(parentActivity, message, Toast.LENGTH_LONG).show()
    }

    fun showPix(pix:PixModel) {
        try {
            iv_pix_container.visibility=View.VISIBLE
            tv_pix.text = pix.id
            // The code is drawn as a 250×250 bitmap with error-correction level Q. Any exception
            // during generation is shown as a toast instead of being thrown.
            iv_pix.setImageBitmap(
                QRCode.from(pix.pixCod)
                    .withSize(250,250)
                    .withErrorCorrection(ErrorCorrectionLevel.Q)
                    .bitmap()
            )

        } catch (e: Exception) {
            showToast(e.message ?: "Erro ao gerar QRCode")
        }
    }

}
