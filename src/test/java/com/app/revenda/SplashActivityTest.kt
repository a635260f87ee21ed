/*
 * Checks the splash start under Robolectric against a StandInServer. With a Sunmi printer bound
 * and paired Bluetooth devices listed, the splash loads and saves the startup info and opens login
 * with the terminal filled in. With the update server unreachable, it still opens login. Both
 * tests take the activity the splash started from AppHost.nextStarted.
 */
package com.app.revenda

import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.os.Looper
import android.widget.TextView
import com.app.revenda.data.models.StartupInfoNovo
import com.app.revenda.ui.login.LoginActivity
import com.app.revenda.ui.splash.SplashActivity
import com.app.revenda.utils.StartupDataHelper
import com.app.revenda.utils.fromJSON
import com.app.revenda.utils.toJSON
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import stubs.printer.SunmiDevice
import stubs.server.StandInServer
import stubs.start.AppHost
import java.net.InetAddress
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {

    @Test
    fun splashLoadsStartupInfoAndOpensLogin() {
        StandInServer().start().use { server ->
            SunmiDevice().install() // a printer bound: the splash lists the paired devices, one of them without a name
            // The application start runs again after the printer is installed, so it binds it.
            AppHost.app.onCreate()
            shadowOf(Looper.getMainLooper()).idle()
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
            // The one bonded device is made with an address only, which gives the splash a device
            // without a name.
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(setOf(ShadowBluetoothDevice.newInstance("00:11:22:33:44:66")))
            val app = AppHost.pointAt(server)
            Robolectric.buildActivity(SplashActivity::class.java).setup()
            val next = AppHost.nextStarted()
            assertEquals(LoginActivity::class.java.name, next.component!!.className)
            // The server records dataN when the startup data is requested.
            assertTrue("dataN" in server.events)

            val saved = app.getSharedPreferences(StartupDataHelper.STARTUP_DATA_KEY, Context.MODE_PRIVATE)
                .getString("DATA", "")!!.fromJSON(StartupInfoNovo::class.java)!!
            // The saved startup data lists this server's TCP address as the only URL.
            assertEquals(listOf(server.tcpUrl), saved.appConfigs!!.listUrl)
            assertTrue(saved.produtos!!.all { !it.loterias.isNullOrEmpty() && !it.modalidades.isNullOrEmpty() })

            // Login is built from the intent the splash started, and shows the terminal that the
            // server authorizes.
            val login = Robolectric.buildActivity(LoginActivity::class.java, next).setup().get()
            assertEquals(server.terminalId, login.findViewById<TextView>(R.id.ed_terminal).text.toString())
        }
    }

    @Test
    fun splashOpensLoginWhenTheUpdateServerIsUnreachable() {
        // Each test starts its own server, and use closes it at the end.
        StandInServer().start().use { server ->
            AppHost.pointAt(server)
            // Port 0 takes a free local port; closing the socket leaves that port refusing
            // connections.
            val refused = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { "http://127.0.0.1:${it.localPort}/" }
            // Only the HTTP address in the saved startup data is redirected to the refused port;
            // the rest stays as loaded.
            val saved = StartupDataHelper.getStartupData()!!.toJSON()!!.replace(server.httpUrl, refused)
            StartupDataHelper.saveStartupInfoNovo(saved.fromJSON(StartupInfoNovo::class.java))
            Robolectric.buildActivity(SplashActivity::class.java).setup()
            assertEquals(LoginActivity::class.java.name, AppHost.nextStarted().component!!.className)
        }
    }
}
