/*
 * Decides at login whether to refresh the terminal's startup data before checking the password.
 * authenticate reads the stored auth and picks one of three paths: reload only, reload and then
 * validate, or validate at once. The view is shared state set by attachView and cleared by
 * detachView, and authenticate needs a view attached because it dereferences it with !!.
 */
package com.app.revenda.ui.login

import com.app.revenda.data.remote.ApiInterface
import com.app.revenda.utils.AuthHelper
import com.app.revenda.utils.StartupDataHelper

class LoginPresenter(private val apiInterface: ApiInterface) : LoginContract.Presenter {

    override fun start() {

    }

    private var view: LoginContract.View? = null

   override fun attachView(view: LoginContract.View) {
        this.view = view
    }

    override fun detachView() {
        this.view = null
    }

    override fun authenticate(username: String, password: String) {
        val auth = AuthHelper.getAuth(view!!.context)
        // A null auth or an empty stored password only reloads terminal data, with no password
        // check; username is never used.
        if(auth?.password.isNullOrEmpty()){
            loadDataTerminal()
            return
        }

            // Integer division of elapsed milliseconds: 199,999 ms gives 199 and validates at
            // once, while 200,000 ms gives 200 and reloads first.
            if ((System.currentTimeMillis() - StartupDataHelper.getLastUpdateStartupTimestamp()) / 1000 >= 200) {
                loadDataTerminal {
                    validateLogin(password)
                }
            } else {
                 validateLogin(password)
            }

    }

    /**
     * The callback hides the loader and runs onDone on both success and failure, so validateLogin
     * still runs after a failed reload.
     */
    fun loadDataTerminal(onDone: (() -> Unit)? = null) {
        view?.showLoader(true, "Carregando ...")
        StartupDataHelper.requestStartupInfo(apiInterface) { success ->
            if (success) {
                val auth = view?.let { AuthHelper.getAuth(it.context) }
                // terminal_id becomes an empty string when no auth is stored.
                view?.terminal_id = auth?.id ?: ""
            } else {
                view?.showAlert("Aviso!", "Houve um problema para autorizar esse terminal. Contate o suporte")
            }
            view?.showLoader(false)
            onDone?.invoke() // Chama a função passada
        }
    }

    fun validateLogin(password: String) {
        // A view detached while the startup info was reloading gets no login.
        if (view == null) return
        AuthHelper.authenticate(view!!.context, password)
        if (AuthHelper.validateAuth(view!!.context)) {
            view?.showMainUi()
        } else {
            view?.showAlert("Erro", "Senha incorreta!")
        }
    }
}
