/*
 * Describes one navigation entry by a numeric id plus icon and title resource ids; the companion
 * constants name the ids an entry can carry.
 */
package com.app.revenda.data.models

class NavigationItem(val id: Int, val iconRes: Int, val titleRes: Int) {

    companion object {

        /**
         * Every constant here is distinct, so one id picks out exactly one entry.
         */
        val INICIO = 1000
        val PAGAMENTO_PREMIOS = 18
        val EXTRATO = 1001
        val TRANSACOES = 1002
        val JOGAR = 10
        val REPETIR_CARRINHO = 11
        val PRE_ACERTO = 1003
        val RESUMO_DIA = 1004
        val RESULTADOS = 1005
        val EXTRATO_FITA_PRECAIXA = 1006
        val EXTRATO_BONUS = 1007
        val EXTRATO_POR_PERIODO = 19
        val BUSCA_BILHETE = 1008
        val LISTAGEM_COTACAO = 20
        val BUSCA_PRE_BILHETE = 1009
        val VENDER_CREDITO = 9
        val SAIR = 1099
    }

}
