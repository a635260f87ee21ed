/*
 * Shows the current bet cart in a list, keeps the header and footer count and total in sync with
 * it, and hands finalizing, printing and sharing to a ShopCartPresenter. onCreate takes
 * parentActivity, aposta and the presenter and tries to bring up the Bluetooth printer.
 * onViewCreated then builds the views before attaching and starting the presenter, and
 * onDestroyView detaches it again. The presenter reports back through the ShopCartContract.View
 * methods: showLoader, showBilheteDialog, showAlert, clear, close and chamarSplashParaAtualizar.
 * The edit and repeat actions from the adapter copy the ticket's selections into parentActivity
 * and push another game fragment.
 */
package com.app.revenda.ui.shopping_cart

import android.app.AlertDialog
import android.content.Context
import android.content.res.ColorStateList
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.design.widget.Snackbar
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import android.content.Intent

import com.app.revenda.R
import com.app.revenda.RevendaApplication
import com.app.revenda.data.models.ApostaUnico
import com.app.revenda.data.models.ApostaUnico.BilheteUnico
import com.app.revenda.data.models.ApostaUnico.PalpiteUnico
import com.app.revenda.data.models.CreditoOperacao
import com.app.revenda.data.models.RespostaUnico
import com.app.revenda.printer.BluetoothPrinter
import com.app.revenda.ui.jogos.TermosDeUsoDialogFragment
import com.app.revenda.ui.jogos.jogo_listagens.JogoListagensFragment
import com.app.revenda.ui.jogos.jogoteclado.JogoGridFragment
import com.app.revenda.ui.jogos.jogoteclado.JogoTecladoFragment
import com.app.revenda.ui.main.MainActivity
import com.app.revenda.ui.splash.SplashActivity
import com.app.revenda.utils.AppConfigHelper
import com.app.revenda.utils.colorStateListFrom
import com.app.revenda.utils.ConfigUtils
import com.app.revenda.utils.LoaderHelper
import com.app.revenda.utils.LocationHelper
import com.app.revenda.utils.SoundHelper
import com.app.revenda.utils.extensions.dateParse
import com.app.revenda.utils.extensions.formatDecimal

class ShopCartFragment : Fragment(), ShopCartContract.View {

    private lateinit var adapter: CartRecyclerViewAdapter
    /**
     * Taken from parentActivity.apostaUnico in onCreate; the many !! uses below throw if any of
     * them runs before that.
     */
    var aposta: ApostaUnico? = null
    /**
     * Stays null until bindListeners runs, so showLoader calls made earlier do nothing because of
     * the safe call.
     */
    private var loader: LoaderHelper? = null
    override lateinit var parentActivity: MainActivity
    private lateinit var presenter: ShopCartPresenter
    val selected_colorstatelist_button: ColorStateList? by colorStateListFrom(R.color.selected_background_bt_tradicional)

    /**
     * Only reaches the presenter when no print is running, so a new bet cannot start while a
     * ticket is still printing.
     */
    private fun apostar(cpf: String) {

        if (parentActivity.jaEstaImprimindo) {
            showToast("Aguarde finalizar a impressão!")

        } else {
            presenter.apostar(cpf, aposta!!, parentActivity.idRegiao, parentActivity.idTerminal)
        }

    }

