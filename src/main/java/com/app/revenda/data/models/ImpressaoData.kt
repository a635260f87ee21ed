/*
 * Pairs ticket print data under "dados" with a "crc" string.
 */
package com.app.revenda.data.models

import com.fasterxml.jackson.annotation.JsonProperty
import java.io.Serializable

class ImpressaoData(
    @JsonProperty("dados") var dados: Impressao?,
    @JsonProperty("crc") var crc: String
) : Serializable
