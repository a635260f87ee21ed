/*
 * Declares what the JogoTeclado presenter and view each provide. The presenter builds a bilhete
 * from guesses, a stake and a CreditoOperacao. The view exposes Config, its MainActivity, button
 * callbacks, and the palpite and bilhete currently being edited.
 */
package com.app.revenda.ui.jogos.jogoteclado

import com.app.revenda.data.models.ApostaUnico
import com.app.revenda.data.models.Config
import com.app.revenda.data.models.CreditoOperacao
import com.app.revenda.ui.base.BasePresenter
import com.app.revenda.ui.base.BaseView
import com.app.revenda.ui.main.MainActivity

interface JogoTecladoContract
{
    interface Presenter: BasePresenter<View>
    {
        fun clear()
        fun addBilhete(palpites: List<String>, valorAposta: Double, operador: CreditoOperacao): Boolean
        fun fecharSorteio()
    }

    interface View : BaseView
    {
        var config: Config
        val parentActivity: MainActivity
        fun clear()

        val SELECT_BUTTON: (android.view.View) -> Unit
        val UNSELECT_BUTTON: (android.view.View) -> Unit

        // If edicaoBilhete is non-null, the presenter treats the entry as an edit and requires
        // edicaoPalpite to be non-null (it uses !!). It removes that palpite before validating the
        // replacement and puts it back on failure.
        var edicaoPalpite: ApostaUnico.PalpiteUnico?
        var edicaoBilhete: ApostaUnico.BilheteUnico?

        fun showAlert(title: String, message: String)
        fun showToast(message: String)
    }

    interface ParentActivity
    {
        val apostaUnico: ApostaUnico
    }
}
