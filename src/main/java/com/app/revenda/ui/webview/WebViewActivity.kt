/*
 * Shows a remote web page in a WebView and prints images that the page returns as base64 data
 * URIs. After each page load, a Runnable on the main-thread handler calls the page's
 * window.callFromAndroid function. It decodes any non-null result into a bitmap, sends it to the
 * application's default printer, then reposts itself every 3 seconds. The handler is cleared on
 * each new page load and in onDestroy, so at most one polling loop is queued. The cast before
 * printing needs the activity's application to be a RevendaApplication.
 */
package com.app.revenda.ui.webview

import android.os.Bundle
import android.os.Handler
import android.support.v7.app.AppCompatActivity
import android.util.Base64
import android.util.Log
import android.webkit.ValueCallback
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.graphics.BitmapFactory
import com.app.revenda.R
import com.app.revenda.RevendaApplication

class WebViewActivity : AppCompatActivity() {
	// Bound to the main looper, which keeps evaluateJavascript on the UI thread.
	private val handler = Handler()

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_webview)

		val jsi = JavaScriptInterface()

		// Registers the interface under the name that page scripts use to call textFromWeb; this
		// happens before any page is loaded.
		findViewById<WebView>(R.id.webView).addJavascriptInterface(jsi, "\$AndroidInterface")

		findViewById<WebView>(R.id.webView).settings.javaScriptEnabled = true
		findViewById<WebView>(R.id.webView).settings.loadWithOverviewMode = true
		findViewById<WebView>(R.id.webView).settings.useWideViewPort = true
		findViewById<WebView>(R.id.webView).settings.domStorageEnabled = true
		findViewById<WebView>(R.id.webView).webViewClient = object : WebViewClient(){

			override fun onPageFinished(view: WebView, url: String) {
				super.onPageFinished(view, url)
				// A page loaded again restarts the one polling loop.
				handler.removeCallbacksAndMessages(null)

				// Polls the page every 3 seconds for a base64 data URI image to print
				handler.postDelayed(object : Runnable{
					override fun run() {
						findViewById<WebView>(R.id.webView).evaluateJavascript("javascript:window.callFromAndroid('#Android')", object : ValueCallback<String> {
							override fun onReceiveValue(s: String?) {

								try {
									// evaluateJavascript reports a null or undefined page result
									// as the string "null", which is skipped in the same way as a
									// Kotlin null.
									if (s == "null" || s == null) return
									// Keeps the part after the first comma, for example the
									// payload of "data:image/png;base64,AAAA"; a value with no
									// comma throws and falls to the catch block.
									val imageData = s.split(",")[1]
									val decodedBytes = Base64.decode(imageData, Base64.DEFAULT)
									val bitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.size, BitmapFactory.Options().apply { inMutable = true })
									(application as RevendaApplication).defaultPrinter.printImage(bitmap)
									Log.d("Aki", s)
								}catch (e: Exception){
									Log.d("aki",e.message!!)
								}

							}

						})
						// Reschedules itself until the page loads again or the activity is
						// destroyed.
						handler.postDelayed(this, 3000)
					}

				}, 0)
			}
			override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
				return super.shouldOverrideUrlLoading(view, request)
			}
		}
		findViewById<WebView>(R.id.webView).loadUrl("https://app.example:80/#/")
	}

	override fun onDestroy() {
		super.onDestroy()
		handler.removeCallbacksAndMessages(null)
	}
}
