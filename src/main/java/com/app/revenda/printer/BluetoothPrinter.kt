/*
 * Drives a Bluetooth printer through state held in the companion object, so every instance shares
 * one adapter, device, socket and output stream. enableBluetoothOnDevice stores the adapter and
 * then either asks the user to turn Bluetooth on or hands the paired devices to a callback at
 * once. connectDevice or connectDeviceByMAC opens an RFCOMM socket on a background thread and
 * stores its output stream. printImage and printImageWithThread write the bitmap to that stream in
 * row strips, each preceded by a center-align command, and end with a line feed; until a
 * connection has set the stream they only report false.
 */
package com.app.revenda.printer

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Handler
import android.os.Looper
import android.util.Log

import com.app.revenda.printer.utils.BluetoothPrinterCommands
import com.app.revenda.printer.utils.BluetoothPrinterUtils

import java.io.IOException
import java.io.OutputStream
import java.util.UUID

import org.jetbrains.anko.toast

class BluetoothPrinter : Printer {

    /**
     * Reads the shared flag that connectDevice sets once the socket connects; it is not checked
     * against the live socket.
     */
    override fun isConnected(): Boolean {
        return isBtConnected
    }

    /**
     * Releases nothing, since the connection lives in the companion object and outlives any
     * instance.
     */
    override fun onDestroy() {

    }

    /**
     * Sends the bitmap to the shared stream. With no open stream nothing is sent, and false is
     * reported.
     */
    override fun printImage(
        image: Bitmap,
        result: ((Boolean) -> Unit)?
    ): Boolean {
        if (outputStream == null) return false.also { result?.invoke(false) }
        var success = true
        try {
            isConnected()
            // Draws a copy scaled to width minus 10 over the bitmap's top-left corner, so the
            // bitmap passed in is itself changed and must be mutable. Canvas throws for an
            // immutable bitmap, and that lands in the catch and yields false.
            Canvas(image).drawBitmap(
                Bitmap.createScaledBitmap(
                    image,
                    image.width - 10,
                    image.height,
                    false
                ), 0.0f, 0.0f, null
            )
            if (image.height > 50) {
                // Send the image in strips of at most 50 rows
                for (i in 0..(image.height - 1) / 50) {
                    // The last strip takes the rows that remain. For example, a 120-row image
                    // gives i = 0..2 (119 / 50 = 2), with strips of 50, 50 and 20 rows starting at
                    // rows 0, 50 and 100.
                    val height =
                        if (image.height - 50 * i >= 50) 50 else image.height - 50 * i
                    val width = image.width
                    // Each strip is cut out as its own bitmap and turned by decodeBitmap into the
                    // bytes written to the stream.
                    val decodedData =
                        BluetoothPrinterUtils.decodeBitmap(
                            Bitmap.createBitmap(
                                image,
                                0,
                                50 * i,
                                width,
                                height
                            )
                        )
                    // The alignment command is written again before every strip.
                    outputStream?.write(BluetoothPrinterCommands.ESC_ALIGN_CENTER)
                    outputStream?.write(decodedData)
                }
            } else {
                val decodedData = BluetoothPrinterUtils.decodeBitmap(image)
                outputStream?.write(BluetoothPrinterCommands.ESC_ALIGN_CENTER)
                outputStream?.write(decodedData)
            }
            outputStream?.write(BluetoothPrinterCommands.FEED_LINE)
        } catch (e: Exception) {
            // Any failure, such as a write error on a dropped socket, ends the print with false,
            // but strips already written stay sent.
            success = false
            Log.d("BluetoothPrinter", e.message.toString())
        } finally {
            // The callback receives the same value that is returned, on the calling thread.
            result?.invoke(success)
            return success
        }
    }

