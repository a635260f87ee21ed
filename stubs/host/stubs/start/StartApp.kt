// The start: builds nothing itself; run by `mvn test -Dtest=StartApp` (README). Under Robolectric it starts the
// server stand-in, points the app at it, launches SplashActivity as the launcher does, runs the main looper until
// the next screen opens, then prints the visible texts of each screen reached and saves a PNG of it under target/.
package stubs.start

import android.app.Activity
import android.content.Intent
import com.app.revenda.ui.splash.SplashActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import stubs.printer.SunmiDevice
import stubs.server.StandInServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun start() {
        StandInServer().start().use { server ->
            println("Server stand-in: TCP ${server.tcpUrl}, HTTP ${server.httpUrl}")
            SunmiDevice().install() // the POS's printer service; the app binds it when it starts
            AppHost.app.onCreate()
            AppHost.pointAt(server)
            val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(AppHost.app, SplashActivity::class.java)
            val splash = Robolectric.buildActivity(SplashActivity::class.java, launcher).setup().get()
            show(splash)
            val next = AppHost.nextStarted()
            @Suppress("UNCHECKED_CAST")
            val clazz = Class.forName(next.component!!.className) as Class<out Activity>
            show(Robolectric.buildActivity(clazz, next).setup().get())
        }
    }

    private fun show(activity: Activity) {
        val name = activity.javaClass.simpleName
        println("== $name ==")
        AppHost.texts(activity.window.decorView).forEach { println("  $it") }
        println("  PNG: " + AppHost.savePng(activity, File("target/start/$name.png")).path)
    }
}
