/*
 * Lets a presenter toggle a loading indicator with optional text.
 */
package com.app.revenda.ui.base

interface BaseView {

    fun showLoader(showLoader : Boolean, title : String? = null, message : String? = null)

}
