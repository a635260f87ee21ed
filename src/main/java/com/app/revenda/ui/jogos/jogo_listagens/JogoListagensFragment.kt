/*
 * Runs a step-by-step bet selection screen: the user picks one or more lotteries for a date, then
 * the modalities those lotteries share, then the prizes, and is then sent to a keypad or grid
 * fragment to enter the numbers. listagemAtual holds the current step (0 pops the back stack, 1
 * lotteries, 2 modalities, 3 prizes), and carregarListagem rebuilds the single ll_listagem
 * container for that step. Property setters copy every selection into MainActivity, so a new
 * instance can restore them in checkParameters, which runs in onCreate before any view exists.
 * When a ticket to repeat (bilhete/palpite) or a searched ticket (buscaBilhete) is set, confirming
 * lotteries adds its guesses to the activity's cart instead of moving on to modalities. The
 * presenter is created and attached in onCreate, started after setupView in onViewCreated, and
 * detached in onDestroyView.
 */
package com.app.revenda.ui.jogos.jogo_listagens

import android.app.Activity
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.res.ResourcesCompat
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import com.app.revenda.R
import com.app.revenda.RevendaApplication
import com.app.revenda.data.models.ApostaUnico
import com.app.revenda.data.models.BuscaBilhete
import com.app.revenda.data.models.Config
import com.app.revenda.data.models.CreditoOperacao
import com.app.revenda.data.models.Loteria
import com.app.revenda.data.models.Modalidade
import com.app.revenda.data.models.PremioNovo
import com.app.revenda.data.models.Produto
import com.app.revenda.ui.jogos.JogosFragment
import com.app.revenda.ui.jogos.jogoteclado.JogoGridFragment
import com.app.revenda.ui.jogos.jogoteclado.JogoTecladoFragment
import com.app.revenda.ui.main.MainActivity
import com.app.revenda.ui.shopping_cart.ShopCartFragment
import com.app.revenda.utils.Animation
import com.app.revenda.utils.CacheShopCartHelper
import com.app.revenda.utils.PremioFormatHelper
import com.app.revenda.utils.SoundHelper
import com.app.revenda.utils.StartupDataHelper
import com.app.revenda.utils.extensions.asString
import com.app.revenda.utils.extensions.dateParse
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog
import kotlinx.android.synthetic.main.fragment_jogo_listagens.*

import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * config and parentActivity are lateinit overrides of the contract, so parentActivity is readable
 * only after onCreate and config only after setupView has called loadRealmObject.
 */
class JogoListagensFragment : Fragment(), JogoListagensContract.View {
    /**
     * Grows with every button built by addButtonListagem on any of the three screens; no code in
     * this class removes entries from it.
     */
    private var btnLoterias: List<Button> = listOf()
    /**
     * When non-null, the lottery list offers only lotteries that have every modality of its
     * bilhetes, and confirming rebuilds those bilhetes once per selected lottery through
     * alterarBilhete.
     */
    var buscaBilhete: BuscaBilhete? = null
    override lateinit var config: Config
    /**
     * Set while a screen is redrawn because of a back step; carregarListagem resets it after
     * drawing, so it affects a single redraw: prize choices are kept and a lone modality is not
     * auto-picked.
     */
    var blVoltando: Boolean = false
    /**
     * Step index read by carregarListagem; it starts from the "listagem" argument (default 1), and
     * the back button decrements it.
     */
    var listagemAtual: Int = 1
    var loterias: List<Loteria> = listOf()
    /**
     * The initializer bypasses the setter, but any later assignment writes to parentActivity.
     * onCreate therefore sets parentActivity before checkParameters assigns here.
     */
    var loteriaMultipleSelected: List<Loteria> = listOf()
        set(value) {
            field = value
            // Copying into the activity is what lets checkParameters in a later instance restore
            // the lottery choice when coming back.
            parentActivity.loteriaMultipleSelected = value
        }
    var modalidades: List<Modalidade> = listOf()
    var modalidadeMultipleSelected: List<Modalidade> = listOf()
        set(value) {
            field = value
            parentActivity.modalidadeMultipleSelected = value
        }
    var premioButtons: List<Button> = listOf()
    var premioSelected: List<PremioNovo> = listOf()
        set(value) {
            field = value
            // The activity copy is sorted by prize code, while the local list keeps the tap order;
            // for example, tapping 3 then 1 keeps [3,1] here and [1,3] in the activity.
            parentActivity.premioSelected = value.sortedBy { it.premio }
        }
    var produtos: List<Produto> = listOf()
    lateinit var presenter: JogoListagensPresenter
    var default_colorstatelist_button: ColorStateList? = null
    var selected_colorstatelist_button: ColorStateList? = null
    override lateinit var parentActivity: MainActivity

