/*
 * Implements the API client over a TCP socket. Each request is packed with its event id and the
 * device id, sent through SimpleTcpClient, and the reply is decoded into a Response whose data is
 * mapped to the caller's type and delivered as an ApiResult. connect registers onSocketEvent. On
 * "connected", a stored token triggers authenticate, which trades the token for a new one. The
 * Class-based sendEvent reconnects on demand, waits up to 5 s, refreshes startup info at most
 * every 300 s and posts results on the main looper; the TypeReference overload and writeDataDirect
 * send straight away.
 */
package com.app.revenda.data.remote

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log

import com.app.revenda.utils.AuthHelper
import com.app.revenda.utils.DeviceUtils
import com.app.revenda.utils.PackUtils
import com.app.revenda.utils.StartupDataHelper
import com.app.revenda.utils.mapTo
import com.fasterxml.jackson.core.type.TypeReference

class TcpService(override var context: Context, override var apiAddress: String) : ApiInterface {
    private val TAG = "ApiInterface"

    /**
     * Set true when authenticate starts and cleared in its finally block once the token reply has
     * been handled.
     */
    private var isAuthenticating = false
    /**
     * Reset to false on every socket event and set true after any token reply, whether or not it
     * succeeded.
     */
    private var isAuthenticated = false

    private var client = SimpleTcpClient()
    /**
     * Epoch millis of the last startup-info request; null is treated as 0, so the first loadData
     * always refreshes.
     */
    var lastUpdate: Long? = null

    override var onOtherDeviceConection: (() -> Unit)? = null
    override var onConnect: ((url: String) -> Unit)? = null
    override var onConnectError: (() -> Unit)? = null
    override var onDisconnect: (() -> Unit)? = null
    /**
     * The setter copies each assignment made after construction into client.timeOut, so both use
     * the same value.
     */
    override var timeOut: Int = 40000
        set(value) = run {
            field = value
            client.timeOut = field
        }

    /**
     * Read from AuthHelper on every access, so changes to a returned object only persist once it
     * is assigned back here.
     */
    override var auth: AuthModel?
        get() = AuthHelper.getAuth(context)
        set(value) = run { AuthHelper.setAuth(context, value) }


    private fun getAndroidIdFormatted(): String = run {
        DeviceUtils.getDeviceId(context)
    }


    /**
     * Every event clears isAuthenticated. The handling runs on the main looper, and only
     * "connected" with a non-empty token starts authentication.
     */
    fun onSocketEvent(method: String) {
        isAuthenticated = false
        Log.d(TAG, "SocketEvent $method ")

        Handler(Looper.getMainLooper()).post {
            when (method) {
                "connected" -> run {
                    if (!auth?.token.isNullOrEmpty()) authenticate()
                }

                "connect_error" -> onConnectError?.invoke()
                "disconected" -> onDisconnect?.invoke()
            }
        }
    }

    /**
     * Goes through the Class-based sendEvent, so the reply arrives on the main thread and may
     * first trigger a startup-info refresh.
     */
    fun authenticate() {
        isAuthenticating = true

        val auth = this.auth

        sendEvent(
            RevendaAPIEvent.atualizarToken, mapOf(
                "t" to auth?.token,
                "i" to getAndroidIdFormatted()
            ), String::class.java
        ) {

            try {
                // Any data other than "TKI" counts as a new token, and null data stores an empty
                // one; "TKI" or an error reports a connection from another device.
                if (it.error == null && (it.data ?: "") != "TKI") {
                    val auth = this.auth
                    Log.d(
                        TAG,
                        "Atualizando TOKEN ${auth?.token} para ${it.data ?: ""}"
                    )
                    // The object is changed and then assigned back through the auth setter,
                    // because only the setter saves it through AuthHelper.
                    auth?.token = it.data ?: ""
                    this.auth = auth

                    onConnect?.invoke(client.socket.toString())
                } else {
                    onOtherDeviceConection?.invoke()
                }
            } finally {
                // Runs even if a callback throws, so the flags are always cleared.
                isAuthenticated = true
                isAuthenticating = false
            }
        }
    }

