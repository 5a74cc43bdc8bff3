// Stand-in for iText 5's com.itextpdf.text.Document (AGPL, not used): an OpenPDF Document that also takes this package's Image.
package com.itextpdf.text;

import com.lowagie.text.Rectangle;

public class Document extends com.lowagie.text.Document {

    public Document(Rectangle pageSize) {
        super(pageSize);
    }

    public boolean add(Image image) {
        return super.add(image.image);
    }
}
