/*
 * Runs the main screen of the sales app: a toolbar, a left navigation drawer built from fixed
 * entries plus startup configuration, and one content container whose fragments are swapped either
 * by startFragment, which resets the stack, or by pushFragment, which stacks on top. It also owns
 * the shared ApostaUnico cart, and cart updates reported through its listener refresh the toolbar
 * counters and save or clear the cart cache in CacheShopCartHelper. Lifecycle hooks log the user
 * out after five minutes away. onActivityResult routes QR scans, WhatsApp returns and Bluetooth
 * answers. finish is overridden to ask for confirmation unless a logout is in progress.
 */
package com.app.revenda.ui.main

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.FloatingActionButton
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentTransaction
import android.support.v4.content.ContextCompat
import android.support.v4.view.GravityCompat
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.ActionBarDrawerToggle
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import com.app.revenda.R
import com.app.revenda.RevendaApplication
import com.app.revenda.data.models.ApostaUnico
import com.app.revenda.data.models.ItemMenu
import com.app.revenda.data.models.Loteria
import com.app.revenda.data.models.Modalidade
import com.app.revenda.data.models.NavigationItem
import com.app.revenda.data.models.PremioNovo
import com.app.revenda.printer.BluetoothPrinter
import com.app.revenda.ui.about.AboutFragment
import com.app.revenda.ui.busca_bilhete.BuscaBilheteFragment
import com.app.revenda.ui.busca_pre_bilhete.BuscaPreBilheteFragment
import com.app.revenda.ui.extrato.ExtratoFragment
import com.app.revenda.ui.jogos.JogosContract
import com.app.revenda.ui.jogos.JogosFragment
import com.app.revenda.ui.jogos.jogo_listagens.JogoListagensFragment
import com.app.revenda.ui.login.LoginActivity
import com.app.revenda.ui.pagamento_premios.PagamentoFragment
import com.app.revenda.ui.pre_acerto.PreAcertoFragment
import com.app.revenda.ui.resultados.ResultadosFragment
import com.app.revenda.ui.resumo_dia.ResumoFragment
import com.app.revenda.ui.shopping_cart.ShopCartFragment
import com.app.revenda.ui.venda_credito.VendaCreditoFragment
import com.app.revenda.utils.AuthHelper
import com.app.revenda.utils.CacheShopCartHelper
import com.app.revenda.utils.CustomImageHelper
import com.app.revenda.utils.SoundHelper
import com.app.revenda.utils.StartupDataHelper
import com.app.revenda.utils.extensions.find
import com.app.revenda.utils.extensions.formatDecimal
import com.app.revenda.utils.extensions.timestamp
import com.app.revenda.utils.toJSON
import com.google.zxing.integration.android.IntentIntegrator
import java.util.Date
import kotlin.concurrent.thread
import kotlinx.android.synthetic.main.activity_main.*
import org.jetbrains.anko.toast

/**
 * Implementing JogosContract.View lets fragments reach the shared cart through apostaUnico, which
 * returns the same apostaUnica instance.
 */
class MainActivity : AppCompatActivity(), JogosContract.View {

    /**
     * Filled in onCreate from the API auth; if auth is null these hold the text "null", because a
     * nullable toString yields that string.
     */
    lateinit var idRegiao: String
    lateinit var idTerminal: String
    private lateinit var toggle: ActionBarDrawerToggle
    /**
     * When true, finish skips the confirmation dialog; only closeMainActivity sets it.
     */
    var logging_out = false
    private lateinit var btCloseNavigation: ImageButton
    private lateinit var navigationAdapter: NavigationAdapter

    private val FRAGMENT_STACK_KEY = "Fragments_stack"

    /**
     * Set by other screens before a scan; invoked with the scanned text and an empty second
     * argument.
     */
    var onQrCodeResponse: ((String, String) -> Unit)? = null
    var onWhatsappResponse: (() -> Unit)? = null

    /**
     * Holds the time of the last onPause, with 0 meaning no pause is pending; onResume compares
     * against it and then resets it.
     */
    var timerPause: Long = 0

    /**
     * Fixed when chamaJogo opens a game, so the bet keeps the date and time of that moment.
     */
    var dataAposta: Date? = null
    var flagSavingCache = false
    var jaEstaImprimindo = false

