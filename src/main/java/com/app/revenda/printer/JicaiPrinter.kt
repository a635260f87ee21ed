/*
 * Prints bitmaps through a printer service reached over a binder, which the Context constructor
 * binds asynchronously and connectService stores once connected. A print job stores the caller's
 * callback, resets jobSuccess, sets alignment, and sends the image whole or in slices of at most
 * 900 rows. It then asks the service to perform the print. Each earlier call answers to callback,
 * which folds its result into jobSuccess, and performCallback reports jobSuccess combined with the
 * perform result. Because onPrinterResult and jobSuccess are instance fields, a job started before
 * the previous one finishes replaces its callback and resets its result.
 */
package com.app.revenda.printer

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.RemoteException
import android.util.Log

import com.iposprinter.iposprinterservice.IPosPrinterCallback
import com.iposprinter.iposprinterservice.IPosPrinterService

/**
 * Talks to the printer service over a binder, and mIPosPrinterService is only set once the
 * asynchronous connection completes. Print calls report failure while it is null.
 */
class JicaiPrinter : Printer {

    /**
     * This constructor never binds, so every print call made through an instance built this way
     * fails.
     */
    constructor()

    /**
     * Returns before the binder exists, so a print issued right after construction fails until
     * onServiceConnected has run.
     */
    constructor(context: Context, printerCallback: IPosPrinterCallback? = null) {
        this.context = context
        val intent = Intent()
        intent.setPackage("com.iposprinter.iposprinterservice")
        intent.action = "com.iposprinter.iposprinterservice.IPosPrintService"
        // connectService is already set here even though it is declared at the bottom, because
        // every property initializer runs before a secondary constructor's body when there is no
        // primary constructor.
        context.bindService(intent, connectService, Context.BIND_AUTO_CREATE)
    }
    /**
     * Each read fetches the status from the service and stores it through the setter; on
     * RemoteException the last stored value is kept, starting at 0. Only RemoteException is
     * caught, so reading it before the service connects throws at the !! call.
     */
    var printerStatus: Int = 0
        get() {
            Log.i(TAG, "***** printerStatus" + field)
            try {
                printerStatus = mIPosPrinterService!!.printerStatus
            } catch (e: RemoteException) {
                e.printStackTrace()
            }
            Log.i(TAG, "#### printerStatus" + field)
            return field
        }

    val TAG = "JicaiPrinter"
    private var context: Context? = null
    private var connected = false
    private var mIPosPrinterService: IPosPrinterService? = null

    override fun isConnected(): Boolean {
        return connected
    }

    fun setConnected(isConnected: Boolean) {
        connected = isConnected
    }

    /**
     * The catch swallows the exception unbindService throws when connectService is not registered,
     * as on a second call; with the no-argument constructor context is null and nothing is
     * unbound.
     */
    override fun onDestroy() {
        try {
            context?.unbindService(connectService)
        } catch (e: Exception) {
        }
    }

    /**
     * The job's result: false once any call of the job reported a failure; reported when the
     * print is performed.
     */
    private var onPrinterResult: ((Boolean) -> Unit)? = null
    private var jobSuccess = true


    override fun printImage(image: Bitmap, onPrinterResult: ((Boolean) -> Unit)?): Boolean {
        if (mIPosPrinterService == null) return false.also { onPrinterResult?.invoke(false) }
        return try {
            this.onPrinterResult = onPrinterResult
            jobSuccess = true
            // Canvas(image) requires a mutable bitmap; with an immutable one the constructor
            // throws, and the catch returns false without invoking onPrinterResult.
            Canvas(image).drawBitmap(image, 0f, 0f, null)
            mIPosPrinterService?.setPrinterPrintAlignment(0, callback)
            // For height 2000, (2000 - 1) / 900 = 2 gives indices 0..2: rows 0-899, 900-1799, and
            // a last slice of 2000 - 1800 = 200 rows, so createBitmap never reads past the image.
            // A height of exactly 900 goes out whole.
            if (image.height > 900) {
                // print in slices of at most 900 rows
                for (index in 0..(image.height - 1) / 900) {
                    mIPosPrinterService?.printBitmap(
                        0,
                        16,
                        Bitmap.createBitmap(
                            image,
                            0,
                            index * 900,
                            image.width,
                            if (image.height - (index * 900) >= 900) 900 else image.height - (index * 900)
                        ),
                        callback
                    )
                }
            } else {
                mIPosPrinterService?.printBitmap(
                    0, 16, image,
                    callback
                )
            }
            // jobSuccess is read when this call's result arrives, so a result from an earlier call
            // counts only if it reached callback before then.
            mIPosPrinterService?.printerPerformPrint(
                50, performCallback
            )
            // True only means the calls were issued without throwing. The print result arrives
            // through onPrinterResult once the print is performed.
            true
        } catch (e: Exception) {
            Log.d("SunmiPrinter", e.message.toString())
            false
        } finally {
            false
        }
    }

    /**
     * Issues exactly the same calls as printImage.
     */
    override fun printImageWithThread(image: Bitmap, onPrinterResult: ((Boolean) -> Unit)?): Boolean {
        if (mIPosPrinterService == null) return false.also { onPrinterResult?.invoke(false) }
        return try {
            this.onPrinterResult = onPrinterResult
            jobSuccess = true
            Canvas(image).drawBitmap(image, 0f, 0f, null)
            mIPosPrinterService?.setPrinterPrintAlignment(0, callback)
            if (image.height > 900) {
                // print in slices of at most 900 rows
                for (index in 0..(image.height - 1) / 900) {
                    mIPosPrinterService?.printBitmap(
                        0,
                        16,
                        Bitmap.createBitmap(
                            image,
                            0,
                            index * 900,
                            image.width,
                            if (image.height - (index * 900) >= 900) 900 else image.height - (index * 900)
                        ),
                        callback
                    )
                }
            } else {
                mIPosPrinterService?.printBitmap(
                    0, 16, image,
                    callback
                )
            }
            mIPosPrinterService?.printerPerformPrint(
                50, performCallback
            )
            true
        } catch (e: Exception) {
            Log.d("SunmiPrinter", e.message.toString())
            false
        } finally {
            false
        }
    }

    /**
     * Also receives printerInit's result, which the next job's reset of jobSuccess discards.
     */
    private var callback: IPosPrinterCallback = object : IPosPrinterCallback.Stub() {
        override fun onRunResult(isSuccess: Boolean) {
            Log.i(TAG, "result:" + isSuccess + "\n")
            jobSuccess = jobSuccess && isSuccess
        }

        override fun onReturnString(value: String) {
            Log.i(TAG, "result:$value\n")
        }
    }
    private val performCallback: IPosPrinterCallback = object : IPosPrinterCallback.Stub() {
        override fun onRunResult(isSuccess: Boolean) {
            onPrinterResult?.invoke(jobSuccess && isSuccess)
        }

        override fun onReturnString(value: String) {
            Log.i(TAG, "result:$value\n")
        }
    }
    private val connectService: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            mIPosPrinterService = IPosPrinterService.Stub.asInterface(service)
            setConnected(true)
            // printerInit runs on the main thread after this callback has returned.
            val handler = Handler(Looper.getMainLooper())
            handler.post(object : Runnable {
                override fun run() {
                    try {
                        mIPosPrinterService?.printerInit(callback)
                    } catch (e: RemoteException) {
                        e.printStackTrace()
                    }
                }
            })
        }

        override fun onServiceDisconnected(name: ComponentName) {
            // Clearing the reference makes later print calls fail until the service
            // reconnects.
            mIPosPrinterService = null
        }
    }
}
