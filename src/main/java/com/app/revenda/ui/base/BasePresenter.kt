/*
 * Presenter contract binding a view of type V, started and detached.
 */
package com.app.revenda.ui.base

interface BasePresenter<V : BaseView> {

    fun start()

    fun attachView(view : V)

    fun detachView()

}
