/*
 * Shows lottery results for a chosen day. onCreate builds the presenter from the application's API
 * and printer and loads produtos and config. onViewCreated attaches the presenter, sets today's
 * date and builds the lottery buttons. Tapping a button asks the presenter for that lottery's
 * result on the chosen date. The presenter answers through the contract methods, which show the
 * ticket dialog, alerts, toasts and a loader over the buttons. The presenter is detached in
 * onDestroyView, and picking a new date rebuilds the buttons.
 */
package com.app.revenda.ui.resultados

import android.app.Activity
import android.content.res.ColorStateList
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.app.revenda.R
import com.app.revenda.RevendaApplication
import com.app.revenda.data.models.Config
import com.app.revenda.data.models.Impressao
import com.app.revenda.data.models.Loteria
import com.app.revenda.data.models.Produto
import com.app.revenda.ui.main.MainActivity
import com.app.revenda.utils.LoaderHelper
import com.app.revenda.utils.SoundHelper
import com.app.revenda.utils.StartupDataHelper
import com.app.revenda.utils.colorStateListFrom
import com.app.revenda.utils.extensions.asString
import com.app.revenda.utils.extensions.dateParse
import com.app.revenda.utils.extensions.requireView
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog

import java.util.Calendar
import java.util.Date
import java.util.Locale

class ResultadosFragment : Fragment(), ResultadosContract.View {

    /**
     * The setter writes each new value into the date field as dd/MM/yyyy. It needs an existing
     * view and a non-null value. In this class it is set in onViewCreated and after a date is
     * picked.
     */
    var dataAposta: Date? = null
        set(value) {
            field = value
            requireView().findViewById<EditText>(R.id.ed_loteria_data).setText(value!!.asString("dd/MM/yyyy"))
        }

    private lateinit var config: Config
    private lateinit var presenter: ResultadosPresenter

    private lateinit var produtos: List<Produto>
    private lateinit var parentActivity: MainActivity
    // Views
    private var loader: LoaderHelper? = null
    /**
     * These are the buttons currently shown. They are handed to the loader so it can disable them
     * while a request runs.
     */
    var loteriaButtons: List<Button> = emptyList()
    val selected_colorstatelist_button: ColorStateList? by colorStateListFrom(R.color.selected_background_bt_tradicional)

    // region Singleton
    companion object {
        val startInstance get() = ResultadosFragment()
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The host activity must be a MainActivity, or this cast throws.
        parentActivity = activity as MainActivity
        parentActivity.let {
            val gerApp = it.application as RevendaApplication
            val api = gerApp.defaultApi
            presenter = ResultadosPresenter(api, gerApp.defaultPrinter)
        }
        // produtos and config must be loaded here, before setupViews and the date picker read
        // them.
        loadRealmObject()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_resultados, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        presenter.detachView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        presenter.attachView(this)
        // Init variables
        dataAposta = Date()

        val lLoader = requireView().findViewById<LinearLayout>(R.id.ll_Data)
        loader = LoaderHelper(parentActivity, lLoader)
        setupViews()
    }


    // region Views & Actions
    var loterias: List<Loteria> = emptyList()
    private fun setupViews() {
        setupLoteriaButtons()
        // Datepicker
        requireView().findViewById<EditText>(R.id.ed_loteria_data).setOnClickListener { onClickEditTextDatepicker(it as EditText) }
        requireView().findViewById<TextView>(R.id.tv_voltar).setOnClickListener {
            globalOnClick(it)
            this.activity?.supportFragmentManager?.popBackStackImmediate()
        }
    }

    private fun onClickEditTextDatepicker(editText: EditText) {

        val calendar = Calendar.getInstance()

        fun onChooseDate(view: DatePickerDialog?,
                         year: Int, monthOfYear: Int, dayOfMonth: Int) {

            // Clearing first zeroes the time fields, so the picked date lands at the start of that
            // day.
            calendar.clear()
            calendar.set(Calendar.MONTH, monthOfYear)
            calendar.set(Calendar.YEAR, year)
            calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)

            dataAposta = calendar.time

            setupLoteriaButtons()
        }


        val dp = DatePickerDialog()
        val now = Calendar.getInstance(Locale("pt", "BR"))

        // Setting min date to be minus 10 days from the system date
        val minDate = Calendar.getInstance(Locale("pt", "BR"))
        // The pattern uses hh, the 12-hour field. For example, a system date on day 20 gives a
        // minimum of day 10 after the -10 below.
        val systemDate = config.dtSistema.dateParse("dd/MM/yyyy hh:mm:ss")
        minDate.time = systemDate
        minDate.add(Calendar.DAY_OF_YEAR, -10)

