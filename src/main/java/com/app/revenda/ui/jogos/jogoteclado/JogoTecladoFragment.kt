/*
 * Runs a keypad screen where the user types guesses, switches the same keypad to enter a bet
 * amount (and, in the inProgramaRP15 flow, prizes with their amounts), and then sends the ticket
 * through JogoTecladoPresenter. Digit presses go through guessClick into ed_palpite. Once a guess
 * is long enough, adicionarPalpite checks it with validatePalpite and stores it in
 * PalpitesAdapter. The tecladoParaPagarAposta flag decides whether bt_add_palpite adds a guess or
 * takes an amount; in amount mode addJogo calls presenter.addBilhete, clears the state and opens
 * the listings. Modalidade, config and the selected prizes live on MainActivity and are read and
 * written here. onCreate must set them before onViewCreated runs, and bindListeners must create
 * the adapters before checkParameters fills them.
 */
package com.app.revenda.ui.jogos.jogoteclado

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.res.ColorStateList
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.design.widget.Snackbar
import android.support.v4.app.Fragment
import android.support.v4.content.res.ResourcesCompat
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import com.app.revenda.R
import com.app.revenda.RevendaApplication
import com.app.revenda.data.models.ApostaUnico
import com.app.revenda.data.models.Config
import com.app.revenda.data.models.CreditoOperacao
import com.app.revenda.data.models.Loteria
import com.app.revenda.data.models.Modalidade
import com.app.revenda.data.models.PremioNovo
import com.app.revenda.ui.jogos.jogo_listagens.JogoListagensFragment
import com.app.revenda.ui.main.MainActivity
import com.app.revenda.utils.ClipBoardHelper
import com.app.revenda.utils.PremioFormatHelper
import com.app.revenda.utils.SoundHelper
import com.app.revenda.utils.StringUtils
import kotlinx.android.synthetic.main.fragment_jogo_teclado.*
import java.lang.ref.WeakReference
import java.text.DecimalFormat
import java.text.NumberFormat
import java.util.Locale

class JogoTecladoFragment : Fragment(), JogoTecladoContract.View {

