// Stand-in for Anko's (org.jetbrains.anko, anko-commons) toast helper: only the form the app calls.
package org.jetbrains.anko

import android.content.Context
import android.widget.Toast

/**
 * Shows [message] as a short toast. Callers run it on the main thread.
 */
fun Context.toast(message: CharSequence): Toast =
    Toast.makeText(this, message, Toast.LENGTH_SHORT).apply { show() }
