/*
 * Day summary built by Jackson from the named JSON fields: issue date, terminal, count and total.
 */
package com.app.revenda.ui.resumo_dia

import com.fasterxml.jackson.annotation.JsonProperty

import java.util.Date

class ResumoDiaModel(
    @JsonProperty("dataEmissao") var dataEmissao: Date,
    @JsonProperty("terminal") var terminal: String,
    @JsonProperty("quantidade") var quantidade: Int,
    @JsonProperty("valorTotal") var valorTotal: Float
)
