package com.app.revenda

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.util.Log

import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.itextpdf.text.pdf.BarcodePDF417

import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

import net.glxn.qrgen.android.QRCode

class TicketBuilder {
    private var printFragments: MutableList<TicketItem>
    var image: Bitmap
    private var canvas: Canvas

    init {
        image = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_4444)
        printFragments = mutableListOf()
        canvas = Canvas(image)
    }

    /**
     * Gera uma imagem por parte dos ticketItems
     * @param width Largura da imagem
     * @param footerSpacing  Espaçamento inferior dos itens
     * @return Bitmap da imagem para impressão
     */

    fun build(width: Int = 381, verticalSpacing: Int = 0, horizontalSpacing: Int = 0, footerSpacing: Int = 180): Bitmap {
        var heightSumToItems = 0
        for (item in printFragments) {
            heightSumToItems += item.height.toInt() + verticalSpacing + footerSpacing
        }

        image = Bitmap.createBitmap(width, heightSumToItems + 60 + 5000, Bitmap.Config.ARGB_4444)
        image.eraseColor(Color.WHITE)
        canvas = Canvas(image)

        var posY = 0
        var posX = 0
        var index = 0
        for (it in printFragments) {
            when (it.align) {
                TicketItemAlign.Center -> {
                    posX = floor((width - it.width) / 2).toInt()
                    posY += printFragments[max(0, index - 1)].height.toInt() + verticalSpacing
                }
                TicketItemAlign.Left -> {
                    posX = if (!printFragments[max(0, index-1)].dropLine) {
                        posX + printFragments[max(0, index-1)].width.toInt() + horizontalSpacing
                    } else {
                        0
                    }

                    if (index > 0 && printFragments[max(0, index-1)].dropLine) {
                        posY += printFragments[max(0, index - 1)].height.toInt() + verticalSpacing
                    }
                }
                TicketItemAlign.Right -> {
                    posX = width - it.width.toInt()
                    if (index > 0 && printFragments[max(0, index-1)].dropLine) {
                        posY += printFragments[max(0, index - 1)].height.toInt() + verticalSpacing
                    }
                }
            }
            val widthToBreakLine = if ((it as? TicketItemText)?.isLabelToAValue == true) {
                width - printFragments[min(printFragments.size - 1, index + 1)].width
            } else {
                width.toDouble()
            }
            if (it is TicketItemText) {
                if (posX + it.width > ceil(widthToBreakLine).toInt()) {
                    if (!it.str.startsWith("------")) {
                        posY = breakTextLines(
                            it,
                            posX,
                            posY,
                            width,
                            verticalSpacing,
                            printFragments[min(printFragments.size - 1, index + 1)]
                        )
                    } else {
                        canvas.drawText(it.str, posX.toFloat(), (posY + 30).toFloat(), it.paint)
                    }
                } else {
                    canvas.drawText(it.str, posX.toFloat(), (posY + 30).toFloat(), it.paint)
                }
            } else if (it is TicketItemImage) {
                canvas.drawBitmap(it.image, posX.toFloat(), posY.toFloat(), Paint())
            }

            expandBitmap(posY)
            index++
        }
        Log.d("Imagem", "height:" + image.height + " " + posY)
        image.setHeight(posY + footerSpacing)
        printFragments = mutableListOf()
        return image
    }

    /**
     * Desenha texto de acordo com a posição vertical e a altura da fonte
     * @param str Texto
     * @param align Posicionamento do texto
     * @param fontSize Tamanho da fonte
     * @param isLabel Indica se o texto é uma etiqueta pra um valor
     * @return Próprio TicketBuilder
     */

    fun text(
        str: String,
        typeface: Typeface = Typeface.DEFAULT,
        align: TicketItemAlign = TicketItemAlign.Left,
        fontSize: Float = 25f,
        dropLine: Boolean = true,
        isLabel: Boolean = false,
        breakLineCharacter: String = " "
    ): TicketBuilder {
        val textListByLineBreak = str.split("\n")

        for (str in textListByLineBreak) {
            val paint = Paint()

            paint.typeface = typeface
            paint.textSize = fontSize
            val alturaLinha = ceil(paint.descent().toDouble() - paint.ascent())
            val width = ceil(paint.measureText(str)).toDouble()
            printFragments.add(TicketItemText(alturaLinha, width, align, str, dropLine, paint, isLabel, breakLineCharacter))
        }
        return this
    }

    /**
     * Muda o tamanho da Bitmap em caso x fragmentos do ticket ultrapasse o tamanho estimado
     * @param targetPosY Coordenada Y de queda do fragmento
     */

    fun expandBitmap(targetPosY: Int) {
        if (targetPosY < image.height - 1000) {
            return
        }

        try {
            val largura = image.width
            val novaImageBitmap = Bitmap.createBitmap(largura, image.height + 5000, Bitmap.Config.ARGB_4444)
            novaImageBitmap.eraseColor(Color.WHITE)
            val novaCanvas = Canvas(novaImageBitmap)
            novaCanvas.drawBitmap(image, 0f, 0f, Paint())
            canvas = novaCanvas
            image = novaImageBitmap
        } catch (e: Exception) {
            Log.d("Image", e.message.toString())
        }
    }

    /**
     * Quebra as linhas de um texto em caso de texto ultrapasse a largura do ticket
     * @param ticketText Texto do fragmento
     * @param posX Coordenada X de queda do fragmento
     * @param posY Coordenada Y de queda do fragmento
     * @param largura Largura do ticket
     * @param verticalSpacing Espaçamento vertical do ticket a ser impresso
     * @param nextItem Informações do próximo item
     * @return Nova coordenada vertical
     */

    private fun breakTextLines(ticketText: TicketItemText, posX: Int, posY: Int, largura: Int, verticalSpacing: Int, nextItem: TicketItem): Int {
        var largura = largura
        try {
            if (ticketText.isLabelToAValue) {
                largura = ceil(largura - nextItem.width).toInt()
            }
            val charWidth = ceil(ticketText.width / ticketText.str.length)
            val charsThatFit = max(0, ((largura - posX) / charWidth).toInt())
            var tempStr = ticketText.str.substring(0, charsThatFit)
            var cutLine = charsThatFit - sizeCharacterBreakLine(tempStr, ticketText.breakCharacter)
            canvas.drawText(
                trimString(ticketText.str.substring(0, cutLine)),
                posX.toFloat(),
                (posY + 30).toFloat(),
                ticketText.paint
            )
            tempStr = trimString(ticketText.str.substring(cutLine, ticketText.str.length))
            var newPosY = posY
            while (tempStr.isNotEmpty()) {
                newPosY += ticketText.height.toInt()
                if (tempStr.length < largura / charWidth) {
                    cutLine = tempStr.length
                } else {
                    cutLine = (largura / charWidth).toInt()

                    cutLine -= sizeCharacterBreakLine(tempStr.substring(0, cutLine), ticketText.breakCharacter)
                }
                canvas.drawText(trimString(tempStr.substring(0, cutLine)), 0f, (newPosY + 30).toFloat(), ticketText.paint)
                tempStr = trimString(tempStr.substring(cutLine, tempStr.length))
                expandBitmap(newPosY)
            }
            return newPosY
        } catch (e: Exception) {
            Log.d("TicketBuilder", ticketText.str + "\n" + e.message)
            return posY
        }
    }

    /**
     * Metódo base para quebra de linha, quebra baseado na presença do caractere
     * @param text texto a ser quebrado
     * @param breakCharacter caractere a ser utilizado de base para onde ocorrerá a quebra
     * @return valor de posição
     */

    private fun sizeCharacterBreakLine(text: String, breakCharacter: String): Int {
        var posChar = text.lastIndexOf(breakCharacter)
        if (posChar == -1) {
            posChar = if (text.lastIndexOf(".") == -1) text.length else text.lastIndexOf(".") + 1
        } else {
            posChar++
        }
        return text.length - posChar
    }

    /**
     * Aplica trim à string com um conjunto vazio de caracteres
     * @return String resultante
     */

    private fun trimString(str: String): String {
        return str.trim(*charArrayOf()).trim(*charArrayOf()).trim(*charArrayOf()).trim(*charArrayOf())
    }

    /**
     * Adiciona uma imagem ao ticket
     * @param img Imagem
     * @param align Posicionamento da imagem
     * @param dropLine Indica se há quebra de linha após a imagem
     * @return Próprio TicketBuilder
     */

    fun image(img: Bitmap, align: TicketItemAlign = TicketItemAlign.Center, dropLine: Boolean = true): TicketBuilder {
        printFragments.add(TicketItemImage(img, img.height.toDouble(), img.width.toDouble(), align, dropLine))
        return this
    }

    /**
     * Desenha o QRCode
     * @param width Largura do QRCode
     * @param height Altura do QRCode
     * @return Próprio TicketBuilder
     */

    fun qrCode(str: String, width: Int = 250, height: Int = 250): TicketBuilder {
        val qrCode = QRCode.from(str).withSize(width, height).withErrorCorrection(ErrorCorrectionLevel.Q).bitmap()

        image(qrCode)
        return this
    }

    /**
     * Cria um BarcodePDF417 sem adicioná-lo ao ticket
     *
     * @param width Largura do Barcode
     * @param height Altura do Barcode
     * @return Próprio TicketBuilder
     */

    fun barCode(str: String, width: Int = 250, height: Int = 250): TicketBuilder {
        BarcodePDF417()

        return this
    }

    /**
     * Quebra determinada linhas
     * @return Próprio TicketBuilder
     */

    fun dropLine(n: Int): TicketBuilder {
        if (n < 0) return this

        for (i in 1..n) {
            text("")
        }

        return this
    }

    /**
     * Desenha uma linha de divisão
     * @return Próprio TicketBuilder
     */

    fun line(): TicketBuilder {
        return text("----------------------------------------------",  Typeface.DEFAULT,TicketItemAlign.Left,32f)
    }
}
