/*
 * Shows the splash screen while startup checks run, then opens either the login screen or the web
 * view screen. onCreate first requests storage permission and stops if the older package is still
 * installed. It then starts the device serial check and the update check, either at once or after
 * the user accepts a forced-update dialog. The callbacks of those checks set two flags, and
 * openApp waits on a worker thread until both are set before loading Config and choosing the next
 * screen. Separately, when the default printer reports a connection, Bluetooth is enabled and a
 * device named "innerprinter" is connected and its MAC saved.
 */
package com.app.revenda.ui.splash

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.view.View

import com.app.revenda.R
import com.app.revenda.RevendaApplication
import com.app.revenda.data.models.Config
import com.app.revenda.data.remote.ApiInterface
import com.app.revenda.printer.BluetoothPrinter
import com.app.revenda.ui.login.LoginActivity
import com.app.revenda.ui.webview.WebViewActivity
import com.app.revenda.utils.AndroidUtils
import com.app.revenda.utils.ConfigUtils
import com.app.revenda.utils.CustomImageHelper
import com.app.revenda.utils.DeviceUtils
import com.app.revenda.utils.NetworkHelper
import com.app.revenda.utils.StartupDataHelper
import com.app.revenda.utils.UpdateHelper

import kotlinx.android.synthetic.main.activity_splash.*
import org.jetbrains.anko.toast

class SplashActivity : AppCompatActivity() {
    /**
     * Assigned in onListBluetooth and read with !! in onBluetoothConnected, so a success callback
     * needs it already set.
     */
    var btChosenDevice: BluetoothDevice? = null
    private lateinit var api: ApiInterface
    /**
     * Written by the DeviceUtils callback and read by the polling thread in openApp; navigation
     * waits for this flag and flagDownloadFinished.
     */
    private var flagChekDeviceFinished: Boolean = false
    private var flagDownloadFinished: Boolean = false

    /**
     * Request code passed with the storage permission request.
     */
    val MY_PERMISSION_WRITE_EXTERNAL = 777

    private fun openApp() {
        // The polling thread is started only once the startup info callback runs.
        StartupDataHelper.requestStartupInfo(api) {
            // Waits off the UI thread so the splash screen keeps drawing while it checks both
            // flags every 100 ms.
            Thread(Runnable {
                // wait until both the update download and the device check report completion
                while (
                    !this@SplashActivity.flagDownloadFinished ||
                    !this@SplashActivity.flagChekDeviceFinished
                ) {
                    Thread.sleep(100)
                }

                val config: Config? = StartupDataHelper.loadConfig()
                var clazz: Class<out Activity> = LoginActivity::class.java
                // Only the exact string "1" selects the web view; a null config or any other value
                // keeps LoginActivity.
                if (config?.flagWebView == "1") {
                    clazz = WebViewActivity::class.java
                }

                // Runs on the worker thread, then finishes the splash so back navigation skips it.
                startActivity(Intent(this@SplashActivity, clazz))
                finish()
            }).start()
        }
    }

    fun progressFunction(currentBytes: Long, totalBytes: Long) {
        // The max comes from totalBytes as an Int: 5,000,000 total and 1,250,000 current fills a
        // quarter of the bar.
        pb_download_splash.max = totalBytes.toInt()
        pb_download_splash.progress = currentBytes.toInt()
    }

    /**
     * Returns true once all activities are finished and uninstalling the package has started, so
     * onCreate stops early.
     */
    fun checkOldPackageName(): Boolean {
        val oldPackageName = "com.brloto.v12.revenda"

        if (AndroidUtils.isAppInstalled(this, oldPackageName)) {
            finishAffinity()
            AndroidUtils.uninstallApp(this, oldPackageName)
            return true
        }

        return false
    }

    fun checkPermission(context: Context) {
        if (ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) !=
            PackageManager.PERMISSION_GRANTED
        ) {

            // The request is made only when no rationale should be shown; otherwise this method
            // requests nothing.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(
                    context as Activity,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
            ) {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(
                    context,
                    listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE).toTypedArray(),
                    MY_PERMISSION_WRITE_EXTERNAL
                )
            }
        }
    }

    fun onBluetoothConnected(success: Boolean) {
        // The toasts and saving the MAC run on the UI thread, whatever thread the connect callback
        // uses.
        runOnUiThread {
            if(success){
                // The printer MAC is stored only after a successful connection.
                ConfigUtils.saveBluetoothPrinterMAC(this, btChosenDevice?.address!!)

                toast("Conectado a impressora")
            }else{
                toast("Problema para conectar na impressora")
            }
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        ll_updater.visibility = View.GONE
        api = (application as RevendaApplication).getDefaultApi(this)

        // The permission result arrives later through the request code, and onCreate continues
        // without waiting for it.
        checkPermission(this)

        // if old package found return because it will be deleted
        if (checkOldPackageName()) return

        //Check Force Update
        val showALert = intent.getBooleanExtra("FORCE_UPDATE", false)
        // With FORCE_UPDATE set, nothing starts until "Sim" is tapped, and "Não" closes every
        // activity.
        if (showALert) {
            AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle("Atualização")
                .setMessage("Houve uma atualização critica para o app e você não pode continuar a usa-la sem atualizar.\nCaso nao possa atualizar agora o app será fechado.")
                .setPositiveButton("Sim") { dialogInterface, i ->
                    ll_updater.visibility = View.VISIBLE

                    UpdateHelper().checkForUpdate(this,
                        false,
                        this::progressFunction,
                        { if (it == false) flagDownloadFinished = true })

                    // Each flag is set only when its callback receives false.
                    DeviceUtils.checkDeviceNrSerial(this, { if (it == false) this.flagChekDeviceFinished = true })

                    openApp()
                }
                .setNegativeButton("Não") { dialogInterface, i ->
                    finishAffinity()
                }
                .show()
        } else {
            DeviceUtils.checkDeviceNrSerial(this, { if (it == false) this.flagChekDeviceFinished = true })

            ll_updater.visibility = View.VISIBLE
            // On "wifi" the update check gets false as its second argument, and on any other
            // network it gets true.
            val network = NetworkHelper().hasInternet(this)
            if (network == "wifi") {
                UpdateHelper().checkForUpdate(this, false, this::progressFunction, { if (it == false) flagDownloadFinished = true })
            } else {
                UpdateHelper().checkForUpdate(this, true, this::progressFunction, { if (it == false) flagDownloadFinished = true })
            }

            //Setup Custom Splash image
            val drawable = CustomImageHelper(this).getDrawable("ic_splash.png")
            if(drawable != null){
                this.imageViewLogo.setImageDrawable(drawable)
            }

            openApp()
        }

        // The Bluetooth steps run only when the default printer reports a connection; a false
        // result from enabling Bluetooth only shows a toast.
        if((application as RevendaApplication).defaultPrinter.isConnected()){
            val success = BluetoothPrinter.enableBluetoothOnDevice(this, this::onListBluetooth)
            if(success == false){
                toast("Problema para liberar bluetooth")
            }
        }
    }

    fun onListBluetooth(bluetoothList: List<BluetoothDevice>) {
        // The loop does not stop at a match: each device named "innerprinter" in any case gets a
        // connect call, and the last one stays in btChosenDevice.
        for (bluetooth in bluetoothList) {
            val chosenDeviceName = bluetooth.name
            if (chosenDeviceName?.toLowerCase() == "innerprinter") {
                BluetoothPrinter.connectDevice(bluetooth, this::onBluetoothConnected)
                btChosenDevice = bluetooth
            }
        }
    }

}
