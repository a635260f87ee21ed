/*
 * Prints bitmaps through a printer service bound at construction and held in woyouService until it
 * disconnects. Each print stores onPrinterResult and a count of expected results, then issues
 * alignment, bitmap slices of at most 900 rows and a closing text or line-wrap call, all answered
 * by one shared callback. That callback counts results down and reports the combined outcome once,
 * or reports false at once on a service exception. A Handler loop driven by MSG_TEST logs the
 * unused memory MemInfo reports and reschedules itself.
 */
package com.app.revenda.printer

import android.annotation.SuppressLint
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.util.Log
import android.widget.Toast

import com.app.revenda.printer.utils.MemInfo

import woyou.aidlservice.jiuiv5.ICallback
import woyou.aidlservice.jiuiv5.IWoyouService

class SunmiPrinter(private val context: Context) : Printer {
    companion object {
        private val TAG = "SunmiPrinter"
    }

    private var woyouService: IWoyouService? = null
    private val connService: ServiceConnection = object : ServiceConnection {
        override fun onServiceDisconnected(name: ComponentName) {
            woyouService = null
        }

        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            woyouService = IWoyouService.Stub.asInterface(service)
        }
    }

    override fun isConnected(): Boolean = woyouService != null

    /**
     * Removing MSG_TEST ends the memory loop, since each handled message schedules the next; the
     * catch swallows the exception unbindService throws when connService is not registered.
     */
    override fun onDestroy() {
        try {
            context.unbindService(connService)
            handler.removeMessages(MSG_TEST)
        } catch (e: Exception) {
        }
    }

    /**
     * receives true when every print call of the job succeeded,
     * false when the service raised an exception
     * */
    private var onPrinterResult: ((Boolean) -> Unit)? = null
    private var callback: ICallback? = null
    private var printCallCounter = 0

    /**
     * Runs before the declarations below it, MSG_TEST and handler included, are initialized, so
     * connectPrinter must not use them.
     */
    init {
        connectPrinter()
    }

    private fun connectPrinter() {
        callback = object : ICallback.Stub() {
            var globalSuccess: Boolean = true

            override fun onRunResult(success: Boolean) {
                // For a 3-slice job the counter starts at 5. The first four results lower it from
                // 5 to 1 while folding into globalSuccess, and the fifth, seeing 1, reports
                // success && globalSuccess and resets globalSuccess for the next job. The counter
                // stays at 1 until the next print sets it.
                if (printCallCounter == 1) {
                    onPrinterResult?.invoke(success && globalSuccess)
                    globalSuccess = true
                } else {
                    printCallCounter--
                    globalSuccess = globalSuccess && success
                }
                Log.d(TAG, printCallCounter.toString())
            }

            override fun onReturnString(value: String) {
                Log.d(TAG, "OnReturnString $value")
                // Binder callbacks arrive off the main thread, so the Toast is posted to the main
                // looper.
                val handler = Handler(Looper.getMainLooper())
                handler.post(object : Runnable {
                    override fun run() {
                        Toast.makeText(context, value, Toast.LENGTH_LONG).show()
                    }

                })
            }

            // With the counter at 0, later onRunResult calls of the same job only lower it below
            // zero, so no second result is reported.
            override fun onRaiseException(code: Int, msg: String) {
                Log.d(TAG, "Excessão $msg - $code")
                printCallCounter = 0
                globalSuccess = true
                onPrinterResult?.invoke(false)
            }
        }
        val intent = Intent()
        intent.setPackage("woyou.aidlservice.jiuiv5")
        intent.action = "woyou.aidlservice.jiuiv5.IWoyouService"
        // startService keeps the service running apart from this binding; the binding completes
        // later in connService.
        context.startService(intent)
        context.bindService(intent, connService, Context.BIND_AUTO_CREATE)
    }

    override fun printImage(image: Bitmap, onPrinterResult: ((Boolean) -> Unit)?): Boolean {
        if (woyouService == null) return false.also { onPrinterResult?.invoke(false) }
        return try {
            this.onPrinterResult = onPrinterResult
            Canvas(image).drawBitmap(image, 0f, 0f, null)
            // The 2 accounts for setAlignment and the closing printText; each printBitmap below
            // adds 1.
            printCallCounter = 2

            woyouService?.setAlignment(0, callback)

            if (image.height > 900) {
                // print in slices of at most 900 rows
                for (index in 0..(image.height - 1) / 900) {
                    val bitmap = Bitmap.createBitmap(
                        image,
                        0,
                        index * 900,
                        image.width,
                        if (image.height - (index * 900) >= 900) 900 else image.height - (index * 900)
                    )
                    printCallCounter++
                    woyouService?.printBitmap(bitmap, callback)
                }
            } else {
                printCallCounter++
                woyouService?.printBitmap(image, callback)
            }

            woyouService?.printText("\n\n\n\n\n", callback)
            true
        } catch (e: Exception) {
            Log.d("SunmiPrinter", e.message.toString())
            false
        } finally {
            false
        }
    }

    /**
     * Differs from printImage by pausing after each slice and closing with lineWrap, so the count
     * is still slices plus 2.
     */
    override fun printImageWithThread(image: Bitmap, onPrinterResult: ((Boolean) -> Unit)?): Boolean {
        if (woyouService == null) return false.also { onPrinterResult?.invoke(false) }
        return try {
            this.onPrinterResult = onPrinterResult
            Canvas(image).drawBitmap(image, 0f, 0f, null)
            printCallCounter = 2

            woyouService?.setAlignment(0, callback)
            if (image.height > 900) {
                // print in slices of at most 900 rows
                for (index in 0..(image.height - 1) / 900) {
                    val bitmap = Bitmap.createBitmap(
                        image,
                        0,
                        index * 900,
                        image.width,
                        if (image.height - (index * 900) >= 900) 900 else image.height - (index * 900)
                    )
                    printCallCounter++
                    woyouService?.printBitmap(bitmap, callback)
                    // Blocks the calling thread 1.7 s per slice; a 3-slice image holds it about
                    // 5.1 s.
                    Thread.sleep(1700L)
                }
            } else {
                printCallCounter++
                woyouService?.printBitmap(image, callback)

            }

            woyouService?.lineWrap(1, callback)
            true
        } catch (e: Exception) {
            Log.d("SunmiPrinter", e.message.toString())
            false
        } finally {
            false
        }
    }

    // memory logging loop driven by MSG_TEST messages

    private val MSG_TEST = 1
    private var printCount: Long = 0
    /**
     * Handler() binds to the Looper of the thread that constructs SunmiPrinter, so that thread
     * needs one.
     */
    @SuppressLint("HandlerLeak")
    private val handler = object : Handler() {
        // Reschedules after 20000 ms when getmem_UNUSED returns less than 100, otherwise after 800
        // ms.
        override fun handleMessage(msg: Message) {
            if (msg.what == MSG_TEST) {
                val memSize = MemInfo.getmem_UNUSED(context)
                sendEmptyMessageDelayed(
                    MSG_TEST,
                    if (memSize < 100) 20000 else 800
                )

                Log.i(TAG, "testAll: " + printCount + " Memory: " + memSize)
            }
        }
    }
}
