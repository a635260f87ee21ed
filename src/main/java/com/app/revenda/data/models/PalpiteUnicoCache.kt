/*
 * Holds one guess's settings as serializable fields, each with a default so an empty instance can
 * be built.
 */
package com.app.revenda.data.models

import com.fasterxml.jackson.annotation.JsonIgnore
import java.io.Serializable

class PalpiteUnicoCache(var idModalidade: String = "", var nrRepeticao: Int = 0, var premios: List<PremioNovo> = mutableListOf(), var numeros: List<String> = listOf(), var idProduto: Int = 0, var operacao: CreditoOperacao = CreditoOperacao.Dividir, var valorPalpite: Double = 0.0) : Serializable {

    /**
     * Jackson skips this field, so it is null after reading JSON and only idModalidade carries the
     * modality there.
     */
    @JsonIgnore
    var modalidade: Modalidade? = null

    @JsonIgnore
    var produto: Produto? = null

}
