/*
 * Jackson-mapped Pix status reply holding a status text and a valor.
 */
package com.app.revenda.data.models

import com.fasterxml.jackson.annotation.JsonProperty

class PixStatus(
    @JsonProperty("status") var status: String,
    @JsonProperty("valor") var valor: Double
)
