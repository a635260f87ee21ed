/*
 * Holds auth data under the upper-case JSON keys shown. Annotating both parameter and field lets
 * Jackson build through the constructor and write from the fields.
 */
package com.app.revenda.data.remote

import com.fasterxml.jackson.annotation.JsonProperty
import java.io.Serializable

class AuthModel(
    @param:JsonProperty("ID") @field:JsonProperty("ID") var id: String,
    @param:JsonProperty("ID_REGIAO") @field:JsonProperty("ID_REGIAO") var idRegiao: String,
    @param:JsonProperty("TOKEN") @field:JsonProperty("TOKEN") var token: String? = null,
    @param:JsonProperty("PASS") @field:JsonProperty("PASS") var password: String? = null
) : Serializable
