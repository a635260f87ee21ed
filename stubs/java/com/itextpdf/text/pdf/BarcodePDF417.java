// Stand-in for iText 5's com.itextpdf.text.pdf.BarcodePDF417; the work is OpenPDF's (com.lowagie.text.pdf.BarcodePDF417).
package com.itextpdf.text.pdf;

public class BarcodePDF417 extends com.lowagie.text.pdf.BarcodePDF417 {
}
