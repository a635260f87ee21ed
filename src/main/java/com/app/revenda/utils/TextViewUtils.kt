/*
 * Reflows a TextView's text into lines that fit its measured width. breakLineOnTextViewCreated
 * waits for a global layout pass and counts how many characters fit on one line by measuring with
 * the view's paint. It passes that count to wrapString, which cuts the text at dashes or a chosen
 * break character and joins the pieces with newlines.
 */
package com.app.revenda.utils

import android.util.Log
import android.view.ViewTreeObserver
import android.widget.TextView

class TextViewUtils {

    companion object {
        // Quebra o texto em linhas de acordo com a largura medida do TextView.
        fun breakLineOnTextViewCreated(textView: TextView, breakLineCharacter: Char = '.'){
            textView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    try {
                        // Text that already contains a newline is left as it is, and the listener
                        // stays registered, so the check runs again on later layouts.
                        if (!textView.text.contains("\n")) {
                            val width = textView.measuredWidth
                            // The listener is removed before the text is set, so the relayout that
                            // the new text causes does not wrap it again.
                            textView.viewTreeObserver.removeOnGlobalLayoutListener(this)


                            val paint = textView.paint
                            var len = 1
                            // Stops at the first prefix whose width is not below the view width,
                            // or at the full text, so len can be one character over what fits.
                            while (paint.measureText(textView.text, 0, len) < width && len < textView.text.toString().length) {
                                len++
                            }

                            val newText: String
                            // Lines longer than 20 characters get a margin of two characters.
                            if(len > 20)
                                newText = wrapString(textView.text.toString(), len - 2, breakLineCharacter)
                            else
                                newText = wrapString(textView.text.toString(), len, breakLineCharacter)

                            textView.text = newText
                        }
                    } catch (ex: Exception) {
                        // Logs the cause's message, or "ND" when the exception has no cause.
                        Log.d("TextViewUtils", ex.cause?.message ?: "ND")
                    }
                }
            })
        }

        /**
         * Breaks each window of charWrap characters at its last '-' or break character. That
         * character is dropped. "ab.cd.ef" with 4 and '.' gives "ab\ncd\nef". A window with
         * neither is broken at its end.
         */
        fun wrapString(string: String, charWrap: Int, breakLineCharacter: Char): String
        {
            // A string no longer than charWrap is returned unchanged.
            if ((string.length) > charWrap)
            {
                var start = 0
                var end = charWrap
                var result = ""
                while(true) {
                    val window = string.substring(start, end)
                    var last: Char
                    val lastIndexDash = window.lastIndexOf('-')
                    val lastIndexBreakCharacter = window.lastIndexOf(breakLineCharacter)
                    // Picks whichever of the dash and the break character comes later in the
                    // window; when both are absent, the break character is chosen and not found.
                    if(lastIndexDash > lastIndexBreakCharacter) {
                        last = '-'
                    } else{
                        last = breakLineCharacter
                    }
                    // With no separator, the cut falls at the end of the window.
                    val splitIndex = window.lastIndexOf(last).takeIf { it >= 0 } ?: window.length
                    result += string.substring(start,start + splitIndex).trim(' ')
                    result += "\n"
                    // Skips the separator character; with no separator, it advances by the whole
                    // window.
                    start += minOf(splitIndex + 1, window.length)
                    end = start + charWrap
                    if (end > string.length)
                    {
                        end = string.length
                    }
                    // The loop stops once the next window would reach the end of the string:
                    // "abcdefghij" with 4 gives "abcd\nefgh\n" and leaves "ij" for the tail.
                    if (end >= string.length)
                    {
                        break
                    }
                }
                // Trims dashes, the break character and spaces from both ends.
                return result + string.substring(start).trim { it <= ' ' || it == '-' || it == breakLineCharacter }
            }
            return string
        }
    }

}