        globalOnClick()
        // The upper bound is the device's current time, while the lower bound comes from the
        // configured system date.
        dp.maxDate = now
        dp.minDate = minDate
        dp.setOnDateSetListener(::onChooseDate)

        val ctx = context as MainActivity
        dp.show(ctx.fragmentManager!!, "JogoPadraoFragment")
    }
    // endregion

    // region Loteria Buttons

    fun setupLoteriaButtons() {
        // The list is reset so buttons from the previous date don't remain in it for the loader.
        loteriaButtons = emptyList()

        val ll = requireView().findViewById<LinearLayout>(R.id.ll_listagem)
        ll.removeAllViews()

        listLoterias()

        val llData = requireView().findViewById<LinearLayout>(R.id.ll_Data)
        llData.visibility = View.VISIBLE
        // This synthetic "Todas" entry, with idLoteria 0, is added first on every rebuild,
        // whatever the date.
        addLoteriaButton(Loteria("Todas", 0, "23:59:59", "1111111", mutableListOf(), 5))

        // Only lotteries active on the chosen day get a button. Those for which
        // aindaEstaEmTempoDeApostar is true are skipped.
        for (loteria in loterias.filter{it.estaAtivaNoDia(dataAposta!!)}) {
            if (loteria.aindaEstaEmTempoDeApostar(dataAposta!!)) {
                continue
            }
            addLoteriaButton(loteria)
        }
    }

    /** Collects the loterias of all produtos, without repeating an idLoteria */
    fun listLoterias() {
        loterias = emptyList()
        for (produto in produtos) {
            val produtoLoterias = produto.loterias
            if (produtoLoterias != null) {
                for (loteria in produtoLoterias) {
                    // This is a linear scan, so the first lottery seen with an id wins. If two
                    // produtos both list idLoteria 3, only the copy from the earlier produto is
                    // kept.
                    if (loterias.filter { it.idLoteria == loteria.idLoteria }.isEmpty()) {
                        loterias = loterias + loteria
                    }
                }
            }
        }
    }

    fun addLoteriaButton(loteria: Loteria) {
        val li = (context as Activity).layoutInflater
        // The parent is passed only so the layout params resolve. attachToRoot is false because
        // the view is added explicitly below.
        val v = li.inflate(R.layout.item_button, requireView().findViewById<LinearLayout>(R.id.ll_listagem), false)
        val btn = v.findViewById<Button>(R.id.btn_item)
        btn.text = loteria.dsLoteria
        btn.setOnClickListener {
            globalOnClick(it)
            onLoteriaSelected(loteria)
        }

        loteriaButtons = loteriaButtons + btn
        requireView().findViewById<LinearLayout>(R.id.ll_listagem).addView(v)
    }

    fun onLoteriaSelected(loteria: Loteria) {
        // The date and lottery id go to the presenter, which replies through showBilheteDialog,
        // showAlert, showToast or showLoader.
        presenter.solicitarResultado(dataAposta!!, loteria.idLoteria)
    }

    // endregion
    
    fun globalOnClick(view: View? = null) {
        // context!! throws if the fragment is not attached when a click sound is requested.
        SoundHelper.playSound(this.context!!)
    }

    // ResultadosContract View Implementation
    override fun clear() {

    }

    override fun close() {

    }


    // region Realm
    /** Loads the Produtos & Config objects */
    fun loadRealmObject(): Boolean {
        produtos = StartupDataHelper.loadProdutos()
        config = StartupDataHelper.loadConfig()

        return true
    }
    // endregion
    
    override fun showBilheteDialog(impressao: Impressao) {
        // Closing the dialog notifies the presenter through bilheteDidClose. Printing plays the
        // click sound and delegates to the presenter with the host activity.
        ResultadosDialogFragment.Builder(parentActivity, impressao)
            .setOnCloseClickListener(presenter::bilheteDidClose)
            .setOnEmailClickListener { }
            .setOnPrintClickListener {
                globalOnClick()
                presenter.printBilhete(parentActivity)
            }
            .show()
    }

    override fun showAlert(title: String, message: String?) {
        AlertDialog.Builder(context!!)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok) { dialog, which -> dialog.dismiss() }
            .show()
    }

    override fun showLoader(flag: Boolean, title: String?, message: String?) {
        // Set loader on if flag is true
        if (flag) loader?.enableParentOn(loteriaButtons, message) else loader?.disableParentOn(loteriaButtons)
    }

    override fun showToast(message: String) {
        val toast = Toast.makeText(parentActivity, message, Toast.LENGTH_SHORT)
        // The toast background is tinted with the selected-button color list.
        toast.view!!.backgroundTintList = selected_colorstatelist_button
        toast.show()
    }

}
