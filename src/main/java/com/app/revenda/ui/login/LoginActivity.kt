/*
 * Runs the login screen and decides where a login attempt goes. With an empty terminal field and
 * the stored admin password, it opens the admin screen; otherwise it hands the credentials to
 * LoginPresenter. The presenter reports back through showLoader, showAlert, terminal_id and
 * showMainUi. onCreate builds the presenter from the application's API, attaches it and starts it,
 * and onDestroy detaches it. Startup also reconnects a configured Bluetooth printer, fills the
 * terminal field from saved auth, loads a custom logo and starts location.
 */
package com.app.revenda.ui.login

import android.Manifest
import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorManager
import android.net.ConnectivityManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.support.annotation.RequiresApi
import android.support.design.widget.Snackbar
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.telephony.TelephonyManager
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.app.revenda.R
import com.app.revenda.RevendaApplication
import com.app.revenda.printer.BluetoothPrinter
import com.app.revenda.ui.main.MainActivity
import com.app.revenda.utils.AuthHelper
import com.app.revenda.utils.ConfigUtils
import com.app.revenda.utils.CustomImageHelper
import com.app.revenda.utils.DeviceUtils
import com.app.revenda.utils.LoaderHelper
import com.app.revenda.utils.LocationHelper
import com.app.revenda.utils.SoundHelper
import com.app.revenda.utils.StartupDataHelper

import kotlinx.android.synthetic.main.activity_login.*

class LoginActivity : AppCompatActivity(), LoginContract.View {

    // Assigned in onCreate; touching it earlier throws because it is lateinit.
    private lateinit var presenter: LoginPresenter
    // Stays null until onCreate creates it, and showLoader quietly does nothing while it is null.
    private var loader: LoaderHelper? = null
    override var context: Context = this

    // Every assignment also writes the value into ed_terminal, so it must only be set after
    // setContentView has inflated the layout.
    override var terminal_id: String = ""
        set(value) {
            field = value
            val ed_terminal: TextView = findViewById(R.id.ed_terminal)
            ed_terminal.text = field
        }

    fun globalOnClick(view: View? = null) {
        SoundHelper.playSound(context)
    }

    // If no app config loads, every attempt goes to the presenter. For example, an empty terminal
    // plus the admin password opens AdminActivity, while terminal "12" with the same password is
    // sent to authenticate.
    private fun login(view: View) {
        globalOnClick()
        val ed_terminal: TextView = findViewById(R.id.ed_terminal)
        val ed_password: EditText = findViewById(R.id.ed_password)
        val pwdStr = ed_password.text.toString()
        val terminalStr = ed_terminal.text.toString()
        val appConfig = StartupDataHelper.loadAppConfig()
        if (appConfig != null && terminalStr.isEmpty() && pwdStr == appConfig.adminPassword) {
            showAdminUi()
        } else {
            presenter.authenticate(terminalStr, pwdStr)
        }
    }

    private fun recoveryPassword(view: View) {
        showAlert("Atenção!", "Entre em contato com o suporte para recuperação de senha.")
    }


    // finish() removes the login screen from the back stack.
    private fun showAdminUi() {
        startActivity(Intent(this, AdminActivity::class.java))
        finish()
    }


    // Collects Bluetooth, device id, hardware and carrier details into a text that is shown in a
    // dialog and logged.
    @RequiresApi(Build.VERSION_CODES.N)
    fun clickDevices(it: View) {
        var info = ""

        val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        if (bluetoothAdapter != null) {
            val deviceName = bluetoothAdapter.name
            val deviceHardwareAddress = bluetoothAdapter.address
            val isBluetoothEnabled = bluetoothAdapter.isEnabled
            info += "BT $deviceName $deviceHardwareAddress\n"
        }

        val androidId =
                Settings.Secure.getString(this.contentResolver, Settings.Secure.ANDROID_ID)

        val mHardware = Build.HARDWARE
        val cpu2 = Build.CPU_ABI2
        val cpu = Build.CPU_ABI
        info += "ANDROID_ID $androidId $mHardware $cpu2 $cpu\n"


        val telMgr = getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        val carrierName = telMgr.networkOperatorName
        val oper = telMgr.simOperatorName

        // Without READ_PHONE_STATE the method stops here, so no dialog appears and no sensors are
        // logged.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)!=PackageManager.PERMISSION_GRANTED) {
            return
        }

        val simSerial = telMgr.simSerialNumber
        info += "Phone: $carrierName $oper $simSerial \n"

        val connectivityManager =
                getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // activeNetworkInfo can be null, and then both values below are null.
        val activeNetwork = connectivityManager.activeNetworkInfo
        val isConnected = activeNetwork?.isConnected
        val networkType = activeNetwork?.type

