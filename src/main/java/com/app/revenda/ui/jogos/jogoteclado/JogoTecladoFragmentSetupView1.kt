package com.app.revenda.ui.jogos.jogoteclado

import com.app.revenda.data.models.Loteria

/**
 * Maps a Loteria to its dsLoteria description string.
 */
private object JogoTecladoFragmentSetupView1: Function1<Loteria,String>
{
    override fun invoke(p1: Loteria)= p1.dsLoteria
}
