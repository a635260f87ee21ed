/*
 * Jackson-mapped Pix reply holding an id and its pixCod string.
 */
package com.app.revenda.data.models

import com.fasterxml.jackson.annotation.JsonProperty

class PixModel (
    @JsonProperty("id") var id: String,
    @JsonProperty("pixCod") var pixCod: String
)
