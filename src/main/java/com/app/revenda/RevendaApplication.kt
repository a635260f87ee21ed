/*
 * Holds process-wide singletons: one network API client and one printer, both created in onCreate
 * and released in onTerminate. The API client is built from the stored app config. That config
 * supplies a list of server URLs, the protocol that picks TCP or the other service, and a timeout.
 * Callbacks on the client show toasts, refresh the token and rotate through the URL list after
 * repeated connection errors. Printer detection is a chain of delayed main-thread checks that
 * replaces defaultPrinter with the next type while none is connected. Other code reaches the
 * client through getDefaultApi and the main screen through setMainActivity and getMainActivity.
 */
package com.app.revenda

import android.app.Application
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import com.app.revenda.data.remote.ApiInterface
import com.app.revenda.data.remote.ApiService
import com.app.revenda.data.remote.RevendaAPIEvent
import com.app.revenda.data.remote.TcpService
import com.app.revenda.printer.BluetoothPrinter
import com.app.revenda.printer.JicaiPrinter
import com.app.revenda.printer.Printer
import com.app.revenda.printer.SunmiPrinter
import com.app.revenda.ui.main.MainActivity
import com.app.revenda.utils.AuthHelper
import com.app.revenda.utils.DeviceUtils
import com.app.revenda.utils.StartupDataHelper
import java.util.TimeZone

class RevendaApplication : Application() {

    companion object {
        private var instance: RevendaApplication? = null
        fun applicationContext() : Context? {
            // instance is assigned in init, so this throws if called before the Application object
            // is constructed.
            return instance!!.applicationContext
        }
    }

    /**
     * Position in urlList of the server in use; loadConfigData resets it to 0.
     */
    private var indexUrl = 0
    private var urlList = listOf<String>()
    /**
     * Consecutive connection failures, compared against retryQtd to decide when to move to the
     * next URL.
     */
    private var counterError = 0
    private var retryQtd = 3
    /**
     * Milliseconds; copied to the client in makeApiService, and replaced by the config's
     * networkTimeOut when a config is loaded.
     */
    private var timeOut = 40000

    private lateinit var mainActivity: MainActivity

    lateinit var defaultApi: ApiInterface
        private set
    lateinit var defaultPrinter: Printer
        private set

    /**
     * Only a default: loadConfigData overwrites it from config before makeApiService picks the
     * client type.
     */
    var apiType: String = "TCP"

    init {
        instance = this
    }

    override fun onCreate() {
        super.onCreate()
        TimeZone.setDefault(TimeZone.getTimeZone(StartupDataHelper.getTimeZone()))
        defaultApi = makeApiService()
        defaultPrinter = SunmiPrinter(this)
        // Fall back through the printer types until one reports a connection
        Handler(Looper.getMainLooper()).postDelayed({
            // The delays add up: Sunmi is checked at 1 s, Jicai at 4 s and Bluetooth at 9 s, and
            // the no-printer toast shows at 16 s.
            if (!defaultPrinter.isConnected()){
                defaultPrinter = JicaiPrinter(this)
                Handler(Looper.getMainLooper()).postDelayed({
                    if (!defaultPrinter.isConnected()){
                        defaultPrinter = BluetoothPrinter()
                        Handler(Looper.getMainLooper()).postDelayed({
                            if (!defaultPrinter.isConnected())
                            {
                                Handler(Looper.getMainLooper()).postDelayed({
                                    Toast.makeText(this,"Nenhuma impressora encontrada", Toast.LENGTH_LONG).show()
                                }, 7000)
                            }
                        }, 5000)
                    }
                }, 3000)
            }
        }, 1000)
    }

    override fun onTerminate() {
        defaultApi.close()
        defaultPrinter.onDestroy()
        super.onTerminate()
    }

