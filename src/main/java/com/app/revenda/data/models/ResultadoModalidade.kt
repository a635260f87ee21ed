/*
 * Groups ResultadoItem entries under one MOD label inside Resultado.
 */
package com.app.revenda.data.models

import com.fasterxml.jackson.annotation.JsonProperty

import java.io.Serializable

/**
 * Both keys are non-null, including the RESULTADOS list.
 */
class ResultadoModalidade(
    @JsonProperty("MOD") val desModalidade: String,
    @JsonProperty("RESULTADOS") val resultados: List<ResultadoItem>
) : Serializable
