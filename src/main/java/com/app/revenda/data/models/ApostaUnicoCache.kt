/*
 * Mutable, Java-serializable holder of three ids, a version string and a list of BilheteUnicoCache
 * entries, every property defaulted.
 */
package com.app.revenda.data.models

import java.io.Serializable

class ApostaUnicoCache(
    var idUnico: String? = null,
    var idBilheteUnico: String? = null,
    var idHistorico: String? = "",
    var bilhetes: MutableList<BilheteUnicoCache> = java.util.ArrayList(),
    var version: String = ""
) :
    Serializable {
    fun toApostaUnico(aposta: ApostaUnico) {
    }
}
