/*
 * Renders a list of print lines into a ticket bitmap and sends it to a printer. buildTicket walks
 * lines in order and feeds a TicketBuilder with images, separator lines or styled text. getAlign
 * and getTypeFace turn each Linha's string fields into builder values. print then builds the
 * bitmap, prints it, and on some builds also saves a PNG copy.
 */
package com.app.revenda.data.models

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Typeface
import android.os.Build
import com.app.revenda.TicketBuilder
import com.app.revenda.TicketItemAlign
import com.app.revenda.printer.Printer
import com.app.revenda.utils.CustomImageHelper
import com.app.revenda.utils.bitmapFrom
import com.fasterxml.jackson.annotation.JsonProperty
import java.io.FileOutputStream
import java.io.IOException
import java.io.Serializable
import java.util.Locale
import kotlin.math.roundToInt

class Impressao(
    @JsonProperty("lines") var lines: List<Linha>?
) : Serializable {


    /**
     * Each Linha yields exactly one item, where img wins over line and line wins over text. An
     * empty text item is always emitted first.
     */
    fun buildTicket(context: Context): TicketBuilder {
        val ticketBuilder = TicketBuilder()

        ticketBuilder.text("")
        lines?.forEach { linha ->
            linha.img.let {
                if (it != null) {
                    // A stored ic_impressao.png is used for every image line, whatever name img
                    // holds, and the drawable named by img is only the fallback.
                    var bitmap = CustomImageHelper(context).getBitmap("ic_impressao.png")

                    if (bitmap == null) {
                        val img = bitmapFrom(
                            context,
                            context.resources.getIdentifier(
                                linha.img ?: "logo",
                                "drawable",
                                context.packageName
                            ),
                        )

                        // Fallback drawables are shrunk to 20% per side and rounded, so 500x300
                        // becomes 100x60.
                        bitmap = Bitmap.createScaledBitmap(
                            img,
                            (img.width * 0.2).roundToInt(),
                            (img.height * 0.2).roundToInt(),
                            false
                        )
                    }

                    ticketBuilder.image(
                        bitmap!!
                    )
                } else {
                    // Any non-null line value, even false, draws a separator.
                    if (linha.line != null) {
                        ticketBuilder.line()
                    } else {
                        // Missing fields fall back to the text "Erro", the default typeface, left
                        // alignment, size 24, line breaking on, not a label, and a space as the
                        // break character.
                        ticketBuilder.text(
                            linha.text ?: "Erro",
                            getTypeFace(linha.fontType ?: ""),
                            getAlign(linha.align ?: ""),
                            linha.fontSize ?: 24f,
                            linha.breakLine ?: true,
                            linha.isLabel ?: false,
                            linha.breakLineCharacter ?: " "
                        )
                    }
                }
            }
        }
        return ticketBuilder
    }

    /**
     * Matching ignores case, and unknown or empty values give Left.
     */
    fun getAlign(value: String): TicketItemAlign {
        return when (value.lowercase(Locale.getDefault())) {
            "left" -> TicketItemAlign.Left
            "center" -> TicketItemAlign.Center
            "right" -> TicketItemAlign.Right
            else -> TicketItemAlign.Left
        }
    }

    /**
     * Matching is case-sensitive, so "Bold" falls through to Typeface.DEFAULT.
     */
    fun getTypeFace(value: String): Typeface {
        return when (value) {
            "mono" -> Typeface.MONOSPACE
            "serif" -> Typeface.SERIF
            "sans" -> Typeface.SANS_SERIF
            "bold" -> Typeface.DEFAULT_BOLD
            "mono_bold" -> Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
            else -> Typeface.DEFAULT
        }
    }

    fun print(context: Context, printer: Printer) {
        with(buildTicket(context)) {
            // A null bitmap skips both printing and saving.
            val result: Bitmap? = build()
            var out: FileOutputStream? = null

            if (result != null) {
                printer.printImage(result)

                val fingerprint = Build.FINGERPRINT
                // The ticket is also written as a full-quality PNG to /sdcard/impressao.png only
                // when the device fingerprint contains "generic". Write errors are only logged,
                // and the stream is closed in finally.
                if (fingerprint.contains("generic")) {
                    try {
                        out = FileOutputStream("/sdcard/impressao.png")
                        result.compress(Bitmap.CompressFormat.PNG, 100, out)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    } finally {
                        try {
                            out?.close()
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }
                    }
                }
            }
        }
    }
}
