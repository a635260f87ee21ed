/*
 * Implements ApiInterface around a given Android context and address, storing both and calling
 * connect while the object is built. Auth data is read and written through AuthHelper on every
 * access, and all connection callbacks start unset.
 */
package com.app.revenda.data.remote

import android.content.Context
import com.app.revenda.utils.AuthHelper
import com.app.revenda.utils.DeviceUtils
import com.fasterxml.jackson.core.type.TypeReference

class ApiService(context: Context, apiAddress: String) : ApiInterface {
    private val TAG = "ApiInterface"
    override lateinit var context: Context
    override var apiAddress: String = ""
    override var timeOut = 40000
    init {
        this.context = context
        this.apiAddress = apiAddress
        connect(this.apiAddress)
    }
    override fun connect(apiAddress: String) {
    }
    /**
     * Initializers and init blocks run in declaration order, so this value is not yet set while
     * the init block above calls connect.
     */
    val androidIdFormatted: String = DeviceUtils.getDeviceId(context)

    override fun close() {

    }
    override var onConnect: ((socketId: String) -> Unit)? = null
    override var onConnectError: (() -> Unit)? = null
    override var onDisconnect: (() -> Unit)? = null
    override var onOtherDeviceConection: (() -> Unit)? = null
    override fun <T>sendEvent(event: RevendaAPIEvent, data: Any?, typeReference: TypeReference<T>, onResult: (ApiResult<T>) -> Unit) {

    }

    override fun <T>sendEvent(event: RevendaAPIEvent, data: Any?, type: Class<T>, onResult: (ApiResult<T>) -> Unit) {

    }

    override fun sendEvent(event: RevendaAPIEvent, data: Any?, onResult: (ApiResult<Any>) -> Unit) {

    }

    /**
     * No copy is kept here: every get and set passes straight to AuthHelper with the stored
     * context.
     */
    override var auth: AuthModel?
        get() = AuthHelper.getAuth(context)
        set(value) {
            AuthHelper.setAuth(context, value)
        }

    override fun <T> writeDataDirect(event: RevendaAPIEvent, data: Any?, type: Class<T>, onResult: (ApiResult<T>) -> Unit) {
        throw Error("Metodo não implementado")
    }
}
