/*
 * Traditional bet modes, each with a one-letter id, an input mask, an upper number bound and a
 * zero-pad format for palpites. Mask, maxNumber and palpiteFormat agree per group: four digits for
 * the Milhar pair, three for the Centena pair and two for each dezena, with qtdNums giving how
 * many such numbers one palpite holds.
 */
package com.app.revenda.data.models.enums

enum class ModalidadeTradicional: ModalidadeJogo {
    Milhar,
    MilharCombinada,
    Centena,
    CentenaCombinada,
    Dezena,
    DuplaDezenas,
    TernoDezenas;

    override val id: String
        get() = when(this){
            Milhar -> "M"
            Centena -> "C"
            MilharCombinada -> "N"
            CentenaCombinada -> "F"
            Dezena -> "Z"
            DuplaDezenas -> "D"
            TernoDezenas -> "T"
        }

    /**
     * Each # is a digit slot and dashes split the dezenas, so the group count matches qtdNums:
     * TernoDezenas has three.
     */
    val mask: String
        get() = when(this){
            Milhar, MilharCombinada -> "####"
            Centena, CentenaCombinada -> "###"
            Dezena -> "##"
            DuplaDezenas -> "##-##"
            TernoDezenas -> "##-##-##"
        }

    /**
     * The bound applies to one number, not the whole palpite, so DuplaDezenas caps each dezena at
     * 99.
     */
    val maxNumber: Int
        get() = when(this){
            Milhar, MilharCombinada -> 9999
            Centena, CentenaCombinada -> 999
            Dezena, DuplaDezenas, TernoDezenas -> 99
        }


    /**
     * Zero pattern whose length equals the digit count of maxNumber: 999 needs three digits, so 7
     * becomes 007 for Centena.
     */
    val palpiteFormat: String
        get() = when(this){
            Milhar, MilharCombinada -> "0000"
            Centena, CentenaCombinada -> "000"
            Dezena, DuplaDezenas, TernoDezenas -> "00"
        }

    override val produto get() = Produto.Tradicional

    val qtdNums: Int get() = when(this){
        DuplaDezenas -> 2
        TernoDezenas -> 3
        else -> 1
    }

    /**
     * True only for the multi-dezena modes; the single-number modes give false.
     */
    val isAllPremios: Boolean
        get() = when(this){
            Milhar, MilharCombinada, CentenaCombinada, Centena, Dezena -> false
            DuplaDezenas, TernoDezenas -> true
        }

    override fun toString(): String =
        when(this){
            Milhar -> "Milhar"
            Centena -> "Centena"
            MilharCombinada -> "Milhar Combinada"
            CentenaCombinada -> "Centena Combinada"
            Dezena -> "Dezena"
            DuplaDezenas -> "Dupla de Dezenas"
            TernoDezenas -> "Terno de Dezenas"
        }

}
