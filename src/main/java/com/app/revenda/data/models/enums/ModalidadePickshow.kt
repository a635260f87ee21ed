/*
 * Single-constant bet mode that implements ModalidadeJogo with a fixed id, belonging to
 * Produto.Pickshow.
 */
package com.app.revenda.data.models.enums

enum class ModalidadePickshow: ModalidadeJogo {
    Pickshow;

    override val id get() = "e"

    override val produto get() = Produto.Pickshow

    override fun toString() = "Pickshow"
}
