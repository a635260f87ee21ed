/*
 * Declares an empty class with no members, arguments or behavior.
 */
package com.app.revenda.data.remote

class ApiServiceInterfaceKt