    /**
     * Does the same work as printImage on the caller's thread and starts no thread of its own.
     */
    override fun printImageWithThread(
        image: Bitmap,
        result: ((Boolean) -> Unit)?
    ): Boolean {
        if (outputStream == null) return false.also { result?.invoke(false) }
        var success = true
        try {
            Canvas(image).drawBitmap(
                Bitmap.createScaledBitmap(
                    image,
                    image.width - 10,
                    image.height,
                    false
                ), 0.0f, 0.0f, null
            )
            // Sends one extra alignment command before the strip loop, which printImage does not.
            outputStream?.write(BluetoothPrinterCommands.ESC_ALIGN_CENTER)
            if (image.height > 50) {
                // Send the image in strips of at most 50 rows
                for (i in 0..(image.height - 1) / 50) {
                    val height =
                        if (image.height - 50 * i >= 50) 50 else image.height - 50 * i
                    val width = image.width
                    val decodedData =
                        BluetoothPrinterUtils.decodeBitmap(
                            Bitmap.createBitmap(
                                image,
                                0,
                                50 * i,
                                width,
                                height
                            )
                        )
                    outputStream?.write(BluetoothPrinterCommands.ESC_ALIGN_CENTER)
                    outputStream?.write(decodedData)
                }
            } else {
                val decodedData = BluetoothPrinterUtils.decodeBitmap(image)
                outputStream?.write(BluetoothPrinterCommands.ESC_ALIGN_CENTER)
                outputStream?.write(decodedData)
            }
            outputStream?.write(BluetoothPrinterCommands.FEED_LINE)
        } catch (e: Exception) {
            success = false
            Log.d("BluetoothPrinter", e.message.toString())
        } finally {
            result?.invoke(success)
            return success
        }
    }

