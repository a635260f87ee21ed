/*
 * Reformats an EditText's content as a Brazilian real amount on each change. It strips everything
 * but digits, treats those digits as cents and writes the formatted text back. The result is
 * remembered in current so the watcher skips its own echo.
 */
package com.app.revenda.utils

import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.widget.EditText
import java.lang.ref.WeakReference
import java.text.NumberFormat
import java.util.Locale

class MoneyTextWatcher(editText: EditText) : TextWatcher {
    /**
     * A weak reference keeps the watcher from holding the view alive.
     */
    private val editTextWeakReference: WeakReference<EditText> = WeakReference(editText)
    private var current: String = ""
    /**
     * Remembers a minus sign typed anywhere and puts it back right after "R$ ".
     */
    private var sinal: String = ""

    override fun beforeTextChanged(
        s: CharSequence,
        start: Int,
        count: Int,
        after: Int
    ) {
    }

    override fun onTextChanged(
        s: CharSequence,
        start: Int,
        before: Int,
        count: Int
    ) {
        try {
            if (s.indexOf("-") >= 0) {
                sinal = s.subSequence(s.indexOf("-"), s.indexOf("-") + 1).toString()
            }

            // Text shorter than the last formatted value means a deletion, which drops the
            // remembered sign.
            if (current.length > s.length) { //Codigo criado para funcionar o botão backspace
                sinal = ""
            }

            if (s.isNotEmpty() && s.toString() != current) {
                val editText = editTextWeakReference.get()
                // Removed before setText so the write does not re-enter onTextChanged; added again
                // below.
                editText?.removeTextChangedListener(this)

                // Example: "R$ 1,234" becomes "1234", which is parsed as 1234.0, divided by 100 to
                // 12.34 and shown as "R$ 12,34".
                val cleanString = s.toString().replace("""\s""".toRegex(), "").replace("""[R$,.-]""".toRegex(), "")


                // Throws on an empty result, such as text holding only "R$"; the catch then
                // re-adds the listener.
                val parsed = cleanString.toDouble()

                val formatted = NumberFormat.getCurrencyInstance(Locale("pt", "BR")).format((parsed / 100))
                current = formatted.replace("R$", "R$ ${sinal}")
                editText?.setText(current)
                editText?.setSelection(current.length)

                editText?.addTextChangedListener(this)
            }
        } catch (e: Exception) {
            Log.d("teste", e.message!!)
            editTextWeakReference.get()?.addTextChangedListener(this)
        }
    }

    override fun afterTextChanged(s: Editable) {}
}
