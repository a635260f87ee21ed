/*
 * Contract between the admin screen and its presenter: the view shows alerts and opens the main
 * UI.
 */
package com.app.revenda.ui.login

import com.app.revenda.ui.base.BasePresenter
import com.app.revenda.ui.base.BaseView

interface AdminContract {
    interface View : BaseView {
        fun showAlert(title: String, message: String)
        fun showMainUi()
    }

    interface Presenter : BasePresenter<View>
}