        val sensorManager = getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val sensors = sensorManager.getSensorList(Sensor.TYPE_ALL)
        // Sensor names only go to the log; they are not added to info.
        for (sensor in sensors) {
            Log.d("Sensor", "Name: ${sensor.name}, Type: ${sensor.type}")
        }

        showAlert("Aviso", info)
        Log.d("INFORMACAO", info)
    }

    // Bluetooth is switched on first, and the connection by the stored MAC happens only in the
    // callback; its result goes to onBTPrinterResult.
    fun connectBluetoothPrinter() {
        BluetoothPrinter.enableBluetoothOnDevice(this) {
            val mac = ConfigUtils.getBluetoothPrinterMAC(this)
            BluetoothPrinter.connectDeviceByMAC(mac, this::onBTPrinterResult)
        }
    }

    // Posting to the main looper lets the UI be updated whatever thread calls this. On failure,
    // the Snackbar's action retries the whole connect sequence, and setDuration(30000) replaces
    // LENGTH_LONG with 30 seconds.
    fun onBTPrinterResult(isSuccess: Boolean) {
        Handler(Looper.getMainLooper()).post {
            try {
                if (isSuccess) {
                    Toast.makeText(
                            this,
                            "Impressora BT conectada com sucesso",
                            Toast.LENGTH_LONG
                    ).show()
                } else {
                    Snackbar.make(
                            findViewById<View>(android.R.id.content),
                            "Problema para conectar a impressora BLUETOOTH",
                            Snackbar.LENGTH_LONG
                    )
                            .setAction("TENTAR DENOVO", View.OnClickListener {
                                connectBluetoothPrinter()
                            })
                            .setDuration(30000)
                            .show()
                }
            } catch (ex: Exception) {
                // Any exception while showing the message is logged and dropped.
                Log.d("RevendaApplication", ex.message)
            }
        }
    }

    @RequiresApi(Build.VERSION_CODES.N)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        // Connects only when a printer MAC is saved and BluetoothPrinter reports it is in use.
        if (ConfigUtils.getBluetoothPrinterMAC(this).length > 0 && BluetoothPrinter.isUsed()) {
            connectBluetoothPrinter()
        }

        // attachView must come before start so the presenter has a view to call back into.
        presenter = LoginPresenter((application as RevendaApplication).defaultApi)
        presenter.attachView(this)
        presenter.start()
        // The loader is placed in the login button's parent layout, and showLoader toggles it on
        // bt_login.
        loader = LoaderHelper(this, bt_login.parent as ViewGroup)


        bt_login.setOnClickListener {
            login(it)
        }

        // The label shows the device id, then " - Dev/" and "Loc" markers for developer devices.
        tv_device_id.text = "Serial: ${DeviceUtils.getDeviceId(this)} ${if (DeviceUtils.checkIsDeveloperDevice(this)) " - Dev/" else ""}${if (DeviceUtils.checkIsDeveloperLocalDevice(this)) "Loc" else ""}\nVer: 1.2.3.3982"
        // Developer devices also see the API address in use.
        if (DeviceUtils.checkIsDeveloperDevice(this) || DeviceUtils.checkIsDeveloperLocalDevice(this)) {
            tv_device_id.text = "${tv_device_id.text}\n${(application as RevendaApplication).defaultApi.apiAddress}"
        }
        tv_device_id.setOnClickListener { clickDevices(it) }

        val auth = AuthHelper.getAuth(context)
        // With no saved auth the field is cleared to an empty string.
        terminal_id = auth?.id ?: ""

        // The default logo from the layout stays unless a custom ic_login.png drawable is found.
        val imgHelper = CustomImageHelper(this)
        val drawable = imgHelper.getDrawable("ic_login.png")
        if (drawable != null) {
            val logoImg = findViewById<ImageView>(R.id.imageViewLogo)
            logoImg.setImageDrawable(drawable)
        }

        LocationHelper.startLocation(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.detachView()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {

        when (requestCode) {
            // When location permission is granted, location is started again. An empty
            // grantResults array, as on a cancelled request, is ignored.
            LocationHelper.MY_PERMISSION_LOCATION -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    LocationHelper.startLocation(this)
                }
            }
        }
    }

    override fun showAlert(title: String, message: String) {
        AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok) { dialog, which -> dialog.dismiss() }
            .show()
    }

    // title is not used, and a null msg falls back to "Carregando...".
    override fun showLoader(isLoading: Boolean, title: String?, msg: String?) {
        if (isLoading) {
            loader?.let { it.enableOn(bt_login, msg ?: "Carregando...") }
        } else {
            loader?.let { it.disableOn(bt_login) }
        }
    }

    override fun showMainUi() {
        // finish() keeps the login screen from staying under the main screen.
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }
}