    override fun <T> sendEvent(
        event: RevendaAPIEvent,
        data: Any?,
        type: Class<T>,
        onResult: (ApiResult<T>) -> Unit
    ) {

        // Builds the request only when the socket is usable, so the device id is read at send
        // time.
        var runWhenIsConected = {
            var byteArrayData = PackUtils.encode(
                RequestTCP(
                    event.eventId,
                    getAndroidIdFormatted(),
                    data
                )
            )
            client.sendEvent(byteArrayData) onSocketEcent@{ dataResponse, disconnected ->

                Handler(Looper.getMainLooper()).post {
                    try {
                        if (!disconnected) {
                            val response = PackUtils.decode(dataResponse, Response::class.java)

                            if (response == null || !response.success) {

                                // An invalid terminal clears startup data and notifies the
                                // listener, then the error is still passed to onResult.
                                if (response?.message == "terminal_invalido") {
                                    StartupDataHelper.clearTerminalInvalido()
                                    onOtherDeviceConection?.invoke()
                                }

                                onResult(
                                    ApiResult(
                                        null, Error(response?.message)
                                    )
                                )
                            } else {
                                val dataResponse = if (!response.success) null else
                                    response.data?.mapTo(type)

                                onResult(
                                    ApiResult(
                                        dataResponse,
                                        if (dataResponse == null && response.data != null) Error("Erro ao obter resposta do servidor!") else null
                                    )
                                )
                            }
                        } else
                            onResult(ApiResult(null, Error("Erro ao obter resposta do servidor!")))
                    } catch (e: Exception) {
                        onResult(
                            ApiResult(
                                null,
                                Error("Erro critico ao processar resposta - ${e.message}")
                            )
                        )
                    }
                }

            }
        }


        // If the check says connected, the request goes out immediately on the checking thread's
        // flow; otherwise it reconnects first.
        client.checkConnected { isConected ->
            if (!isConected) {

                this.connect(apiAddress)

                // Polls on a background thread every 50 ms for up to 5000 ms, about 100 checks, so
                // the caller is not blocked.
                Thread {
                    // Wait for connection
                    var increment = 0;

                    while (!client.isConnected && increment < 5000) {
                        Thread.sleep(50);
                        increment += 50;
                    }

                    if (client.isConnected)
                        // getStartupInfo requests are sent directly; every other event first
                        // passes through loadData.
                        if (event != RevendaAPIEvent.getStartupInfo) {

                            loadData {
                                runWhenIsConected()
                            }
                        } else {
                            runWhenIsConected()
                        }
                    else {

                        // If the socket is still down after the wait, the failure is posted to the
                        // main thread.
                        Handler(Looper.getMainLooper()).post {
                            onResult(ApiResult(null, Error("Problema na conexão.Reconectando!")))
                        }
                    }
                }.start()

            } else runWhenIsConected()
        }

    }

    fun loadData(callBack: () -> Unit) {
        // Integer seconds since the last refresh. With lastUpdate 1,000,000 and now 1,299,999,
        // this gives 299, so the callback runs at once; at 1,300,000 it gives 300 and a refresh is
        // requested. The timestamp is set before the request, so calls made during the refresh do
        // not start another.
        if ((System.currentTimeMillis() - (lastUpdate ?: 0L)) / 1000 >= 300) {

            lastUpdate = System.currentTimeMillis()

            StartupDataHelper.requestStartupInfo(this) {
                callBack()
            }
        } else {
            callBack()
        }
    }

    /**
     * Sends without a connection check or loadData, and calls onResult without posting to the main
     * looper. A null mapped result is always an error here, even when the server returned no data.
     */
    override fun <T> sendEvent(
        event: RevendaAPIEvent,
        data: Any?,
        typeReference: TypeReference<T>,
        onResult: (ApiResult<T>) -> Unit
    ) {

        val byteArrayData = PackUtils.encode(
            RequestTCP(
                event.eventId,
                getAndroidIdFormatted(),
                data
            )
        )

        client.sendEvent(byteArrayData) { dataResponse, disconnected ->
            try {
                if (!disconnected) {
                    val response = PackUtils.decode(dataResponse, Response::class.java)
                    if (response == null || !response.success) {
                        onResult(
                            ApiResult(
                                null, Error(response?.message)
                            )
                        )
                    } else {
                        val dataResponse = response.data?.mapTo(typeReference)
                        onResult(
                            ApiResult(
                                dataResponse,
                                if (dataResponse == null) Error("Erro ao obter resposta do servidor!") else null
                            )
                        )
                    }
                } else {
                    // A disconnect also notifies onDisconnect before the error result.
                    onDisconnect?.invoke()
                    onResult(ApiResult(null, Error("Erro ao obter resposta do servidor!")))
                }
            } catch (e: Exception) {
                onResult(ApiResult(null, Error("Erro critico ao processar resposta - ${e.message}")))
            }
        }
    }

    /**
     * Untyped shortcut that maps the reply data to Any through the Class overload.
     */
    override fun sendEvent(event: RevendaAPIEvent, data: Any?, onResult: (ApiResult<Any>) -> Unit) {
        sendEvent(event, data, Any::class.java) { result ->
            onResult(result)
        }
    }


    /**
     * Writes the request without decoding a reply; onResult only says whether the socket
     * disconnected.
     */
    override fun <T> writeDataDirect(
        event: RevendaAPIEvent,
        data: Any?,
        type: Class<T>,
        onResult: (ApiResult<T>) -> Unit
    ) {

        try {
            var byteArrayData = PackUtils.encode(
                RequestTCP(
                    event.eventId,
                    getAndroidIdFormatted(),
                    data
                )
            )
            client.writeData(byteArrayData) onSocketEcent@{ _: ByteArray, disconnected: Boolean ->
                Handler(Looper.getMainLooper()).post {
                    onResult(ApiResult(data = null, error = if (!disconnected) null else Error("Erro ao obter resposta do servidor!")))
                }
            }
        } catch (e: Exception) {
            // Catches exceptions thrown while encoding or writing, and reports them on the calling
            // thread.
            onResult(ApiResult(null, Error("Erro critico ao processar resposta - ${e.message}")))
        }
    }


    override fun close() {
        client.close()
    }

    override fun connect(apiAddress: String) {
        // The handler is set before connecting so that the first socket events reach
        // onSocketEvent.
        client.onSocketEvent = ::onSocketEvent
        this.apiAddress = apiAddress
        client.connect(apiAddress)
    }

}
