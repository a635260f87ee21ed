/*
 * Wraps the list of Jogo objects found under the JSON key BILHETE.
 */
package com.app.revenda.data.models

import com.fasterxml.jackson.annotation.JsonProperty
import java.io.Serializable

class BuscaBilhete(
    @JsonProperty("BILHETE")
    var bilhetes: List<Jogo>
) : Serializable
