package com.app.revenda.data.models

import com.fasterxml.jackson.annotation.JsonProperty
import java.io.Serializable

/**
 * Configurações da aplicação
 */
class AppConfig(
    /**
     * Lista com urls dos serviços
     */
    @JsonProperty("DS_DNS")
    @field:JsonProperty("DS_DNS")
    var listUrl: List<String>?,
    @JsonProperty("QT_RETRY")
    @field:JsonProperty("QT_RETRY")
    val qtRetry: Int,
    /**
     * Senha administrativa
     */
    @JsonProperty("DS_PWD_ADM")
    @field:JsonProperty("DS_PWD_ADM")
    val adminPassword: String,
    @JsonProperty("NET_TIMEOUT")
    @field:JsonProperty("NET_TIMEOUT")
    val networkTimeOut: Int,
    /**
     * Url para atualização de versão
     */
    @JsonProperty("URL_UPDATE")
    @field:JsonProperty("URL_UPDATE")
    val urlUpdate: String?,
    @JsonProperty("NET_PROT")
    @field:JsonProperty("NET_PROT")
    val netProtocol: String,
    @JsonProperty("GPS_BLOCK_FLAG")
    @field:JsonProperty("GPS_BLOCK_FLAG")
    val gpsBlockFlag: String?,
    @JsonProperty("MSG_VALIDADE_PREMIO")
    @field:JsonProperty("MSG_VALIDADE_PREMIO")
    val msgValidadePremio: String?,
    @JsonProperty("MSG_RODAPE")
    @field:JsonProperty("MSG_RODAPE")
    val msgRodape: String?,
    @JsonProperty("OPC_APP")
    @field:JsonProperty("OPC_APP")
    val funcoes: List<Funcao>?
) :
    Serializable
