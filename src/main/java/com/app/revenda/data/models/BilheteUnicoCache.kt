/*
 * Serializable entry with a date string, ids, dsLoteria, palpites and idLoterias; every
 * constructor argument has a default.
 */
package com.app.revenda.data.models

import com.fasterxml.jackson.annotation.JsonIgnore
import java.io.Serializable

class BilheteUnicoCache(
    var dataApostaAgendamento: String = "",
    var idLoteria: Int = 0,
    var idProduto: Int = 0,
    var dsLoteria: String = "",
    var palpites: MutableList<PalpiteUnicoCache> = java.util.ArrayList(),
    var idLoterias: List<Int> = java.util.ArrayList()
) : Serializable {
    /**
     * Excluded from Jackson JSON, so a deserialized entry keeps the null default.
     */
    @JsonIgnore
    var loteria: Loteria? = null
}
