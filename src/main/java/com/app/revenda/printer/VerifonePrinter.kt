/*
 * Prints bitmaps through a bound device service's printer handle and reports each job's outcome
 * later through a callback. The secondary constructor binds to the service, and the printer handle
 * is fetched only once the connection arrives. Until then every print call fails at once with
 * false. A print call stores the callback, resets the job state and queues the image, cut into
 * slices of at most 700 rows when it is taller. Only the last queued slice triggers the line feed
 * and startPrint, and the shared listener passes the service's finish or error into onSliceResult,
 * which fires the stored callback once.
 */
package com.app.revenda.printer

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.os.IBinder
import android.os.RemoteException
import android.util.Log

import com.iposprinter.iposprinterservice.IPosPrinterCallback
import com.galvoro.smartpos.deviceservice.aidl.IDeviceService
import com.galvoro.smartpos.deviceservice.aidl.IPrinter
import com.galvoro.smartpos.deviceservice.aidl.PrinterListener

import java.io.ByteArrayOutputStream

/**
 * The no-argument primary constructor binds nothing, so an instance made with it keeps a null
 * printer handle and every print returns false.
 */
class VerifonePrinter() : Printer {
    private var deviceService: IDeviceService? = null
    private var connected:Boolean = false
    private var mIPosPrinterService: IPrinter? = null
    private val SERVICE_ACTION = "com.galvoro.smartpos.device_service"
    private val SERVICE_PACKAGE = "com.galvoro.smartpos.deviceservice"
    private var context: Context? = null
    private var connection: ServiceConnection? = null

    /**
     * Last status reported by the printer service (1 when the service is not bound).
     */
    var printerStatus:Int = 0
        get() {
            try {
                // With no bound service the elvis yields 1, so isConnected reports false. An
                // exception keeps the previously read value.
                field = mIPosPrinterService?.status ?: 1
            } catch (e: Exception) {

                e.printStackTrace()
            }
            return field
        }

    /**
     * Binding is asynchronous, so mIPosPrinterService stays null until onServiceConnected runs on
     * a later callback.
     */
    constructor(context: Context, callback: IPosPrinterCallback? = null) : this() {
        //bind
        val intent = Intent()
        intent.action = SERVICE_ACTION
        intent.setPackage(SERVICE_PACKAGE)

        this.context = context
        connection = object : ServiceConnection {
            override fun onServiceConnected(componentName: ComponentName, iBinder: IBinder) {
                Log.d(TAG, "device service bind success")
                deviceService = IDeviceService.Stub.asInterface(iBinder)
                deviceService?.apply {
                    try {
                        // Reading printer is a remote call; if it throws RemoteException the
                        // handle stays null and print calls keep failing.
                        mIPosPrinterService = printer
                    } catch (e: RemoteException) {
                        e.printStackTrace()
                    }

                }
            }

            // Only logs; deviceService and the printer handle keep their previous references.
            override fun onServiceDisconnected(componentName: ComponentName) {
                Log.d(TAG, "device service disconnected.")
            }
        }
        // BIND_AUTO_CREATE starts the service if needed; a false bindFlag means the bind was not
        // accepted and no connection callback follows.
        val bindFlag = context.bindService(intent, connection!!, Context.BIND_AUTO_CREATE)

        Log.d(TAG, "bind device service $bindFlag")



    }
    fun setConnected(connected: Boolean) {
        this.connected = connected
    }

    override fun isConnected(): Boolean {
       // Based on the service status rather than the connected field: true only for status 0.
       return printerStatus == 0
    }

    override fun onDestroy() {
        try {
            // Any exception is ignored, such as the IllegalArgumentException unbindService throws
            // for a connection that is not registered.
            connection?.let { context?.unbindService(it) }
        } catch (e: Exception) {
        }
    }

    /**
     * The job's result, reported once the job's single print has finished or failed.
     */
    private var onPrinterResult: ((Boolean) -> Unit)? = null
    private var pendingSlices = 0
    private var jobSuccess = true

    private fun onSliceResult(success: Boolean) {
        // A single failure makes the whole job fail. When the counter reaches zero the callback
        // receives the combined result.
        jobSuccess = jobSuccess && success
        if (--pendingSlices == 0) onPrinterResult?.invoke(jobSuccess)
    }



