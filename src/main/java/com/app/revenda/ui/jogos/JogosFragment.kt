/*
 * Shows the main menu as a grid and routes each tap to a screen or action on the host
 * MainActivity. The menu comes from the saved app config's funcoes plus a fixed JOGAR entry.
 * onCreate must capture the activity before onViewCreated runs. onViewCreated builds the
 * JogosAdapter, registers onSelectJogo as its click callback and then sets the items. Each tap
 * plays a sound, then pushes a fragment, calls an activity method, or shows an alert for an id
 * that has no branch.
 */
package com.app.revenda.ui.jogos

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.GridView

import com.app.revenda.R
import com.app.revenda.data.models.AppConfig
import com.app.revenda.data.models.ItemMenu
import com.app.revenda.data.models.NavigationItem
import com.app.revenda.printer.Printer
import com.app.revenda.ui.busca_bilhete.BuscaBilheteFragment
import com.app.revenda.ui.busca_pre_bilhete.BuscaPreBilheteFragment
import com.app.revenda.ui.jogos.jogo_listagens.JogoListagensFragment
import com.app.revenda.ui.pagamento_premios.PagamentoFragment
import com.app.revenda.ui.pre_acerto.PreAcertoFragment
import com.app.revenda.ui.resultados.ResultadosFragment
import com.app.revenda.ui.resumo_dia.ResumoFragment
import com.app.revenda.ui.venda_credito.VendaCreditoFragment
import com.app.revenda.utils.SoundHelper
import com.app.revenda.utils.StartupDataHelper

import java.util.Date

/**
 * A simple [Fragment] subclass.
 */
class JogosFragment : Fragment() {
    /**
     * Set in onCreate by casting the host activity, so this fragment only works inside
     * MainActivity; the cast throws otherwise.
     */
    private lateinit var parentActivity: com.app.revenda.ui.main.MainActivity
    lateinit var adapter : JogosAdapter
    var printer: Printer? = null
    /**
     * The view argument is ignored and defaults to null, so the method can be called directly as
     * well as used as a click handler; context!! throws if the fragment is detached.
     */
    fun globalOnClick(v: View? = null)
    {
        SoundHelper.playSound(context!!)
    }
    private fun onSelectJogo(jogoId: Int) {
        // Local helper that passes the extract type ("diario" or "por_periodo") on to the
        // activity.
        fun chamaExtrato(tipoExtrato: String){
            parentActivity.chamaExtrato(tipoExtrato)
        }

        globalOnClick()

        // Ids come from the config's funcao.id values or from JOGAR. An id with no branch below
        // shows the alert instead of navigating.
        when (jogoId) {
            NavigationItem.JOGAR -> {
                chamaJogo()
                return
            }
            NavigationItem.PAGAMENTO_PREMIOS -> parentActivity.pushFragment(PagamentoFragment.startInstance)
            NavigationItem.RESUMO_DIA -> parentActivity.pushFragment(ResumoFragment.startInstance)
            NavigationItem.EXTRATO -> chamaExtrato("diario")
            NavigationItem.EXTRATO_POR_PERIODO -> chamaExtrato("por_periodo")
            NavigationItem.EXTRATO_FITA_PRECAIXA -> parentActivity.chamaExtratoFita()
            NavigationItem.EXTRATO_BONUS -> parentActivity.chamaExtratoBonus()
            NavigationItem.LISTAGEM_COTACAO -> parentActivity.chamaListagemCotacao()
            NavigationItem.RESULTADOS -> parentActivity.pushFragment(ResultadosFragment.startInstance)
            NavigationItem.PRE_ACERTO -> parentActivity.pushFragment(PreAcertoFragment.startInstance)
            NavigationItem.BUSCA_BILHETE -> parentActivity.pushFragment(BuscaBilheteFragment.startInstance)
            NavigationItem.BUSCA_PRE_BILHETE -> parentActivity.pushFragment(BuscaPreBilheteFragment.startInstance)
            NavigationItem.REPETIR_CARRINHO -> chamaRepetirCarrinho()
            NavigationItem.VENDER_CREDITO -> parentActivity.pushFragment(VendaCreditoFragment.startInstance)

            else ->  {
                    showAlert("Alerta","Erro na carga de dados?")
                    return
            }
        }
    }
    fun chamaJogo() {
        // The bet date is stamped with the current time before the listing screen is pushed, so
        // each play flow starts with a fresh date.
        parentActivity.dataAposta = Date()
        parentActivity.pushFragment(JogoListagensFragment.startInstance)
    }

    fun chamaRepetirCarrinho() {
        // Same fresh bet date as chamaJogo, set before the cart is repeated.
        parentActivity.dataAposta = Date()
        parentActivity.repetirCarrinho()
    }
    /**
     * Keeps only config functions whose imIcone is non-blank, adds JOGAR with ordem 0, then sorts
     * by ordem. Example: functions with ordem 3, 1 and one with a blank icon give JOGAR(0), ordem
     * 1, ordem 3. A null config or null funcoes leaves only JOGAR.
     */
    fun loadMainMenuItems(): List<ItemMenu> {
        val item = mutableListOf<ItemMenu>()
         var flag: Boolean
        val appConfig: AppConfig? = StartupDataHelper.loadAppConfig()
        if (appConfig != null) {
            val menus = appConfig.funcoes
            if (menus != null) {
                for (funcao in menus) {
                    val imIcone = funcao.imIcone
                    flag = !imIcone.isNullOrBlank()
                    if (flag){
                        item.add(ItemMenu(funcao.id,funcao.ordem,funcao.dsLabel,funcao.imIconeLateral,funcao.imIcone))
                    }
                }
            }
        }
        item.add(ItemMenu(NavigationItem.JOGAR,0,"JOGAR","ic_vender_credito","vender_creditos"))
        // sortBy is stable, so equal ordem values keep their insertion order, with JOGAR after any
        // config items of ordem 0.
        if (item.size>1) {
            item.sortBy { it.ordem }
        }
        return item
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        parentActivity = activity as com.app.revenda.ui.main.MainActivity
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_jogos, container, false)
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        adapter = JogosAdapter(context!!)
        val gridJogos = this.view!!.findViewById<GridView>(R.id.grid_jogos)
        gridJogos.adapter = adapter
        // The callback is attached before the items are assigned, so the grid is filled only after
        // taps can already be routed.
        adapter.onClickSelecionaJogo = ::onSelectJogo
        adapter.items = loadMainMenuItems()
        parentActivity.mostraToolbar()
    }
    fun showAlert(titulo: String, msg: String) {
        val builder = AlertDialog.Builder(context!!)
        builder.setTitle(titulo).setMessage(msg)
            .setPositiveButton(android.R.string.ok) { dialog, which -> dialog.dismiss() }
            .show()
    }
    companion object {

        /**
         * The getter builds a new fragment on every access rather than reusing one.
         */
        val startInstance: JogosFragment
            get() = JogosFragment()
    }

}
