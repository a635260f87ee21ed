/*
 * Defines the contract between the pre-settlement screen and its presenter. The View calls three
 * Presenter actions: a cash pre-settlement, Pix generation and a Pix payment check.
 */
package com.app.revenda.ui.pre_acerto

import com.app.revenda.data.models.Impressao
import com.app.revenda.data.models.PixModel
import com.app.revenda.ui.base.BasePresenter
import com.app.revenda.ui.base.BaseView

interface PreAcertoContract {
    interface Presenter: BasePresenter<View>{
        /**
         * The result is not returned here. It reaches the View as a receipt, a cleared form or an
         * alert.
         */
        fun enviarPreAcertoDinheiro(
            valor: Float,
            valorDespesa: Float,
            idPromotor: String,
            senha: String
        )

        /**
         * The generated Pix goes to onResult, not to the View, and only on success.
         */
        fun gerarPix(
            valorBoleto: Float,
            onResult: (PixModel) -> Unit
        )

        fun verificarPagamentoPix(
            idPix: String,
            onResult: (Boolean) -> Unit
        )
    }

    /**
     * The presenter calls these methods from its network callbacks.
     */
    interface View: BaseView {
        fun showComprovante(impressao: Impressao)
        fun clearForm()
        fun showSaldoAtual(value: Float)
        fun showToast(message: String)
        fun showAlert(title: String, message: String)
    }
}
