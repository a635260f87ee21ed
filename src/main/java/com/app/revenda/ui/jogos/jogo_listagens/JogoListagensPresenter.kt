/*
 * Connects a JogoListagensContract.View to the ApostaUnico held by the view's MainActivity. Call
 * attachView first, because it stores the view and replaces the placeholder bet with the
 * activity's one. All later output goes through the nullable view, so calls made before attach or
 * after detachView do nothing.
 */
package com.app.revenda.ui.jogos.jogo_listagens

import com.app.revenda.data.models.ApostaUnico
import com.app.revenda.data.remote.ApiInterface
import com.app.revenda.printer.Printer
import com.app.revenda.ui.main.MainActivity

class JogoListagensPresenter(val apiInterface: ApiInterface, val printer: Printer) : JogoListagensContract.Presenter
{
    private var view: JogoListagensContract.View? = null
    private lateinit var parentActivity: MainActivity
    // This is a placeholder until attachView assigns the activity's shared ApostaUnico.
    private var aposta = ApostaUnico(null, null, null)

    private fun validateAposta(): Boolean
    {
        return true;
    }

    private fun validatePalpites(palpites: List<String>): Boolean
    {
        return true;
    }

    // The palpites are not used here. On success it shows a toast, clears the view and returns
    // true.
    override fun addBilhete(palpites: List<String>): Boolean
    {
        if (!validateAposta()) return false

        view?.showToast("Palpite adicionado!")

        clear()

        return true
    }

    override fun attachView(view: JogoListagensContract.View)
    {
        this.view = view
        parentActivity = view.parentActivity
        aposta = parentActivity.apostaUnico
    }

    override fun clear()
    {
        view?.clear()
    }

    override fun detachView()
    {
        view = null
    }

    override fun fecharSorteio()
    {
    }

    override fun start()
    {
    }

}
