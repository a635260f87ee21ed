/*
 * Declares the contract for a remote API connection: open and close it, react to connection events
 * through nullable callbacks, and keep auth data. It also sends events whose outcome reaches a
 * callback as an ApiResult, with the result type given as a TypeReference, a Class, or left as
 * Any.
 */
package com.app.revenda.data.remote

import android.content.Context
import com.fasterxml.jackson.core.type.TypeReference

interface ApiInterface {
    var context: Context

    var apiAddress: String
    var timeOut: Int
    fun connect(apiAddress: String)
    fun close()
    var onConnect: ((socketId: String) -> Unit)?
    var onConnectError: (() -> Unit)?
    var onDisconnect: (() -> Unit)?
    var onOtherDeviceConection: (() -> Unit)?
    var auth: AuthModel?
    fun <T>sendEvent(event: RevendaAPIEvent, data: Any?, typeReference: TypeReference<T>, onResult: (ApiResult<T>) -> Unit)
    fun <T>sendEvent(event: RevendaAPIEvent, data: Any?, type: Class<T>, onResult: (ApiResult<T>) -> Unit)
    fun sendEvent(event: RevendaAPIEvent, data: Any?, onResult: (ApiResult<Any>) -> Unit)
    fun <T>writeDataDirect(event: RevendaAPIEvent, data: Any?, type: Class<T>, onResult: (ApiResult<T>) -> Unit)
}