    /**
     * lateinit selections must be assigned by the game screens before being read, or reading them
     * throws.
     */
    lateinit var loteriaSelected: Loteria
    lateinit var loteriaMultipleSelected: List<Loteria>
    lateinit var modalidadeSelected: Modalidade
    lateinit var modalidadeMultipleSelected: List<Modalidade>
    var premioSelected: List<PremioNovo> = emptyList()

    var apostaUnica = ApostaUnico()

    override val apostaUnico: ApostaUnico
        get() = apostaUnica

    //Programa
    val config = StartupDataHelper.loadConfig()
    /**
     * These are read once, when the activity is constructed; a missing config gives "Y" for both
     * flags and false for RP15.
     */
    val inImprimeBilhete = config?.imprimeBilhete ?: "Y"
    val inEnviaBilheteWhatsapp = config?.enviaBilheteWhats ?: "Y"
    /**
     * RP15 programs never restore or delete the cart cache: see onCreate and updateCarrinhoLabel.
     */
    val idProgramaRP15 = config?.idPrograma == "RP15"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        //Inicia dados salvos
        idRegiao = (application as RevendaApplication).defaultApi.auth?.idRegiao.toString()
        idTerminal = (application as RevendaApplication).defaultApi.auth?.id.toString()

        //Inicia Aposta Cache default atualizar botão
        apostaUnica.setOnUpdateListener { updateCarrinhoLabel() }

        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)

        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.statusBarColor = ContextCompat.getColor(this, R.color.colorPrimaryDark)

        toggle = ActionBarDrawerToggle(
            this,
            drawer_layout,
            toolbar,
            R.string.navigation_drawer_open,
            R.string.navigation_drawer_close
        )
        drawer_layout.addDrawerListener(toggle)
        toggle.syncState()

        setupNavigationView()

        // Restoring the cached cart before setupShopCart and the first fragment means any updates
        // it reports go through the listener registered above.
        if (!idProgramaRP15) CacheShopCartHelper.getCache(this, apostaUnica)

        setupShopCart()

        val transaction = supportFragmentManager.beginTransaction()
        // Committed without addToBackStack, so JogosFragment is the root that remains when the
        // back stack is emptied.
        val fragment = JogosFragment() //MAIN FRAGMENT
        transaction.replace(R.id.content, fragment)
        transaction.commit()

        (application as RevendaApplication).setMainActivity(this)

        // A custom toolbar image replaces the default logo only when CustomImageHelper returns
        // one; a null result keeps the layout's image.
        var drawable = CustomImageHelper(this).getDrawable("ic_toolbar.png")
        if (drawable != null) {
            // The old image and drawing cache are cleared first, so the new drawable is not drawn
            // over the previous one.
            imageViewLogo.setImageResource(android.R.color.transparent)
            imageViewLogo.setImageDrawable(null)
            imageViewLogo.destroyDrawingCache()
            imageViewLogo.setImageDrawable(drawable)
        }

        // mostraToolbar on the next line overwrites this region.terminal text with
        // terminal.ticket-number.
        findViewById<TextView>(R.id.tv_toolbar_terminal_id).text = "${(application as RevendaApplication).defaultApi.auth?.idRegiao}.${(application as RevendaApplication).defaultApi.auth?.id}"
        mostraToolbar()

        //Clique na Logo limpa a pilha de fragments
        imageViewLogo.setOnClickListener {
            val fm = supportFragmentManager

            // The count is read once, before the loop, and each pop runs immediately, so the logo
            // click unwinds all stacked fragments back to the root.
            for (i in 0 until fm.backStackEntryCount) {
                fm.popBackStackImmediate()
            }
        }

        _fab.hide()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_sobre -> startFragment(AboutFragment.startInstance)
            R.id.action_sair -> logout()
            // The toolbar's home arrow behaves exactly like the Back key, including closing the
            // drawer first.
            android.R.id.home -> onBackPressed()
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    override fun onBackPressed() {
        val drawerLayout = find<DrawerLayout>(R.id.drawer_layout)
        // Back closes an open drawer instead of leaving the screen.
        if (drawerLayout.isDrawerOpen(GravityCompat.START))
            drawerLayout.closeDrawer(GravityCompat.START)
        else super.onBackPressed()
    }

    override fun onPause() {
        super.onPause()

        timerPause = timestamp()
    }

    override fun onResume() {
        super.onResume()

        //Deslogar após 5 minutos de inatividade
        if (timerPause > 0) {
            // timestamp() is in milliseconds, so 5 * 60_000 is five minutes.
            if (timestamp() - timerPause >= 5 * 60_000) {
                toast("Deslogado por inatividade.")
                logout()
            }
        }
        // Cleared on every resume, so only the most recent pause is measured.
        timerPause = 0
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // This check is not exclusive: a WhatsApp return also goes through the else branch below,
        // where the scan parser is consulted.
        if (requestCode == CODE_CALLING_WHATSAPP) {
            onWhatsappResponse?.invoke()
        }

        if (requestCode == BluetoothPrinter.REQUEST_ENABLE_BT) {
            if (resultCode == Activity.RESULT_CANCELED) {
                // A refusal of the Bluetooth enable request only shows a toast; no printing retry
                // happens here.
                Toast .makeText(this, "The user decided to deny bluetooth access", Toast.LENGTH_LONG).show();
            } else {
                // bluetooth is on
                Log.i("MainActivity","User allowed bluetooth access!");
            }
        } else {
            // ZXing gives a result with null contents when the scan is cancelled, so the callback
            // runs only for a real scan.
            val result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data)
            if (result != null) {
                if (result.contents != null) {
                    onQrCodeResponse?.invoke(result.contents, "")
                }
            }
        }
    }

    private fun loadLeftMenuItems(): List<ItemMenu> {
        val list = mutableListOf<ItemMenu>()

        //Item default
        list.add(ItemMenu(id = NavigationItem.INICIO, ordem = 0, dsNome = resources.getString(R.string.inicio), menuLateralIcone = "ic_inicio", menuPrincipalIcone = ""))
        // INICIO and JOGAR both use ordem 0, and sortBy is stable, so INICIO stays first; SAIR at
        // 999 lands last unless a configured entry has a higher ordem.
        list.add(ItemMenu(id = NavigationItem.JOGAR, ordem = 0, dsNome = "JOGAR", menuLateralIcone = "ic_inicio", menuPrincipalIcone = ""))
        list.add(ItemMenu(id = NavigationItem.SAIR, ordem = 999, dsNome = resources.getString(R.string.sair), menuLateralIcone = "ic_sair", menuPrincipalIcone = ""))

        //Item por programa
        StartupDataHelper.getStartupData()?.appConfigs?.funcoes?.forEach {
            list.add(ItemMenu(id = it.id, ordem = it.ordem, dsNome = it.dsLabel, menuLateralIcone = it.imIconeLateral, menuPrincipalIcone = it.imIcone))
        }

        //Ordernar lista
        if (list.size > 1) list.sortBy { it.ordem }

        return list
    }

    private fun onNavigationItemClick(jogoId: Int) {
        // The click sound plays before navigation, even for ids that end in the alert below.
        globalOnClick()
        when (jogoId) {
            NavigationItem.INICIO -> startFragment(JogosFragment.startInstance)
            NavigationItem.JOGAR -> chamaJogo()
            NavigationItem.PAGAMENTO_PREMIOS -> pushFragment(PagamentoFragment.startInstance)
            NavigationItem.RESUMO_DIA -> pushFragment(ResumoFragment.startInstance)
            // Both statement entries open the same screen and differ only by the tipo_extrato
            // value passed to chamaExtrato.
            NavigationItem.EXTRATO -> chamaExtrato("diario")
            NavigationItem.EXTRATO_POR_PERIODO -> chamaExtrato("por_periodo")
            NavigationItem.EXTRATO_FITA_PRECAIXA -> chamaExtratoFita()
            NavigationItem.LISTAGEM_COTACAO -> chamaListagemCotacao()
            NavigationItem.EXTRATO_BONUS -> chamaExtratoBonus()
            NavigationItem.RESULTADOS -> pushFragment(ResultadosFragment.startInstance)
            NavigationItem.PRE_ACERTO -> pushFragment(PreAcertoFragment.startInstance)
            NavigationItem.BUSCA_BILHETE -> pushFragment(BuscaBilheteFragment.startInstance)
            NavigationItem.BUSCA_PRE_BILHETE -> pushFragment(BuscaPreBilheteFragment.startInstance)
            NavigationItem.REPETIR_CARRINHO -> repetirCarrinho()
            NavigationItem.VENDER_CREDITO -> pushFragment(VendaCreditoFragment.startInstance)
            NavigationItem.SAIR -> logout()
            else -> showAlert("Alerta", "Erro na carga de dados?")
        }
    }

    private fun setupNavigationView() {
        navigationAdapter = NavigationAdapter(this)
        // The same list is used by the click listener below, so the adapter's items must stay in
        // drawer order.
        navigationAdapter.items = loadLeftMenuItems()

        left_drawer.adapter = navigationAdapter

        //Inflating the second header layout
        val headerView = layoutInflater.inflate(R.layout.nav_header_main, null)
        //bt_close_navigation
        btCloseNavigation = headerView.find<ImageButton>(R.id.bt_close_navigation)
        btCloseNavigation.setOnClickListener { drawer_layout.closeDrawer(GravityCompat.START) }

        //Add Logo;
        headerView.find<ImageButton>(R.id.img_toolbar_logo).setImageDrawable(CustomImageHelper(this).getDrawable("ic_toolbar.png"))

        // Adding the header makes it list position 0 and shifts menu items by one.
        left_drawer.addHeaderView(headerView)
        left_drawer.setHeaderDividersEnabled(false)
        left_drawer.setFooterDividersEnabled(false)

        // O índice 0 é o header, por isso index - 1
        left_drawer.setOnItemClickListener { _, _, index, _ -> if (index > 0) onNavigationItemClick(navigationAdapter.items[index - 1].id) }
    }

    private fun setupShopCart() {
        // The cart uses startFragment, so opening it discards any screens stacked before it.
        bt_shop_cart.setOnClickListener { startFragment(ShopCartFragment.startInstance) }
    }

    fun chamaJogo() {
        //Salva a data/hora para não alterar
        dataAposta = Date()

        pushFragment(JogoListagensFragment.startInstance)
    }
    fun mostraToolbar() {
        // The stored counter plus one, padded to four digits: a stored 41 shows as "0042".
        val nr_jogo = (this.getSharedPreferences("NR_JOGO", Context.MODE_PRIVATE).getInt("NR_JOGO_KEY", 0) + 1).toString().padStart(4, '0')
        tv_toolbar_terminal_id.text = "${(application as RevendaApplication).defaultApi.auth?.id}.$nr_jogo"
    }

    fun chamaListagemCotacao() {
        // The four chama methods open the same fragment and differ only in the tipo_listagem
        // value; only chamaExtrato adds tipo_extrato.
        val fragment = ExtratoFragment.startInstance
        val bundle = Bundle()
        bundle.putString("tipo_listagem", "cotacao")
        fragment.arguments = bundle
        pushFragment(fragment)
    }

    fun chamaExtrato(tipo: String) {
        val fragment = ExtratoFragment.startInstance
        val bundle = Bundle()
        bundle.putString("tipo_listagem", "extrato")
        bundle.putString("tipo_extrato", tipo)
        fragment.arguments = bundle
        pushFragment(fragment)
    }

    fun chamaExtratoFita() {
        val fragment = ExtratoFragment.startInstance
        val bundle = Bundle()
        bundle.putString("tipo_listagem", "fita")
        fragment.arguments = bundle
        pushFragment(fragment)
    }

    fun chamaExtratoBonus() {
        val fragment = ExtratoFragment.startInstance
        val bundle = Bundle()
        bundle.putString("tipo_listagem", "bonus")
        fragment.arguments = bundle
        pushFragment(fragment)
    }

    fun startFragment(fragment: Fragment) {
        _fab.hide()
        // Because every entry from pushFragment and startFragment carries FRAGMENT_STACK_KEY, this
        // inclusive pop clears the stacked screens before the new one is added, so Back from it
        // returns to the root.
        supportFragmentManager.popBackStackImmediate(FRAGMENT_STACK_KEY, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        supportFragmentManager.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).replace(R.id.content, fragment).addToBackStack(FRAGMENT_STACK_KEY).commit()
        drawer_layout.closeDrawer(GravityCompat.START)
    }

    fun pushFragment(fragment: Fragment) {
        _fab.hide()
        // Unlike startFragment, earlier entries are kept, so Back returns to the previous screen.
        supportFragmentManager.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).replace(R.id.content, fragment).addToBackStack(FRAGMENT_STACK_KEY).commit()
        drawer_layout.closeDrawer(GravityCompat.START)
    }

    fun backFragmentStack() {
        _fab.hide()
        // A null name with INCLUSIVE pops the whole back stack, asynchronously, leaving the root
        // fragment; the drawer icon is then restored.
        supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        toggle.isDrawerIndicatorEnabled = true
    }

    /*
    * Logar para outra sessao
    * */
    fun logout() {
        //Limpa sessão
        AuthHelper.logout(this)
        //Manda para tela de login
        startActivity(Intent(this, LoginActivity::class.java))
        //Fecha activity atual
        closeMainActivity()
    }

    /*
    * Limpar backstack e fechar a MainActivity
    * */
    fun closeMainActivity() {
        // Lipar a main activity
        logging_out = true

        // popBackStack only schedules pops, and a count of 0 makes the range empty; the immediate
        // named pop that follows runs synchronously before finish.
        val fm = supportFragmentManager
        for (idx in 0..(fm.backStackEntryCount - 1)) {
            fm.popBackStack()
        }

        fm.popBackStackImmediate(FRAGMENT_STACK_KEY, FragmentManager.POP_BACK_STACK_INCLUSIVE)

        // logging_out is already true here, so finish() below closes the activity without asking.
        finish()
    }

    override fun finish() {
        // Every finish() not triggered by closeMainActivity asks for confirmation first.
        if (!logging_out) {
            // Confirming calls the real finish; cancelling dismisses the dialog and leaves the
            // activity open.
            AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle("Saindo do app")
                .setMessage("Tem certeza que deseja fechar a aplicação?")
                .setPositiveButton(android.R.string.ok) { dialog, _ ->
                    dialog.dismiss()
                    super.finish()
                }
                .setNegativeButton(android.R.string.cancel, null).show()
        } else super.finish()
    }

    fun getFab(): FloatingActionButton {
        return _fab
    }

    fun getRootLayout(): View {
        return drawer_layout
    }

    fun setActionBarTitle(title: Int) {
        supportActionBar?.setTitle(title)
    }

    fun globalOnClick(view: View? = null) {
        SoundHelper.playSound(this)
    }

    fun repetirCarrinho() {
        // Runs only with an empty cart: the cache is reloaded, and when it holds exactly one
        // ticket that ticket is opened for editing and removed from the cart.
        if (apostaUnica.getSize() < 1) {
            CacheShopCartHelper.getCache(this, apostaUnica)
            if (apostaUnica.getSize() == 1) {
                val jogoFragment = JogoListagensFragment.startInstance
                jogoFragment.bilhete = apostaUnica.bilhetes[0]
                pushFragment(jogoFragment)
                apostaUnica.removeBilhete(apostaUnica.bilhetes[0])
            }
        }
    }

    fun showAlert(title:String, message: String) {
        android.support.v7.app.AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok) { dialog, _ -> dialog.dismiss() }
            .show()
    }

    fun animateShopCart() {
        // Gives visual feedback on each cart update.
        val view: View = findViewById(R.id.bt_shop_cart)
        com.app.revenda.utils.Animation.rotate(view)
    }

    fun updateCarrinhoLabel() {
        bt_shop_cart.text = apostaUnica.getSize().toString()
        bt_shop_cart_value.text = apostaUnica.valorTotal.formatDecimal()

        // While CacheShopCartHelper reports processing, only the labels change; the cache is
        // neither written nor deleted.
        if (!CacheShopCartHelper.getProcessing()) {
            if (apostaUnica.valorTotal > 0) {

                // The JSON is built on the calling thread before the worker starts, so it is the
                // cart as it was at this call.
                val json = apostaUnica.toCache().toJSON() ?: ""

                // Aguarda outra gravação do cache terminar antes de gravar
                thread(isDaemon = true) {
                    // Waits in 3-second steps until a save already running clears the flag.
                    while(flagSavingCache) {
                        Thread.sleep(3000)
                    }
                    flagSavingCache = true

                    // The ID generation and cache write run on this daemon thread, off the UI
                    // thread.
                    apostaUnica.gerarIDBilheteUnico(idRegiao, idTerminal)
                    CacheShopCartHelper.setCache(this, json)
                    flagSavingCache = false
                }
            } else {
                // A zero total removes the stored cart, except for RP15 programs.
                if (!idProgramaRP15) CacheShopCartHelper.deleteCache(this)
            }
        }

        // Replaces the terminal.ticket-number text set by mostraToolbar with region.terminal; for
        // example, region 3 and terminal 17 show "3.17".
        findViewById<TextView>(R.id.tv_toolbar_terminal_id).text = "$idRegiao.$idTerminal"

        //Animate cart button
        animateShopCart()
    }

    /**
     * Request code that onActivityResult compares against to run onWhatsappResponse.
     */
    val CODE_CALLING_WHATSAPP = 666
}
