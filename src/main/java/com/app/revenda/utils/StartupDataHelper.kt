/*
 * Keeps one startup record (a StartupInfoNovo) in a process-wide memory cache and saves it as JSON
 * under the key "DATA" in the STARTUP_DATA_KEY preferences file. The time of the last load is kept
 * separately in the STARTUP_KEY file. getData fills the cache from preferences when it is empty,
 * and the load* and check methods read the record through it, falling back to defaults when it is
 * missing. requestStartupInfo sends the current CRC and device id to the server and stores the
 * authorized terminal. It replaces the saved record only when the returned CRC differs, then
 * records the timestamp, applies the configured time zone and reports success through its
 * callback.
 */
package com.app.revenda.utils

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.app.revenda.RevendaApplication
import com.app.revenda.data.models.AppConfig
import com.app.revenda.data.models.Config
import com.app.revenda.data.models.Produto
import com.app.revenda.data.models.StartupInfoNovo
import com.app.revenda.data.remote.ApiInterface
import com.app.revenda.data.remote.RevendaAPIEvent
import com.app.revenda.utils.extensions.dateNow
import java.util.TimeZone

class StartupDataHelper {

    companion object {

        const val STARTUP_KEY = "STARTUP_KEY_PREF"
        const val STARTUP_DATA_KEY = "STARTUP_DATA_KEY_PREF"
        const val DT_LOADED = "DT_LOADED"

        /**
         * Null means nothing is loaded yet or the record was cleared; getData reads preferences
         * again only while this is null.
         */
        private var startupData: StartupInfoNovo? = null

        /**
         * Clears the whole STARTUP_DATA_KEY file and the cache in memory. The load timestamp is
         * kept, since it lives in the separate STARTUP_KEY file.
         */
        private fun clearStartupInfoNovo() {
            val context = RevendaApplication.applicationContext()

            setStartupData(null)
            val sharedPref =  context?.getSharedPreferences(STARTUP_DATA_KEY, Context.MODE_PRIVATE)
            val editor = sharedPref?.edit()
            editor?.remove("DATA")
            editor?.clear()
            editor?.apply()
        }

        /**
         * The memory cache is updated even when there is no context, so the new value is used in
         * this process even if nothing is written; apply writes to disk asynchronously.
         */
        fun saveStartupInfoNovo(info: StartupInfoNovo?) {
            val context = RevendaApplication.applicationContext()

            val sharedPref =  context?.getSharedPreferences(STARTUP_DATA_KEY, Context.MODE_PRIVATE)
            val editor = sharedPref?.edit()
            setStartupData(info)
            editor?.putString("DATA", info?.toJSON())
            editor?.apply()
        }

        /**
         * Stores wall-clock milliseconds; getLastUpdateStartupTimestamp returns 0 if this was
         * never called or there is no context.
         */
        fun setLastUpdateStartupTimestamp() {
            val context = RevendaApplication.applicationContext()

            val preferences = context?.getSharedPreferences(STARTUP_KEY, Context.MODE_PRIVATE)
            val editor = preferences?.edit()
            editor?.putLong(DT_LOADED, System.currentTimeMillis())
            editor?.apply()
        }

        /**
         * With no loaded record, or no idPrograma in its config, this compares null with a
         * non-null string and returns false.
         */
        fun checkConfigProgram(idPrograma: String): Boolean {
            val context = RevendaApplication.applicationContext()
            val data = getData(context)
            val startupIdPrograma = data?.config?.idPrograma
            return startupIdPrograma == idPrograma
        }

        fun clearTerminalInvalido() {
            val context = RevendaApplication.applicationContext()

            clearStartupInfoNovo()
            AuthHelper.clearAuth(context!!)

            Log.d("StartupDataHelper", "Limpando todos os dados ... modulo nao foi autorizado")
        }

        /**
         * A null context returns whatever is cached without reading preferences; if parsing yields
         * null, the cache stays null and the next call reads preferences again.
         */
        fun getData(context: Context?): StartupInfoNovo? {
            if (getStartupData() == null && context != null) {
                val sharedPref =
                    context.getSharedPreferences(STARTUP_DATA_KEY, Context.MODE_PRIVATE)
                val json = sharedPref.getString("DATA", "")!!
                setStartupData(json.fromJSON(StartupInfoNovo::class.java))
            }

            return getStartupData()
        }

        fun getLastUpdateStartupTimestamp(): Long {
            val context = RevendaApplication.applicationContext()

            val preferences =
                context?.getSharedPreferences(STARTUP_KEY, Context.MODE_PRIVATE)
            return preferences?.getLong(DT_LOADED, 0) ?: 0
        }

        fun getStartupData() = startupData

        fun getTimeZone(): String {
            val data = getData(RevendaApplication.applicationContext())

            // An empty, missing or null timeZone gives "America/Sao_Paulo"; a value such as
            // "Europe/Lisbon" is returned as is.
            return (if (data?.config?.timeZone == "") "America/Sao_Paulo" else data?.config?.timeZone) ?: "America/Sao_Paulo"
        }

        fun loadAppConfig(): AppConfig? {
            val context = RevendaApplication.applicationContext()
            val data = getData(context)
            return data?.appConfigs
        }

        fun loadConfig(): Config {
            val context = RevendaApplication.applicationContext()
            // The fallback is built on every call, with the current date, and is used when there
            // is no context or no loaded config.
            val defaultConfig = Config(dateNow(),"-03:00",30,50,100,100.0,"","RP08","","")

            return context?.let { getData(it)?.config } ?: defaultConfig
        }

        fun loadProdutos(): List<Produto> {
            val context = RevendaApplication.applicationContext()
            return context?.let { getData(it)?.produtos } ?: emptyList()
        }

        fun requestStartupInfo(apiInterface: ApiInterface, onResult: (Boolean) -> Unit){

            val context = RevendaApplication.applicationContext()!!

            val deviceId = DeviceUtils.getDeviceId(context)

            val currentCrc: Int = if(getStartupData() == null) 0 else StartupDataCRCHelper.getCRC(context)

            val values = mapOf(
                "crc" to currentCrc,
                "did" to deviceId
            )
            apiInterface.sendEvent(RevendaAPIEvent.getStartupInfo, values, StartupInfoNovo::class.java) { resp ->
                try {
                    if (resp.error == null) {
                        if (resp.data != null)
                        {
                            // O terminal autorizado vem do Startup.
                            AuthHelper.setAuth(context, resp.data!!.terminalData)
                            // An unchanged CRC leaves the cached record and the stored CRC
                            // untouched, so only changed data is rewritten.
                            if(resp.data!!.crc != currentCrc){
                                saveStartupInfoNovo(resp.data)

                                resp.data?.crc?.let { StartupDataCRCHelper.setCRC(context, it) }
                            }
                        }
                        // Recorded for every response without an error, including one that carries
                        // no data.
                        setLastUpdateStartupTimestamp()

                        val customImageHelper = CustomImageHelper(context)
                        customImageHelper.checkForLogo(false) { result ->
                            Log.d("aki", result.toString())
                        }
                        // Runs after the save, so the default zone of the JVM comes from the newly
                        // stored config when there is one.
                        TimeZone.setDefault(TimeZone.getTimeZone(getTimeZone()))
                        onResult.invoke(true)
                    } else {
                        onResult.invoke(false)
                        Log.d("StartupDataHelper", resp.error.toString())
                    }
                }
                catch (ex: Exception){
                    Log.d("StartupDataHelper", ex.message.toString())
                    onResult.invoke(false)
                }
            }
        }

        /**
         * Replaces only the memory cache; preferences are not touched.
         */
        fun setStartupData(novo: StartupInfoNovo?){
            startupData = novo
        }
    }
}