    /**
     * Ticket to repeat. If palpite is also set, only that guess is repeated; otherwise every guess
     * of the ticket is repeated. clear() nulls both.
     */
    var bilhete: ApostaUnico.BilheteUnico? = null
    var palpite: ApostaUnico.PalpiteUnico? = null
    var loteriaSelected: Loteria? = null
        set(value) {
            field = value
            // The activity's copy is non-null-asserted, so assigning null to this property throws
            // NullPointerException.
            parentActivity.loteriaSelected = value!!
        }
    var modalidadeSelected: Modalidade? = null
        set(value) {
            field = value
            parentActivity.modalidadeSelected = value!!
        }

    /**
     * Backed only by the activity, so the chosen date outlives this fragment. The setter also
     * writes the date into the date field as dd/MM/yyyy, so it needs the view to exist, and
     * setting null throws.
     */
    var dataAposta: Date?
        get() = parentActivity.dataAposta
        set(value) {
            parentActivity.dataAposta = value
            ed_loteria_data.setText(value!!.asString("dd/MM/yyyy"))
        }

    /**
     * Rows whose circle label is visible get a rotating label and the selected drawable. Rows with
     * no label, or with a hidden one (addButtonListagem hides it for an empty circle text), get a
     * fixed background color on the whole row instead.
     */
    override val SELECT_BUTTON: (View) -> Unit = {
        val ll = it.parent as LinearLayout
        val tv = ll.findViewById<TextView>(R.id.tv_circle_text)
        if (tv == null || tv.visibility != View.VISIBLE) {
            ll.setBackgroundColor(Color.parseColor("#bababa"))
        } else {
            Animation.rotate(tv)
            it.setBackgroundResource(R.drawable.rounded_button_selected)
        }
    }

