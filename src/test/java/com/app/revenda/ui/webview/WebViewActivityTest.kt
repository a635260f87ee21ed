package com.app.revenda.ui.webview

import android.graphics.Bitmap
import android.os.Looper
import android.util.Base64
import android.webkit.WebView
import com.app.revenda.R
import com.app.revenda.TicketBuilder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubs.printer.SunmiDevice
import stubs.start.AppHost
import java.io.ByteArrayOutputStream
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WebViewActivityTest {

    @Test
    fun anImageHandedBackByThePageIsPrintedOnTheDefaultPrinter() {
        val printer = SunmiDevice().install()
        AppHost.app.onCreate() // the app binds its printer when it starts
        shadowOf(Looper.getMainLooper()).idle()

        val screen = Robolectric.buildActivity(WebViewActivity::class.java).setup()
        val webView = screen.get().findViewById<WebView>(R.id.webView)
        // Robolectric's WebView runs no page: the page has loaded, and the activity asks it for an image
        shadowOf(webView).webViewClient.onPageFinished(webView, webView.url ?: "")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("javascript:window.callFromAndroid('#Android')", shadowOf(webView).lastEvaluatedJavascript)

        val image = TicketBuilder().text("BILHETE WEB 4242").build()
        val png = ByteArrayOutputStream().also { image.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        // the page's answer, as evaluateJavascript hands it back: a JSON string holding a data URI
        shadowOf(webView).lastEvaluatedJavascriptCallback.onReceiveValue("\"data:image/png;base64," + Base64.encodeToString(png, Base64.NO_WRAP) + "\"")

        val printed = printer.paper.images.single()
        assertEquals(image.width to image.height, printed.width to printed.height)

        // the page loads again, then the screen closes: the page is no longer asked
        shadowOf(webView).webViewClient.onPageFinished(webView, webView.url ?: "")
        shadowOf(Looper.getMainLooper()).idle()
        val asked = shadowOf(webView).lastEvaluatedJavascriptCallback
        screen.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        assertSame(asked, shadowOf(webView).lastEvaluatedJavascriptCallback)
    }
}
