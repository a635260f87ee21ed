// The host's part under Robolectric (what the device, its launcher and its settings do for the app): points
// the app at the server stand-in through the app's own saved startup configuration, runs the main looper,
// and shows what a user sees (visible texts, a PNG of the screen). Used by the start (StartApp) and the tests.
package stubs.start

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Environment
import android.os.Looper
import android.support.v4.content.FileProvider
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.app.revenda.RevendaApplication
import com.app.revenda.data.models.StartupInfoNovo
import com.app.revenda.utils.DeviceUtils
import com.app.revenda.utils.StartupDataHelper
import com.app.revenda.utils.mapTo
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import stubs.server.StandInServer
import java.io.File
import java.io.FileOutputStream

object AppHost {

    val app: RevendaApplication get() = RuntimeEnvironment.getApplication() as RevendaApplication

    /** Saves the stand-in's startup info (APP.DS_DNS, APP.URL_UPDATE point at it) and reloads it, as the admin screen does. */
    fun pointAt(server: StandInServer): RevendaApplication {
        // as on a device, the public Downloads folder lies in external storage; the file sharing roots that an
        // earlier test's app cached in FileProvider's static cache are gone
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).parentFile!!.toPath())
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }
        // the user has granted what the app asks for
        shadowOf(app).grantPermissions(*app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions!!)
        val info = server.startupInfo(DeviceUtils.getDeviceId(app)).mapTo(StartupInfoNovo::class.java)
        StartupDataHelper.saveStartupInfoNovo(info)
        app.loadConfigData()
        app.reconnectApiService()
        return app
    }

    /** Runs the main looper until [done] holds, or fails after [timeoutMs]. */
    fun <T> await(timeoutMs: Long = 15000, done: () -> T?): T {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            done()?.let { return it }
            check(System.currentTimeMillis() < end) { "timed out waiting" }
            Thread.sleep(20)
        }
    }

    /** The next activity the app starts (by default, the next of its own screens). */
    fun nextStarted(timeoutMs: Long = 15000, wanted: (Intent) -> Boolean = { it.component != null }): Intent =
        await(timeoutMs) { shadowOf(app).nextStartedActivity?.takeIf(wanted) }

    /** Visible texts of a screen, top to bottom. */
    fun texts(view: View): List<String> {
        if (!view.isShown) return emptyList()
        val own = (view as? TextView)?.let { listOf(it.text.toString().ifEmpty { (it as? EditText)?.hint?.toString() ?: "" }) }
            ?.filter { it.isNotBlank() } ?: emptyList()
        return own + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { texts(g.getChildAt(it)) } } ?: emptyList())
    }

    /** Draws the activity's window into a PNG file (Robolectric's native graphics). */
    fun savePng(activity: Activity, file: File): File {
        val root = activity.window.decorView
        val width = root.width.takeIf { it > 0 } ?: 480
        val height = root.height.takeIf { it > 0 } ?: 800
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, width, height)
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        file.parentFile.mkdirs()
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }
}
