/*
 * Admin screen that lists the saved server URLs and accepts a typed or tapped URL. It saves that
 * URL as the first entry of the list and then opens login. It also starts an app update check and
 * shows its progress in a bar. The presenter gets the application's defaultApi, is attached and
 * started in onCreate, and is detached in onDestroy. Saving always ends in showMainUi.
 */
package com.app.revenda.ui.login

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import com.app.revenda.R
import com.app.revenda.RevendaApplication
import com.app.revenda.utils.StartupDataHelper
import com.app.revenda.utils.UpdateHelper

class AdminActivity : AppCompatActivity(), AdminContract.View {
    private lateinit var presenter: AdminPresenter
    private var progressDialog: ProgressDialog? = null
    /**
     * The URL in ed_url goes first in the saved server list. If that fails, the error is only
     * logged. The finally block still reloads the config, reconnects the API service and leaves
     * for login, whatever the outcome.
     */
    private fun save(view: View) {
        try {
            StartupDataHelper.loadConfig()
            val url = findViewById<EditText>(R.id.ed_url).text.toString().trim()
            val data = StartupDataHelper.getData(this)
            // takeIf skips the save when the field is blank. Nothing is saved either when data or
            // appConfigs is null.
            data?.appConfigs?.takeIf { url.isNotEmpty() }?.let {
                // Moves the URL to the front and drops its first earlier occurrence. With [a, b,
                // c], choosing b gives [b, a, c] and choosing d gives [d, a, b, c]. A null list
                // gives [d].
                it.listUrl = listOf(url) + it.listUrl.orEmpty().minus(url)
                StartupDataHelper.saveStartupInfoNovo(data)
            }
        }catch (e: Exception){
            Log.d("Admin",e.toString())
        }finally {
            (application as RevendaApplication).loadConfigData()
            (application as RevendaApplication).reconnectApiService()
            showMainUi()
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_admin)
        presenter = AdminPresenter((application as RevendaApplication).defaultApi)
        presenter.attachView(this)
        presenter.start()
        val config = StartupDataHelper.loadAppConfig()
        findViewById<TextView>(R.id.lb_versao_admin).text = "Versão: 1.2.3.3982"
        val inflater:LayoutInflater = layoutInflater
        // Adds one row to ll_urls for each saved URL. Tapping a row only copies the URL into
        // ed_url. Saving still needs the save button.
        config?.listUrl?.forEach { url ->
            var v:View = inflater.inflate(R.layout.item_textview_simple,findViewById<LinearLayout>(R.id.ll_urls),false)
            v.findViewById<TextView>(R.id.text1).apply {
                text = url
            }
            v.setOnClickListener {

                findViewById<EditText>(R.id.ed_url).apply {
                    setText(url)
                }
            }
            findViewById<LinearLayout>(R.id.ll_urls).addView(v)
        }
        findViewById<Button>(R.id.bt_salvar_admin).setOnClickListener {
            save(it)
        }
        findViewById<Button>(R.id.bt_atualizar_app).setOnClickListener {
            updateApp()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.detachView()
    }
    /**
     * UpdateHelper calls this with bytes read and the total. max is set before progress, so the
     * new value is checked against the current total.
     */
    fun progressFunction(readed: Long, total: Long){
        findViewById<ProgressBar>(R.id.pb_admin).apply {
            max = total.toInt()
        }
        findViewById<ProgressBar>(R.id.pb_admin).apply {
            progress = readed.toInt()
        }
    }
    override fun showAlert(title: String, message: String) {
        AlertDialog.Builder(this).setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok) { dialogInterface, _ ->
                    dialogInterface.dismiss()
                }
                .show()
    }


    /**
     * Showing opens a dialog that can't be cancelled and keeps it for the hide call. Hiding
     * dismisses it if one exists.
     */
    override fun showLoader(flag: Boolean, title: String?, message: String?) {
        if (flag) {
            progressDialog = ProgressDialog.show(this, "", "Autenticando...", true, false)
        } else {
            progressDialog?.dismiss()
        }
    }

    /**
     * finish removes this screen, so going back from login does not return here.
     */
    override fun showMainUi() {
        startActivity(Intent(this, LoginActivity::class.java))
        finish()
    }
    fun updateApp(){
        // The button stays disabled until the completion callback turns it back on, which blocks
        // overlapping update checks.
        findViewById<Button>(R.id.bt_atualizar_app).isEnabled = false
        UpdateHelper().checkForUpdate(this,true,::progressFunction,{
            findViewById<Button>(R.id.bt_atualizar_app).isEnabled = true
        })
    }
}
