/*
 * Pairs a menu id with icon and title resource ids, and numbers the menu options from 1 to 11.
 */
package com.app.revenda.ui.main

class NavigationItemLixo(val id: Int, val iconRes: Int, val titleRes: Int) {

    companion object {
        val INICIO = 1
        val BILHETE_TRADICIONAL = 2
        val SUPER_25 = 3
        val VENDER_CREDITO = 4
        val EXTRATO = 5
        val PAGAMENTO_PREMIOS = 6
        val TRANSACOES = 7
        val PRE_ACERTO = 8
        val RESUMO_DIA = 9
        val RESULTADOS = 10
        val SAIR = 11
    }
}
