/*
 * Runs a statement query screen: the user picks a start date and, for some listing types, an end
 * date, then asks a presenter to fetch and print the result. The fragment is the view for
 * ExtratoPresenter. It builds the presenter in onCreate, attaches it once the layout is bound and
 * detaches it when the view is destroyed. Arguments choose the title and which input rows appear.
 * Date pickers write into dataInicial and dataFinal, which the search button passes to the
 * presenter, and the presenter reports back through the alert, toast, loader and ticket-dialog
 * callbacks.
 */
package com.app.revenda.ui.extrato

import android.app.ProgressDialog
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import com.app.revenda.R
import com.app.revenda.RevendaApplication
import com.app.revenda.data.models.Config
import com.app.revenda.data.models.Impressao
import com.app.revenda.ui.main.MainActivity
import com.app.revenda.utils.CacheHelper
import com.app.revenda.utils.LoaderHelper
import com.app.revenda.utils.SoundHelper
import com.app.revenda.utils.StartupDataHelper
import com.app.revenda.utils.extensions.asString
import com.app.revenda.utils.extensions.dateParse
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog
import kotlinx.android.synthetic.main.fragment_extrato.*

import java.util.Calendar
import java.util.Date
import java.util.Locale

class ExtratoFragment : Fragment(), ExtratoContract.View {

    companion object {
        /**
         * The getter builds a new fragment with no arguments on every access, so setupViews falls
         * back to the "extrato" and "diario" defaults.
         */
        val startInstance: ExtratoFragment
            get() = ExtratoFragment()
    }

    private var progressDialog: ProgressDialog? = null
    private var loader: LoaderHelper? = null
    /**
     * Both dates stay null until a picker sets them, and the search button passes them on as they
     * are, null included.
     */
    internal var dataInicial: Date? = null
    internal var dataFinal: Date? = null
    private var config: Config? = null
    private lateinit var presenter: ExtratoPresenter
    private lateinit var parentActivity: MainActivity

    /**
     * setupViews overwrites these contract properties from the arguments before presenter.start()
     * runs, so the presenter sees the final values.
     */
    override var tipoListagem = "extrato"
    override var tipoExtrato = "diario"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The cast throws if the host activity is not a MainActivity, and the application cast
        // below throws unless it is a RevendaApplication.
        parentActivity = activity as MainActivity
        val app = parentActivity.application as RevendaApplication
        val api = app.defaultApi
        val printer = app.defaultPrinter

        // The config loaded here later supplies the system date that bounds the date pickers.
        loadRealmObject()
        presenter = ExtratoPresenter(api, printer)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        CacheHelper.clearOldCache()
        return inflater.inflate(R.layout.fragment_extrato, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()

        presenter.detachView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The loader needs content_main, which exists only after inflation. Until this line runs,
        // showLoader does nothing because loader is null.
        loader = LoaderHelper(parentActivity, content_main)
        setupViews()
        // Attaching after setupViews means tipoListagem and tipoExtrato already hold the argument
        // values when start runs.
        presenter.attachView(this)
        presenter.start()
    }

    override fun setDataFinal(dataFinal: Date) {
        this.dataFinal = dataFinal
        ed_data_final.setText(dataFinal.asString("EEE, d MMM yyyy"))
    }

    override fun setDataInicial(dataInicial: Date) {
        this.dataInicial = dataInicial
        ed_data_inicial.setText(dataInicial.asString("EEE, d MMM yyyy"))
    }

