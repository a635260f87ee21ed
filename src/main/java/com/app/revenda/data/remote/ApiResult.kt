/*
 * Pairs a nullable result value with a nullable Error for callbacks.
 */
package com.app.revenda.data.remote

class ApiResult<T>(
    var data: T?,
    var error: Error?
)
