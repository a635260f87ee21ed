package com.app.revenda.data.models

import com.fasterxml.jackson.annotation.JsonProperty
import java.io.Serializable

/**
 * Configurações do sistema
 */
class Config(
    /**
     * Data e hora do sistema
     */
    @JsonProperty("DT_SYS")
    @field:JsonProperty("DT_SYS")
    val dtSistema: String,
    @JsonProperty("TIME_ZONE")
    @field:JsonProperty("TIME_ZONE")
    val timeZone: String?,
    /**
     * Quantidade máxima de dias que aceita agendamento
     */
    @JsonProperty("IN_AGENDA")
    @field:JsonProperty("IN_AGENDA")
    val maxDiasAgendamento: Int,
    /**
     * Quantidade máxima de itens no carrinho
     */
    @JsonProperty("QT_IT_CAR")
    @field:JsonProperty("QT_IT_CAR")
    val qtdItensCarrinho: Int,
    /**
     * Quantidade de palpites
     */
    @JsonProperty("QT_PALP")
    @field:JsonProperty("QT_PALP")
    val qtdPalpites: Int,
    /**
     * Valor limite para um jogo
     */
    @JsonProperty("VL_LIM_JOGO")
    @field:JsonProperty("VL_LIM_JOGO")
    val vlLimiteJogo: Double?,
    /**
     * Força o uso de webview
     */
    @JsonProperty("WEB_VIEW")
    @field:JsonProperty("WEB_VIEW")
    val flagWebView: String?,
    /**
     * Identificador do programa
     */
    @JsonProperty("ID_PROGRAMA")
    @field:JsonProperty("ID_PROGRAMA")
    val idPrograma: String?,
    /**
     * Estabelece se o aplicativo deve imprimir o bilhete
     */
    @JsonProperty("IMPRIME_BILHETE")
    @field:JsonProperty("IMPRIME_BILHETE")
    val imprimeBilhete: String?,
    /**
     * Estabelece se o app deve enviar o bilhete via WhatsApp
     */
    @JsonProperty("ENVIA_BILHETE_WHATS")
    @field:JsonProperty("ENVIA_BILHETE_WHATS")
    val enviaBilheteWhats: String?
) :
    Serializable
