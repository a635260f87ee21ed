/*
 * Defines the login contract: the presenter takes credentials through authenticate, and the view
 * exposes context, terminal id, navigation and alerts.
 */
package com.app.revenda.ui.login

import android.content.Context

import com.app.revenda.ui.base.BasePresenter
import com.app.revenda.ui.base.BaseView

interface LoginContract {

    interface View : BaseView {
        var context: Context
        var terminal_id: String
        fun showMainUi()
        fun showAlert(title: String, message: String)
    }

    interface Presenter : BasePresenter<View> {
        fun authenticate(username: String, password: String)
    }
}
