/*
 * Declares what the JogoListagens presenter and view each provide. The presenter adds guesses and
 * clears the screen. The view exposes its Config, its hosting MainActivity, button select and
 * unselect callbacks, and alert and toast output.
 */
package com.app.revenda.ui.jogos.jogo_listagens

import com.app.revenda.data.models.ApostaUnico
import com.app.revenda.data.models.Config
import com.app.revenda.ui.base.BasePresenter
import com.app.revenda.ui.base.BaseView
import com.app.revenda.ui.main.MainActivity

interface JogoListagensContract
{
    interface Presenter: BasePresenter<View>
    {
        fun clear()
        fun addBilhete(palpites: List<String>): Boolean
        fun fecharSorteio()
    }

    interface View : BaseView
    {
        var config: Config
        val parentActivity: MainActivity
        fun clear()

        // These callbacks take an android.view.View, which is a different type from this
        // contract's own View interface.
        val SELECT_BUTTON: (android.view.View) -> Unit
        val UNSELECT_BUTTON: (android.view.View) -> Unit

        fun showAlert(title: String, message: String)
        fun showToast(message: String)
    }

    interface ParentActivity
    {
        // The presenter reaches this same ApostaUnico through MainActivity when it attaches, so
        // every screen shares one bet.
        val apostaUnico: ApostaUnico
    }
}