    /**
     * Undoes SELECT_BUTTON with a reverse rotation and the normal drawable. The branch here looks
     * only at whether the circle label exists, not at whether it is visible.
     */
    override val UNSELECT_BUTTON: (View) -> Unit = {
        val ll = it.parent as LinearLayout
        val tv = ll.findViewById<TextView>(R.id.tv_circle_text)
        if (tv == null) {
            ll.setBackgroundColor(Color.parseColor("#FFFFFF"))
        } else {
            Animation.rotate(tv, 650, 0, -360f)
            it.setBackgroundResource(R.drawable.rounded_button)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_jogo_listagens, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Falls back to today only when the activity holds no date, so a date picked earlier
        // survives navigation. This runs after inflation because the setter fills ed_loteria_data.
        dataAposta = dataAposta ?: Date()
        setupView()
        // The presenter starts only after setupView has loaded config and produtos and drawn the
        // first screen.
        presenter.start()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Assigned before checkParameters, because its property setters write into parentActivity
        // and it may push the next fragment.
        parentActivity = activity as MainActivity
        // Runs before the view exists; it may push the keypad fragment and return early, without
        // drawing anything here.
        checkParameters()

        presenter = JogoListagensPresenter(
            (parentActivity.application as RevendaApplication).defaultApi,
            (parentActivity.application as RevendaApplication).defaultPrinter
        )
        // The attach in onCreate is paired with detachView in onDestroyView, so the presenter sees
        // this view only while it is attached.
        presenter.attachView(this)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        presenter.detachView()
    }

    private fun bindListeners() {
        parentActivity.getFab().setOnClickListener { onClickAddAposta(it) }
    }

    /**
     * Carrega a tela atual
     */
    private fun carregarListagem() {
        tv_jogar.visibility = View.VISIBLE
        when (listagemAtual) {
            // Going back from the first screen gives 0, which removes this fragment from the back
            // stack instead of drawing a list.
            0 -> activity?.supportFragmentManager?.popBackStackImmediate()
            1 -> setupLoteriaButtons()
            2 -> setupModalidadeButtons()
            3 -> setupPremioButtons()
        }
        if (listagemAtual != 0) {
            // Each rebuilt list opens scrolled to the top. This is skipped after popping, when the
            // view is being torn down.
            sv_listagem.fullScroll(ScrollView.FOCUS_UP)
        }
        // The reset happens after drawing. setupModalidadeButtons can call tv_voltar.callOnClick,
        // which sets the flag again for the nested redraw.
        blVoltando = false
    }

    /**
     * Chama a tela inicial
     */
    private fun chamarTelaInicial() {
        var fragment = JogosFragment.startInstance
        // Uses the start instance of JogosFragment through the activity's own navigation, not this
        // fragment's back stack.
        parentActivity.pushFragment(fragment)
    }

    /**
     * Som de click nos botoes
     */
    fun globalOnClick(v: View? = null) {
        // Needs the fragment to be attached, because a null context throws here.
        SoundHelper.playSound(context!!)
    }

    /**
     * Click no botao de adicionar aposta
     */
    private fun onClickAddAposta(view: View) {
    }

    /**
     * Opens a date picker limited to the range from now up to the system date plus the allowed
     * scheduling days. The chosen date is stored and the lottery list rebuilt, because which
     * lotteries show depends on the date.
     */
    private fun onClickEditTextDatepicker(editText: EditText) {
        val currDate = Calendar.getInstance()

        val listener = DatePickerDialog.OnDateSetListener { _, year, month, day ->
            currDate.clear()
            currDate.set(Calendar.MONTH, month)
            currDate.set(Calendar.YEAR, year)
            currDate.set(Calendar.DAY_OF_MONTH, day)

            this.dataAposta = currDate.time
            setupLoteriaButtons()
        }

        val maxDate = Calendar.getInstance(Locale("pt", "BR"))
        // The system date comes from config, not from the device clock, parsed with the pattern
        // dd/MM/yyyy hh:mm:ss.
        maxDate.time = config.dtSistema.dateParse("dd/MM/yyyy hh:mm:ss")
        // For example, a system date of 10/05 with maxDiasAgendamento 3 allows dates up to 13/05.
        maxDate.add(Calendar.DAY_OF_MONTH, config.maxDiasAgendamento)

        val dpd = DatePickerDialog().apply {
            globalOnClick()
            this.maxDate = maxDate
            // The lower bound is the device's current moment, so days before today cannot be
            // picked.
            this.minDate = Calendar.getInstance(Locale("pt", "BR"))
            this.setOnDateSetListener(listener)
        }
        // Casts context to MainActivity and uses its framework fragmentManager, because this
        // picker dialog is shown through that manager.
        dpd.show((context as MainActivity).fragmentManager!!, "JogoPadraoFragment")
    }

    private fun repetirBilhete(loteria: Loteria) {
        // Because let returns the Boolean from inserirPalpite, the run block runs only when
        // palpite is null.
        palpite?.let { inserirPalpite(it, loteria) } ?: run {
            // Does nothing when there is no ticket or it has no guesses.
            val palpites = bilhete?.palpites?.toList() ?: return
            for (palpite in palpites)
                // Stops at the first guess the cart refuses, so no further guesses are tried once
                // the cart limit is reached.
                if (!inserirPalpite(palpite, loteria))
                    break
        }
    }

    private fun setupView() {
        // Setup commons color
        default_colorstatelist_button =
                ResourcesCompat.getColorStateList(activity!!.resources, R.color.default_background_bt_tradicional, null)
        selected_colorstatelist_button =
                ResourcesCompat.getColorStateList(activity!!.resources, R.color.selected_background_bt_tradicional, null)

        // Tapping the date field opens the picker; the click target is always this EditText, so
        // the cast holds.
        ed_loteria_data.setOnClickListener { onClickEditTextDatepicker(it as EditText) }

        tv_voltar.setOnClickListener {
            blVoltando = true
            this.globalOnClick(it)

            // From step 1 this gives 0, which makes carregarListagem pop the fragment.
            listagemAtual--

            carregarListagem()
        }

        // Hidden here; only setupLoteriaButtons shows the date row again.
        ll_Data.visibility = View.GONE

        // Must come before carregarListagem, because listing lotteries needs produtos and later
        // steps read config.
        loadRealmObject()
        carregarListagem()
    }

    fun loadRealmObject(): Boolean {
        // Missing products give an empty list, which produces an empty lottery screen. The method
        // always returns true.
        produtos = StartupDataHelper.loadProdutos() ?: listOf()
        config = StartupDataHelper.loadConfig()
        return true
    }

    fun addButtonListagem(label: String, labelCircle: String = "", onClick: (View) -> Unit): View {
        val inflater = (context as Activity).layoutInflater
        // Inflated with attachToRoot false so that each caller decides when to add the row to
        // ll_listagem.
        val viewtoAdd = inflater.inflate(R.layout.jogo_listagen_button, ll_listagem, false)
        val btnView = viewtoAdd.findViewById<View>(R.id.btn_listagem_button) as Button
        val tvCircle = viewtoAdd.findViewById<View>(R.id.tv_circle_text) as TextView

        // Every button is recorded here, whatever screen it belongs to.
        btnLoterias += btnView

        btnView.text = label

        if (labelCircle.isEmpty()) {
            // INVISIBLE keeps the circle's space, so rows stay aligned. It also makes
            // SELECT_BUTTON highlight the whole row for this button.
            tvCircle.visibility = View.INVISIBLE
        } else {
            tvCircle.text = labelCircle
        }

        btnView.setOnClickListener { onClick(it) }

        return viewtoAdd
    }

    fun checkParameters() {
        // Missing arguments fall back to step 1, not going back, and no game inserted, which is
        // what startInstance produces.
        listagemAtual = arguments?.getInt("listagem", 1) ?: 1
        blVoltando = arguments?.getBoolean("voltando", false) ?: false
        val jogoInserido = arguments?.getBoolean("jogoinserido", false) ?: false

        if (blVoltando) {
            // Coming back, the activity's copies are pulled in. Each assignment goes through a
            // setter that writes the same value back.
            loteriaMultipleSelected = parentActivity.loteriaMultipleSelected
            loteriaSelected = parentActivity.loteriaSelected
            modalidadeMultipleSelected = parentActivity.modalidadeMultipleSelected
            modalidadeSelected = parentActivity.modalidadeSelected
            premioSelected = parentActivity.premioSelected
        }

        /*
        * Verifica se um novo jogo foi inserido
        * Caso haja uma modalidade à frente, passa para a proxima
        * Se só havia esta, volta para a tela de modalidades
        * */
        if (jogoInserido) {
            // The first entry of the activity's modality queue is the one just played, so drop(1)
            // moves to the next. For example, [A,B,C] becomes [B,C] and B is current.
            if (parentActivity.modalidadeMultipleSelected.isNotEmpty()) {
                modalidadeMultipleSelected = parentActivity.modalidadeMultipleSelected.drop(1)
                if (modalidadeMultipleSelected.isNotEmpty()) {
                    modalidadeSelected = modalidadeMultipleSelected.first()

                    // A next modality with a single prize goes straight to the keypad with that
                    // prize. Under RP15 it goes there with no prize. A next modality with several
                    // prizes outside RP15 falls through to the requested step.
                    if (modalidadeSelected?.cdPremios?.count() == 1 && !parentActivity.idProgramaRP15) {
                        premioSelected = listOf(PremioNovo(modalidadeSelected?.cdPremios?.first() ?: 0))
                        chamaJogoTeclado()
                        return
                    } else if (parentActivity.idProgramaRP15) {
                        premioSelected = listOf()
                        chamaJogoTeclado()
                        return
                    }
                } else {
                    // Once the queue is empty after dropping, the user is sent back to the
                    // modality list.
                    listagemAtual = 2
                }
            }
        }

        // A modality with only one prize has no prize screen, so step 3 becomes step 2.
        if (listagemAtual == 3 && parentActivity.modalidadeSelected?.cdPremios?.count() == 1) listagemAtual = 2

        if (bilhete != null) {
            // A ticket to repeat always starts at the lottery list, whatever step was requested.
            listagemAtual = 1
        }

        // Going back under RP15 skips the prize screen and lands on the modalities.
        if (parentActivity.idProgramaRP15 && blVoltando && listagemAtual == 3) listagemAtual = 2
    }

    /**
     * Criar botão do premio
     */
    fun createPremioButton(label: String, cdPremio: Int) {
        // The circle shows the prize code, so SELECT_BUTTON takes its rotating branch for these
        // buttons.
        val viewtoAdd = addButtonListagem(label, cdPremio.toString()) {
            this.globalOnClick(it)
            onPremioSelected(it, PremioNovo(cdPremio))
        }

        val button = viewtoAdd.findViewById<View>(R.id.btn_listagem_button) as Button
        // Kept so that onPremioSelected can unselect every prize button when only one prize may be
        // chosen.
        premioButtons += button

        ll_listagem.addView(viewtoAdd)

        /*Setar valores marcados*/
        val values = premioSelected.map { it.premio }
        // Marks again the prizes that were already chosen, matched by code, when the screen is
        // rebuilt (for example after a back step).
        if (values.contains(cdPremio)) SELECT_BUTTON(button)
    }

    fun inserirPalpite(palpite: ApostaUnico.PalpiteUnico, loteria: Loteria): Boolean {
        // The limit counts the cart's bilhetes against config.qtdItensCarrinho. When the limit is
        // reached the guess is refused with a toast, and false tells repetirBilhete to stop.
        if (parentActivity.apostaUnica.bilhetes.size >= config.qtdItensCarrinho) {
            showToast("Limite máximo de itens no carrinho atingido (${config.qtdItensCarrinho}).")
            return false
        }

        // Adds the guess for exactly one lottery, on the activity's current date formatted as
        // dd/MM/yyyy, into the activity's cart.
        parentActivity.apostaUnica.addPalpite(
            palpite.produto,
            palpite.idModalidade,
            parentActivity.dataAposta!!.asString("dd/MM/yyyy"),
            listOf(loteria),
            palpite,
            true
        )
        return true
    }

    /**
     * Monta a lista de loterias dos produtos, sem repetir
     */
    fun listLoterias() {
        // Also forces the step to 1, because it is called only while the lottery screen is built.
        listagemAtual = 1
        this.loterias = listOf()
        // Merges lotteries by idLoteria and keeps the first copy in product order. For example, P1
        // {L1,L2} and P2 {L2,L3} give [L1,L2,L3].
        for (produto in produtos) {
            produto.loterias?.forEach { loteria ->
                if (this.loterias.none { it.idLoteria == loteria.idLoteria }) {
                    this.loterias += loteria
                }
            }
        }
    }

    /**
     * Modalidades dos produtos que possuem a loteria
     */
    fun listModalidades(loteria: Loteria): List<Modalidade> {
        var list = listOf<Modalidade>()
        // Keeps the products that list a lottery with the same idLoteria. No match gives an empty
        // list.
        val produtosLoteria = produtos.filter { produto ->
            produto.loterias?.filter { it.idLoteria == loteria.idLoteria }!!.isNotEmpty()
        }
        for (produto in produtosLoteria) {
            // Sets each modality's produto to the product it came from, so later steps can read
            // the keypad type and build guesses from it.
            produto.modalidades?.forEach { modalidade ->
                modalidade.produto = produto
                list += modalidade
            }
        }
        return list
    }

    /**
     * Lista de loterias completa
     */
    fun setupLoteriaButtons(desc: Boolean = false) {
        // The same container holds every step, so it is emptied before each redraw.
        ll_listagem.removeAllViews()

        listLoterias()

        ll_Data.visibility = View.VISIBLE

        tv_jogar.visibility = View.VISIBLE
        tv_ordenacao.visibility = View.VISIBLE
        // Each tap of ORDENAR redraws with the flag flipped: true sorts by name, false keeps the
        // merged product order.
        tv_ordenacao.text = "↕ ORDENAR"

        tv_ordenacao.setOnClickListener {
            setupLoteriaButtons(!desc)
        }

        // Confirming needs a current lottery and a non-empty selection. Passing null to
        // onLoteriaSelected means "advance" rather than "toggle".
        tv_jogar.setOnClickListener { v ->
            globalOnClick(v)
            if (this.loteriaSelected != null) {
                if (loteriaMultipleSelected.isNotEmpty()) {
                    tv_ordenacao.visibility = View.GONE
                    onLoteriaSelected(null, null)
                } else {
                    showToast("Selecione uma loteria")
                }
            } else {
                showToast("Selecione uma loteria")
            }
        }

        /*Ordenacao*/
        val l = if (desc) this.loterias.sortedBy { it.dsLoteria } else this.loterias

        for (loteria in l) {
            // A lottery is shown only if it runs on the bet date, is still open for bets on that
            // date, and can take the ticket being repeated (checkRepeatLoteria).
            if (loteria.estaAtivaNoDia(parentActivity.dataAposta!!) &&
                loteria.aindaEstaEmTempoDeApostar(parentActivity.dataAposta!!) &&
                checkRepeatLoteria(loteria)
            ) {
                // The circle shows the part of the name before the first "-", or the whole name
                // when it has no "-".
                val viewtoAdd = addButtonListagem(loteria.dsLoteria, loteria.dsLoteria.split("-")[0]) {
                    this.globalOnClick(it)
                    onLoteriaSelected(loteria, it as Button)
                }

                ll_listagem.addView(viewtoAdd)

                /*Setar valores marcados*/
                if (loteriaMultipleSelected.isNotEmpty() && loteriaMultipleSelected.contains(loteria)) {
                    SELECT_BUTTON(viewtoAdd.findViewById<Button>(R.id.btn_listagem_button))
                }
            }
        }
    }

    /**
     * Verifica se as modalidades da loteria ja exite no palpite ou bilhete
     */
    fun checkRepeatLoteria(loteria: Loteria): Boolean {
        // In the search mode a lottery passes only when it offers every distinct modality of the
        // bilhetes. For example, bilhete modalities {M1,M2} and a lottery with {M1,M2,M3} give 2
        // matches out of 2, so it passes.
        if (this.buscaBilhete != null) {
            val modalidadesBilhete = this.buscaBilhete!!.bilhetes?.map { it.idModalidade }?.distinct()
            val filter = listModalidades(loteria).filter { it.idModalidade in (modalidadesBilhete ?: listOf()) }
            // Elvis binds tighter than ==, so the comparison is against the distinct count, or 0
            // when there are no bilhetes.
            return filter.size == modalidadesBilhete?.size ?: 0
        }
        if (this.bilhete != null) {
            // Repeating a ticket onto its own lottery and date is not offered.
            if (this.bilhete!!.idLoteria == loteria.idLoteria && (this.bilhete?.dataApostaAgendamento
                            ?: "") == parentActivity.dataAposta?.asString("dd/MM/yyyy")
            ) return false

            if (palpite != null) {
                // A single guess needs only its own modality to be offered by the lottery.
                if (listModalidades(loteria).none { it.idModalidade == this.palpite?.idModalidade }) {
                    return false
                }
            } else {
                val filter = mutableListOf<Modalidade>()
                listModalidades(loteria).forEach { if (this.bilhete?.palpites?.any { b -> b.idModalidade == it.idModalidade } == true) filter.add(it) }

                // A whole ticket needs every distinct modality of its guesses. A ticket whose
                // guesses are null hides every lottery.
                if (filter.size != this.bilhete?.palpites?.map { it.idModalidade }?.distinct()?.size ?: return false)
                    return false
            }
        }
        return true
    }

    /**
     * Selecao de loteria; sem loteria segue para a proxima etapa
     */
    fun onLoteriaSelected(loteria: Loteria?, btn: Button?) {
        if (loteria == null) {
            if (this.buscaBilhete != null) {
                // Marks the cart as processing. For the last lottery, alterarBilhete clears the
                // mark while handling the last bilhete; the 1-based index tells it which call is
                // last.
                CacheShopCartHelper.setProcessando()
                this.loteriaMultipleSelected.forEachIndexed { index, it ->
                    alterarBilhete(it, index + 1)
                }
                chamarTelaInicial()
            } else if (this.bilhete != null) {
                // The processing mark is set on the first lottery and cleared on the last, both
                // before that lottery's guesses are added. With a single lottery both happen in
                // the same pass.
                val size = loteriaMultipleSelected.size
                this.loteriaMultipleSelected.forEachIndexed { index, it ->
                    if (index == 0) CacheShopCartHelper.setProcessando()
                    if (index == size - 1) CacheShopCartHelper.setNaoProcessando()
                    repetirBilhete(it)
                }
                // chamarShopCart clears the repeat state before opening the cart.
                chamarShopCart()
            } else {
                ll_Data.visibility = View.GONE
                ll_listagem.removeAllViews()
                listagemAtual = 2
                // A normal confirm moves on to the modality list.
                carregarListagem()
            }
        } else {
            // Runs before the toggle, so a lottery that shares no modality with the current
            // selection first empties that selection.
            this.loteriaSelected = checkModalidadeLoterias(loteria, btn)
            selectLoteriaButton(loteria, btn)
            // An unselected loteria hands the choice back to the last one still selected.
            loteriaMultipleSelected.lastOrNull()?.let { this.loteriaSelected = it }
        }
    }

    fun selectLoteriaButton(loteria: Loteria?, btn: Button?) {
        if (loteria == null) return

        if (!this.loteriaMultipleSelected.contains(loteria)) {
            this.loteriaMultipleSelected += loteria
            // A button is required for a toggle; a null one throws instead of leaving the choice
            // unmarked.
            this.SELECT_BUTTON((btn ?: throw NullPointerException()))
        } else {
            this.loteriaMultipleSelected -= loteria
            this.UNSELECT_BUTTON((btn ?: throw NullPointerException()))
        }
    }

    /**
     * Alterar bilhete
     */
    fun alterarBilhete(loteria: Loteria, vezes: Int) {
        // Builds one new guess per bilhete of the searched ticket for the given lottery.
        for ((index, bilhete) in buscaBilhete!!.bilhetes.withIndex()) {
            // The processing mark is cleared when handling the last bilhete of the last lottery.
            // For example, with 2 lotteries and 3 bilhetes it is cleared at vezes 2, index 2.
            if (vezes == loteriaMultipleSelected.size && index == buscaBilhete!!.bilhetes.size - 1) CacheShopCartHelper.setNaoProcessando()

            // first throws if the lottery lacks the bilhete's modality. Only lotteries that passed
            // checkRepeatLoteria are shown for selection.
            val modalidade = listModalidades(loteria).first { it.idModalidade == bilhete.idModalidade }

            // Copies stake, prizes, repetitions and numbers from the old bilhete, and uses the new
            // lottery's modality and product with CreditoOperacao.Multiplicar.
            val novoPalpite = ApostaUnico.PalpiteUnico(
                bilhete.vlAposta,
                bilhete.premios,
                modalidade.produto!!,
                modalidade,
                bilhete.nrRepeticao,
                bilhete.palpites,
                CreditoOperacao.Multiplicar
            )
            novoPalpite.formatNumeros()
            // The Boolean result is ignored, so when the cart is full the remaining bilhetes are
            // each refused with a toast.
            inserirPalpite(novoPalpite, loteria)
        }
    }

    /**
     * Verifica se a loteria selecionada tem uma modalidade selecionada de alguma selecao de loteria anterior
     */
    fun checkModalidadeLoterias(loteria: Loteria?, btn: Button?): Loteria {
        // A null lottery throws here. The method always returns the lottery it was given.
        val modalidadeLoteria = listModalidades(loteria!!)

        /*Pega todos as modalidades das loterias selecionadas*/
        val modalidadesAtuais = mutableListOf<Modalidade>()
        if (this.loteriaMultipleSelected.isEmpty()) {
            return loteria /*Sem loteria selecionada nao ha modalidade a comparar*/
        } else {
            this.loteriaMultipleSelected.forEach { modalidadesAtuais.addAll(listModalidades(it)) }
        }

        // Compares by equality against the modalities of every selected lottery. For example, with
        // L1 {M1} selected, tapping L2 {M2} clears all marks so L2 starts a new selection.
        if (modalidadesAtuais.none { modalidadeLoteria.contains(it) }) {
            for (btn in this.btnLoterias) UNSELECT_BUTTON(btn)
            this.loteriaMultipleSelected = listOf()
        }

        return loteria
    }

    /*
    * Lista as modalidades comuns a todas as loterias selecionadas
    * */
    fun setupModalidadeButtons() {
        ll_listagem.removeAllViews()

        // The header shows the lottery name when one lottery is selected, and a generic label
        // otherwise.
        tv_ordenacao.text =
            if (this.loteriaMultipleSelected.size == 1) this.loteriaSelected?.dsLoteria
            else "Varias lot."
        tv_ordenacao.visibility = View.VISIBLE

        tv_jogar.setOnClickListener { v ->
            this.globalOnClick(v)
            if (this.modalidadeMultipleSelected.isEmpty()) {
                showToast("Selecione uma modalidade")
            } else {
                tv_jogar.visibility = View.GONE
                // Only the first chosen modality is played now. The rest are reached one by one
                // through checkParameters' drop(1) after each game is inserted.
                onModalidadeSelected(this.modalidadeMultipleSelected.first())
            }
        }

        /*Adiciona somente se estiver dentro de todas as loterias selecionadas*/
        listagemAtual = 2
        modalidades = listOf()

        // Keeps only modalidades common to all selected loterias. For example, A offering {1,2,3}
        // and B offering {2,3,4} leaves {2,3}; none in common leaves an empty list.
        this.loteriaMultipleSelected.forEachIndexed { i, it ->
            val listA = listModalidades(it)
            modalidades = if (i > 0) modalidades.filter { e -> listA.contains(e) } else listA
        }

        // With several shared modalities, each button toggles its modality in or out of
        // modalidadeMultipleSelected.
        if (modalidades.size > 1) {
            for (modalidade in modalidades) {
                val viewtoAdd = addButtonListagem(modalidade.dsModalidade, modalidade.dsSigla) {
                    this.globalOnClick(it)

                    if (this.modalidadeMultipleSelected.contains(modalidade)) {
                        this.UNSELECT_BUTTON(it)
                        this.modalidadeMultipleSelected -= modalidade
                    } else {
                        this.SELECT_BUTTON(it)
                        this.modalidadeMultipleSelected += modalidade
                    }
                }

                // A modality chosen before a back step stays marked after the list is redrawn.
                if (this.modalidadeMultipleSelected.contains(modalidade))
                    SELECT_BUTTON(viewtoAdd.findViewById<Button>(R.id.btn_listagem_button))
                else
                    this.modalidadeMultipleSelected -= modalidade

                ll_listagem.addView(viewtoAdd)
            }
        } else {
            // With a single common modalidade it is chosen automatically, as the only one to play.
            // When going back, or with none in common, the screen is skipped by stepping back once
            // more, so the user lands on the loteria list.
            if (!blVoltando && modalidades.isNotEmpty()) {
                // The single choice is also stored as the multi-selection, so checkParameters'
                // queue handling works for it.
                this.modalidadeMultipleSelected = listOf(modalidades.first())
                onModalidadeSelected(modalidades.first())
            } else tv_voltar.callOnClick()
        }
    }

    fun onModalidadeSelected(modalidade: Modalidade) {
        ll_listagem.removeAllViews()

        // Stored before the step changes, because the prize screen and keypad choice read it.
        modalidadeSelected = modalidade

        /*Proxima tela*/
        listagemAtual = 3

        /*Exceção programa Rp15*/
        if (parentActivity.idProgramaRP15 && listOf("0", "X", "!", "h").indexOf(modalidade.idModalidade) == -1) {
            // Under RP15, modalities outside the four listed codes have no prize screen and go
            // straight to the keypad.
            chamaJogoTeclado()
        } else carregarListagem()
    }

    /*
    * Tela para modalidades com premo variavel
    * */
    fun setupPremioButtons() {
        ll_listagem.removeAllViews()

        tv_ordenacao.visibility = View.VISIBLE
        tv_ordenacao.text = this.modalidadeSelected?.dsModalidade
        // The header only shows the modality name on this screen; the empty listener replaces the
        // sort action from the lottery screen.
        tv_ordenacao.setOnClickListener {}

        // A fresh entry resets the prizes; a back step keeps them so createPremioButton can mark
        // them again.
        if (!blVoltando) this.premioSelected = listOf()

        tv_jogar.visibility = View.VISIBLE
        tv_jogar.setOnClickListener { v ->
            this.globalOnClick(v)
            chamaJogoTeclado()
        }

        /*Exceção programa Rp15*/
        if (parentActivity.idProgramaRP15) {
            // This value is what the back button decrements. Under RP15 it is 2 for modalities
            // outside the four codes, so back lands on the lottery list; it is 3 for the listed
            // codes, so back lands on the modalities.
            listagemAtual = if (listOf("0", "X", "!", "h").contains(this.modalidadeSelected?.idModalidade)) 3 else 2
        } else {
            listagemAtual = 3
        }

        /*Premio unico, teclado tipo 2 ou programa Rp15 seguem direto para o jogo*/
        val premioDireto = this.modalidadeSelected?.cdPremios?.count() == 1 ||
                this.modalidadeSelected?.produto?.tipoTeclado == 2 ||
                parentActivity.idProgramaRP15
        // Skips the prize list when the modality has one prize, uses keypad type 2, or RP15 is
        // active, unless its code is one of the four listed.
        if (premioDireto && !listOf("0", "X", "!", "h").contains(this.modalidadeSelected?.idModalidade)) {
            if (!parentActivity.idProgramaRP15)
                // Takes the first prize code. first() throws if cdPremios is empty. Under RP15 no
                // prize is added, which chamaJogoTeclado accepts.
                this.premioSelected += PremioNovo(this.modalidadeSelected?.cdPremios?.first()!!)
            chamaJogoTeclado()
            return
        }

        // The four listed codes get one button per count in cdPremios, labelled "N dezenas", and
        // allow a single choice.
        if (listOf("0", "X", "!", "h").contains(this.modalidadeSelected?.idModalidade)) {
            /*Botoes por quantidade de dezenas*/
            this.modalidadeSelected?.cdPremios?.forEach { m ->
                createPremioButton("$m dezenas", m)
            }
        } else {
            /*Lista de premos completa*/
            if (parentActivity.idProgramaRP15) {
                setupModalidadeButtons()
            } else {
                this.modalidadeSelected?.cdPremios?.forEach { m ->
                    /*If para filtrar os premios da modalidade bater com a quantidade de premios da loteria*/
                    var cdPremio = m.toString().padStart(2, '0').substring(1).toInt()
                    // A result of 0 counts as beyond the limit when the lottery draws fewer than
                    // 10 prizes. With qtPremios 5, code 10 becomes 100 and is hidden, and code 16
                    // gives 6, also hidden.
                    if (cdPremio == 0 && (this.loteriaSelected
                                ?: throw NullPointerException()).qtPremios < 10
                    ) cdPremio = 100
                    if (cdPremio <= (this.loteriaSelected
                                ?: throw NullPointerException()).qtPremios
                    ) createPremioButton(
                        "${PremioFormatHelper.formatPremio(m)} Premio",
                        m
                    )
                }
            }
        }
    }

    fun onPremioSelected(btn: View, premio: PremioNovo) {
        /*
        * Para as modalidades "0", "X", "!" e "h" so um premio pode ser selecionado
        *
        * Por isso, todos os botoes dos premios sao resetados, e atualiza o unico
        * */

        if (listOf("0", "X", "!", "h").contains(this.modalidadeSelected?.idModalidade)) {
            // Single-choice codes reset every prize button, mark the tapped one, replace the
            // selection, and go straight to the keypad.
            this.premioButtons.forEach { UNSELECT_BUTTON(it) }

            SELECT_BUTTON(btn)

            this.premioSelected = listOf()
            this.premioSelected += premio

            chamaJogoTeclado()
        } else {
            val values = this.premioSelected.map { it.premio }

            // Prizes are matched by code. Tapping a new code adds it, up to four; a fifth gets a
            // toast and is not marked.
            if (!values.contains(premio.premio)) {
                if (this.premioSelected.size < 4) {
                    this.premioSelected += premio
                    SELECT_BUTTON(btn)
                } else {
                    showToast("São permitidos apenas 4 prêmios.")
                }
            } else {
                // Removes every entry with that code.
                this.premioSelected -= this.premioSelected.filter { it.premio == premio.premio }
                UNSELECT_BUTTON(btn)
            }
        }
    }

    fun chamaJogoTeclado() {
        // Outside RP15 at least one prize is required, and an alert stops navigation without one.
        if (premioSelected.isEmpty() && !parentActivity.idProgramaRP15) {
            showAlert("Mobile", "Não foi selecionado nenhum prêmio para o jogo.")
            return
        }

        val startInstance = when {
            // Keypad types 2 and 3 both open the grid fragment. Any other type, or a missing
            // modality or product, opens the keypad fragment.
            modalidadeSelected != null && modalidadeSelected?.produto != null &&
                    modalidadeSelected?.produto!!.tipoTeclado == 2 -> JogoGridFragment.startInstance

            modalidadeSelected != null && modalidadeSelected?.produto != null &&
                    modalidadeSelected?.produto!!.tipoTeclado == 3 -> JogoGridFragment.startInstance

            else -> JogoTecladoFragment.startInstance
        }

        parentActivity.pushFragment(startInstance)
    }

    fun chamarShopCart() {
        val startInstance = ShopCartFragment.startInstance
        // Resetting bilhete and palpite first means this instance no longer takes the repeat
        // branches in checkRepeatLoteria or onLoteriaSelected.
        clear()
        parentActivity.pushFragment(startInstance)
    }

    /**
     * Only the repeat state and the step are reset; the selections copied into the activity stay
     * as they are.
     */
    override fun clear() {
        palpite = null
        bilhete = null
        listagemAtual = 1
    }

    override fun showToast(message: String) {
        Toast.makeText(parentActivity, message, Toast.LENGTH_SHORT).show()
    }

    override fun showLoader(flag: Boolean, title: String?, message: String?) {
    }

    override fun showAlert(title: String, message: String) {
        // Requires an attached fragment; a null context throws instead of skipping the alert.
        AlertDialog.Builder(context ?: throw NullPointerException())
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok) { dialog, _ -> dialog.dismiss() }
            .show()
    }

    companion object {
        /**
         * Each read builds a new fragment with no arguments, so checkParameters starts it at step
         * 1 with no back or inserted-game state.
         */
        val startInstance: JogoListagensFragment
            get() {
                return JogoListagensFragment()
            }
    }
}
