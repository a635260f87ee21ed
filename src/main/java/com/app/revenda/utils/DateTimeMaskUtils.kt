/*
 * Masks digits typed into an EditText as "dd/dd/dddd dd:dd" and offers a check on the masked
 * text's length. On each change the watcher strips non-digits and rebuilds the text by walking the
 * mask. It then writes the text back and puts the cursor at the end. That setText fires
 * onTextChanged again; the isUpdating flag absorbs that second call and stores the digits in old.
 * Comparing the new digit count with old tells typing apart from deleting.
 */
package com.app.revenda.utils

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

object DateTimeMaskUtils {
    fun isValidDateTime(dateTime: String): Boolean {
        // Checks only the length: 16 is the full mask length. The digits themselves are not
        // checked.
        return dateTime.length>=16
    }

    object DateTimeTextWatcher {
        private val maskDateTime = "##/##/#### ##:##"
        /**
         * Method returns TextWatcher, that grants to follow entered text to the mask.
         *
         * @param editText - target edit text.
         * @return TextWatcher with applied mask, ready to use.
         */
        fun insert(editText: EditText): TextWatcher {
            return object : TextWatcher {
                override fun afterTextChanged(s: Editable) {

                }
                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

                }

                /**
                 * These fields belong to each watcher that insert returns, so each EditText keeps
                 * its own state.
                 */
                internal var isUpdating: Boolean = false
                internal var old = ""

                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                    val str = unmask(s.toString())
                    var mask: String = ""
                    if (isUpdating) {
                        old = str
                        isUpdating = false
                        return
                    }
                    var index = 0
                    for (m in maskDateTime.toCharArray()) {
                        // Separators are added while the digit count grows. While it shrinks, a
                        // separator directly after the last digit is dropped. For example,
                        // deleting from "1234" to "123" gives "12/3", not "12/3/".
                        if (m != '#' && str.length > old.length || m != '#' && str.length < old.length && str.length != index) {
                            mask += m
                            continue
                        }
                        try {
                            // Reading past the last digit throws and ends the loop, so the text
                            // stops at the last digit. Digits beyond the mask's twelve are
                            // dropped.
                            mask += str[index]
                        } catch (e: Exception) {

                            break
                        }

                        index++
                    }
                    isUpdating = true
                    editText.setText(mask)
                    editText.setSelection(mask.length)
                }
            }
        }

        /**
         * Method return unmasked string.
         *
         * @param s - string to unmask.
         * @return unmasked string.
         */
        fun unmask(s: String): String {
            // Removes every non-digit character, including the mask's own separators.
            return s.replace("[^0-9]*".toRegex(), "")
        }
    }
}
