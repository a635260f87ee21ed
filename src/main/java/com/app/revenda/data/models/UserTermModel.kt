/*
 * Pairs a product with its total value.
 */
package com.app.revenda.data.models

import com.app.revenda.data.models.enums.Produto

import java.io.Serializable

/**
 * Produto comes from the enums package, not the models Produto.
 */
data class UserTermModel(
    val produto: Produto,
    val valorTotal: Float
) : Serializable
