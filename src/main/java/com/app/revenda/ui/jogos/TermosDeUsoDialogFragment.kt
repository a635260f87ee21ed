/*
 * A dialog that shows a credit amount in Brazilian currency next to a CPF field, and reports
 * whether the user accepts or declines through two callbacks. newInstance stores the amount in the
 * fragment arguments. onCreateView reads it into valorAposta before onViewCreated formats it.
 * Builder creates the fragment, attaches the callbacks and shows it through the activity's support
 * fragment manager. The callbacks live only in fields, so a fragment the system recreates has them
 * null, and its button taps only close the dialog.
 */
package com.app.revenda.ui.jogos

import android.app.Dialog
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v7.app.AppCompatActivity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import com.app.revenda.R

import java.text.NumberFormat
import java.util.Locale

class TermosDeUsoDialogFragment : DialogFragment() {



    companion object {
        fun newInstance(credito: Double?): TermosDeUsoDialogFragment {
            val fragment = TermosDeUsoDialogFragment()
            val bundle = Bundle()
            // credito!! throws when null is passed, so a null amount fails here, while the Builder
            // is being constructed.
            bundle.putDouble(ARGS_CREDITO, credito!!)///Valor da Aposta
            fragment.arguments = bundle
            return fragment
        }

        private const val ARGS_CREDITO = "ARGS_KEY_CREDITO"
    }

    /**
     * Stays 0.0 until setupArgs runs.
     */
    private var valorAposta: Double = 0.0

    var onDenyClick: (() -> Unit)? = null //Chama quando não aceitar
    var onAcceptClick: ((cpfCartaoCredito: String) -> Unit)? = null ///Chama quando aceitar

    private fun setupArgs() {
        // arguments!! requires creation through newInstance; a fragment built without arguments
        // throws here.
        arguments!!.apply {
            valorAposta = getDouble(ARGS_CREDITO, 0.0)
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        return dialog
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.dialog_termos_uso_trocodasorte, container)
        // Reading the arguments here means valorAposta is set before onViewCreated formats it.
        setupArgs()
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The pt-BR currency format prints 12.5 as R$ with a comma decimal, like 12,50.
        val decimalFormat: NumberFormat = NumberFormat.getCurrencyInstance(Locale("pt", "BR"))
       val tvcredito = this.view!!.findViewById<TextView>(R.id.tv_credito) //pega ID
        tvcredito.text = "Crédito(s): " + decimalFormat.format(valorAposta)

           this.view!!.findViewById<EditText>(R.id.ed_cpf).setText("") //CPF começa vazio

           this.view!!.findViewById<Button>(R.id.bt_nao_aceito).setOnClickListener { //pega o botão não aceito
            onDenyClick?.invoke() //dispara recusa
            // cancel, unlike the dismiss on accept, goes through the dialog's cancel path.
            dialog!!.cancel() //cancela processo
        }
        this.view!!.findViewById<Button>(R.id.bt_aceito).setOnClickListener {  //pega botão aceito
            val cpfTrocoDaSorte: EditText = this.view!!.findViewById(R.id.ed_cpf) //pega CPF
             // The CPF is passed exactly as typed, with no check or formatting; it is an empty
             // string if the field is left untouched.
             val cpf =  cpfTrocoDaSorte.text.toString()
            onAcceptClick?.invoke(cpf) //dispara aceite com o CPF
            dialog!!.dismiss() //fecha o diálogo
        }
    }

    class Builder(
        private val activity: AppCompatActivity,
        valorAposta: Double?
    ) {
        /**
         * The fragment is created as soon as the Builder is, so the setters change the same
         * instance that show() displays.
         */
        private val dialog = newInstance(valorAposta)

        fun setOnAcceptClick(onAcceptClick: (cpf :String) -> Unit): Builder {
            dialog.onAcceptClick = onAcceptClick
            return this
        }

        fun setOnDenyClick(onDenyClick: () -> Unit): Builder {
            dialog.onDenyClick = onDenyClick
            return this
        }

        fun show(): TermosDeUsoDialogFragment {
            val supportFragmentManager = activity.supportFragmentManager
            dialog.show(supportFragmentManager, "activity")
            return dialog
        }
    }
}
