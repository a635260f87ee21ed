/*
 * Caches JSON-serialized data in the CACHE_DATA_KEY_PREF preferences file, one entry per cache
 * type, lottery id and day. saveCacheData wraps the data's JSON in a CacheData record, which is
 * itself stored as JSON. getCacheData parses that record back, returning null when the entry is
 * absent or unparsable. clearOldCache drops every entry whatever its date. When the application
 * context is null, reads return null and writes do nothing.
 */
package com.app.revenda.utils

import android.content.Context
import android.util.Log
import com.app.revenda.RevendaApplication
import com.app.revenda.data.database.CacheData
import com.app.revenda.data.database.CacheType
import com.app.revenda.utils.extensions.asString
import java.util.Date

class CacheHelper {

    companion object {

        const val CACHE_DATA_KEY = "CACHE_DATA_KEY_PREF"

        private fun getKeyName(type: CacheType, referenceDate: Date, idLoteria: Int) : String {
            // The parts are joined without separators. For example, type value 1 and lottery 23
            // give "123" followed by the date as ddMMyyyy.
            return type.value.toString() + idLoteria.toString() + referenceDate.asString("ddMMyyyy")
        }

        fun clearOldCache() {
            val context = RevendaApplication.applicationContext()
            val sharedPref = context?.getSharedPreferences(CACHE_DATA_KEY, Context.MODE_PRIVATE)
            val editor = sharedPref?.edit()
            editor?.clear()
            // commit writes synchronously, unlike the apply calls used elsewhere.
            editor?.commit()
        }

        fun getCacheData(type: CacheType, referenceDate: Date, idLoteria: Int) : CacheData? {
            var cacheData: CacheData? = null
            val context = RevendaApplication.applicationContext()
            val sharedPref = context?.getSharedPreferences(CACHE_DATA_KEY, Context.MODE_PRIVATE)
            val cache = sharedPref?.getString(getKeyName(type, referenceDate, idLoteria), "")
            if (!cache.isNullOrEmpty())
                cacheData = cache.fromJSON(CacheData::class.java)

            return cacheData
        }

        fun saveCacheData(type: CacheType, data: Any, referenceDate: Date, crc: String, idLoteria: Int) {
            try {
                val context = RevendaApplication.applicationContext()
                val sharedPref = context?.getSharedPreferences(CACHE_DATA_KEY, Context.MODE_PRIVATE)
                val editor = sharedPref?.edit() ?: return
                val key = getKeyName(type, referenceDate, idLoteria)
                // A null from data.toJSON is stored as an empty payload. The key is also kept
                // inside the record.
                editor.putString(key, CacheData(key, type.value, data.toJSON() ?: "", referenceDate, idLoteria, crc).toJSON() ?: "")
                editor.commit()
            } catch (exception: Exception) {
                // Failures are only logged at debug level, so a failed save leaves any earlier
                // entry in place.
                Log.d("CacheHelper", exception.message ?: "")
            }
        }

    }

}
