/*
 * Holds the answer to a prize check. Jackson maps it from upper-case JSON keys, and it is
 * Serializable so it can be put into a Bundle or Intent extra.
 */
package com.app.revenda.ui.pagamento_premios

import com.fasterxml.jackson.annotation.JsonProperty

import java.io.Serializable

/**
 * The last four fields default to null, so Kotlin callers may leave them out. The other nullable
 * fields must always be passed.
 */
class VerificaPremioResponse(
    @JsonProperty("ID_MOVIMENTO") var idMovimento: Long,
    @JsonProperty("VL_PREMIO") var valorPremio: Float,
    @JsonProperty("JA_RECEBEU") var inRecebeu: Boolean, // se true, o prêmio já foi pago
    @JsonProperty("ONDE_RECEBEU") var ondeRecebeu: String?, // nome do local onde o prêmio foi pago
    @JsonProperty("ID_RECEBIMENTO_PREMIO_REV") var idRecebimentoPremioRevendedor: Int?,
    @JsonProperty("IN_PERMITE_BAIXAR_PREMIO") var inPermiteBaixar: Boolean,
    @JsonProperty("ID_DEPOSITO_PREMIO") var idDepositoPremio: Number? = null,
    @JsonProperty("PIX_KEY") var pixChave: String? = null,
    @JsonProperty("PIX_TIPO") var pixTipo: String? = null,
    @JsonProperty("ID_AGENCIA_ORIGEM") var idAgenciaOriginal: String? = null,
) : Serializable
