/*
 * Keeps login state in a private SharedPreferences file named by ACCESS_TOKEN_KEY. setAuth stores
 * the credentials, and authenticate checks a typed password's hash against the stored one and
 * records the time of a match. validateAuth then compares that time with now through isSameDay.
 * logout zeroes the time but keeps the credentials, while clearAuth removes all five keys. Every
 * edit uses apply, so writes reach disk asynchronously.
 */
package com.app.revenda.utils

import android.content.Context
import com.app.revenda.data.remote.AuthModel
import com.app.revenda.utils.extensions.isSameDay
import java.util.Date

class AuthHelper {

    companion object {

        /**
         * This value is both the preferences file name and the key of the token inside that file.
         */
        val ACCESS_TOKEN_KEY = "ACCESS_TOKEN_KEY"
        val ID_REGIAO = "ID_REGIAO"
        val ID_KEY = "ID_KEY"
        val PASSWORD = "DS_SENHA"
        val DT_AUTENTICADO = "DT_AUTENTICADO"

        fun authenticate(context: Context, pass: String) {
            val sharedPref = context.getSharedPreferences(ACCESS_TOKEN_KEY, Context.MODE_PRIVATE)
            val storedSenha = sharedPref.getString(PASSWORD, "")

            with (sharedPref.edit()) {
                // A match, ignoring case, stores the current time. A mismatch stores 0, which also
                // wipes any earlier successful login.
                putLong(DT_AUTENTICADO, (if(DeviceUtils.md5Hash(pass).uppercase() == storedSenha!!.uppercase()) System.currentTimeMillis() else 0))
                apply()
            }
        }

        fun clearAuth(context: Context) {
            val sharedPref = context.getSharedPreferences(ACCESS_TOKEN_KEY, Context.MODE_PRIVATE)
            with (sharedPref.edit()) {
                remove(ACCESS_TOKEN_KEY)
                remove(ID_REGIAO)
                remove(ID_KEY)
                remove(PASSWORD)
                remove(DT_AUTENTICADO)
                apply()
            }
        }

        fun getAuth(context: Context) : AuthModel? {
            val sharedPref = context.getSharedPreferences(ACCESS_TOKEN_KEY, Context.MODE_PRIVATE)
            val id = sharedPref.getString(ID_KEY, "")
            val idRegiao = sharedPref.getString(ID_REGIAO, "")
            val tk = sharedPref.getString(ACCESS_TOKEN_KEY, "")
            val pass = sharedPref.getString(PASSWORD, "")
            // Missing keys come back as the empty-string defaults, so an AuthModel is returned
            // even when nothing was saved.
            return AuthModel(id!!, idRegiao!!, tk, pass)
        }

        fun lastLoginTimestamp(context: Context): Long {
            val sharedPref = context.getSharedPreferences(ACCESS_TOKEN_KEY, Context.MODE_PRIVATE)
            return sharedPref.getLong(DT_AUTENTICADO, 0)
        }

        fun logout(context: Context) {
            val sharedPref = context.getSharedPreferences(ACCESS_TOKEN_KEY, Context.MODE_PRIVATE)
            with (sharedPref.edit()) {
                // Time 0 is the epoch, not today, so validateAuth reports false afterwards while
                // the stored credentials remain.
                putLong(DT_AUTENTICADO, 0)
                apply()
            }
        }

        fun setAuth(context: Context, auth: AuthModel?) {
            val sharedPref = context.getSharedPreferences(ACCESS_TOKEN_KEY, Context.MODE_PRIVATE)
            with (sharedPref.edit()) {
                // Putting a null string removes that key, so a null auth clears the four
                // credential keys but leaves DT_AUTENTICADO untouched.
                putString(ACCESS_TOKEN_KEY, auth?.token)
                putString(ID_REGIAO, auth?.idRegiao)
                putString(ID_KEY, auth?.id)
                putString(PASSWORD, auth?.password)
                apply()
            }
        }

        fun validateAuth(context: Context) : Boolean {
            return Date(lastLoginTimestamp(context)).isSameDay(Date())
        }

    }

}
