package com.zennetia.android.sdk.octus.ocr;

/**
 * What one page (side) of a document is scanned for. pageCount is the number of sides the
 * document has (1 or 2); the flags say whether this page carries an MRZ, text read by OCR, a
 * face photo, or a barcode/QR code.
 */
public class ScanPage {
    /**
     * Not checked here; any int is stored as given.
     */
    public final int pageCount;
    public final boolean mrzPage;
    public final boolean textPage;
    public final boolean facePage;
    public final boolean barcodePage;

    public ScanPage(int pageCount, boolean mrzPage, boolean textPage, boolean facePage) {
        // A page built without the barcode flag never scans for a barcode.
        this(pageCount, mrzPage, textPage, facePage, false);
    }

    public ScanPage(int pageCount, boolean mrzPage, boolean textPage, boolean facePage, boolean barcodePage) {
        this.pageCount = pageCount;
        this.mrzPage = mrzPage;
        this.textPage = textPage;
        this.facePage = facePage;
        this.barcodePage = barcodePage;
    }
}
