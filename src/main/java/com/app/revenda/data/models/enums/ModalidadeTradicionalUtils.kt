package com.app.revenda.data.models.enums

class ModalidadeTradicionalUtils {
    companion object {
        // (Tradicional - Milhar): Gera todos os arranjos distintos de 4 posicoes do palpite (cada posicao usada uma vez)
        fun combineMilhar(palpite: String): List<String> {
            val list: MutableList<String> = ArrayList()
            val string = palpite.toCharArray()
            for ((index1, letter1) in string.withIndex()) {
                for ((index2, letter2) in string.withIndex()) {
                    if (index2 != index1) {
                        for ((index3, letter3) in string.withIndex()) {
                            if (index3 != index1 && index3 != index2) {
                                for ((index4, letter4) in string.withIndex()) {
                                    if (index4 != index2 && index4 != index1 && index4 != index3) {
                                        list.add("" + letter1 + letter2 + letter3 + letter4)
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return list.distinct()
        }

        // (Tradicional - Centena): Gera todos os arranjos distintos de 3 posicoes do palpite (cada posicao usada uma vez)
        fun combineCentena(palpite: String): List<String> {
            val list: MutableList<String> = ArrayList()
            val string = palpite.toCharArray()
            for ((index1, letter1) in string.withIndex()) {
                for ((index2, letter2) in string.withIndex()) {
                    if (index2 != index1) {
                        for ((index3, letter3) in string.withIndex()) {
                            if (index3 != index1 && index3 != index2) {
                                list.add("" + letter1 + letter2 + letter3)
                            }
                        }
                    }
                }
            }
            return list.distinct()
        }

        //(Auxiliar): Calculo de arranjo
        //(Para calcular a qtd de arranjos de uma string, mandar o tamanho da string e o tamanho do arranjo)
        //Ex.: Este exemplo calcula a qtd de arranjos que a string "1234" pode produzir para o arranjo de numeros "3"
        // Resultado: 24
        //Ex.: qtdArranjoSimples(4,3) = 24
        fun qtdArranjoSimples(numero: Int, tamanhoArranjo: Int): Int {
            return fatorial(numero) / fatorial(numero - tamanhoArranjo)
        }

        /**
         * A negative numero never reaches 0 and recurses until StackOverflowError. From 13 upward
         * the Int result overflows, so keep numero <= 12.
         */
        fun fatorial(numero: Int): Int {
            return if (numero == 0) 1 else numero * fatorial(numero - 1)
        }
    }
}