    private fun bindListeners() {
        // view!! requires the layout to exist; this is only called from setupViews inside
        // onViewCreated.
        val btFinalizarAposta = view!!.findViewById<Button>(R.id.bt_finalizar_aposta)
        btFinalizarAposta.setOnClickListener {
            globalOnClick(it)
            // An empty cart makes the button play its sound and do nothing else.
            if (aposta!!.getSize() > 0) showTermosDeUsoDialog(aposta!!.valorTotal)
        }

        val btLimpar = view!!.findViewById<Button>(R.id.bt_limpar)
        btLimpar.setOnClickListener {
            globalOnClick(it)
            AlertDialog.Builder(activity)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle("Aviso")
                .setMessage("Tem certeza que deseja limpar o carrinho?")
                .setPositiveButton(android.R.string.ok) { _, _ ->
                    clear()
                    // Clears first so the totals and adapter are empty, then leaves this screen.
                    activity?.supportFragmentManager?.popBackStackImmediate()
                }
                .setNegativeButton(android.R.string.cancel, null)
                .show()
        }

        val btVoltar = view!!.findViewById<Button>(R.id.bt_voltar)
        btVoltar.setOnClickListener {
            globalOnClick(it)
            activity?.supportFragmentManager?.popBackStackImmediate() }

        val btFinalizarApostaBottom = view!!.findViewById<Button>(R.id.bt_finalizar_aposta_bottom)
        btFinalizarApostaBottom.setOnClickListener {
            globalOnClick(it)
            if (aposta!!.getSize() > 0) showTermosDeUsoDialog(aposta!!.valorTotal)
        }

        // The loader is attached to the parent layout of the bottom finalize button; showLoader
        // later toggles both finalize buttons through it.
        loader = LoaderHelper(parentActivity, view!!.findViewById<Button>(R.id.bt_finalizar_aposta_bottom).parent as ViewGroup)
    }

    fun globalOnClick(view: View? = null) {
        // context!! throws if the fragment is detached when a click or callback arrives.
        SoundHelper.playSound(context!!)
    }

    private fun setupViews() {
        val rv_bets = view!!.findViewById<RecyclerView>(R.id.rv_bets)
        rv_bets.layoutManager = LinearLayoutManager(parentActivity)
        rv_bets.isNestedScrollingEnabled = true
        rv_bets.setHasFixedSize(true)

        // The adapter reads and changes the same aposta object this fragment holds, and its update
        // listener refreshes the totals after each change.
        adapter = CartRecyclerViewAdapter(parentActivity, aposta!!)
        // Called once before the listener is set so the header and footer show the initial values.
        updateTotais()
        adapter.setOnUpdateListener {
            updateTotais()
        }
        adapter.setOnEditListener { jogo, bilhete ->
            chamaTecladoComBilhete(jogo, bilhete)
        }
        adapter.setOnRepeatListener { jogo, bilhete ->
            chamaListagemComBilhete(jogo, bilhete)
        }
        rv_bets.adapter = adapter

        bindListeners()
    }

    private fun updateTotais() {
        // With aposta null, getSize() on a safe call yields null and toString() turns it into the
        // text "null".
        view!!.findViewById<TextView>(R.id.tv_footer_qtd)
            .text = aposta?.getSize().toString()
        view!!.findViewById<TextView>(R.id.tv_footer_valor_total)
            .text = aposta?.valorTotal?.formatDecimal()

        view!!.findViewById<TextView>(R.id.tv_head_qtd)
            .text = aposta?.getSize().toString()
        view!!.findViewById<TextView>(R.id.tv_head_valor_total)
            .text = aposta?.valorTotal?.formatDecimal()
    }

    fun chamaListagemComBilhete(palpite: PalpiteUnico?, bilhete: BilheteUnico) {
        val fragment = JogoListagensFragment.startInstance
        fragment.bilhete = bilhete
        fragment.palpite = palpite

        parentActivity.pushFragment(fragment)
    }