    private fun makeApiService(): ApiInterface {
        // Must run before the when below, since it sets apiType and timeOut from config.
        var url = loadConfigData()
        if (DeviceUtils.checkIsDeveloperLocalDevice(this))
            url = "http://203.0.113.10:3009"

        val api = when (apiType) {
            "TCP" -> {
                TcpService(this,url)
            }
            else -> {
                ApiService(this,url)
            }
        }

        api.timeOut = timeOut

        api.onConnect = { _ ->
            Toast.makeText(api.context,getString(R.string.conectado_com_sucesso) + " #" + indexUrl,Toast.LENGTH_LONG).show()
            counterError = 0

            if (apiType != "TCP"){
                // Only the non-TCP client asks for a token refresh on connect, and only when
                // stored auth has a token.
                val auth = AuthHelper.getAuth(this)
                if (auth != null){
                    if (auth.token != null){
                        api.sendEvent(RevendaAPIEvent.atualizarToken,null) {}
                    }
                }
            }
        }

        api.onDisconnect = {
            Log.d("ApiInterface","Disconected from server $url")
            Handler(Looper.getMainLooper()).post {
                // Posted to the main looper so the toast is shown from the main thread whatever
                // thread the callback runs on.
                Toast.makeText(api.context,getString(R.string.conexao_fechada) + " #" + indexUrl,Toast.LENGTH_LONG).show()
            }
        }

        api.onConnectError = {
            // After too many failures, switch to the next configured server
            if (urlList.isNotEmpty()) {
                // With retryQtd 3, errors one to four raise counterError to 4. The fifth sees 4 >
                // 3 and switches, wrapping from the last URL to index 0. The increment below then
                // leaves counterError at 1.
                if (counterError > retryQtd) {
                    indexUrl++
                    if (indexUrl > (urlList.size-1))
                        indexUrl = 0
                    // Updates the captured url, so the log lines of this handler and onDisconnect
                    // name the new server.
                    url = urlList[indexUrl]
                    counterError = 0
                    // Reconnects to the newly chosen server, so later sends use it too.
                    reconnectApiService()
                }
                counterError++
            }
            Log.d("ApiInterface","Error when trying to conect on server $url $counterError")
            Toast.makeText(api.context,R.string.erro_conexao,Toast.LENGTH_LONG).show()
        }

        api.onOtherDeviceConection = {
            try {
                Toast.makeText(api.context,R.string.logging_from_another_device,Toast.LENGTH_LONG).show()
                // getMainActivity throws if setMainActivity was never called; the catch logs that
                // instead of crashing.
                getMainActivity().logout()
            } catch (e: Exception) {
                Log.d("RevendaApplication", e.message.toString())
            }
        }
        return api
    }

    fun getDefaultApi(context: Context) : ApiInterface {
        // The single shared client keeps only the latest caller's context, which its callbacks
        // then use for toasts.
        defaultApi.context = context
        return defaultApi
    }

    fun getMainActivity(): MainActivity {
        return mainActivity
    }

    fun setMainActivity(context: Context){
        // Throws ClassCastException for any other context type.
        mainActivity = context as MainActivity
    }

    fun loadConfigData(): String {
        val config = StartupDataHelper.loadAppConfig()
        // Loading config restarts rotation at the first URL with a cleared error count.
        indexUrl = 0
        counterError = 0
        if (config != null) {
            urlList = config.listUrl!!
            apiType = config.netProtocol
            timeOut = config.networkTimeOut
            return urlList[indexUrl]
        }
        else{
            // Without a config, keeps any list loaded earlier, else uses the built-in address.
            return if (urlList.isEmpty())
                "http://203.0.113.20:3009"
            else
                urlList.first()
        }
    }

    fun reconnectApiService(){
        defaultApi.close()
        // This reconnects to the server chosen by indexUrl, which the connect-error handler may
        // have moved forward; with no list ever loaded, to the built-in address.
        defaultApi.connect(urlList.getOrNull(indexUrl) ?: loadConfigData())
    }

}
