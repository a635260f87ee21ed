/*
 * Shows the numbers of the selected modality as a grid, takes a stake on a numeric keypad, and
 * hands the chosen numbers, stake and operator to the presenter before moving on to the listings
 * screen. onCreate needs the parent MainActivity, a loaded config and a selected modality.
 * onViewCreated attaches the presenter, then bindListeners builds the adapter and fills the grid,
 * and only then are numbers and a value passed in the arguments applied. The grid and the keypad
 * swap visibility, so only one shows at a time. The selection limit lives in both maxPalpite and
 * adapter.maxPalpites, and every place that changes one also changes the other.
 */
package com.app.revenda.ui.jogos.jogoteclado

import android.app.Activity
import android.content.res.ColorStateList
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.res.ResourcesCompat
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.Toast

import com.app.revenda.R
import com.app.revenda.RevendaApplication
import com.app.revenda.data.models.ApostaUnico
import com.app.revenda.data.models.Config
import com.app.revenda.data.models.CreditoOperacao
import com.app.revenda.data.models.Modalidade
import com.app.revenda.ui.jogos.jogo_listagens.JogoListagensFragment
import com.app.revenda.ui.main.MainActivity
import com.app.revenda.utils.SoundHelper
import com.app.revenda.utils.StartupDataHelper
import com.app.revenda.utils.extensions.find
import kotlinx.android.synthetic.main.fragment_jogo_teclado_grid.*

import java.text.DecimalFormat

class JogoGridFragment : Fragment(), JogoTecladoContract.View {


    override lateinit var parentActivity: MainActivity
    lateinit var presenter: JogoTecladoPresenter
    override var edicaoBilhete: ApostaUnico.BilheteUnico? = null
    override var edicaoPalpite: ApostaUnico.PalpiteUnico? = null

    lateinit var adapter: PalpiteGridAdapter
    override lateinit var config: Config
    /**
     * These lambdas read the color lists when they are called, and the lists stay null until
     * bindListeners loads them.
     */
    override val SELECT_BUTTON: (View) -> Unit = { it.backgroundTintList = selected_colorstatelist_button }
    override val UNSELECT_BUTTON: (View) -> Unit = { it.backgroundTintList = default_colorstatelist_button }
    var default_colorstatelist_button: ColorStateList? = null
    var selected_colorstatelist_button: ColorStateList? = null
    var maxPalpite: Long = 0
    /**
     * The getter ignores the backing field and returns a list with one string: the selected
     * numbers joined by "-", sorted first when the modality asks for ordering. For example, a
     * selection of "07" then "03" with ordering gives ["03-07"].
     */
    var palpites: List<String> = emptyList()
        get() {
            val palpiteUnico = if (parentActivity.modalidadeSelected?.ordenarPalpites == true) {
                adapter.palpitesSelecionados.sorted().joinToString("-")
            } else {
                adapter.palpitesSelecionados.joinToString("-")
            }

            return listOf(palpiteUnico)
        }
    /**
     * bt_dividir toggles this between Multiplicar and Dividir, and the button's highlight follows
     * the state.
     */
    var operador = CreditoOperacao.Multiplicar
    var valorAposta = 1.0
    var prognosticoButtons: MutableList<Button> = mutableListOf()
    lateinit var modalidade: Modalidade

    private fun bindListeners(view: View) {
        // The color lists must be loaded before startGrid runs at the end of this method, because
        // createPremiosButtons selects a button right away.
        default_colorstatelist_button = ResourcesCompat.getColorStateList(activity!!.resources, R.color.default_background_bt_tradicional, null)
        selected_colorstatelist_button = ResourcesCompat.getColorStateList(activity!!.resources, R.color.selected_background_bt_tradicional, null)


        bt_backspace.setOnClickListener {
            this.globalOnClick(it)
            // In grid mode backspace clears the selection. In keypad mode it deletes the last
            // character, or goes back to the grid when the text is already empty.
            if (ll_teclado_digitavel.visibility == View.GONE)
                adapter.clearItens()
            else {
                if (ed_palpite.text.toString().isEmpty()) {
                    grid_palpite.visibility = View.VISIBLE
                    ll_teclado_digitavel.visibility = View.GONE
                } else {
                    ed_palpite.setText(ed_palpite.text.toString().dropLast(1))
                }
            }
        }
        ed_palpite.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_money_24dp, 0, 0, 0)
        bt_voltar.setOnClickListener {
            this.globalOnClick(it)
            chamaJogoListagens(1)
        }
        // The keypad starts hidden, so the grid shows first.
        ll_teclado_digitavel.visibility = View.GONE
        bt_pagar_aposta.setOnClickListener {
            this.globalOnClick(it)
            if (ll_teclado_digitavel.visibility == View.GONE) {
                grid_palpite.visibility = View.GONE
                ll_teclado_digitavel.visibility = View.VISIBLE
            } else {
                grid_palpite.visibility = View.VISIBLE
                ll_teclado_digitavel.visibility = View.GONE
            }
        }

