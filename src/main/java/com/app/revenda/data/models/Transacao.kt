/*
 * Record of a sent request and its return, keyed by ID_REQUISICAO.
 */
package com.app.revenda.data.models

import com.fasterxml.jackson.annotation.JsonProperty

import java.util.Date

/**
 * Unlike its neighbours it is not Serializable; DT_RETORNO is nullable, and date parsing depends
 * on the mapper's settings.
 */
class Transacao(
    @JsonProperty("ID_REQUISICAO") var id: String,
    @JsonProperty("DT_ENVIO") var dataEnvio: Date,
    @JsonProperty("DT_RETORNO") var dataRetorno: Date?,
    @JsonProperty("IN_SITUACAO") var situacao: String,
    @JsonProperty("DS_TIPO") var tipo: String
)
