/*
 * super25 bet modes, each with a one-letter id and all tied to Produto.super25; isAllPremios is
 * true only for Dupla and Terno.
 */
package com.app.revenda.data.models.enums

enum class Modalidadesuper25: ModalidadeJogo {
    Simples,
    Dupla,
    Terno;

    override val id: String
        get() = when(this){
            Simples -> "A"
            Dupla -> "B"
            Terno -> "V"
        }

    override val produto: Produto
        get() = Produto.super25

    val isAllPremios: Boolean
        get() = when(this){
            Simples -> false
            Dupla, Terno -> true
        }

    override fun toString(): String =
        when(this){
            Simples -> "Simples"
            Dupla -> "Dupla"
            Terno -> "Terno"
        }

}
