package com.app.revenda.data.remote

/**
 * Has no members, constructor parameters or supertype.
 */
class ApiServiceInterfaceKt
