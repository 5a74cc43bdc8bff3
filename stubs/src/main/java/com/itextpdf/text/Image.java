// Stand-in for iText 5's com.itextpdf.text.Image (AGPL, not used): wraps an OpenPDF Image.
package com.itextpdf.text;

import java.io.IOException;

/**
 * Unlike iText 5's Image, this is no Rectangle; it wraps OpenPDF's.
 */
public class Image {

    final com.lowagie.text.Image image;

    private Image(com.lowagie.text.Image image) {
        this.image = image;
    }

    public static Image getInstance(byte[] imgb) throws IOException {
        return new Image(com.lowagie.text.Image.getInstance(imgb));
    }

    public float getWidth() {
        return image.getWidth();
    }

    public void scalePercent(float percent) {
        image.scalePercent(percent);
    }

    public int getAlignment() {
        return image.getAlignment();
    }

    public void setAlignment(int alignment) {
        image.setAlignment(alignment);
    }
}
