/*
 * Keeps a reference to the attached admin view until detachView clears it. start does no work
 * here.
 */
package com.app.revenda.ui.login

import com.app.revenda.data.remote.ApiInterface

class AdminPresenter(private val apiService: ApiInterface) : AdminContract.Presenter {

    private var view: AdminContract.View? = null

    override fun start() {

    }

    override fun attachView(view: AdminContract.View) {
        this.view = view
    }

    override fun detachView() {
        this.view = null
    }
}
