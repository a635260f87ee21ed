/*
 * Screen that takes a pre-ticket code and passes it to the presenter, then responds to the
 * presenter's callbacks by showing toasts, toggling a loader on the search button or pushing the
 * listing screen with the tickets found. The presenter is built in onCreate from the application's
 * API and printer. It is attached and started once the view exists and detached when the view is
 * destroyed, so callbacks reach this fragment only in between. The back button pushes the games
 * screen.
 */
package com.app.revenda.ui.busca_pre_bilhete

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast

import com.app.revenda.R
import com.app.revenda.RevendaApplication
import com.app.revenda.data.models.BuscaBilhete
import com.app.revenda.ui.jogos.JogosFragment
import com.app.revenda.ui.jogos.jogo_listagens.JogoListagensFragment
import com.app.revenda.ui.main.MainActivity
import com.app.revenda.utils.LoaderHelper
import com.app.revenda.utils.SoundHelper
import com.app.revenda.utils.extensions.requireView

class BuscaPreBilheteFragment : Fragment(), BuscaPreBilheteContract.View {
    override lateinit var parentActivity: MainActivity
    private lateinit var presenter: BuscaPreBilhetePresenter
    private var loader: LoaderHelper? = null

    companion object {
        /**
         * Each access builds a new fragment rather than returning a shared one.
         */
        val startInstance: BuscaPreBilheteFragment get() = BuscaPreBilheteFragment()
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_busca_pre_bilhete, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Requires the host to be MainActivity; any other activity makes this cast throw.
        parentActivity = activity as MainActivity
        presenter = BuscaPreBilhetePresenter(
                (parentActivity.application as RevendaApplication).defaultApi,
                (parentActivity.application as RevendaApplication).defaultPrinter
        )
    }

    override fun onDestroyView() {
        super.onDestroyView()
        presenter.detachView()
    }

    override fun chamaListagemComBilhete(bilhetes: BuscaBilhete) {
        // Hands the tickets found to a fresh listing fragment before pushing it onto the activity.
        var fragment = JogoListagensFragment.startInstance
        fragment.buscaBilhete = bilhetes
        parentActivity.pushFragment(fragment)
    }

    fun chamaTelaInicial() {
        val fragment = JogosFragment.startInstance
        parentActivity.pushFragment(fragment)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Each tap plays the click sound, then sends the field's current text unchanged, empty or
        // not, to the presenter.
        requireView().findViewById<Button>(R.id.bt_buscar_pre).setOnClickListener { click ->
            globalOnClick(click)
            val cod = requireView().findViewById<EditText>(R.id.cod_pre_bilhete)
            presenter.buscar(cod.text.toString())
        }

        requireView().findViewById<Button>(R.id.bt_voltar).setOnClickListener { click ->
            globalOnClick(click)
            chamaTelaInicial()
        }

        var llCtn:LinearLayout = requireView().findViewById(R.id.ll_Buscabilhete)
        // The loader is created only here, so showLoader calls made before the view exists do
        // nothing because of the safe call.
        loader = LoaderHelper(parentActivity, llCtn)
        presenter.attachView(this)
        presenter.start()
    }

    fun globalOnClick(view: View? = null) {
        SoundHelper.playSound(context!!)
    }

    /**
     * Only the search button is blocked while loading, and the title is ignored.
     */
    override fun showLoader(flag: Boolean, title: String?, message: String?) {
        if (flag) {
            loader?.enableOn(listOf(
                    requireView().findViewById<Button>(R.id.bt_buscar_pre)
            ), message)
        } else {
            loader?.disableOn(listOf(
                    requireView().findViewById<Button>(R.id.bt_buscar_pre)
            ))
        }
    }

    override fun showToast(message: String) {
        Toast.makeText(parentActivity, message, Toast.LENGTH_SHORT).show()
    }
}
