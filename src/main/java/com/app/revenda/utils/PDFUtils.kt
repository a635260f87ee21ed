/*
 * Writes one image as a single-page PDF next to the source file, using the same base name with
 * .pdf, and returns that path.
 */
package com.app.revenda.utils

import com.itextpdf.text.Document
import com.itextpdf.text.Image
import com.itextpdf.text.Rectangle
import com.itextpdf.text.pdf.PdfWriter
import java.io.FileOutputStream

class PDFUtils {
	companion object {
		fun imageToPDF(filePath: String): String {
			val image = Image.getInstance(filePath)
			// The page is 20 points larger than the image on each axis, leaving a 10-point border:
			// a 400x300 image gives a 420x320 page.
			val document = Document(Rectangle(image.width + 20f, image.height + 20f, 0f, 0f), 5f, 5f, 5f, 5f)
			val directory = filePath.substringBeforeLast("/")
			// Only the last extension is cut, so "a.b.jpg" yields "a.b".
			val filename = filePath.substringAfterLast("/").substringBeforeLast(".")
			PdfWriter.getInstance(document, FileOutputStream("$directory/$filename.pdf"))
			document.open()
			document.newPage()
			image.setAbsolutePosition(10f, 10f)
			image.scaleToFit(image.width, image.height)
			document.add(image)
			document.close()
			
			return "$directory/$filename.pdf"
		}
	}
}