    val TAG: String = "GertecPrinter"

    override fun printImage(image: Bitmap,  onPrinterResult: ((Boolean) -> Unit)?): Boolean {
        // Reports false to the callback as well as returning it when the service has not connected
        // yet.
        if (mIPosPrinterService == null) return false.also { onPrinterResult?.invoke(false) }
        try {
            // This job state is shared, so a second call before the first finishes replaces the
            // callback and resets the counter.
            this.onPrinterResult = onPrinterResult
            jobSuccess = true
            // Set to one, not to the slice count, because the listener answers the single
            // startPrint issued after the last slice.
            pendingSlices = 1

            val canvas = Canvas(image)
            canvas.drawBitmap(image, 0f, 0f, null)

            // Height 1500 gives (1500+699)/700 = 3 slices of 700, 700 and 100 rows, and only i = 2
            // passes last = true. A height of exactly 700 takes the single-image path.
            if (image.height > 700){
                // print in slices of at most 700 rows
                for (i in 0 until (image.height + 699) / 700) {
                    val bitmap = Bitmap.createBitmap(
                        image, 0, i * 700,
                        image.width,
                        if (image.height - i * 700 >= 700) 700 else image.height - i * 700
                    )

                    printBitmap(bitmap, i == (image.height + 699) / 700 - 1)
                }

                // true means the job was queued; the print outcome arrives later through the
                // callback.
                return true
            }

            printBitmap(image)

            return true
        } catch (e: Exception) {
            Log.d(TAG, e.message.toString())
            // Returns false after logging; the callback is not called on this path.
            return false
        }
    }

    override fun printImageWithThread(image: Bitmap, onPrinterResult: ((Boolean) -> Unit)?): Boolean {
        // Same steps as printImage; no separate thread is started here.
        if (mIPosPrinterService == null) return false.also { onPrinterResult?.invoke(false) }
        try {
            this.onPrinterResult = onPrinterResult
            jobSuccess = true
            pendingSlices = 1

            val canvas = Canvas(image)
            canvas.drawBitmap(image, 0f, 0f, null)

            if (image.height > 700){
                // print in slices of at most 700 rows
                for (i in 0 until (image.height + 699) / 700) {
                    val bitmap = Bitmap.createBitmap(
                        image, 0, i * 700,
                        image.width,
                        if (image.height - i * 700 >= 700) 700 else image.height - i * 700
                    )

                    printBitmap(bitmap, i == (image.height + 699) / 700 - 1)
                }

                return true
            }

            printBitmap(image)

            return true
        } catch (e: Exception) {
            Log.d(TAG, e.message.toString())
            return false
        }
    }

    /**
     * One listener serves all jobs, so its result goes to whichever callback was stored last.
     */
    private val printerListener: PrinterListener = object : PrinterListener.Stub() {

        override fun onError(error: Int) {
            Log.e("Printer", String.format("Error on print %d", error))
            onSliceResult(false)
        }

        override fun onFinish() {
            Log.i("Printer", "Print finished!")
            onSliceResult(true)
        }
    }

    private fun printBitmap(bitmap: Bitmap, last: Boolean = true){
        val DPI = 384
        val data = Bundle()
        // Centers the image on a 384-dot line: width 384 gives offset 0, and width 300 gives
        // (384-300)/2 = 42.
        data.putInt("offset", (DPI - bitmap.width)/2)
        data.putInt("width", DPI)
        data.putInt("height", bitmap.height )

        val baos = ByteArrayOutputStream()
        // Compresses as JPEG at quality 100; if compression fails, this slice is only logged and
        // never queued.
        if (bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos)) {
            val bitmapByte = baos.toByteArray()

            try {
                mIPosPrinterService?.addImage(data,bitmapByte)
                // The slices are queued and fed and printed once, after the last one.
                if (!last) return
                mIPosPrinterService?.feedLine(4)
                mIPosPrinterService?.startPrint(printerListener)

            } catch (e: RemoteException) {
                e.printStackTrace()
                Log.e("Printer", "Error printing bitmap!", e)
            }
        } else {
            Log.e("Printer", "Error converting bitmap!")
        }
    }



}