    companion object {
        /**
         * Request code passed to startActivityForResult. For the device list to be delivered after
         * the user enables Bluetooth, the result handling must match this code and call
         * onBluetoothEnabled.
         */
        const val REQUEST_ENABLE_BT = 99
        /**
         * Socket, adapter, device and stream are shared by all instances; the connect thread
         * writes them while the print methods read them.
         */
        private var mbtSocket: BluetoothSocket? = null

        private var mBluetoothAdapter: BluetoothAdapter? = null
        private var btDevice: BluetoothDevice? = null
        private var outputStream: OutputStream? = null
        private var isBluetoothPrinterAvailable = false
        private var isUsed = true
        private var isBtConnected: Boolean = false
        /**
         * Stored by enableBluetoothOnDevice and invoked by onBluetoothEnabled with the paired
         * devices.
         */
        private var bluetoothCallBackList: ((List<BluetoothDevice>) -> Unit)? = null
        private var devaceName: String? = null
        /**
         * Set by connectDeviceByMAC before the lookup, so it holds the requested address even when
         * no paired device matches it.
         */
        private var lastMacAddress: String = ""

        /**
         * Returns null, not an empty list, when the adapter is unset or no devices are bonded.
         * Otherwise it returns a new list built from the bonded set at call time.
         */
        fun getPairedDevices(): List<BluetoothDevice>? {
            val pairedDevices: Set<BluetoothDevice>? = getMBluetoothAdapter()?.bondedDevices

            var list : ArrayList<BluetoothDevice>? = null
            // If there are paired devices
            if (pairedDevices?.size ?: 0 > 0) {
                // Loop through paired devices
                list = ArrayList()
                for (device in pairedDevices!!) {
                    list.add(device)
                }
            }
            return list
        }

        fun connectDevice(
            device: BluetoothDevice? = null,
            callback: ((Boolean) -> Unit)? = null
        ) {
            // The blocking connect runs on a new thread, so callback is invoked on that thread and
            // not on the caller's.
            Thread(Runnable {
                try {
                    if (device != null) {
                        setBtDevice(device)
                    }

                    // With no device given, the one stored earlier is connected again; with none
                    // stored, the thread ends without invoking callback.
                    val device = btDevice ?: return@Runnable

                    // fetchUuidsWithSdp only starts service discovery and does not wait for it.
                    // The socket below uses the fixed uuid whatever device.uuids returns.
                    device.fetchUuidsWithSdp()
                    val uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
                    val uuids = device.uuids
                    if (uuids != null) {
                        val uuidDevice = uuids[0]
                        uuidDevice.uuid
                    }

                    setDevaceName(device.name)

                    // create serial port service connection
                    setMbtSocket(device.createRfcommSocketToServiceRecord(uuid))
                    (mbtSocket as BluetoothSocket).connect()

                    // Reached only after connect() returns without throwing. The availability flag
                    // is set first, then the stream and the connected flag, and callback(true)
                    // comes last.
                    setBluetoothPrinterAvailable(true)

                    // Get a stream object to write
                    setOutputStream(mbtSocket?.outputStream)
                    setBtConnected(true)
                    callback?.invoke(true)
                } catch (e: IOException) {
                    // Only IOException is caught here. callback(false) runs before the socket is
                    // closed and cleared, and the stored stream, device and connected flag keep
                    // their earlier values.
                    setBluetoothPrinterAvailable(false)
                    callback?.invoke(false)
                    try {
                        mbtSocket?.close()
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                    setMbtSocket(null)
                }
            }).start()
        }

        /**
         * Passes the paired devices to the stored callback, with an empty list in place of null,
         * and does nothing if no callback was stored.
         */
        fun onBluetoothEnabled() {
            // Bluetooth enabled, find paired devices
            if (bluetoothCallBackList != null) {
                var callback = bluetoothCallBackList
                if (callback != null) {
                    callback(getPairedDevices() ?: emptyList())
                }
            }

        }

        fun enableBluetoothOnDevice(
            context: Activity,
            bluetoothCallBackList: ((List<BluetoothDevice>) -> Unit)? = null
        ): Boolean {
            // Replaces the shared adapter on every call. A null adapter gets a toast and a false
            // result, and the callback is not stored.
            setMBluetoothAdapter(BluetoothAdapter.getDefaultAdapter())
            if (getMBluetoothAdapter() == null) {
                context.toast("Esse dispositivo nao possui bluetooth")
                return false
            }
            // Stored before either branch, so a later onBluetoothEnabled call made after the
            // enable request still reaches it.
            this.bluetoothCallBackList = bluetoothCallBackList

            // When Bluetooth is off, the list arrives only through a later onBluetoothEnabled
            // call. When it is on, the list is delivered here synchronously, and true is returned
            // in both cases.
            if (getMBluetoothAdapter()?.isEnabled == false) {
                val enableBtIntent =
                    Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                context.startActivityForResult(
                    enableBtIntent,
                    REQUEST_ENABLE_BT
                )
            } else {
                onBluetoothEnabled()
            }
            return true
        }

        fun connectDeviceByMAC(
            mac: String,
            callback: ((Boolean) -> Unit)? = null
        ) {
            setLastMacAddress(mac)
            // The lookup is posted to the main thread, so this method returns at once;
            // connectDevice then moves the connect itself to a background thread.
            Handler(Looper.getMainLooper()).post {
                // If no paired device has this address, callback is never invoked.
                getPairedDevices()?.forEach {
                    if (it.address == mac) {
                        connectDevice(it, callback)
                    }
                }
            }

        }

        /**
         * Accessors over the shared companion state; a value set here affects every
         * BluetoothPrinter instance.
         */
        fun getMBluetoothAdapter(): BluetoothAdapter? {
            return mBluetoothAdapter
        }

        fun setMBluetoothAdapter(mBluetoothAdapter: BluetoothAdapter?) {
            this.mBluetoothAdapter = mBluetoothAdapter
        }

        fun getBtDevice(): BluetoothDevice? {
            return btDevice
        }

        fun setBtDevice(btDevice: BluetoothDevice?) {
            this.btDevice = btDevice

        }

        fun getOutputStream(): OutputStream? {
            return outputStream
        }

        fun setOutputStream(outputStream: OutputStream?) {
            this.outputStream = outputStream

        }

        fun isUsed(): Boolean {
            return isUsed
        }

        fun setUsed(used: Boolean) {
            isUsed = used
        }

        fun isBluetoothPrinterAvailable(): Boolean {
            return isBluetoothPrinterAvailable
        }

        fun setBluetoothPrinterAvailable(used: Boolean) {
            isBluetoothPrinterAvailable = used
        }

        fun isBtConnected(): Boolean {
            return isBtConnected
        }

        fun setBtConnected(value: Boolean) {
            isBtConnected = value
        }

        fun getDevaceName(): String? {
            return this.devaceName
        }

        fun setDevaceName(devaceName: String?) {
            this.devaceName = devaceName
        }

        fun getLastMacAddress(): String {
            return this.lastMacAddress
        }

        fun setLastMacAddress(mac: String) {
            this.lastMacAddress = mac
        }

        fun getMbtSocket(): BluetoothSocket? {
            return this.mbtSocket
        }

        /**
         * Setting the socket does not update the stored output stream, which only connectDevice
         * sets from the socket.
         */
        fun setMbtSocket(mbtSocket: BluetoothSocket?) {
            this.mbtSocket = mbtSocket
        }
    }
}
