/*
 * Prints bitmaps through a remote service bound at construction and reports each result to the
 * caller synchronously. The init block starts and binds the service. The connection callbacks set
 * or clear the service handle, which isConnected and both print methods test. A print sends a raw
 * command with an empty payload, then the raster image, and calls the callback as soon as those
 * calls return. The handler can run a self-rescheduling memory log loop, which onDestroy cancels
 * along with the binding.
 */
package com.app.revenda.printer

import android.annotation.SuppressLint
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.Bitmap
import android.os.Handler
import android.os.IBinder
import android.os.Message
import android.os.RemoteException
import android.util.Log

import com.app.revenda.printer.utils.MemInfo
import com.smartdevice.aidl.ICallBack
import com.smartdevice.aidl.IZKCService

class i60Printer(private val context: Context) : Printer {
    companion object {
        private var TAG = "i60Printer"
    }

    private var callback: ICallBack? = null
    private var mIzkcService: IZKCService? = null
    private var printCount: Long = 0

    private fun connectPrinter() {
        // The callback stub ignores any data the service returns.
        callback = object : ICallBack.Stub() {
            @Throws(RemoteException::class)
            override fun onReturnValue(data: ByteArray?, size: Int) {
            }
        }
        val intent = Intent()
        intent.setPackage("com.smartdevice.aidl")
        intent.action = ""
        // Calling startService before bindService keeps the service started independently of this
        // binding.
        context.startService(intent)
        context.bindService(intent, connService, Context.BIND_AUTO_CREATE)
    }

    override fun isConnected(): Boolean {
        return mIzkcService != null
    }

    override fun onDestroy() {
        try {
            context.unbindService(connService)
            handler.removeMessages(MSG_TEST)
        } catch (e: Exception) {
        }
    }

    override fun printImage(image: Bitmap, callback: ((Boolean) -> Unit)?): Boolean {
        // Fails at once when the service is not bound, reporting false to the callback as well.
        if (mIzkcService == null) return false.also { callback?.invoke(false) }
        try {
            mIzkcService?.sendRAWData("printer", ByteArray(0))
            mIzkcService?.printRasterImage(image)
            // Success is reported as soon as the remote calls return. Only RemoteException is
            // caught; other exceptions reach the caller.
            callback?.invoke(true)
            return true
        } catch (e: RemoteException) {
            e.printStackTrace()
            callback?.invoke(false)
            return false
        }
    }

    override fun printImageWithThread(image: Bitmap, callback: ((Boolean) -> Unit)?): Boolean {
        // Same steps as printImage; no separate thread is started here.
        if (mIzkcService == null) return false.also { callback?.invoke(false) }
        try {
            mIzkcService?.sendRAWData("printer", ByteArray(0))
            mIzkcService?.printRasterImage(image)
            callback?.invoke(true)
            return true
        } catch (e: RemoteException) {
            e.printStackTrace()
            callback?.invoke(false)
            return false
        }
    }

    private val connService: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            mIzkcService = IZKCService.Stub.asInterface(service)
        }

        override fun onServiceDisconnected(name: ComponentName) {
            // Clearing the handle makes isConnected false and print calls fail until the service
            // reconnects.
            mIzkcService = null
        }
    }

    private val MSG_TEST = 1

    @SuppressLint("HandlerLeak")
    private val handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            if (msg.what == MSG_TEST) {
                val mem = MemInfo.getmem_UNUSED(context)
                // Reschedules itself, after 20000 ms when unused memory is below 100 and after 800
                // ms otherwise, so the loop runs until onDestroy removes MSG_TEST.
                sendEmptyMessageDelayed(
                    MSG_TEST,
                    (if (mem < 100) {
                         20000L
                    } else {
                        800L
                    })
                )
                Log.i(TAG, "testAll: $printCount Memory: $mem")
            }
        }
    }

    // 初始化连接打印机
    init {
        // This block comes last, and properties and init blocks run in declaration order, so
        // connService and handler are already initialized here.
        connectPrinter()
    }
}