    override fun showAlert(title: String, message: String) {
        AlertDialog.Builder(context!!)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, { v, _ -> v.dismiss() })
                .show()
    }

    override fun showBilheteExtrato(extrato: Impressao) {
        BilheteExtratoDialogFragment.Builder(parentActivity, extrato)
                .setOnCloseClickListener { }
                .setOnEmailClickListener { }
                .setOnPrintClickListener { presenter.printExtrato(context!!) }
                .show()
    }

    /**
     * Only flag and message are used, and the loader is placed on the search button.
     */
    override fun showLoader(flag: Boolean, title: String?, message: String?) {
        if (flag) {
            loader?.enableOn(bt_buscar, message)
        } else {
            loader?.disableOn(bt_buscar)
        }
    }

    override fun showToast(message: String) {
        Toast.makeText(parentActivity, message, Toast.LENGTH_SHORT).show()
    }

    private fun bindListeners() {
        listOf(ed_data_inicial, ed_data_final).forEach {
            it.setOnClickListener { view -> onClickEditTextDatepicker(view) }
        }

        // The promoter fields are read even when their row is hidden.
        bt_buscar.setOnClickListener {
            globalOnClick()
            presenter.buscarExtrato(dataInicial, dataFinal,
                    ed_id_promotor.text.toString(), ed_senha_promotor.text.toString())
        }

        bt_voltar.setOnClickListener {
            globalOnClick(it)
            activity?.supportFragmentManager?.popBackStackImmediate()
        }
    }

    private fun setupViews() {
        val args = arguments
        // The getString default covers a missing key, and the elvis covers a missing arguments
        // bundle.
        tipoListagem = args?.getString("tipo_listagem", "extrato") ?: "extrato"
        tipoExtrato = args?.getString("tipo_extrato", "diario") ?: "diario"

        ll_promotor_dados.visibility = View.GONE

        // Only "fita" shows the promoter data row. Any other type falls into the plain statement
        // branch, where a non-daily statement also shows the end-date row.
        when (tipoListagem) {
            "bonus" -> tv_title.text = "EXTRATO DE BÔNUS"
            "cotacao" -> tv_title.text = "LISTA DE COTAÇAO"
            "fita" -> {
                tv_title.text = "FITA DE PRÉ-CAIXA"
                ll_promotor_dados.visibility = View.VISIBLE
            } else -> {
                tv_title.text = "EXTRATO"
                if (tipoExtrato != "diario") {
                    tv_title.text = "EXTRATO POR PERIODO"
                    ll_data_final.visibility = View.VISIBLE
                }
            }
        }

        bindListeners()
    }

    fun globalOnClick(v: View? = null) {
        SoundHelper.playSound(context!!)
    }

    fun loadRealmObject() {
        config = StartupDataHelper.loadConfig()
    }

    fun onClickEditTextDatepicker(v: View) {
        globalOnClick()

        val calendar = Calendar.getInstance()

        // clear() wipes every field, time of day included, so each picked date is midnight and the
        // equals checks below match two picks of the same day.
        val listener = DatePickerDialog.OnDateSetListener { view, year, monthOfYear, dayOfMonth ->
            calendar.clear()

            calendar[Calendar.MONTH] = monthOfYear
            calendar[Calendar.YEAR] = year
            calendar[Calendar.DAY_OF_MONTH] = dayOfMonth
            when (v.id) {
                R.id.ed_data_inicial -> {
                    // The start date must be strictly before the end date. Picking the same day as
                    // the end date is rejected like a later one. A daily statement's end date
                    // follows the start date, and a missing end date leaves nothing to compare.
                    if (tipoExtrato != "diario" && dataFinal != null && (calendar.time.after(dataFinal) || calendar.time.equals(dataFinal))) {
                        showAlert("Alerta", "Data inicial deve ser menor que a data final!")
                        return@OnDateSetListener
                    }
                    setDataInicial(calendar.time)
                    // a daily statement also uses the chosen day as final date
                    if (tipoExtrato != "diario") return@OnDateSetListener
                }
                R.id.ed_data_final -> {
                    // The end date must be strictly after the start date, and with no start date
                    // yet any end date is accepted.
                    if (dataInicial != null && (calendar.time.before(dataInicial) || calendar.time.equals(dataInicial))) {
                        showAlert("Alerta", "Data inicial deve ser menor que a data final!")
                        return@OnDateSetListener
                    }
                }
                else -> return@OnDateSetListener
            }

            // Reached for a valid end date, or for a daily statement's start date, so a daily
            // range covers a single day.
            setDataFinal(calendar.time)
        }

        val min = Calendar.getInstance(Locale("pt", "BR"))
        // The lower bound counts back from the configured system date, or from the fallback string
        // when no config loaded: 10 days for a daily statement, 60 otherwise. For example, a
        // system date on the 20th gives the 10th as the earliest daily pick.
        min.time = (config?.dtSistema ?: "01/01/1900").dateParse("dd/MM/yyyy hh:mm:ss")
        min.add(Calendar.DAY_OF_YEAR, if (tipoExtrato == "diario") -10 else -60)

        val dpd = DatePickerDialog()
        globalOnClick()
        // The upper bound is the device's current date, not the configured system date.
        dpd.maxDate = Calendar.getInstance(Locale("pt", "BR"))
        dpd.minDate = min
        dpd.setOnDateSetListener(listener)
        // The dialog is shown on the platform fragment manager of the activity, not on the support
        // one.
        dpd.show((context as MainActivity).fragmentManager, "ResumoFragment")
    }
}
