/*
 * Shared contract for bet-mode enums: a code id and its owning Produto.
 */
package com.app.revenda.data.models.enums

interface ModalidadeJogo {
    val id: String
    val produto: Produto
}
