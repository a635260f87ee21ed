// Stand-in for iText 5's com.itextpdf.text.Image; the work is OpenPDF's (com.lowagie.text.Image).
package com.itextpdf.text;

import com.lowagie.text.BadElementException;

import java.io.IOException;

public class Image extends com.lowagie.text.Image {

    private Image(com.lowagie.text.Image image) {
        super(image);
    }

    /**
     * Reads the image file (JPEG, PNG, GIF, BMP, TIFF, ...) at the given path or URL.
     */
    public static Image getInstance(String filename) throws BadElementException, IOException {
        return new Image(com.lowagie.text.Image.getInstance(filename));
    }
}
