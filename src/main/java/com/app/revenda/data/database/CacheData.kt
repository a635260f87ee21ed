/*
 * Holds one cached record as a Jackson-mapped, Java-serializable object with id, Int type, data
 * string, referenceDate, idLoteria and crc.
 */
package com.app.revenda.data.database

import com.fasterxml.jackson.annotation.JsonProperty
import java.io.Serializable
import java.util.Date

class CacheData(
    @JsonProperty("id") var id: String,
    @JsonProperty("type") var type: Int,
    @JsonProperty("data") var data: String,
    @JsonProperty("referenceDate") var referenceDate: Date,
    @JsonProperty("idLoteria") var idLoteria: Int,
    @JsonProperty("crc") var crc: String
) : Serializable
