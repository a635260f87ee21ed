/*
 * Checks a phone number by its length, and masks an EditText with a phone pattern as the user
 * types.
 */
package com.app.revenda.utils

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

object CellPhoneUtils {

    fun isValidCellPhone(cellNumber: String): Boolean{
        // Counts characters only and does not check whether they are digits.
        return cellNumber.length == 13
    }

    object CellPhoneTextWatcher {
        private var maskCellPhone = "(##) #####-####"
        /**
         * Returns the watcher without registering it, so the caller must add it to editText.
         */
        fun insert(editText: EditText, maskFormat: String = maskCellPhone): TextWatcher {
            return object : TextWatcher {
                internal var isUpdating: Boolean = false
                internal var old = ""


                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

                }

                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                    val str = unmask(s.toString())

                    // setText below fires this callback again; that pass only records the digits
                    // in old.
                    if(isUpdating){
                        old = str
                        isUpdating = false
                        return
                    }

                    var i = 0
                    var mascara = ""

                    for (m in maskFormat) {
                        // Copies a literal mask character when digits were added, or when deleting
                        // unless all digits so far are used. Typing "1" into an empty field gives
                        // "(", then "1", then the index runs past the end, so the result is "(1".
                        if (m != '#' && str.length > old.length || m != '#' && str.length < old.length && str.length != i) {
                            mascara += m
                        } else {
                            // Reading past the last digit throws, which stops the loop.
                            try {
                                mascara += str[i]
                                i++
                            } catch (e: Exception) {
                                break
                            }

                        }
                    }

                    isUpdating = true
                    editText.setText(mascara)
                    editText.setSelection(mascara.length)
                }

                override fun afterTextChanged(s: Editable) {

                }
            }
        }

        fun unmask(s: String): String {
            return s.replace("[^0-9]*".toRegex(), "") //Remove tudo o que não é dígito
        }
    }
}
