/*
 * Binds to an external printer service over AIDL and prints bitmaps through it, cutting tall
 * images into strips of at most 900 rows. Each print call resets one shared set of job fields (the
 * result lambda, a pending count and a success flag), so only the latest job is tracked. The
 * shared binder callback decrements the count on every completion or exception and reports the
 * combined result when it reaches zero. The binder reaches the print methods only through
 * mConnectionService, which stores it on connect and clears it on disconnect.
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
import com.prints.printerservice.IPrinterCallback
import com.prints.printerservice.IPrinterService

class ARPrinter() : Printer {
    val TAG: String = "ARPrinter"
    private var connected: Boolean = false
    private var printerStatus = 0
    private var mListener: PrinterManagerListener? = null
    private var mIPosPrinterService: IPrinterService? = null
    private var context: Context? = null

    // Construtor
    constructor(context: Context, callback: IPrinterCallback? = null) : this() {
        this.context = context
        if (mIPosPrinterService == null) {
            val intent = Intent()
            intent.`package` = "com.prints.printerservice"
            intent.action = "com.prints.printerservice.IPrinterService"
            // Binding is asynchronous: the binder arrives later in mConnectionService, so print
            // calls made before that return false. mConnectionService is already set here because
            // the primary constructor, which runs property initialisers, finishes before this
            // body.
            context.startService(intent)
            context.bindService(intent, mConnectionService, Context.BIND_AUTO_CREATE)
        }
    }



    fun setConnected(isConnected: Boolean) {
        connected = isConnected
    }

    fun getPrinterStatus(): Int {
        return printerStatus
    }

    fun setPrinterStatus(printerStatus: Int) {
        this.printerStatus = printerStatus
    }

    /**
     * The job's result, reported once every bitmap of the job has completed or failed.
     */
    private var onPrinterResult: ((Boolean) -> Unit)? = null
    /**
     * Number of strips of the current job still waiting for onComplete or onException.
     */
    private var pendingBitmaps = 0
    private var jobSuccess = true

    private fun onBitmapResult(success: Boolean) {
        // ANDs each result in, so a single failed strip makes the whole job report false.
        jobSuccess = jobSuccess && success
        if (--pendingBitmaps == 0) onPrinterResult?.invoke(jobSuccess)
    }

    /**
     * Shared by every strip of every job; onLength progress is ignored, and each onComplete or
     * onException counts as one finished strip.
     */
    private var callback: IPrinterCallback = object : IPrinterCallback.Stub() {
        override fun onLength(cur: Long, total: Long) {
        }

        override fun onException(code: Int, msg: String?) {
            Log.d(TAG, "onException $code $msg")
            onBitmapResult(false)
        }

        override fun onComplete() {
            onBitmapResult(true)
        }

    }
    private val mConnectionService = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            Log.i(TAG, "onServiceConnected")
            mIPosPrinterService = IPrinterService.Stub.asInterface(service)
            // The listener is notified before the connected flag becomes true.
            mListener?.onServiceConnected()
            setConnected(true)
        }

        override fun onServiceDisconnected(name: ComponentName) {
            Log.i(TAG, "onServiceDisconnected")
            // Clearing the binder makes later print calls fail; the connected flag is left as it
            // was.
            mIPosPrinterService = null
            setPrinterStatus(1)
        }
    }

    // Funções públicas e privadas

    override fun onDestroy() {
        try {
            // unbindService throws if the connection was never registered; the exception is
            // swallowed so teardown does not fail.
            context?.unbindService(mConnectionService)
        } catch (e: Exception) {
        }
    }

    override fun printImage(image: Bitmap, onPrinterResult: ((Boolean) -> Unit)?): Boolean {
        // Without a binder the result lambda is told false at once and nothing is queued.
        if (mIPosPrinterService == null) return false.also { onPrinterResult?.invoke(false) }
        return try {
            var bitmapData: Bitmap
            this.onPrinterResult = onPrinterResult
            jobSuccess = true
            // Strip count is the ceiling of height / 900: a height of 2000 gives 1999 / 900 + 1 =
            // 3 strips, and 1800 gives 2; 900 or less is one strip.
            pendingBitmaps = if (image.height > 900) (image.height - 1) / 900 + 1 else 1
            // print from bitmap
            val canvas = Canvas(image)
            // Canvas(image) needs a mutable bitmap; an immutable one throws, and the catch turns
            // that into a false return.
            canvas.drawBitmap(image, 0f, 0f, null)
            if (image.height > 900) {
                // print in slices of at most 900 rows
                for (i in 0..((image.height - 1) / 900)) {
                    // Strip i starts at row i * 900 and takes the rows left, capped at 900; for
                    // height 2000 the strips are 900, 900 and 200 rows.
                    bitmapData = Bitmap.createBitmap(
                        image,
                        0,
                        i * 900,
                        image.width,
                        if (image.height - (i * 900) < 900) image.height - (i * 900) else 900
                    )
                    // Each strip is queued with the same callback, so their completions all land
                    // in onBitmapResult.
                    mIPosPrinterService?.printBitmap(
                        bitmapData,
                        callback
                    )
                }
                // True means every strip was handed to the service, not that it printed; the
                // outcome comes later through onPrinterResult.
                true
            } else {
                mIPosPrinterService?.printBitmap(
                    image,
                    callback
                )
                true
            }
        } catch (ex: Exception) {
            Log.d("SunmiPrinter", ex.message.toString())
            // On this path the method returns false without invoking the result lambda itself.
            false
        } finally {
            true
        }
    }

    override fun printImageWithThread(image: Bitmap, onPrinterResult: ((Boolean) -> Unit)?): Boolean {
        // Same steps as printImage: the same strip sizing, the same shared job fields and the same
        // return values.
        if (mIPosPrinterService == null) return false.also { onPrinterResult?.invoke(false) }
        return try {
            var bitmapData: Bitmap
            this.onPrinterResult = onPrinterResult
            jobSuccess = true
            pendingBitmaps = if (image.height > 900) (image.height - 1) / 900 + 1 else 1
            // print from bitmap
            val canvas = Canvas(image)
            canvas.drawBitmap(image, 0f, 0f, null)
            if (image.height > 900) {
                // print in slices of at most 900 rows
                for (i in 0..((image.height - 1) / 900)) {
                    bitmapData = Bitmap.createBitmap(
                        image,
                        0,
                        i * 900,
                        image.width,
                        if (image.height - (i * 900) < 900) image.height - (i * 900) else 900
                    )
                    mIPosPrinterService?.printBitmap(
                        bitmapData,
                        callback
                    )
                }
                true
            } else {
                mIPosPrinterService?.printBitmap(image, callback)
                true
            }
        } catch (ex: Exception) {
            Log.d("SunmiPrinter", ex.message.toString())
            false
        } finally {
            true
        }

    }

    /**
     * Shown code only ever sets this flag to true.
     */
    override fun isConnected(): Boolean {
        return this.connected
    }

    interface PrinterManagerListener {
        fun onServiceConnected()
    }

    /**
     * An alternative connection that also sets the binder and the flag, then posts printerInit to
     * the main thread with the shared callback. Its completion or exception therefore also passes
     * through onBitmapResult.
     */
    private val connectService = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            mIPosPrinterService = IPrinterService.Stub.asInterface(service)
            setConnected(true)
            val handler = Handler(Looper.getMainLooper())
            handler.post {
                try {
                    mIPosPrinterService?.printerInit(callback)
                } catch (e: RemoteException) {
                    e.printStackTrace()
                }
            }
        }

        override fun onServiceDisconnected(name: ComponentName) {
            mIPosPrinterService = null
        }
    }

}
