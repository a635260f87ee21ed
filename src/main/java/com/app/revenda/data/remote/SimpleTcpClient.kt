package com.app.revenda.data.remote

import android.util.Log
import com.app.revenda.utils.DataPack
import org.jetbrains.anko.doAsync
import java.net.InetSocketAddress
import java.net.URL
import java.nio.ByteBuffer
import java.nio.channels.NotYetConnectedException
import java.nio.channels.SelectionKey
import java.nio.channels.Selector
import java.nio.channels.SocketChannel

class SimpleTcpClient {

    var onSocketEvent: ((msg: String) -> Unit)? = null

    private var isConnecting = false

    // Reading the flag probes the channel and closes it if the peer went away
    var isConnected = false
        get() {
            try {
                if (::socket.isInitialized &&
                        !isConnecting &&
                        field) {
                    // A zero timeout makes read return after one idle 500 ms sleep, so probing an
                    // idle channel costs about half a second; end of stream throws and closes the
                    // channel. One exchange at a time on the socket: the probe would read another request's reply.
                    synchronized(this) { read(0) }
                }
            }
            catch (e: Exception) {
                if (e !is NotYetConnectedException) close()
                Log.d(TAG, e.message ?: "")
            }
            finally {
                // Returning from finally swallows any exception, so the getter always yields the
                // current flag.
                return field
            }
        }

    lateinit var socket: SocketChannel

    val selector = Selector.open()

    var timeOut = 40000

    var apiAddress = ""

    private val TAG = "JSocket"

    // Polls the non-blocking channel every 500 ms until a complete DataPack arrives or the timeout elapses
    private fun read(timeout: Int? = null): ByteArray? {

        var result = ByteArray(0)
        var mTimeOut = 0
        val buffer = ByteBuffer.allocate(32768)

        while (true) {
            // Each pass refills the buffer from index zero, so only the first mLength bytes are
            // new.
            buffer.rewind()
            val mLength = socket.read(buffer)
            if (mLength - 1 >= 0) {
                for (i in 0..mLength - 1) result += buffer.get(i)
            }

            if (mLength == -1) throw Exception("Stream fechado ... reseta o socket ai brow!")

            if (mLength == 0) {
                // Only consecutive idle time counts: with timeOut 40000, silence must last 81
                // sleeps (40.5 s), and null tells the caller it timed out.
                if (mTimeOut > (timeout ?: timeOut)) {
                    return null
                }
                mTimeOut += 500
                Thread.sleep(500)
            } else if (mLength > 0) {
                val dataPack = DataPack()
                val message = ByteBuffer.wrap(result)
                // All bytes received so far are parsed from the start on every arrival until a
                // whole DataPack fits.
                if (dataPack.assign(message)) {
                    return dataPack.data
                }
                // Any incoming data restarts the idle countdown.
                mTimeOut = 0
            }

            if (mLength == -1) return null
        }
    }

    // The non-blocking channel may accept only part of the buffer, so it is written until none is left.
    private fun write(message: ByteArray): Int {
        val buffer = ByteBuffer.wrap(message)
        while (buffer.hasRemaining()) socket.write(buffer)
        return buffer.position()
    }

    fun checkConnected(result: ((isConnected: Boolean) -> Unit)) {
        doAsync {
            // The getter sleeps while probing, so it is read off the caller's thread.
            val isConnected = this@SimpleTcpClient.isConnected
            result(isConnected)
        }
    }

    fun close() {
        isConnected = false
        if (::socket.isInitialized && socket.isOpen) socket.close()
        Log.d(TAG, "Desconectando...")
        onSocketEvent?.invoke("disconected")
    }

    fun connect(apiAddress: String? = null) {
        if (isConnecting) return
        isConnecting = true
        apiAddress?.let { this.apiAddress = it }
        val address = this.apiAddress
        doAsync {
            try {
                val url = URL(address)
                socket = SocketChannel.open()
                // The connect blocks for up to 5000 ms; non-blocking mode is set only afterwards,
                // so that idle reads return 0.
                socket.socket().connect(InetSocketAddress(url.host, url.port), 5000)
                if (socket.isConnectionPending) socket.finishConnect()
                Log.d(TAG, "connected")
                socket.run {
                    configureBlocking(false)
                    register(selector, SelectionKey.OP_READ);
                }
                isConnected = true
                onSocketEvent?.invoke("connected")
            } catch (e: Exception) {
                onSocketEvent?.invoke("connect_error")
                Log.d(TAG, "${e.message}")
            } finally {
                isConnecting = false
            }
        }
    }

    fun sendEvent(message: ByteArray, callback: ((message: ByteArray, isTimeOut: Boolean)->Unit)?) {
        doAsync { synchronized(this@SimpleTcpClient) {
            try {
                // Stale bytes are drained first so the reply read next is not mixed with
                // leftovers.
                read(0)
                write(DataPack(data = message).toByteArray())
                val read = this@SimpleTcpClient.read()
                if (read == null) {
                    callback?.invoke(ByteArray(0), true)
                } else {
                    callback?.invoke(read, false)
                }
            }
            catch (e: Exception) {
                close()
                callback?.invoke(ByteArray(0), false)
                Log.d(TAG, e.message ?: "")
            }
        } }
    }

    fun writeData(message: ByteArray, callback: ((message: ByteArray, isTimeOut: Boolean)->Unit)?) {
        doAsync { synchronized(this@SimpleTcpClient) {
            try {
                read(0)
                val bWrite = write(DataPack(data = message).toByteArray())

                // write returns once the whole frame is taken; a count of zero is reported as a timeout.
                if (bWrite > 0) {
                    callback?.invoke(ByteArray(0), false)
                }
                else {
                    callback?.invoke(ByteArray(0), true)
                }

            }
            catch (e: Exception) {
                close()
                callback?.invoke(ByteArray(0), true)
                Log.d(TAG, e.message ?: "")
            }
        } }
    }
}
