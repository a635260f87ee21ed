package com.app.revenda.ui.jogos.jogoteclado

import android.view.View

/**
 * Adapts a Kotlin lambda to View.OnClickListener, passing the clicked view through.
 */
private class JogoTecladoFragmentOnClickListener(private val function: (View) -> Unit): View.OnClickListener
{
    override fun onClick(v: View)
    {
        function(v)
    }
}