    fun chamaTecladoComBilhete(jogo: PalpiteUnico, bilhete: BilheteUnico) {
        val bundle = Bundle()
        bundle.putStringArray("palpites", jogo.numeros.toTypedArray())
        // Without idProgramaRP15 the keyboard gets the per-number value, for example a total of
        // 10.0 over 4 numbers gives 2.5; with it the whole total is passed.
        bundle.putDouble("valor", if (!parentActivity.idProgramaRP15) (jogo.valorTotal / jogo.numeros.size) else (jogo.valorTotal))
        bundle.putBoolean("dividir", jogo.operacao == CreditoOperacao.Dividir)

        // The scheduled date of the ticket is parsed with the day/month/year pattern before the
        // editor opens.
        parentActivity.dataAposta = bilhete.dataApostaAgendamento.dateParse("dd/MM/yyyy")

        // loteria!! throws when the ticket has no lottery; the multiple-selection lists are set to
        // that single value.
        parentActivity.loteriaSelected = bilhete.loteria!!
        parentActivity.loteriaMultipleSelected = listOf(bilhete.loteria!!)
        parentActivity.premioSelected = jogo.premios
        parentActivity.modalidadeSelected = jogo.modalidade
        parentActivity.modalidadeMultipleSelected = listOf(jogo.modalidade)
        parentActivity.modalidadeSelected!!.produto = jogo.produto

        // tipoTeclado 2 or 3 opens the grid editor, while any other value, including a null
        // produto, opens the keypad editor; both get the game and ticket to edit.
        val fragment: Fragment = when {
            jogo.modalidade.produto?.tipoTeclado == 2
                    || jogo.modalidade.produto?.tipoTeclado == 3 ->
                        JogoGridFragment.startInstance.also {
                            it.edicaoPalpite = jogo
                            it.edicaoBilhete = bilhete
                        }
            else -> JogoTecladoFragment.startInstance.also {
                it.edicaoPalpite = jogo
                it.edicaoBilhete = bilhete
            }
        }

        // The bundle built above carries the numbers, value and division flag to the editor.
        fragment.arguments = bundle
        parentActivity.pushFragment(fragment)
    }

    /**
     * Restarts through the splash screen with FORCE_UPDATE set and then closes the main activity.
     */
    override fun chamarSplashParaAtualizar() {
        val intent = Intent(parentActivity, SplashActivity::class.java)
        intent.putExtra("FORCE_UPDATE", true)
        startActivity(intent)
        parentActivity.closeMainActivity()
    }

    override fun clear() {
        adapter.clearCarrinho()
        updateTotais()
    }

    override fun close() {
        activity?.supportFragmentManager?.popBackStackImmediate()
    }

    override fun connectBluetoothPrinter() {
        // The result may arrive off the main thread, which is why onBTPrinterResult posts its UI
        // work to the main looper.
        BluetoothPrinter.connectDeviceByMAC(ConfigUtils.getBluetoothPrinterMAC(parentActivity)) { b -> this.onBTPrinterResult(b) }
    }

    override val apostaUnico: ApostaUnico
        get() = aposta!!

