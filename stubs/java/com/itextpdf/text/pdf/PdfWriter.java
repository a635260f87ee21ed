// Stand-in for iText 5's com.itextpdf.text.pdf.PdfWriter; the work is OpenPDF's (com.lowagie.text.pdf.PdfWriter).
package com.itextpdf.text.pdf;

import com.lowagie.text.DocumentException;

import java.io.OutputStream;

public final class PdfWriter {

    private PdfWriter() {
    }

    /**
     * Makes the document write itself as PDF to the stream once it is opened.
     */
    public static com.lowagie.text.pdf.PdfWriter getInstance(com.lowagie.text.Document document, OutputStream os)
            throws DocumentException {
        return com.lowagie.text.pdf.PdfWriter.getInstance(document, os);
    }
}