        btn_virgula.setOnClickListener {
            this.globalOnClick(it)
            ed_palpite.setText("${ed_palpite.text}.")
        }

        // The ten digit buttons are found by name, btn_0 to btn_9, through a resource identifier
        // lookup.
        for (i in 0..9) {
            view.findViewById<Button>(resources.getIdentifier("btn_$i", "id", "com.app.revenda")).setOnClickListener {
                this.globalOnClick(it)
                ed_palpite.setText("${ed_palpite.text}$i")
            }
        }
        bt_dividir.setOnClickListener {
            this.globalOnClick(it)
            if (operador == CreditoOperacao.Multiplicar) {
                SELECT_BUTTON(it)
                operador = CreditoOperacao.Dividir
            } else {
                UNSELECT_BUTTON(it)
                operador = CreditoOperacao.Multiplicar
            }
        }

        bt_add_palpite.setOnClickListener {
            this.globalOnClick(it)

            // The getter's single string is passed in, and validatePalpite strips the "-"
            // separators before it counts characters.
            val message = validatePalpite(palpites.joinToString(""))


            // Empty or unparseable keypad text gives a stake of 1.0. This replaces any value that
            // checkParameters read from the arguments.
            valorAposta = ed_palpite.text.toString().toDoubleOrNull() ?: 1.0

            // An empty message means the numbers are valid. The bet is then added, and the screen
            // goes to listing 2.
            if (message.isEmpty()) {
                presenter.addBilhete(palpites, valorAposta, operador)
                clear()
                chamaJogoListagens(2)
            } else {
                showAlert("Jogo", message)
            }
        }

        bt_random.setOnClickListener { onClickRandom() }
        // The adapter is created here, so onSelectionChanged, onClickPrognostico and
        // checkParameters can only run after this point.
        adapter = PalpiteGridAdapter(parentActivity, this, ::onSelectionChanged)
        adapter.maxPalpites = parentActivity.modalidadeSelected!!.rangeMax
        maxPalpite = parentActivity.modalidadeSelected!!.rangeMax

        // Ranges larger than 40 numbers use 10 columns and smaller ones use 8.
        grid_palpite.numColumns = if (parentActivity.modalidadeSelected!!.rangeMax > 40) 10 else 8

        grid_palpite.adapter = adapter