    fun onBTPrinterResult(b: Boolean) {
        val handler = Handler(Looper.getMainLooper())
        handler.post {
            if (b) {
                showToast("Impressora BT conectada com sucesso")
            } else {
                // No snackbar is shown once the view is gone; its retry action calls
                // connectBluetoothPrinter again, and setDuration(30000) replaces LENGTH_LONG.
                if (view != null) Snackbar
                    .make(view!!, "Problema para conectar a impressora BLUETOOTH", Snackbar.LENGTH_LONG)
                    .setAction("TENTAR DENOVO") { connectBluetoothPrinter() }
                    .setDuration(30000)
                    .show()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The cast throws if this fragment is hosted by any activity other than MainActivity.
        parentActivity = activity as MainActivity
        aposta = parentActivity.apostaUnico
        val app = parentActivity.application as RevendaApplication
        val api = app.defaultApi

        presenter = ShopCartPresenter(api, app.defaultPrinter)

        // When the default printer is not connected, it tries to enable Bluetooth and shows a
        // toast if that call returns false.
        if (!app.defaultPrinter.isConnected()) {
            if (!BluetoothPrinter.enableBluetoothOnDevice(parentActivity)) {
                showToast("NENHUMA IMPRESSORA DETECTADA")
            }
        }

        // Auto-connects only when a printer MAC is saved, the default printer is disconnected and
        // BluetoothPrinter.isUsed() is true.
        if (ConfigUtils.getBluetoothPrinterMAC(parentActivity).isNotEmpty()) {
            if (!app.defaultPrinter.isConnected() && BluetoothPrinter.isUsed()) {
                connectBluetoothPrinter()
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_shop_cart, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Pairs with attachView in onViewCreated so the presenter stops calling back into a
        // destroyed view.
        presenter.detachView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Views and the loader must exist before start(), since the presenter may call showLoader
        // or other view methods at once.
        setupViews()

        presenter.attachView(this)
        presenter.start()
    }

    override fun showAlert(title: String, message: String?, callback: (() -> Unit)?) {
        android.support.v7.app.AlertDialog.Builder(context!!)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, { dialog, _ ->
                dialog.dismiss()
                // The callback runs only after OK is pressed.
                callback?.invoke()
            })
            .show()
    }

    override fun showBilheteDialog(resposta: RespostaUnico) {

        // Built from the current cart before clearApostas runs, and this new object is what the
        // dialog receives.
        val aposta = ApostaUnico(aposta!!)

        // While a print is running, the cart is left as is, no dialog opens and the game number
        // below is not saved.
        if (parentActivity.jaEstaImprimindo) {
            showToast("Impressão em andamento!!!")
            return
        } else {
            this.aposta?.clearApostas()

            if (parentActivity.idProgramaRP15) {
                // Under idProgramaRP15 the ticket prints at once, with an empty callback.
                presenter.printBilhete(parentActivity, {})
            }
        }

        BilheteShopCartDialogFragment.Builder(parentActivity, aposta, resposta)
            .setOnCloseClickListener(presenter::bilheteDidClose)
            .setOnEmailClickListener { }
            .setOnWhatsappClickListener {
                globalOnClick()
                showWhatsappDialog()
            }
            .setOnPrintClickListener {
                globalOnClick()
                presenter.printBilhete(parentActivity, it)
            }
            .show()

        // Guarda o número do último jogo retornado
        val nrJogo = resposta.bilhetes!![resposta.bilhetes!!.lastIndex]!!.nrJogo!!
        // The lookup above throws if bilhetes is null or empty or if the last entry or its nrJogo
        // is null; otherwise that number goes to the "NR_JOGO" preferences under "NR_JOGO_KEY",
        // and apply writes it without blocking.
        val ctx = (activity as MainActivity).applicationContext
        val sharedPref = ctx.getSharedPreferences("NR_JOGO", Context.MODE_PRIVATE)
        val editor = sharedPref.edit()
        editor.putInt("NR_JOGO_KEY", nrJogo)
        editor.apply()
    }

    override fun showLoader(flag: Boolean, title: String?, message: String?) {
        // Both finalize buttons go into the loading state together, which blocks a second submit
        // while a request runs.
        if (flag) {
            loader?.enableOn(listOf(view!!.findViewById<Button>(R.id.bt_finalizar_aposta_bottom),
                view!!.findViewById<Button>(R.id.bt_finalizar_aposta)), message)
        } else {
            loader?.disableOn(listOf(view!!.findViewById<Button>(R.id.bt_finalizar_aposta_bottom),
                view!!.findViewById<Button>(R.id.bt_finalizar_aposta)))
        }
    }

    fun showTermosDeUsoDialog(valorAposta: Double?) {
        val config = AppConfigHelper.loadConfig()
        // The GPS check applies only when the loaded config says "Y"; a null config skips it.
        if (config?.gpsBlockFlag == "Y") {

            if (!LocationHelper.checkPermission(context!!, false)) {

                // Without location permission the terms dialog never opens; pressing OK on the
                // alert starts location.
                showAlert("Aviso", "Habilite o GPS para fazer jogos.") {
                    LocationHelper.startLocation(context!!)
                }
                return

            }
        }

        TermosDeUsoDialogFragment.Builder(parentActivity, valorAposta)
            .setOnDenyClick { Log.d("SCRIPS", "deny deny deny") }
            .setOnAcceptClick { cpf -> this.apostar(cpf) }
            .show()
    }

    override fun showToast(message: String) {
        val toast = Toast.makeText(parentActivity, message, Toast.LENGTH_SHORT)
        // The toast background is tinted with selected_colorstatelist_button.
        toast.view!!.backgroundTintList = selected_colorstatelist_button
        toast.show()
    }

    fun showWhatsappDialog() {
        WhatsappDialogFragment.Builder(parentActivity)
            .setOnSendClickListener { numero, tipo -> presenter.sendWhatsapp(parentActivity, numero, tipo) }
            .show()
    }

    companion object {

        /**
         * Every read builds a new fragment instance.
         */
        val startInstance: ShopCartFragment
            get() = ShopCartFragment()
    }
}
