package com.app.revenda.ui.jogos.jogoteclado

import android.content.DialogInterface

/**
 * Stateless dialog button handler that only dismisses the dialog, shared as a singleton.
 */
private object JogoTecladoFragmentShowAlert1: DialogInterface.OnClickListener
{
    override fun onClick(alertDialog: DialogInterface, which: Int)
    {
        alertDialog.dismiss()
    }
}
