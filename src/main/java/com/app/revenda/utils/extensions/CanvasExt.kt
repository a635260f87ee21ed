/*
 * Draws black text on a Canvas at integer coordinates, building a fresh Paint from the given size,
 * typeface and style on each call. Both functions do the same thing.
 */
package com.app.revenda.utils.extensions

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface

fun Canvas.drawText(
        text: String,
        x: Int = 0,
        y: Int = 0,
        textSize: Int = 14,
        typeface: Typeface = Typeface.DEFAULT_BOLD,
        style: Paint.Style = Paint.Style.FILL
                   ) {
    // y is the text baseline, so y = 0 puts most of the glyphs above the canvas.
    drawText(text, x.toFloat(), y.toFloat(), Paint().apply {
        this.color = Color.BLACK
        this.textSize = textSize.toFloat()
        this.typeface = typeface
        this.style = style
    })
}
fun Canvas.drawTextToBoleto(
        text: String,
        x: Int = 0,
        y: Int = 0,
        textSize: Int = 14,
        typeface: Typeface = Typeface.DEFAULT_BOLD,
        style: Paint.Style = Paint.Style.FILL
) {
    drawText(text, x.toFloat(), y.toFloat(), Paint().apply {
        this.color = Color.BLACK
        this.textSize = textSize.toFloat()
        this.typeface = typeface
        this.style = style
    })
}
