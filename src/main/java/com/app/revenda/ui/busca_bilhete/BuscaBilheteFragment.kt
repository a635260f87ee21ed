/*
 * Screen for looking up a sold ticket, either from a typed terminal, date and game number or from
 * a scanned QR code. Button taps play a sound and hand the work to BuscaBilhetePresenter. The
 * presenter calls back through the view methods to toggle the loader on the search button, show
 * toasts, or push the listing fragment onto MainActivity. The presenter is built in onCreate,
 * attached and started in onViewCreated once the loader exists, and detached in onDestroyView so
 * that later API responses do not reach a destroyed view.
 */
package com.app.revenda.ui.busca_bilhete

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast

import com.app.revenda.R
import com.app.revenda.RevendaApplication
import com.app.revenda.data.models.BuscaBilhete
import com.app.revenda.ui.jogos.JogosFragment
import com.app.revenda.ui.jogos.jogo_listagens.JogoListagensFragment
import com.app.revenda.ui.main.MainActivity
import com.app.revenda.ui.pagamento_premios.CustomScannerActivity
import com.app.revenda.utils.DateTimeMaskUtils
import com.app.revenda.utils.LoaderHelper
import com.app.revenda.utils.SoundHelper
import com.google.zxing.integration.android.IntentIntegrator

class BuscaBilheteFragment : Fragment(), BuscaBilheteContract.View {

    private lateinit var presenter : BuscaBilhetePresenter

    private fun onClickLerQRCode(view: View) {
        val scanner = IntentIntegrator(activity)
        // Registered before the scan starts, so the activity can hand the scanned payload to
        // presenter.buscarQR, which parses it and runs the same search as the button.
        parentActivity.onQrCodeResponse = presenter::buscarQR
        scanner.setCaptureActivity(CustomScannerActivity::class.java)
        scanner.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE)
        scanner.setPrompt("Direcione ao QR Code")
        scanner.setOrientationLocked(false)
        scanner.setBeepEnabled(true)
        scanner.initiateScan()
    }

    override lateinit var parentActivity : MainActivity
    override fun chamaListagemComBilhete(bilhetes: BuscaBilhete) {
        // The found tickets are set on the listing fragment before it is pushed, so it holds them
        // when shown.
        var jogoListagens = JogoListagensFragment.startInstance
        jogoListagens.buscaBilhete = bilhetes
        parentActivity.pushFragment(jogoListagens)
    }

    fun chamaTelaInicial(){
        val fragment = JogosFragment.startInstance
        parentActivity.pushFragment(fragment)
    }

    fun globalOnClick(view: View ? = null){
        // Plays the click sound for each button tap; context!! requires the fragment to be
        // attached.
        SoundHelper.playSound(context!!)
    }

    private var loader: LoaderHelper? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast ties this fragment to MainActivity, and any other host activity throws
        // ClassCastException. The application's shared API and printer are handed to the
        // presenter.
        parentActivity = activity as MainActivity
        val app = (parentActivity.application as RevendaApplication)
        // The presenter is created once per fragment instance and attached to each view it gets.
        presenter = BuscaBilhetePresenter(app.defaultApi, app.defaultPrinter)
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_busca_bilhete, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // With the view cleared, pending search callbacks become no-ops, because the presenter
        // reaches the view only through safe calls.
        presenter.detachView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Applies the date mask to the date field as the user types, so the text later sent to the
        // presenter follows the mask's format.
        this.view!!.findViewById<EditText>(R.id.ed_data).addTextChangedListener(DateTimeMaskUtils.DateTimeTextWatcher.insert(this.view!!.findViewById<EditText>(R.id.ed_data)))

        // The fields are read as raw text at tap time, so an empty field is sent as an empty
        // string.
        this.view!!.findViewById<Button>(R.id.bt_buscar).setOnClickListener{
            globalOnClick(it)
            val terminal = this.view!!.findViewById<EditText>(R.id.ed_terminal).text.toString()
            val data = this.view!!.findViewById<EditText>(R.id.ed_data).text.toString()
            val nrJogo = this.view!!.findViewById<EditText>(R.id.ed_nr_jogo).text.toString()
            presenter.buscar(terminal, data, nrJogo)
        }
        this.view!!.findViewById<Button>(R.id.bt_voltar).setOnClickListener {
            globalOnClick(it)
            chamaTelaInicial()
        }

        // The method reference fits the click listener's single View parameter.
        this.view!!.findViewById<Button>(R.id.bt_ler_qrcode_busca).setOnClickListener ( this::onClickLerQRCode )


        // The loader needs the inflated layout, so it is built here rather than in onCreate. Until
        // then showLoader does nothing because loader is null.
        loader = LoaderHelper(
                context = parentActivity,
                parent = this.view!!.findViewById<LinearLayout>(R.id.ll_Buscabilhete)
        )

        // Attaching after the listeners and loader are set up means presenter callbacks find a
        // ready view.
        presenter.attachView(this)
        presenter.start()
    }

    companion object {
        /**
         * A getter, so each read creates a new fragment.
         */
        val startInstance: BuscaBilheteFragment get() = BuscaBilheteFragment()
    }

    override fun showLoader(showLoader: Boolean, title: String?, message: String?) {
        // Only the search button is disabled while loading, which blocks repeat searches. The
        // message is passed to the loader; the title is not.
        if(showLoader){
            loader?.enableOn(
                    listOf(
                            view!!.findViewById<Button>(R.id.bt_buscar)
                    ),
                    message
            )
        }else{
            loader?.disableOn(
                    listOf(
                            view!!.findViewById<Button>(R.id.bt_buscar)
                    )
            )
        }
    }

    override fun showToast(message: String) {
        Toast.makeText(parentActivity, message, Toast.LENGTH_SHORT).show()
    }
}
