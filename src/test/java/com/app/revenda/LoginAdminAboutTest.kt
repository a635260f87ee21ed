/*
 * Robolectric tests that drive the login, admin and About screens against a local StandInServer,
 * which each test starts and closes through use. The helpers wrap AppHost: started() takes the
 * next started intent, awaitToast waits on the latest toast, and about() reaches the About
 * fragment. about() only works in a fixed order: startup info is stored, then the password is
 * checked, then MainActivity is built. The tests press real views, then check the activities
 * started, dialogs, toasts, shared preferences, files and the events each server records.
 */
package com.app.revenda

import android.bluetooth.BluetoothAdapter
import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Environment
import android.os.Looper
import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import com.app.revenda.printer.BluetoothPrinter
import com.app.revenda.ui.about.AboutFragment
import com.app.revenda.ui.login.AdminActivity
import com.app.revenda.ui.login.LoginActivity
import com.app.revenda.ui.main.MainActivity
import com.app.revenda.utils.AuthHelper
import com.app.revenda.utils.ConfigUtils
import com.app.revenda.utils.CustomImageHelper
import com.app.revenda.utils.StartupDataHelper
import com.app.revenda.utils.ZipFileHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.server.StandInServer
import stubs.start.AppHost
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class LoginAdminAboutTest {

    /**
     * Takes the next intent AppHost reports as started and returns its target class name; the !!
     * fails the test when that intent names no component.
     */
    private fun started() = AppHost.nextStarted().component!!.className

    /**
     * The block stays null until the latest toast contains part, so the wait only ends once such a
     * toast has been shown.
     */
    private fun awaitToast(part: String) = AppHost.await { ShadowToast.getTextOfLatestToast()?.takeIf { part in it } }

    /** Logged in as the terminal, on the main screen, with About open from the options menu. */
    private fun about(server: StandInServer): AboutFragment {
        // The startup info comes from this server, and "1234" is the password the login test shows
        // is accepted.
        val app = StoredTickets.startupLoaded(server)
        AuthHelper.authenticate(app, "1234")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(main).clickMenuItem(R.id.action_sobre)
        // Idling the main looper lets the fragment transaction queued by the menu click run before
        // the container is read.
        shadowOf(Looper.getMainLooper()).idle()
        // The cast fails the test if the content container holds any fragment other than About.
        return main.supportFragmentManager.findFragmentById(R.id.content) as AboutFragment
    }

    @Test
    fun loginOpensMainWithTheRightPasswordForTheDay() {
        StandInServer().start().use { server ->
            val app = AppHost.pointAt(server)
            // The two taps below reach the same form, so the password field is overwritten before
            // each click.
            val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
            fun tap(password: String) {
                login.findViewById<EditText>(R.id.ed_password).setText(password)
                login.findViewById<Button>(R.id.bt_login).performClick()
            }
            // The second "0000" below comes after this load finishes, so it is the one checked as
            // a wrong password.
            tap("0000") // nothing stored yet: this tap loads the terminal's data
            // The wait ends only when the terminal field shows exactly this server's terminal id.
            AppHost.await { login.findViewById<TextView>(R.id.ed_terminal).text.toString().takeIf { it == server.terminalId } }
            // With the data loaded, a wrong password shows an alert and leaves the app
            // unauthenticated.
            tap("0000")
            assertEquals("Senha incorreta!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
            assertFalse(AuthHelper.validateAuth(app))
            tap("1234")
            assertEquals(MainActivity::class.java.name, started())
            assertTrue(AuthHelper.validateAuth(app))
            // a login made yesterday is no longer valid
            app.getSharedPreferences(AuthHelper.ACCESS_TOKEN_KEY, 0).edit()
                .putLong(AuthHelper.DT_AUTENTICADO, System.currentTimeMillis() - 86_400_000).commit()
            // Backdating DT_AUTENTICADO by 86,400,000 ms, which is 24 hours, is enough for
            // validateAuth to return false.
            assertFalse(AuthHelper.validateAuth(app))

            // The device id dialog must show ANDROID_ID both with a network and, below, with no
            // active network.
            login.findViewById<TextView>(R.id.tv_device_id).performClick()
            assertTrue("ANDROID_ID" in shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
            shadowOf(login.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null) // no network
            // Clearing the shadow's dialogs makes the next check read a new dialog rather than the
            // one from the first tap.
            ShadowAlertDialog.reset()
            login.findViewById<TextView>(R.id.tv_device_id).performClick()
            assertTrue("ANDROID_ID" in shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)

            // the startup info is old, so a login reloads it first; the screen is closed before the reply
            val startup = app.getSharedPreferences(StartupDataHelper.STARTUP_KEY, 0)
            // A DT_LOADED of 0 is the oldest possible load time.
            startup.edit().putLong(StartupDataHelper.DT_LOADED, 0).commit()
            val closed = Robolectric.buildActivity(LoginActivity::class.java).setup()
            closed.get().findViewById<EditText>(R.id.ed_password).setText("1234")
            closed.get().findViewById<Button>(R.id.bt_login).performClick()
            // The controller is taken through pause, stop and destroy while the reload request is
            // still in flight.
            closed.pause().stop().destroy()
            // The wait succeeds only if the reload still stores a positive DT_LOADED after the
            // login screen has been destroyed.
            AppHost.await { startup.getLong(StartupDataHelper.DT_LOADED, 0).takeIf { it > 0 } }
        }
    }

    @Test
    fun adminPasswordOpensAdminAndTheSavedUrlBecomesTheServer() {
        StandInServer().start().use { server ->
            StandInServer().start().use { other ->
                val app = AppHost.pointAt(server)
                // "9999" is the admin password here; it starts AdminActivity instead of
                // MainActivity.
                val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
                login.findViewById<EditText>(R.id.ed_password).setText("9999")
                login.findViewById<Button>(R.id.bt_login).performClick()
                val next = AppHost.nextStarted()
                assertEquals(AdminActivity::class.java.name, next.component!!.className)

                // AdminActivity is built from the very intent the login started, so it gets
                // whatever extras the login put in it.
                val admin = Robolectric.buildActivity(AdminActivity::class.java, next).setup().get()
                admin.findViewById<Button>(R.id.bt_atualizar_app).performClick()
                awaitToast("Versão mais recente") // the stand-in offers no update

                val urls = admin.findViewById<LinearLayout>(R.id.ll_urls)
                val edUrl = admin.findViewById<EditText>(R.id.ed_url)
                // Before saving, the URL list holds a single row: the URL of the server the app
                // points at.
                assertEquals(listOf(server.tcpUrl), AppHost.texts(urls))
                // Tapping a row copies its URL into the edit field.
                urls.getChildAt(0).performClick()
                assertEquals(server.tcpUrl, edUrl.text.toString())
                edUrl.setText(other.tcpUrl)
                admin.findViewById<Button>(R.id.bt_salvar_admin).performClick()
                assertEquals(LoginActivity::class.java.name, started())
                // Saving puts the new URL first and keeps the previous one after it.
                assertEquals(listOf(other.tcpUrl, server.tcpUrl), StartupDataHelper.loadAppConfig()!!.listUrl)

                var loaded = false
                // The callback receives the Boolean result of the request, and await waits until
                // it is true.
                StartupDataHelper.requestStartupInfo(app.defaultApi) { loaded = it }
                AppHost.await { loaded.takeIf { it } }
                // The event is checked on other, not server, which shows the request went to the
                // saved URL.
                assertTrue("dataN" in other.events)
            }
        }
    }

    @Test
    fun aboutShowsVersionSoundsClearsDataAndHidesTheWayToAdmin() {
        StandInServer().start().use { server ->
            val view = about(server).view!!
            val version = view.findViewById<TextView>(R.id.tv_versao)
            // The check only needs this version string to appear somewhere in the label.
            assertTrue("1.2.3.3982" in version.text)

            val sounds = view.findViewById<Spinner>(R.id.sp_soms)
            // The spinner has one entry per field of R.raw, plus one extra.
            assertEquals(R.raw::class.java.fields.size + 1, sounds.adapter.count)
            sounds.setSelection(2)
            shadowOf(Looper.getMainLooper()).idle()
            // The selected entry's text is looked up as a raw resource name, and the stored
            // SOUND_ID must equal that id; the -1 default makes a missing value fail.
            val chosen = view.resources.getIdentifier(sounds.adapter.getItem(2).toString(), "raw", view.context.packageName)
            assertEquals(chosen, view.context.getSharedPreferences("SOUND_CONFIG", 0).getInt("SOUND_ID", -1))

            // the stored serial file, where SaveInfoHelper (internal to the app) keeps it
            val deviceFile = File(Class.forName("com.app.revenda.utils.SaveInfoHelper").getDeclaredField("fileName")
                .apply { isAccessible = true }.get(null) as String)
            // The path comes from the private static fileName of SaveInfoHelper, read by
            // reflection; its folder is created so writeText cannot fail on a missing parent.
            deviceFile.parentFile!!.mkdirs()
            deviceFile.writeText("SERIAL0123456789")
            // Clearing the data must delete that serial file.
            view.findViewById<Button>(R.id.bt_limpar_dados).performClick()
            assertFalse(deviceFile.exists())

            val logo = view.findViewById<View>(R.id.imageViewLogo)
            // The six taps on the logo and the version label, in exactly this order, are the way
            // to AdminActivity.
            listOf(logo, version, version, logo, logo, version).forEach { it.performClick() }
            assertEquals(AdminActivity::class.java.name, started())
        }
    }

    @Test
    fun aboutUpdatesTheImagesAndTheApp() {
        StandInServer().start().use { server ->
            val fragment = about(server)
            val view = fragment.view!!
            val images = CustomImageHelper(view.context)
            // The wait lasts until the logo the startup download saved can be loaded; deleting the
            // images folder next leaves only the refresh button to restore it.
            AppHost.await { images.getDrawable("ic_login.png") } // the logo the start fetched
            view.context.getDir("images", 0).deleteRecursively()
            view.findViewById<Button>(R.id.bt_atualizar_imagens).performClick()
            awaitToast("Imagens atualizadas")
            assertNotNull(images.getDrawable("ic_login.png"))

            // The update offered is 64 bytes, with values 0 to 63.
            server.offerUpdate("revenda-2.apk", ByteArray(64) { it.toByte() })
            view.findViewById<Button>(R.id.bt_atualizar_app).performClick()
            val ask = AppHost.await { ShadowDialog.getLatestDialog() as? AlertDialog }
            ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            // Confirming the dialog downloads the file, then starts a VIEW intent with the APK
            // MIME type.
            val install = AppHost.nextStarted { it.action == Intent.ACTION_VIEW }
            assertEquals("application/vnd.android.package-archive", install.type)
            // The download is written to the public Downloads folder as RevendaUpdate.apk, and its
            // size matches the 64 bytes offered.
            assertEquals(64L, File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "RevendaUpdate.apk").length())

            // the offered file is replaced on the server before the download: the download fails, nothing is installed
            server.offerUpdate("revenda-3.apk", ByteArray(64))
            // The offer below is swapped again while the confirmation dialog is open, after this
            // one was set.
            val button = view.findViewById<Button>(R.id.bt_atualizar_app)
            button.performClick()
            // Waiting for a showing dialog skips the earlier dialog, which may still be the latest
            // one.
            val again = AppHost.await { (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing } }
            server.offerUpdate("revenda-4.apk", ByteArray(64))
            again.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            // The button coming back enabled marks the end of the failed attempt.
            AppHost.await { button.isEnabled.takeIf { it } }
            // generateSequence drains every started activity until null; none of them may be an
            // install intent.
            assertTrue(generateSequence { shadowOf(AppHost.app).nextStartedActivity }.none { it.action == Intent.ACTION_VIEW })

            // again, and About is left before the answer
            ShadowDialog.reset()
            // The shadow's dialogs are cleared just before, so the await below only finds the
            // dialog of this third attempt.
            view.findViewById<Button>(R.id.bt_atualizar_app).performClick()
            fragment.activity!!.onBackPressed()
            AppHost.await { ShadowDialog.getLatestDialog() as? AlertDialog }.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            // The install intent is still started even though About was left before the answer.
            AppHost.nextStarted { it.action == Intent.ACTION_VIEW }
        }
    }

    @Test
    fun theImagesZipUnpacksFilesInFoldersItDoesNotList() {
        val dir = AppHost.app.getDir("images", 0)
        // The entry sits in the folder hd/, which does not exist before the unpack; no server is
        // needed for this test.
        ZipOutputStream(File(dir, "7.zip").outputStream()).use { it.putNextEntry(ZipEntry("hd/ic_login.png")); it.write(1) }
        // The zip name is passed with a leading slash, after the folder path.
        assertTrue(ZipFileHelper().unpackZip(dir.absolutePath, "/7.zip"))
        assertTrue(File(dir, "hd/ic_login.png").exists())
    }

    @Test
    fun aboutSavesTheChosenBluetoothPrinter() {
        val adapter = BluetoothAdapter.getDefaultAdapter()
        // One bonded device has a name and one does not, so both ways of labelling a device are
        // covered.
        val device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55")
        shadowOf(device).setName("InnerPrinter")
        val unnamed = ShadowBluetoothDevice.newInstance("00:11:22:33:44:66") // its name is not available
        shadowOf(adapter).setEnabled(true)
        shadowOf(adapter).setBondedDevices(setOf(device, unnamed))
        try {
            // The resets in finally run even when a test step fails.
            StandInServer().start().use { server ->
                val fragment = about(server)
                val view = fragment.view!!
                val button = view.findViewById<Button>(R.id.bt_bluetooth)
                button.performClick()
                val spinner = view.findViewById<Spinner>(R.id.sp_itens_bluetooth)
                val names = (0 until spinner.adapter.count).map { spinner.adapter.getItem(it) }
                // Comparing sets ignores order; the device without a name is listed under its
                // address.
                assertEquals(setOf("- Nenhum -", "InnerPrinter", unnamed.address), names.toSet())
                // Opening the list is what turns the button into the save button.
                spinner.performClick() // the list opens
                shadowOf(Looper.getMainLooper()).idle()
                assertEquals("SALVAR BT", button.text.toString())
                spinner.setSelection(names.indexOf("InnerPrinter"))
                shadowOf(Looper.getMainLooper()).idle()
                button.performClick()
                fragment.activity!!.onBackPressed() // About is left before the printer answers
                // ifEmpty maps an empty MAC to null, so the wait continues until the address is
                // stored, even though About was left first.
                assertEquals(device.address, AppHost.await { ConfigUtils.getBluetoothPrinterMAC(view.context).ifEmpty { null } })
            }
        } finally {
            // Clears the connected flag, the socket and the output stream set on BluetoothPrinter,
            // so this printer connection does not reach other tests.
            BluetoothPrinter.setBtConnected(false)
            BluetoothPrinter.setMbtSocket(null)
            BluetoothPrinter.setOutputStream(null)
        }
    }
}