    /**
     * Both colour lists stay null until bindListeners loads them, so SELECT_BUTTON and
     * UNSELECT_BUTTON only tint correctly after that.
     */
    var default_colorstatelist_button: ColorStateList? = null
    var selected_colorstatelist_button: ColorStateList? = null
    override lateinit var parentActivity: MainActivity
    /**
     * The setter has two paths. In the inProgramaRP15 flow, for modalidades whose id is not "0",
     * "X", "!" or "h", it swaps the guess grid for the prize grids. Otherwise it shows a money
     * icon and green tint in amount mode, and clears them when leaving it. Both paths store the
     * value, and both need modalidade and the views to exist.
     */
    var tecladoParaPagarAposta: Boolean = false
        set(value) {
            if (inProgramaRP15 && listOf("0", "X", "!", "h").indexOf(modalidade.idModalidade) == -1) {
                if (value) {
                    gv_palpites.visibility = View.GONE
                    gv_premios.visibility = View.VISIBLE
                    gv_premios_selecionaveis.visibility = View.VISIBLE
                    field = value
                } else {
                    gv_palpites.visibility = View.VISIBLE
                    gv_premios.visibility = View.GONE
                    gv_premios_selecionaveis.visibility = View.GONE
                    field = value
                }
                // Returning here skips the icon and tint changes, which are not used in the
                // prize-grid flow.
                return
            }
            if (value) {
                ed_palpite.setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.ic_money_24dp,
                    0,
                    0,
                    0
                )

                tv_premio_pagar.backgroundTintList =
                    ResourcesCompat.getColorStateList(
                        parentActivity.resources,
                        R.color.green_box,
                        null
                    )
            } else {
                tv_premio_pagar.backgroundTintList =
                    ResourcesCompat.getColorStateList(
                        parentActivity.resources,
                        R.color.lightGray,
                        null
                    )
                ed_palpite.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
            }
            field = value
        }
    /**
     * Read by guessClick in amount mode: while it is true, the next digit replaces the field's
     * text instead of being appended, and the flag is then cleared.
     */
    var flagPalpiteAdicionado: Boolean = false
    /**
     * Set only when the modalidade's rangeMax is 25. It lets checkSwapTeclados flip between the
     * 25-button group keypad and the numeric keypad.
     */
    var flagTecladoGroupActivated: Boolean = false
    /**
     * Dot-free length of the last accepted guess; 0 means no guess is fixed yet. validatePalpite
     * forces later guesses to this length, and guessClick, the clipboard paste and
     * generateRandomPalpites use it as their target length. Backspace resets it to 0 when the list
     * empties.
     */
    var ultimoPalpiteLength: Int = 0

    /**
     * Set from the "valor" argument in checkParameters or from the typed amount on confirm, passed
     * to presenter.addBilhete, and reset to 0.0 by clear.
     */
    private var valorAposta: Double = 0.0

    lateinit var presenter: JogoTecladoPresenter

    override var edicaoBilhete: ApostaUnico.BilheteUnico? = null
    override var edicaoPalpite: ApostaUnico.PalpiteUnico? = null

    /**
     * Toggled by bt_dividir and sent with the ticket so the presenter knows whether the amount is
     * multiplied or divided.
     */
    var operador: CreditoOperacao = CreditoOperacao.Multiplicar


    override val UNSELECT_BUTTON = fun(button: View) {
        button.backgroundTintList = default_colorstatelist_button
    }

    override val SELECT_BUTTON = fun(button: View) {
        button.backgroundTintList = selected_colorstatelist_button
    }

    /**
     * The getter ignores the backing field and reads the adapter each time. When ordenarPalpites
     * is true, it sorts each guess's dot-separated parts and then the whole list as text. For
     * example, ["30.05.12", "01.02.03"] becomes ["01.02.03", "05.12.30"]; numeric order only holds
     * when parts have equal width.
     */
    var palpites: List<String> = emptyList()
        get() {
            return if (modalidade.ordenarPalpites == true) adapter.palpites.map { x ->
                x.split(".").sorted().joinToString(".")
            }.sorted()
            else adapter.palpites
        }

    /**
     * Assumes the host is a MainActivity with a non-null config (the !! throws otherwise).
     * modalidade is the same object the activity holds, so later changes to it are shared.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        parentActivity = activity as MainActivity
        inProgramaRP15 = parentActivity.idProgramaRP15
        config = parentActivity.config!!
        modalidade = parentActivity.modalidadeSelected
        //aplicar modalidade vigente
        val app: RevendaApplication = parentActivity.application as RevendaApplication
        presenter = JogoTecladoPresenter(app.defaultApi, app.defaultPrinter)

        println("Passou no premio ${parentActivity.premioSelected.size}")

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.fragment_jogo_teclado, container, false)

    }

    /**
     * Pairs with attachView in onViewCreated, so the presenter never keeps a destroyed view.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        presenter.detachView()
    }

    /**
     * Order matters. bindListeners creates the adapters and button listeners that checkParameters
     * then uses (adding guesses, calling callOnClick). The clipboard check runs last so it sees
     * the final modalidade lengths.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        presenter.attachView(this)

        setupView()
        presenter.start()
        bindListeners(view)
        checkParameters()

        val clip: ClipBoardHelper =
            ClipBoardHelper()
        val clipBoardGuess = getClipBoardGuess(clip.getText(context))
        if (clipBoardGuess.isNotEmpty()) {
            showSnackClipboard(clipBoardGuess)
        }

    }

    /**
     * setDuration(10000) overrides LENGTH_LONG, keeping the paste offer for ten seconds; the
     * action hands the digits to setClipBoardGuess.
     */
    fun showSnackClipboard(guess: String) {
        val snackbar = Snackbar
            .make(view as View, "Colar palpites?", Snackbar.LENGTH_LONG)
            .setAction("COLAR") {
                setClipBoardGuess(guess)
            }
            .setDuration(10000)
        snackbar.show()
    }


    /**
     * Returns true only when validatePalpite returns an empty message. Otherwise it shows that
     * message and leaves the list unchanged. Because equal length is enforced, each accepted guess
     * sets ultimoPalpiteLength to the same value.
     */
    private fun adicionarPalpite(palpite: String): Boolean {
        val erro = validatePalpite(palpite)
        if (erro.isEmpty()){
            ultimoPalpiteLength = palpite.replace(".", "").length
            adapter.addItem(palpite)
            if (gv_palpites.canScrollVertically(1))
                gv_palpites.smoothScrollToPosition(100, 100)
            return true
        }
        showAlert("Erro",  erro)
        return false

    }

    /**
     * Copied from MainActivity.idProgramaRP15 in onCreate; it selects the prize-per-amount flow in
     * the setter, backspace, confirm and checkParameters.
     */
    private var inProgramaRP15: Boolean = false
    /**
     * The prize chosen and still waiting for its amount; -1 means no prize is chosen, so the next
     * confirm reads the field as a prize number.
     */
    var premioInformado: Int = -1

    /**
     * Adapts a plain function reference to View.OnClickListener so it can be given to the
     * activity's floating button.
     */
    private class JogoTecladoFragmentOnClickListener(private val function: (View) -> Unit): View.OnClickListener
    {
        override fun onClick(v: View)
        {
            function(v)
        }
    }

    /**
     * Loads the button tints, wires every keypad button, creates the three adapters and adjusts
     * the guess-length limits for the modalidade. It must run before checkParameters.
     */
    private fun bindListeners(view: View) {
        default_colorstatelist_button = ResourcesCompat.getColorStateList(
            activity!!.resources,
            R.color.default_background_bt_tradicional, null
        )

        selected_colorstatelist_button = ResourcesCompat.getColorStateList(
            activity!!.resources,
            R.color.selected_background_bt_tradicional, null
        )

        // With focus disabled, text reaches ed_palpite only through the on-screen buttons and
        // setText, which the text watcher then formats.
        ed_palpite.isFocusable = false
        ed_palpite.addTextChangedListener(
            PalpitesTradicionalTextWatcher(
                ed_palpite
            )
        )

        parentActivity.getFab().setOnClickListener(JogoTecladoFragmentOnClickListener(this::onClickAddAposta))

        bt_voltar.setOnClickListener {
            globalOnClick(it)
            if (inProgramaRP15 && listOf("0", "X", "!", "h").indexOf(modalidade.idModalidade) != -1) {
            }
            // Leaves to listing 3 without marking a ticket as added.
            chamaJogoListagens(3)
        }

        tv_editar_palpite.setOnClickListener {
            swapPremioButtons()
        }

        // With an empty field, backspace steps back one stage. In the inProgramaRP15 prize flow,
        // in amount mode it returns to the prize choice if a prize is pending, or leaves amount
        // mode if not; outside amount mode it deletes the last guess. Both return before the
        // character drop. In other flows it leaves amount mode (swapping keypads) or deletes the
        // last guess. With a non-empty field, only the last character is removed.
        bt_backspace.setOnClickListener {
            globalOnClick(it)
            if (inProgramaRP15 && listOf("0", "X", "!", "h").indexOf(modalidade.idModalidade) == -1) {
                if (ed_palpite.text.toString() == "") {
                    if (tecladoParaPagarAposta) {
                        if (premioInformado != -1) {
                            setInformarPremio()
                        } else if (premioInformado == -1) {
                            tecladoParaPagarAposta = false
                            tv_premio_pagar.text = ""
                        }

                        return@setOnClickListener
                    } else {
                        tv_premio_pagar.backgroundTintList =
                            ResourcesCompat.getColorStateList(
                                parentActivity.resources,
                                R.color.lightGray,
                                null
                            )
                        tv_premio_pagar.text = ""
                        adapter.delItem(adapter.palpites.size - 1)
                        if (adapter.palpites.isEmpty())
                            ultimoPalpiteLength = 0
                        return@setOnClickListener
                    }

                }

            } else {
                if (ed_palpite.text.toString() == "") {
                    if (tecladoParaPagarAposta) {
                        tecladoParaPagarAposta = false
                        checkSwapTeclados()
                    } else {

                        adapter.delItem(adapter.palpites.size - 1)
                        if (adapter.palpites.isEmpty())
                            ultimoPalpiteLength = 0
                    }
                }
            }
            ed_palpite.setText(ed_palpite.text.toString().dropLast(1))
        }

        // The first press marks the button, enters amount mode through onPagarAposta and switches
        // to division. The second press only switches back to multiplication and unmarks the
        // button; amount mode stays on.
        bt_dividir.setOnClickListener {
            globalOnClick(it)
            operador = if (operador == CreditoOperacao.Multiplicar) {
                SELECT_BUTTON(it)
                onPagarAposta()
                CreditoOperacao.Dividir
            } else {
                UNSELECT_BUTTON(it)
                CreditoOperacao.Multiplicar

            }
        }

        bt_random.setOnClickListener {
            globalOnClick(it)
            // Random guesses go through the same validation as typed ones, so an over-limit or
            // wrong-length result is rejected with an alert.
            adicionarPalpite(generateRandomPalpites())
        }

        bt_pagar_aposta.setOnClickListener {
            globalOnClick(it)

            onPagarAposta()
        }

        bt_add_palpite.setOnClickListener {
            globalOnClick(it)

            // Plays the sound and submits the ticket. For modalidade ids "O", "M", "C", "Z" with
            // an even number of guesses, it first offers to expand each pair into a run:
            // ["10","15"] gives 10 to 15, six guesses padded to qtMaxCaracteresPalpite. Any pair
            // less than 2 apart, or a run longer than config.qtdPalpites, skips the offer. The
            // dialog's dismiss listener submits after either answer, and it reads palpites then,
            // so "Sim" submits the expanded list.
            fun addJogo() {
                SoundHelper.playSound(context!!, R.raw.cha_ching)

                /**
                 *
                 *Logica de segudas
                 **/
                var valida = true
                if (palpites.size % 2 == 0 && listOf("O", "M", "C", "Z").indexOf(modalidade.idModalidade) != -1) {
                    val allPalpites = java.util.ArrayList<String>()
                    for (i in 0..palpites.size - 1 step 2) {
                        // toInt on each guess means this only works for guesses without dots.
                        if (palpites[i+1].toInt() - palpites[i].toInt() < 2)
                            valida = false
                        else
                            for (j in palpites[i].toInt()..palpites[i+1].toInt())
                                allPalpites.add(j.toString().padStart(modalidade.qtMaxCaracteresPalpite,'0'))

                    }
                    if(valida && allPalpites.size <= config.qtdPalpites){
                        Handler(Looper.getMainLooper()).post {
                            AlertDialog.Builder(context).setIcon(android.R.drawable.ic_dialog_alert)
                                .setTitle("Fazer SEGUIDAS?")
                                .setMessage("\"SIM\" para confirmar, \"NÃO\" para prosseguir")
                                .setPositiveButton(
                                    "Sim"
                                ) { _, _ ->
                                    adapter.clearItens()
                                    allPalpites.forEach {
                                        adapter.addItem(it)
                                    }
                                }
                                .setNegativeButton("Não", null).setOnDismissListener{
                                    presenter.addBilhete(palpites, valorAposta, operador)
                                    clear()
                                    chamaJogoListagens(3,true)
                                }
                                .show()
                        }
                        // Returning leaves submission to the dialog's dismiss listener, so the
                        // ticket is not sent twice.
                        return
                    }

                }

                presenter.addBilhete(palpites, valorAposta, operador)
                clear()
                chamaJogoListagens(3,true)
            }

            // In amount mode the field holds an amount, or in the prize flow a prize number. Each
            // branch either fills the bet data and falls through to addJogo, or shows an alert and
            // returns.
            if (tecladoParaPagarAposta) {

                if (inProgramaRP15) {
                    if (listOf("0", "X", "!", "h").indexOf(modalidade.idModalidade) != -1) {
                        // forEach keeps the last entry's prize. The first entry is then replaced
                        // by a PremioNovo with the typed amount; for example, prize 5 with "2.50"
                        // becomes PremioNovo(5, 2.5). This needs premioSelected to be non-empty,
                        // since [0] throws otherwise.
                        var auxPremio = 0
                        parentActivity.premioSelected.forEach { x -> auxPremio = x.premio }
                        if (ed_palpite.text != null && ed_palpite.text.isNotEmpty()) {

                            val novo = PremioNovo(auxPremio, ed_palpite.text.toString().toDouble())
                            parentActivity.premioSelected =
                                parentActivity.premioSelected.minus(parentActivity.premioSelected[0])
                            parentActivity.premioSelected += novo

                        } else {
                            showAlert("Aviso", "Digite um valor")
                            return@setOnClickListener
                        }

                    } else {
                        // An empty field, or four prizes already chosen, means the user is done.
                        // It submits if at least one prize exists, or otherwise asks for prizes.
                        if (ed_palpite.text.isNullOrEmpty() || parentActivity.premioSelected.size == 4) {

                            if (parentActivity.premioSelected.isEmpty()) {
                                showAlert("Erro", "Adicione premios")
                                return@setOnClickListener
                            }
                        } else {
                            // With no prize pending, the field is a prize number. Single-prize
                            // modalidades select their only prize at once. Otherwise the number
                            // must parse, not already be chosen, and be in cdPremios before
                            // selecionePremio accepts it.
                            if (premioInformado == -1) {
                                if (modalidade.cdPremios != null && modalidade.cdPremios!!.size == 1) {
                                    selecionePremio(modalidade.cdPremios?.first() ?: 0)
                                    return@setOnClickListener
                                }
                                val value = ed_palpite.text.toString().toIntOrNull()
                                if (value == null) {
                                    showAlert("Erro", "Prêmio inválido")
                                    return@setOnClickListener
                                }
                                if (parentActivity.premioSelected.map { x -> x.premio }.contains(
                                        value
                                    )
                                ) {
                                    showAlert(
                                        "Erro",
                                        "Prêmio já informado ${parentActivity.premioSelected.map { x ->
                                            PremioFormatHelper.formatPremio(x.premio)
                                        }.joinToString(",")}"
                                    )
                                    return@setOnClickListener
                                }

                                if (modalidade.cdPremios != null && !modalidade.cdPremios!!.contains(value)) {
                                    showAlert("Erro", "Prêmio inválido")
                                    return@setOnClickListener
                                }


                                selecionePremio(value)
                                return@setOnClickListener
                            } else {

                                // With a prize pending, the field is its amount. The entry is
                                // added to both the display adapter and premioSelected, in the
                                // same order, which removePremioListener relies on. It then waits
                                // for the next prize, unless the modalidade has exactly one prize,
                                // in which case it falls through to submit.
                                val novo =
                                    PremioNovo(premioInformado, ed_palpite.text.toString().toDouble())
                                premioAdapter.addItem(
                                    PremioFormatHelper.formatPremio(novo.premio) + " $ " + novo.valor
                                )
                                parentActivity.premioSelected += novo
                                premioInformado = -1
                                tv_premio_pagar.text = "Prêmio:"
                                ed_palpite.setText("")
                                if (parentActivity.modalidadeSelected.cdPremios?.size != 1)
                                    return@setOnClickListener
                            }
                        }
                    }


                } else {
                    if (ed_palpite.text.isNullOrEmpty()) {
                        showAlert("Aviso", "Digite um valor")
                        return@setOnClickListener
                    }
                    valorAposta = ed_palpite.text.toString().toDouble()
                }

                addJogo()
            } else {

                // Outside amount mode, a typed guess is added. An empty field with no guesses also
                // goes to validation and gets the length error. An empty field with guesses
                // switches to amount mode.
                if (!ed_palpite.text.isNullOrEmpty() || palpites.isEmpty()) {
                    if (adicionarPalpite(ed_palpite.text.toString())) {
                        ed_palpite.setText("")
                    }
                } else {
                    onPagarAposta()
                }

            }
        }

        // Adds a decimal point only in amount mode and only once; an empty field becomes "0.", and
        // "12" becomes "12.".
        btn_virgula.setOnClickListener {
            globalOnClick(it)

            if (!ed_palpite.text.toString().contains(".") &&
                tecladoParaPagarAposta
            ) {
                if (ed_palpite.text.toString() == "") {
                    ed_palpite.setText("0")
                }
                ed_palpite.setText(ed_palpite.text.toString() + ".")
            }
        }

        (0..9).forEach { index ->
            val resID: Int =
                resources.getIdentifier("btn_$index", "id", "com.app.revenda")
            // Buttons are found by the ids btn_0 to btn_9 in the package "com.app.revenda"; a
            // missing id makes the !! throw.
            view.findViewById<Button>(resID)!!.setOnClickListener {
                guessClick(
                    it,
                    index.toString()
                )
            }
        }

        // A rangeMax of 25 replaces the numeric keypad with the 25-button group grid;
        // checkSwapTeclados later brings the numeric one back for amounts.
        if (modalidade.rangeMax.toInt() == 25) {
            view.findViewById<LinearLayout>(R.id.ll_teclado).visibility = View.GONE
            flagTecladoGroupActivated = true
            createTableForGroup()
        }

        // The adapters are lateinit, so any use before this point throws; checkParameters and the
        // listeners above depend on them existing.
        adapter = PalpitesAdapter(parentActivity)
        premioAdapter = PremiosAdapter(parentActivity)
        premioSelecionavelAdapter = PremiosSelecionaveisAdapter(parentActivity)

        adapter.onUpdatePalpites = this::updatePalpitesListener
        premioAdapter.onUpdatePremios = { x -> removePremioListener(x) }
        // For these ids both length limits become the first prize's premio times palpiteQtDigitos.
        // For example, premio 10 with 2 digits gives 20 characters, or ten numbers. This changes
        // the modalidade object shared with the activity.
        if (listOf("0", "X", "!", "h").indexOf(modalidade.idModalidade) != -1) {
            modalidade.qtMinCaracteresPalpite = (parentActivity.premioSelected.first().premio * modalidade.palpiteQtDigitos)
            modalidade.qtMaxCaracteresPalpite = (parentActivity.premioSelected.first().premio * modalidade.palpiteQtDigitos)

        }
        // Guesses longer than six characters get a single column so they fit.
        if (modalidade.qtMinCaracteresPalpite > 6)
            gv_palpites.numColumns = 1
        gv_palpites.adapter = adapter
        gv_premios.adapter = premioAdapter
        premioSelecionavelAdapter.onSelectPremio = this::selecionePremio
        gv_premios_selecionaveis.adapter = premioSelecionavelAdapter


    }

    /**
     * Acts only outside amount mode and swaps the keypads first. A typed guess must be accepted
     * before amount mode starts. With an empty field and no guesses, it tries to reuse the last
     * ticket's guesses and then enters amount mode anyway. In the prize flow, it opens prize
     * selection.
     */
    private fun onPagarAposta() {
        if (!tecladoParaPagarAposta) {
            checkSwapTeclados()
            if (ed_palpite.text.toString().isNotEmpty()) {
                if (adicionarPalpite(ed_palpite.text.toString())) {
                    tecladoParaPagarAposta = true
                    ed_palpite.setText("")
                }
            } else {
                if (palpites.isEmpty()) {
                    checkAproveitamentoDePalpite()
                }
                tecladoParaPagarAposta = true
            }
            if (inProgramaRP15 && listOf("0", "X", "!", "h").indexOf(modalidade.idModalidade) == -1) {
                setInformarPremio()
            }
        }
    }

    /**
     * Puts the screen into prize-entry state. cdPremios must be non-null because of the !!. With
     * several prizes, it lists them for tapping and clears premioInformado; the field may still
     * show the old prize from the line above. With one prize, it selects it at once (falling back
     * to 1), which also empties the field.
     */
    private fun setInformarPremio() {

        // Back from an amount to the prize choice, the buttons already show pay mode.
        if (bt_pagar_aposta.visibility == View.VISIBLE) swapPremioButtons()
        tecladoParaPagarAposta = true
        tv_premio_pagar.text = "Prêmio:"
        if (premioInformado != -1) ed_palpite.setText(premioInformado.toString())
        premioSelecionavelAdapter.clearItens()
        if (modalidade.cdPremios!!.size > 1) {
            modalidade.cdPremios?.forEach { x -> premioSelecionavelAdapter.addItem(x.toString()) }
            premioInformado = -1
        } else {
            selecionePremio(parentActivity.modalidadeSelected.cdPremios?.first() ?: 1)
        }

    }

    /**
     * Also called from the selectable-prize adapter. It sets the pending prize, labels the amount
     * prompt and clears the field for the amount.
     */
    fun selecionePremio(premio: Int) {
        premioInformado = premio
        tv_premio_pagar.text =
            PremioFormatHelper.formatPremio(premioInformado) + " R$ "
        ed_palpite.setText("")
    }

    /**
     * The digit is appended first. In amount mode that is all, unless flagPalpiteAdicionado makes
     * the digit replace the text. Otherwise, once the dot-free text reaches ultimoPalpiteLength
     * (or qtMaxCaracteresPalpite if none), the guess is added. For example, with a maximum of 4,
     * the fourth digit adds the guess and empties the field.
     */
    fun guessClick(it: View, i: String) {
        globalOnClick(it)

        ed_palpite.setText(ed_palpite.text.toString() + i)

        if (tecladoParaPagarAposta) {
            if (flagPalpiteAdicionado) {
                ed_palpite.setText(i)
                flagPalpiteAdicionado = false
            }
        } else {
            val tamanho = if(ultimoPalpiteLength > 0) ultimoPalpiteLength else modalidade.qtMaxCaracteresPalpite
            if (ed_palpite.text.toString().replace(".", "").length == tamanho) {
                if (adicionarPalpite(ed_palpite.text.toString()))
                    ed_palpite.setText("")
            }
        }
    }

    /**
     * Plays the default click sound; the view argument is not used.
     */
    fun globalOnClick(view: View) {
        SoundHelper.playSound(context!!)
    }

    /**
     * JogoListagensFragment.startInstance makes a new fragment, which gets its arguments here.
     */
    fun chamaJogoListagens(listagemId: Int = 2,jogoAdded: Boolean = false) {
        // listagemId defaults to 2; "voltando" is always true, and "jogoinserido" is true only
        // when a ticket was just submitted.
        val jogoListagensFragment = JogoListagensFragment.startInstance
        val bundle = Bundle()
        bundle.putInt("listagem", listagemId)
        bundle.putBoolean("voltando", true)
        bundle.putBoolean("jogoinserido", jogoAdded)
        jogoListagensFragment.arguments = bundle
        parentActivity.startFragment(jogoListagensFragment)
    }


    /**
     * The position comes from premioAdapter, whose entries are added in the same order as
     * premioSelected, so the index finds the matching prize.
     */
    fun removePremioListener(position: Int) {
        parentActivity.premioSelected =
            parentActivity.premioSelected.minus(parentActivity.premioSelected[position])
    }

    /**
     * Hiding bt_pagar_aposta shows the edit link. Showing it again leaves amount mode, clears the
     * prompt and swaps the keypads back.
     */
    fun swapPremioButtons() {
        if (bt_pagar_aposta.visibility == View.VISIBLE) {
            bt_pagar_aposta.visibility = View.GONE
            tv_editar_palpite.visibility = View.VISIBLE

        } else {
            bt_pagar_aposta.visibility = View.VISIBLE
            tv_editar_palpite.visibility = View.GONE
            tecladoParaPagarAposta = false
            tv_premio_pagar.text = ""
            checkSwapTeclados()
        }
    }

    /**
     * Maps each Loteria to dsLoteria so joinToString can list the selected lotteries.
     */
    private object LoteriaDescricao: Function1<Loteria,String>
    {
        override fun invoke(p1: Loteria)= p1.dsLoteria
    }

    /**
     * For the ids "0", "X", "!", "h", the header shows the first prize's premio as a count of
     * "Dezenas". Otherwise it shows the modalidade and its formatted prizes, with the prizes left
     * out in the inProgramaRP15 flow. first() throws if no prize is selected.
     */
    private fun setupView() {
        tv_loterias.text = parentActivity.loteriaMultipleSelected.joinToString(", ", transform = LoteriaDescricao)
        tv_premios.text =
            if (listOf("0", "X", "!", "h").indexOf(parentActivity.modalidadeSelected.idModalidade) != -1)
                parentActivity.modalidadeSelected.dsModalidade + " - " + parentActivity.premioSelected.first().premio + " Dezenas"
            else parentActivity.modalidadeSelected.dsModalidade + (if (inProgramaRP15) "" else " - " + PremioFormatHelper.formatPremio(
                parentActivity.premioSelected.map { x -> x.premio }))

    }

    override fun showToast(message: String) {
        Toast.makeText(parentActivity, message, Toast.LENGTH_SHORT).show()
    }

    /**
     * One stateless listener shared by every alert; it only closes the dialog.
     */
    private object DismissOnClick: DialogInterface.OnClickListener
    {
        override fun onClick(alertDialog: DialogInterface, which: Int)
        {
            alertDialog.dismiss()
        }
    }

    override fun showAlert(title: String, message: String) {
        android.support.v7.app.AlertDialog.Builder(context!!).setTitle(title).setMessage(message)
            .setPositiveButton(android.R.string.ok, DismissOnClick).show()
    }

    override fun showLoader(flag: Boolean, title: String?, message: String?) {
    }


    /**
     * Keeps the first copy of each part, so "05.07.05" becomes "05.07". The text watcher then
     * reformats the result.
     */
    fun removerDezenasDuplicadas() {
        ed_palpite.setText(ed_palpite.text.split(".").distinct().joinToString("."))
    }

    /**
     * Reads arguments in order. Guesses in "palpites" are added straight to the adapter without
     * validation, so ultimoPalpiteLength stays 0. "dividir" presses bt_dividir, which already
     * enters amount mode. A positive "valor" presses bt_pagar_aposta; in the prize flow it redraws
     * the prize list, otherwise it puts the amount in the field.
     */
    private fun checkParameters() {
        arguments?.let {
            if (it.getStringArray("palpites") != null &&
                it.getStringArray("palpites")!!.isNotEmpty()
            )
                it.getStringArray("palpites")!!.toList().forEach { palpite ->
                    adapter.addItem(palpite)
                }

        }


        if (arguments?.getBoolean("dividir", false) == true) {
            bt_dividir.callOnClick()
        }

        valorAposta = if (arguments != null) arguments!!.getDouble("valor", 0.0) else 0.0

        if (valorAposta > 0) {
            bt_pagar_aposta.callOnClick()
            if (inProgramaRP15 && listOf("0", "X", "!", "h").indexOf(modalidade.idModalidade) == -1) {
                premioAdapter.clearItens()
                parentActivity.premioSelected.forEach { x ->
                    premioAdapter.addItem(
                        PremioFormatHelper.formatPremio(
                            x.premio
                        ) + " $ " + x.valor
                    )
                }
                ed_palpite.setText("")
            } else
                ed_palpite.setText(valorAposta.toString())
        }

    }

    /**
     * Each of btng_1 to btng_25 feeds its own label text to guessClick, so a press appends the
     * button's text rather than a single digit.
     */
    fun createTableForGroup() {

        view?.findViewById<LinearLayout>(R.id.ll_teclado_grupo)?.visibility =
            View.VISIBLE
        for (i in 1..25) {
            val s = "btng_$i"
            val id = resources.getIdentifier(s, "id", context?.packageName)
            val btn = view?.findViewById<Button>(id)
            btn?.setOnClickListener { guessClick(it, btn.text.toString()) }
        }
    }

    lateinit var adapter: PalpitesAdapter
    lateinit var premioAdapter: PremiosAdapter
    lateinit var premioSelecionavelAdapter: PremiosSelecionaveisAdapter
    override lateinit var config: Config
    lateinit var modalidade: Modalidade

    /**
     * Adapter callback; shows the live count, such as "Qtd : 3".
     */
    fun updatePalpitesListener() {
        tv_qtd_palpites.text = "Qtd : ${adapter.palpites.size}"
    }


    /**
     * Returns "" when the guess is valid, or otherwise the first error message. The checks run in
     * order: repeated parts, list size against config.qtdPalpites, equal length, min/max dot-free
     * length, then range. A guess without dots must fit rangeMin..rangeMax as one number; for
     * example, "0123" is read as 123.
     */
    fun validatePalpite(palpite: String): String {
        val palpiteSemPonto = palpite.replace(".", "")

        if (!parentActivity.modalidadeSelected.podeRepetirDezena && palpite.split(".")
                .distinct().size != palpite.split(".").size
        ) {
            // Collects each repeated value for the message; "05.07.05" lists "05". The field, not
            // the argument, is then rewritten without repeats.
            val arr = palpite.split(".")
            val aux : ArrayList<String> = arrayListOf()
            for (i in 0..arr.size)
                for (j in i+1 until arr.size)
                    if(arr[i] == arr[j]) aux.add(arr[i])
            removerDezenasDuplicadas()
            return "Essa modalidade nao permite dezenas repetidas (${aux.joinToString(".")}) foram excluidas.\nFavor corrigir palpite."
        }

        if (adapter.palpites.size >= config.qtdPalpites)
            return "Numero máximo de palpites atingido! " + config.qtdPalpites

        if (ultimoPalpiteLength != 0 && palpiteSemPonto.length != ultimoPalpiteLength) {
            return "Faça palpites do mesmo tamanho! $ultimoPalpiteLength"
        }

        if (palpiteSemPonto.length < modalidade.qtMinCaracteresPalpite ||
            palpiteSemPonto.length > modalidade.qtMaxCaracteresPalpite
        ) {
            return "Tamanho do palpite está errado. Observe o tamanho minimo e maximo do palpite. Min ${modalidade.qtMinCaracteresPalpite / modalidade.palpiteQtDigitos} Max ${modalidade.qtMaxCaracteresPalpite / modalidade.palpiteQtDigitos}"
        }

        // The else belongs to the inner if, so guesses without dots always return here, and dotted
        // guesses fall through to the per-part checks below.
        if (!palpite.contains(".")) if (palpite.toLong() >= modalidade.rangeMin && (palpite.toLongOrNull()
                ?: 0) <= modalidade.rangeMax
        ) {
            return ""

        } else {
            return "Palpite fora do range permitido ${modalidade.rangeMin} ${modalidade.rangeMax}"
        }

        // Dotted guesses need at least qtMinCaracteresPalpite / palpiteQtDigitos parts; for
        // example, 4 / 2 requires two parts.
        if (palpite.split(".").size < modalidade.qtMinCaracteresPalpite / modalidade.palpiteQtDigitos)
            return "Numero minimo de elementos do palpite nao foi informado. Min: ${modalidade.qtMinCaracteresPalpite / modalidade.palpiteQtDigitos}"

        var valido = true
        // Each part must lie in rangeMin..rangeMax unless the minimum length equals one part's
        // width. In that case the whole guess is checked as a single number.
        if (modalidade.palpiteQtDigitos != modalidade.qtMinCaracteresPalpite) {
            palpite.split(".").forEach {
                if (it.toLong() < modalidade.rangeMin || (it.toLongOrNull()
                        ?: 0) > modalidade.rangeMax
                ) valido = false
            }
        } else {
            if (palpite.toLong() < modalidade.rangeMin || (palpite.toLongOrNull()
                    ?: 0) > modalidade.rangeMax
            ) valido = false
        }

        if (valido) return ""
        return "Palpite fora do range permitido ${modalidade.rangeMin} ${modalidade.rangeMax}"
    }

    /**
     * Returns the clipboard text with every non-digit removed, or "" when there is no text; a
     * non-empty result makes onViewCreated offer the paste.
     */
    private fun getClipBoardGuess(clipText: String?): String {
        var palpitesClip = clipText?.replace("\\D+".toRegex(), "")
        val tamanho = if(ultimoPalpiteLength > 0) ultimoPalpiteLength else modalidade.qtMaxCaracteresPalpite
        if (palpitesClip.isNullOrBlank() || palpitesClip.length % tamanho != 0) {
            return palpitesClip ?: ""
        }
        return palpitesClip
    }
    /**
     * Cuts the digits into pieces of ultimoPalpiteLength, or qtMinCaracteresPalpite if none is
     * fixed. The last piece may be shorter: "123456" with 4 gives "1234" and "56". Each piece is
     * formatted and validated, and each rejection shows its own alert.
     */
    private fun setClipBoardGuess(guess: String) {
        val tamanho = if(ultimoPalpiteLength > 0) ultimoPalpiteLength else modalidade.qtMinCaracteresPalpite
        val palpites = guess.indices.step(tamanho)
        palpites.forEach {
            val palpite = guess.substring(it, (it + tamanho).coerceAtMost(guess.length))
            adicionarPalpite(formatPalpiteReaproveitar(palpite, modalidade.rangeMax))
        }

    }

    /**
     * Resets the field, the selected prizes and the amount; the guess adapter is left as it is.
     */
    override fun clear() {

        ed_palpite.setText("");parentActivity.premioSelected = emptyList();valorAposta = 0.0
    }

    /**
     * Only has an effect in group mode, where it shows whichever keypad is hidden, for example the
     * numeric one for typing an amount.
     */
    fun checkSwapTeclados() {
        if (flagTecladoGroupActivated) {
            if (view?.findViewById<LinearLayout>(R.id.ll_teclado)?.visibility == View.GONE) {
                view?.findViewById<LinearLayout>(R.id.ll_teclado_grupo)?.visibility = View.GONE
                view?.findViewById<LinearLayout>(R.id.ll_teclado)?.visibility = View.VISIBLE
            } else {
                view?.findViewById<LinearLayout>(R.id.ll_teclado_grupo)?.visibility = View.VISIBLE
                view?.findViewById<LinearLayout>(R.id.ll_teclado)?.visibility = View.GONE
            }
        }

    }

    /**
     * For multi-digit modalidades, the dots are removed and the pieces from StringUtils.split are
     * kept up to qtMaxCaracteresPalpite / palpiteQtDigitos. When rangeMax is 25 and the previous
     * ticket's range differs, each piece is first mapped to its group. Single-digit modalidades
     * only cut the text to qtMaxCaracteresPalpite characters; for example, 4 keeps "1234" of
     * "12345".
     */
    fun formatPalpiteReaproveitar(s: String, rangeAnterior: Long): String {

            if (modalidade.palpiteQtDigitos != 1) {
                val quantidadeMaximaDeNumeros =
                    modalidade.qtMaxCaracteresPalpite / modalidade.palpiteQtDigitos
                val palpites = s.replace(".", "")
                var processedPalpites = StringUtils.split(palpites, modalidade.palpiteQtDigitos)

                if (modalidade.rangeMax == 25L) {

                    processedPalpites =  processedPalpites.fold(listOf(), { aux, palpite ->
                        if (modalidade.rangeMax != rangeAnterior)
                            aux + convertDezenaEmGrupo(palpite)
                        else aux + palpite
                    })

                }
                val maxNum =
                    if (processedPalpites.size < quantidadeMaximaDeNumeros) processedPalpites.size else quantidadeMaximaDeNumeros
                return processedPalpites.subList(0, maxNum)
                    .joinToString(".")

            }
            return if (s.length > modalidade.qtMaxCaracteresPalpite) s.substring(
                0,
                modalidade.qtMaxCaracteresPalpite
            ) else s

    }
    /**
     * Used by the text watcher as the user types, so the field shows parts joined by dots, without
     * the group mapping that formatPalpiteReaproveitar applies.
     */
    fun formatPalpite(s: String): String {

            if (modalidade.palpiteQtDigitos != 1) {
                val quantidadeMaximaDeNumeros =
                    modalidade.qtMaxCaracteresPalpite / modalidade.palpiteQtDigitos
                val palpites = s.replace(".", "")
                val processedPalpites = StringUtils.split(palpites, modalidade.palpiteQtDigitos)

                val maxNum =
                    if (processedPalpites.size < quantidadeMaximaDeNumeros) processedPalpites.size else quantidadeMaximaDeNumeros
                return processedPalpites.subList(0, maxNum)
                    .joinToString(".")

            }
            return if (s.length > modalidade.qtMaxCaracteresPalpite) s.substring(
                0,
                modalidade.qtMaxCaracteresPalpite
            ) else s

    }

    /**
     * Maps a number to ceil(n / 4), padded to two digits, with 0 mapped to "25". For example, "13"
     * gives 3 + 1 = "04", "12" gives 3 + 0 = "03", and "00" gives "25".
     */
    private fun convertDezenaEmGrupo(dezena: String): String {
        return if (dezena.toInt() == 0)
            "25" else (Math.floor(dezena.toDouble() / 4) + (if (dezena.toDouble() % 4 == 0.0) 0 else 1)).toInt().toString()
                .padStart(2, '0')

    }

    /**
     * Only when the modalidade allows reuse and a ticket already exists. It takes the last guess
     * of the last ticket and, if that guess's modalidade id is allowed, re-adds each of its
     * numbers. A number outside the length limits keeps its last qtMinCaracteresPalpite
     * characters; for example, "12345" with 4 gives "2345".
     */
    fun checkAproveitamentoDePalpite() {
        if (modalidade.lstIdModalidadeValendo != null &&
            modalidade.lstIdModalidadeValendo!!.isNotEmpty() &&
            parentActivity.apostaUnica.bilhetes.isNotEmpty()
        ) {
            val palpiteAnterior = parentActivity.apostaUnica.bilhetes.last().palpites.last()
            val rangeAnterior = palpiteAnterior.modalidade.rangeMax
            if (modalidade.lstIdModalidadeValendo?.filter{ x -> x == palpiteAnterior.idModalidade}?.isNotEmpty() == true){
                palpiteAnterior.numerosParaEnvio.forEach {
                    var palpitePadrao = it
                    if (!(it.length >= modalidade.qtMinCaracteresPalpite && it.length <= modalidade.qtMaxCaracteresPalpite))
                        palpitePadrao = palpitePadrao.takeLast(modalidade.qtMinCaracteresPalpite)
                    adicionarPalpite(formatPalpiteReaproveitar(palpitePadrao,rangeAnterior))
                }
            }

        }
    }


    private fun onClickAddAposta(view: View) {}

    /**
     * Draws qtdeDezenas values: the minimum (or the fixed length) divided by palpiteQtDigitos, or
     * 1 for single-digit modalidades. Single-digit modalidades draw up to calcMaxRange of the
     * length. When repeats are not allowed, all values are redrawn distinct using rangeMax,
     * replacing any earlier draw. Each value is zero-padded and joined with dots; for example, 2
     * digits giving 3, 17, 25 produces "03.17.25".
     */
    fun generateRandomPalpites(): String {

        var qtdeDezenas =
            if (modalidade.palpiteQtDigitos > 1) modalidade.qtMinCaracteresPalpite / modalidade.palpiteQtDigitos else 1

        if (ultimoPalpiteLength > 0) {
            qtdeDezenas =
                if (modalidade.palpiteQtDigitos > 1) ultimoPalpiteLength / modalidade.palpiteQtDigitos else 1
        }

        var nums = (1L..qtdeDezenas).map { Math.ceil(Math.random() * modalidade.rangeMax) }

        if (modalidade.palpiteQtDigitos == 1) {
            //modalidades em que a quantidade minima de caracteres(ultimoPalpiteLength) é maior que 1, ou seja, palpites de dezenas (ou mais)
            val ultimoPalpiteMin = if (ultimoPalpiteLength > 0) ultimoPalpiteLength else {
                modalidade.qtMinCaracteresPalpite
            }
            nums = (1L..qtdeDezenas).map {
                Math.ceil(Math.random() * calcMaxRange(ultimoPalpiteMin))
            }
        }

        if (!parentActivity.modalidadeSelected.podeRepetirDezena) {
            nums = listOf()
            while (nums.size != qtdeDezenas) {
                val num = Math.ceil((Math.random() * modalidade.rangeMax))
                if (nums.filter { x -> x == num }.isEmpty())
                    nums += num
            }
        }

        val ultimoPalpiteTam = if (modalidade.palpiteQtDigitos == 1) {
            if (ultimoPalpiteLength > 0) ultimoPalpiteLength else {
                modalidade.qtMinCaracteresPalpite
            }
        } else
            modalidade.palpiteQtDigitos

        val dcf = DecimalFormat("0".repeat(ultimoPalpiteTam))
        return nums.map { dcf.format(it) }.joinToString(".")

    }

    private inner class PalpitesTradicionalTextWatcher(editText: EditText) :
        TextWatcher {

        /**
         * Holds the field weakly, so the watcher does not keep it alive; if it is gone, the get()
         * calls do nothing.
         */
        private val editTextWeakReference: WeakReference<EditText> = WeakReference(editText)
        /**
         * Last text the watcher wrote; comparing against it stops the watcher from reformatting
         * its own output.
         */
        private var current = ""
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            if (modalidade != null && !tecladoParaPagarAposta && s.isNotEmpty()) {
                val clean = s.toString().replace("\\s".toRegex(), "").replace("[R$,.]".toRegex(), "").toDouble()

                if (s.toString() != current) {
                    // Detaching before setText and reattaching after keeps this listener from
                    // firing again on its own change.
                    editTextWeakReference.get()?.removeTextChangedListener(this)

                    current = if (tecladoParaPagarAposta)
                        NumberFormat.getCurrencyInstance(Locale("pt", "BR")).format(
                            clean / 100
                        ).replace("R$", "R$ ")
                    else
                        formatPalpite(s.toString())

                    editTextWeakReference.get()?.setText(current)
                    editTextWeakReference.get()?.setSelection(current.length)

                    editTextWeakReference.get()?.addTextChangedListener(this)
                }
            }
        }
        override fun afterTextChanged(s: Editable) {}
    }


    /**
     * Returns the largest number with qtMinCarac digits: 1 gives 9, 3 gives 999, and values below
     * 2 give 9.
     */
    fun calcMaxRange(qtMinCarac: Int): Long {
        var maxRange = 9L
        (1 until qtMinCarac).forEach { maxRange = maxRange * 10 + 9 }
        return maxRange
    }
    companion object {
        /**
         * Each read builds a new fragment, so callers never share an instance.
         */
        val startInstance: JogoTecladoFragment get() {
            return JogoTecladoFragment()
        }
    }

}
