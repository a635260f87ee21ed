/*
 * Shows the day-summary screen and hands the user's actions to a ResumoPresenter, which onCreate
 * builds from the application's default API and printer. The presenter is attached in
 * onViewCreated and detached in onDestroyView. Its network callback therefore reaches this
 * fragment only while the layout exists, which the view!! lookups in showResumoDia rely on.
 * Starting the presenter fires the request, and the print button asks the presenter to print
 * whatever summary it last received.
 */
package com.app.revenda.ui.resumo_dia

import android.app.ProgressDialog
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import com.app.revenda.R
import com.app.revenda.RevendaApplication
import com.app.revenda.ui.main.MainActivity
import com.app.revenda.utils.extensions.asString
import com.app.revenda.utils.extensions.formatMoney

class ResumoFragment : Fragment(), ResumoContract.View {

    private lateinit var presenter: ResumoPresenter
    private lateinit var parentActivity: MainActivity

    private var progressDialog: ProgressDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The cast throws if the fragment is hosted by any other activity.
        parentActivity = activity as MainActivity

        val app = (parentActivity.application as RevendaApplication)

        presenter = ResumoPresenter(
            app.defaultApi,
            app.defaultPrinter
        )
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_resumo_dia, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()

        presenter.detachView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        this.view!!.findViewById<Button>(R.id.bt_imprimir).setOnClickListener {
            presenter.printResumo(context!!)
        }

        // Attaching before start lets the loader and the request's result from start reach this
        // view.
        presenter.attachView(this)

        presenter.start()
    }


    // =============================================================================================
    // MARK: - View
    // =============================================================================================

    override fun showLoader(flag: Boolean, title: String?, message: String?) {
        if (flag) {
            // The dialog is indeterminate and not cancelable, so it stays until showLoader(false)
            // is called; a null title or message becomes an empty string.
            progressDialog = ProgressDialog.show(parentActivity, title ?: "", message ?: "", true, false)
        } else {
            progressDialog?.dismiss()
        }
    }

    override fun showResumoDia(resumo: ResumoDiaModel) {
        view!!.findViewById<TextView>(R.id.tv_info).apply {
            text = "DATA: ${resumo.dataEmissao.asString("dd/MM/yyyy - HH:mm")}\nMÁQUINA: ${resumo.terminal}\nQUANTIDADE: ${resumo.quantidade}"
        }

        view!!.findViewById<TextView>(R.id.tv_valor_total).apply {
            text = "TOTAL: ${resumo.valorTotal.formatMoney()}"
        }
    }

    override fun showToast(message: String) {
        Toast.makeText(parentActivity, message, Toast.LENGTH_SHORT).show()
    }

    companion object {
        /**
         * Each read of startInstance builds a new fragment.
         */
        val startInstance: ResumoFragment
            get() = ResumoFragment()
    }
}
