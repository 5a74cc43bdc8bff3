// Stand-in for iText 5's com.itextpdf.text.DocumentException (AGPL, not used): carries OpenPDF's DocumentException.
package com.itextpdf.text;

public class DocumentException extends Exception {

    public DocumentException(Exception ex) {
        super(ex);
    }
}
