package com.app.revenda.data.database

import java.io.Serializable
import java.util.Date

/**
 * All fields are mutable and non-null; type is stored as a raw Int.
 */
class CacheData(
    var id: String,
    var type: Int,
    var data: String,
    var referenceDate: Date,
    var idLoteria: Int,
    var crc: String
) : Serializable
