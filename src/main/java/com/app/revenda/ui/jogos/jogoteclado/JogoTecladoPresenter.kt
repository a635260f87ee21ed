/*
 * Turns guesses typed on the JogoTeclado view into palpites on the ApostaUnico shared through
 * MainActivity. attachView must run first, because addBilhete dereferences the view with !! and
 * needs the activity's bet. addBilhete takes out any palpite being edited and builds a replacement
 * from the activity's selected premio and modalidade. It then validates the replacement. If
 * validation fails, it restores the edited entry and shows an alert. Otherwise it adds one palpite
 * per selected loteria.
 */
package com.app.revenda.ui.jogos.jogoteclado

import com.app.revenda.data.models.ApostaUnico
import com.app.revenda.data.models.CreditoOperacao
import com.app.revenda.data.remote.ApiInterface
import com.app.revenda.printer.Printer
import com.app.revenda.ui.main.MainActivity
import com.app.revenda.utils.extensions.asString

class JogoTecladoPresenter(val apiInterface: ApiInterface, val printer: Printer) : JogoTecladoContract.Presenter
{
    private var view: JogoTecladoContract.View? = null
    private lateinit var parentActivity: MainActivity
    private var aposta = ApostaUnico(null, null, null)

    // Returns an empty string when the bet passes, otherwise the first failing message. The checks
    // run in order: no guesses; cart full; value above vlLimiteJogo; then the palpite's own limit.
    // The cart is full when the bilhete count reaches qtdItensCarrinho. Without a config the
    // defaults are 50 bilhetes and 999.99. For example, with no config and 50 bilhetes, the next
    // bilhete is refused.
    private fun validateAposta(palpites: List<String>, valorAposta: Double, palpite: ApostaUnico.PalpiteUnico): String
    {
        if (palpites.isEmpty()) return "Aposta sem palpites! Favor inserir palpites!"
        else if(aposta.bilhetes.size >= (view?.config?.qtdItensCarrinho ?: 50)) return "Máximo de bilhetes atingido ${this.view?.config?.qtdItensCarrinho}."
        else if(valorAposta > (view?.config?.vlLimiteJogo?:999.99)) return "Valor máximo permitido para essa modalidade é ${this.view?.config?.vlLimiteJogo?:999.99}."
        else if(palpite.valorPalpiteAcimaDoLimite()) return "Valor por palpite excede o permitido ${palpite.modalidade.vlLimiteAposta}"
        return ""
    }

    private fun validatePalpites(palpites: List<String>): Boolean
    {
        return true;
    }

    override fun addBilhete(palpites: List<String>, valorAposta: Double, operador: CreditoOperacao): Boolean
    {
        val bilheteEditado = view?.edicaoBilhete
        // Where the edited palpite and its bilhete stand, to put them back if the edit is refused.
        val posBilhete = aposta.bilhetes.indexOf(bilheteEditado)
        // This is -1 when not editing, and it is only read when bilheteEditado is non-null.
        val posPalpite = bilheteEditado?.palpites?.indexOf(view?.edicaoPalpite) ?: -1

        if(bilheteEditado != null)
        {
            aposta.removePalpite(bilheteEditado, view?.edicaoPalpite!!)
        }

        // Throws if the view is detached or if premio, modalidade or produto is unselected.
        val novoPalpite = ApostaUnico.PalpiteUnico(valorAposta, view!!.parentActivity.premioSelected!!, view!!.parentActivity.modalidadeSelected!!.produto!!, view!!.parentActivity.modalidadeSelected!!, 1, palpites, operador)

        // The limit is checked against valorTotal, not the raw valorAposta.
        val validationResult = validateAposta(palpites, novoPalpite.valorTotal, novoPalpite)
        if (validationResult.isNotEmpty())
        {
            if (bilheteEditado != null)
            {
                bilheteEditado.palpites.add(posPalpite, view?.edicaoPalpite!!)
                // The bilhete is reinserted only if it is absent, so it is never listed twice.
                if (!aposta.bilhetes.contains(bilheteEditado)) aposta.bilhetes.add(posBilhete, bilheteEditado)
                aposta.updateListener?.invoke()
            }
            view?.showAlert("Aviso", validationResult)
            return false
        }

        // Um palpite para cada loteria selecionada
        view?.parentActivity?.loteriaMultipleSelected?.forEach {

            // Each call gets a one-element loteria list and the same novoPalpite instance.
            aposta.addPalpite(
                view!!.parentActivity.modalidadeSelected!!.produto!!,
                view!!.parentActivity.modalidadeSelected!!.idModalidade!!,
                view!!.parentActivity.dataAposta!!.asString("dd/MM/yyyy"),
                listOf(it),
                novoPalpite,
                true)
        }

        view?.showToast("Palpite adicionado!")

        clear()

        return true
    }

    override fun attachView(view: JogoTecladoContract.View)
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