        startGrid()

    }

    private fun checkParameters() {

        // Only the first string in the array is used, split on "-", which is the same format the
        // palpites getter produces. A missing "valor" gives 0.0.
        if (!arguments?.getStringArray("palpites").isNullOrEmpty()) {
            val palpites = arguments?.getStringArray("palpites")?.toList()
            adapter.setPalpitesByList(palpites!!.first().split("-"))
        }
        valorAposta = arguments?.getDouble("valor", 0.0) ?: 0.0
    }


    private fun onClickRandom() {
        adapter.selectAllRandom(parentActivity.modalidadeSelected!!.rangeMax)
    }

    private fun onSelectionChanged() {
        tv_qtd_palpites.text = "Qtde: ${adapter.palpitesSelecionados.size}/$maxPalpite"
    }

    private fun setupView() {
        tv_modalidade.text = parentActivity.modalidadeSelected?.dsModalidade
        config = StartupDataHelper.loadConfig()!!
    }


    /**
     * Returns an empty string when the numbers are valid, and an alert message otherwise. Example:
     * 2 digits per number, a limit of 6, and "010203040506" gives 12 characters. If 12 is within
     * the min..max range, 12/2 = 6 is not below 6, so it passes. With five numbers, 10/2 = 5 < 6,
     * so it returns the count message. The length bounds come from modalidade, but the digit count
     * comes from parentActivity.modalidadeSelected.
     */
    private fun validatePalpite(palpiteUnificiado: String): String {
        val newPalpite = palpiteUnificiado.replace("-", "")

        return if (newPalpite.length in modalidade.qtMinCaracteresPalpite..modalidade.qtMaxCaracteresPalpite) {

            if (newPalpite.length / (parentActivity.modalidadeSelected?.palpiteQtDigitos
                            ?: 1) < maxPalpite) {
                "Numero de dezenas e quantidade selecionada nao confere. Faça um jogo com $maxPalpite dezenas"
            } else {
                ""
            }
        } else "Tamanho do palpite está errado. Observe o tamanho minimo e maximo do palpite. Min ${modalidade.qtMinCaracteresPalpite / modalidade.palpiteQtDigitos} Max ${modalidade.qtMaxCaracteresPalpite / modalidade.palpiteQtDigitos}"
    }


    /**
     * The listing fragment gets a "listagem" id and "voltando" = true. bt_voltar passes 1, and a
     * successful add passes 2.
     */
    fun chamaJogoListagens(listagemId: Int = 2) {
        val fragment = JogoListagensFragment.startInstance
        val bundle = Bundle()
        bundle.putInt("listagem", listagemId)
        bundle.putBoolean("voltando", true)
        fragment.arguments = bundle

        parentActivity.startFragment(fragment)
    }

    override fun clear() {

    }

    /**
     * Creates one button per value. The first value is selected right away, which sets the initial
     * limit.
     */
    fun createPremiosButtons(lista: List<Int>) {
        var linearLayout = LinearLayout(context)
        ll_qtd_prognosticos.removeAllViews()
        lista.forEachIndexed { j: Int, quantidade: Int ->
            val qtd = quantidade.toLong()
            val view = (context as Activity).layoutInflater.inflate(R.layout.item_jogo_button_sorteios, ll_qtd_prognosticos, false)
            val button = view.find<Button>(R.id.bt_padrao)
            button.text = quantidade.toString()
            button.setOnClickListener { this.globalOnClick(it); onClickPrognostico(button, qtd) }

            // When the first button is selected it is not yet in prognosticoButtons, so only
            // buttons from earlier calls are unhighlighted.
            if (j == 0)
                onClickPrognostico(button, qtd)

            // a new row every 11 buttons
            if (j % 11 == 0) {
                linearLayout = LinearLayout(context)
                linearLayout.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                linearLayout.orientation = LinearLayout.HORIZONTAL
                ll_qtd_prognosticos.addView(linearLayout)

            }

            linearLayout.addView(button)
            prognosticoButtons.add(button)
        }
    }

    fun globalOnClick(view: View? = null) {
        SoundHelper.playSound(context!!)
    }


    fun onClickPrognostico(view: View, prognosticoId: Long) {
        // This highlights only the tapped button and sets the selection limit to its value.
        prognosticoButtons.forEach {
            UNSELECT_BUTTON(it)
        }
        SELECT_BUTTON(view)
        // Setting maxPalpite and the adapter's limit together keeps the counter label and the
        // selection limit the same.
        maxPalpite = prognosticoId
        tv_qtd_palpites.text = "Qtde: ${adapter.palpitesSelecionados.size}/$maxPalpite"

        adapter.maxPalpites = prognosticoId
    }

    /**
     * Throws if the activity is not a MainActivity, if no modality is selected, or if loadConfig
     * returns null.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        parentActivity = activity as MainActivity
        config = StartupDataHelper.loadConfig()!!
        val app = parentActivity.application as RevendaApplication
        modalidade = parentActivity.modalidadeSelected!!
        presenter = JogoTecladoPresenter(app.defaultApi, app.defaultPrinter)
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.fragment_jogo_teclado_grid, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // This pairs with attachView in onViewCreated, so the presenter never holds a destroyed
        // view.
        presenter.detachView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The order here matters. The presenter is attached before start, and bindListeners must
        // run before checkParameters because it creates the adapter that checkParameters fills.
        presenter.attachView(this)

        setupView()
        presenter.start()
        bindListeners(view)
        checkParameters()
    }

    override fun showAlert(title: String, message: String) {
        AlertDialog.Builder(context!!)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok) { dialog, _ ->
                    dialog.dismiss()
                }
                .show()
    }

    override fun showLoader(flag: Boolean, title: String?, message: String?) {

    }

    override fun showToast(message: String) {
        Toast.makeText(parentActivity, message, Toast.LENGTH_SHORT).show()
    }

    fun startGrid() {
        adapter.palpites = listOf()
        // The "00" pattern pads to at least two digits: 5 becomes "05", while 123 stays "123".
        val printable = DecimalFormat("0".repeat(2))
        this.adapter.palpites = ((parentActivity.modalidadeSelected!!.rangeMin..parentActivity.modalidadeSelected!!.rangeMax).map {
            printable.format(it)!!;
        })

        // Keyboard type 2 builds the limit buttons from prognosticoMaxPalpitesSelecionaveis, or
        // from cdPremios when that list is empty. Any other type derives the limit as max
        // characters divided by digits per number, for example 20/2 = 10, and hides the button
        // row.
        if (parentActivity.modalidadeSelected?.produto?.tipoTeclado == 2) {
            createPremiosButtons(if (parentActivity.modalidadeSelected?.prognosticoMaxPalpitesSelecionaveis!!
                            .isNotEmpty()) parentActivity.modalidadeSelected?.prognosticoMaxPalpitesSelecionaveis!! else parentActivity.modalidadeSelected?.cdPremios!!)
        } else {
            this.maxPalpite = ((parentActivity.modalidadeSelected?.qtMaxCaracteresPalpite
                    ?: 1) / (parentActivity.modalidadeSelected?.palpiteQtDigitos ?: 1)).toLong()
            ll_qtd_prognosticos.visibility = View.GONE
            tv_qtd_palpites.text = "Qtde: ${adapter.palpitesSelecionados.size}/$maxPalpite"
            this.adapter.maxPalpites = this.maxPalpite
        }
    }

    companion object {
        /**
         * Each access creates a new fragment instance.
         */
        val startInstance: JogoGridFragment get() {
            return JogoGridFragment()
        }
    }

}
