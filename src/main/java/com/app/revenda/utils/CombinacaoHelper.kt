package com.app.revenda.utils

class CombinacaoHelper {
    companion object {
        fun fatorial(numero: Int): Int {
            return if (numero < 2) {
                1
            } else {
                numero * fatorial(numero - 1)
            }
        }

        fun arranjoSimples(numero: Int, tamanhoArranjo: Int): Int {
            if (numero < tamanhoArranjo) return 0
            return fatorial(numero) / fatorial(numero - tamanhoArranjo)
        }

        fun combinacao(tamanhoPalpite: Int, tamanhoArranjo: Int): Int {
            var fPalpite = 1L
            for (n in tamanhoPalpite downTo 1)
                fPalpite *= n

            var fTamanhoArranjo = 1L
            for (n in tamanhoArranjo downTo 1)
                fTamanhoArranjo *= n

            var fPalpiteTamArranj = 1L
            for (n in tamanhoPalpite - tamanhoArranjo downTo 1)
                fPalpiteTamArranj *= n

            return (fPalpite / (fTamanhoArranjo * fPalpiteTamArranj)).toInt()
        }

        fun combinacaoSimples(
            numero: Int,
            tamanhoArranjo: Int
        ): Int {
            if (numero < tamanhoArranjo) return 0
            return fatorial(numero) / (fatorial(tamanhoArranjo) * fatorial(numero - tamanhoArranjo))
        }

        fun inversoes(palpite: String, tamanhoArranjo: Int): Int {

            //Proteção para apenas arranjos (2, 3 e 4)
            var len = tamanhoArranjo

            when (len) {
                2 -> len = 2
                3 -> len = 3
                4 -> len = 4
                else -> return 0
            }

            //Array para a conversão do número de cada posição para a quantidade total no palpite
            val numbers = IntArray(50)
            //Arrays para gerar a quantidade de repetições para cada tipo de arranjo
            val pairs = IntArray(50)
            val triples = IntArray(50)
            val quadruples = IntArray(50)

            palpite.forEach { n -> numbers[n.toInt() - 0x30]++ }

            /*
                * Itera no array de quantidade para montar o array de quantidades de pares, triplas e quadras gerado do palpite
                * Os index são pegos do tamanho delas através da quantidade presente no numbers
             */

            val distinctsNum = numbers
                .map {
                    //Gera as quantidades dos dados nos arrays
                    if (it > 0) { // número presente no palpite
                        pairs[if (it <= 2) it else 2]++
                        triples[if (it <= 3) it else 3]++
                        quadruples[if (it <= 4) it else 4]++
                        1
                    } else { // número ausente do palpite
                        0
                    }
                }.count { it > 0 }//Total de números distintos

            return when (len) {
                2 -> {
                    (
                            arranjoSimples(distinctsNum, 2) +
                                    pairs[2]
                            )
                }
                3 -> {
                    (
                            arranjoSimples(distinctsNum, 3) +
                                    triples[3] +
                                    (distinctsNum - 1) * 3 * (triples[3] + triples[2])
                            )
                }
                4 -> {
                    (
                            arranjoSimples(distinctsNum, 4) +
                                    quadruples[4] +
                                    (distinctsNum - 1) * 4 * (quadruples[4] + quadruples[3]) +
                                    combinacaoSimples(
                                        quadruples[4] + quadruples[3] + quadruples[2],
                                        2
                                    ) * 6 +
                                    combinacaoSimples(distinctsNum - 1, 2) * 12 * (quadruples[4] + quadruples[3] + quadruples[2])
                            )
                }
                else -> 0
            }
        }

        fun combinacaoComRepeticao(
            palpite: String,
            tamanhoArranjo: Int
        ): Int {
            val s = palpite.toCharArray()
            return Math.pow(s.distinct().size.toDouble(), tamanhoArranjo.toDouble()).toInt()
        }

        fun repeticao(palpite: String) {
        }
    }
}
