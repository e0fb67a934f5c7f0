package com.zennetia.android.sdk.octus.ocr;

import android.animation.Animator;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.YuvImage;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.FaceDetector;
import com.google.android.gms.vision.text.Text;
import com.google.android.gms.vision.text.TextBlock;
import com.google.android.gms.vision.text.TextRecognizer;
import com.googlecode.tesseract.android.TessBaseAPI;
import com.innovatrics.mrz.MrzParser;
import com.innovatrics.mrz.MrzRecord;
import com.zennetia.android.sdk.scanid.R;
import com.zennetia.android.sdk.scanid.activities.IDScannerActivity;
import com.zennetia.android.sdk.scanid.response.OctusResult;
import com.zennetia.android.sdk.scanid.util.Country;
import com.zennetia.android.sdk.scanid.util.Document;
import com.zennetia.android.sdk.scanid.util.Utility;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The scan engine. It receives the camera's frames, runs the recogniser the current page needs
 * (Play services text, barcode and face detectors, or Tesseract for MRZ and cheque pages) and
 * hands the text or barcode value to the parser for the document, country, sub-type and page.
 * The parsers call back into it to end a page; it then moves the Activity to the next page or to
 * the end of the scan.
 */
public class IdScanDetector extends Detector<Object> implements ResultCallback {
    /**
     * While true, camera frames are skipped. A finished page sets it; the Activity clears it
     * once the preview runs and again after each page flip.
     */
    public static boolean frameBusy = true;
    public IDScannerActivity activity;
    public OctusResult result = new OctusResult();
    public FaceDetector faceDetector;
    public BarcodeDetector barcodeDetector;
    public TextRecognizer textRecognizer;
    /**
     * Tesseract, for MRZ pages ("ocrbnew") and the cheque's code line ("mcr"); created on the
     * first such frame from the trained data the Activity copies out.
     */
    public TessBaseAPI ocrEngine;
    public String maskRequired;
    public int addressMisses;
    public boolean addressOnLeft;
    public boolean faceCaptured;
    public boolean faceMatched;
    public boolean textMatched;
    public boolean watermarkApplied;
    public boolean faceStored;
    public boolean employerRead;
    public boolean employeeRead;
    public boolean panRead;
    public boolean assessmentYearRead;
    public boolean amountRead;
    public int scoredFrames;
    public int similaritySum;
    public int dateOfBirthRetries;
    public boolean mrzCompleted;
    public Bitmap mrzIdImage;
    /**
     * The Activity's scan bar animation, handed over when it starts; MrzResultParser ends it.
     */
    public Animator scanAnimator;

    /**
     * Shape "12345/12-34": five digits, a slash, then two pairs of digits joined by a hyphen.
     */
    private static final Pattern KARNATAKA_NUMBER = Pattern.compile("\\b[0-9]{5}/[0-9]{2}-[0-9]{2}\\b");
    /**
     * Shape "AB12 1234 1234567".
     */
    private static final Pattern DASH_LAYOUT_NUMBER = Pattern.compile("\\b[A-Z]{2}[0-9]{2} [0-9]{4} [0-9]{7}\\b");
    /**
     * Shape "A/BC123/123456/1234".
     */
    private static final Pattern SLASH_LAYOUT_NUMBER = Pattern.compile("\\b[A-Z]/[A-Z]{2}\\d{3}/\\d{6}/\\d{4}\\b");
    /**
     * Shape "AB12 12345678901", the same number DashDateLicenceParser reads.
     */
    private static final Pattern SMART_CARD_NUMBER = Pattern.compile("\\b[A-Z]{2}[0-9]{2} [0-9]{11}\\b");
    private static final Pattern DASH_DATE = Pattern.compile("\\d{2}-\\d{2}-\\d{4}");
    /**
     * Shape "12ABCDE1234F1Z5": two digits, five letters, four digits, a letter, a digit 1-9 or a
     * letter, a literal Z, then a digit or letter.
     */
    private static final Pattern GSTIN = Pattern.compile("\\b\\d{2}[A-Z]{5}\\d{4}[A-Z][1-9A-Z]Z[0-9A-Z]\\b");
    private static final Pattern AADHAAR_NUMBER = Pattern.compile("\\d{4} \\d{4} \\d{4}");
    /** Where the Aadhaar number is printed on the card's front, as fractions of the card. */
    private static final RectF AADHAAR_NUMBER_BAND = new RectF(0.30f, 0.72f, 0.70f, 0.86f);
    /** The tilt, in degrees, up to which a phone counts as held flat. */
    private static final float FLAT_ANGLE = 20f;

    private final List<ScanPage> pages;
    private final Document document;
    private final Utility.SubType subType;
    private final Country country;
    private final Utility.Side side;
    private final Utility.Orientation orientation;
    private int pageIndex;
    /**
     * Replaced whenever a page ends, so a reading from the previous page never counts as a match
     * on the next.
     */
    private TempDataPoint tempData = newTempData();
    private String idType = "";
    private boolean tilted;
    private boolean chequeLineFound;

    private final PanTextParser panTextParser;
    private final FrontSideParser frontSideParser;
    private final IndiaIdParser indiaIdParser;
    private final VidParser vidParser;
    private final NidTextParser nidTextParser;
    private final MrzResultParser mrzResultParser;
    private final BackSideParser backSideParser;
    private final DrivingLicenceParser drivingLicenceParser;
    private final DashDateLicenceParser dashDateLicenceParser;
    private final KarnatakaLicenceParser karnatakaLicenceParser;
    private final LicenceParser licenceParser;
    private final NswLicenceParser nswLicenceParser;
    private final UkLicenceParser ukLicenceParser;
    private final AamvaLicenceParser aamvaLicenceParser;
    private final FormSixteenParser formSixteenParser;
    private final AadhaarQrDecoder aadhaarQrDecoder;
    private final DrivingLicenceQrDecoder drivingLicenceQrDecoder;
    private final TextStabilizer textStabilizer = new TextStabilizer();

    public IdScanDetector(IDScannerActivity activity, List<ScanPage> pages, Document document, Utility.SubType subType,
                          Country country, boolean useCamera2, String aadhaarNoMaskedStatus, Utility.Side side,
                          Utility.Orientation orientation, Utility.ScanMode scanMode) {
        this.activity = activity;
        this.pages = pages;
        this.document = document;
        this.subType = subType;
        this.country = country;
        this.side = side;
        this.orientation = orientation;
        this.maskRequired = aadhaarNoMaskedStatus;

        // One set of parsers per scan: they keep state from frame to frame.
        panTextParser = new PanTextParser(this, activity, result, this);
        frontSideParser = new FrontSideParser(this, activity, result, this);
        indiaIdParser = new IndiaIdParser(this, result, this);
        vidParser = new VidParser(this, result, this);
        nidTextParser = new NidTextParser(this, result, this);
        mrzResultParser = new MrzResultParser(this, result, this);
        backSideParser = new BackSideParser(this, result, this);
        drivingLicenceParser = new DrivingLicenceParser(this, activity, result, this);
        dashDateLicenceParser = new DashDateLicenceParser(this, activity, result, this);
        karnatakaLicenceParser = new KarnatakaLicenceParser(this, activity, result, this);
        licenceParser = new LicenceParser(this, result, this);
        nswLicenceParser = new NswLicenceParser(this, result, this);
        ukLicenceParser = new UkLicenceParser(this, result, this);
        aamvaLicenceParser = new AamvaLicenceParser(this, result, this);
        formSixteenParser = new FormSixteenParser(this, result, this);
        aadhaarQrDecoder = new AadhaarQrDecoder(this, result, this, activity);
        drivingLicenceQrDecoder = new DrivingLicenceQrDecoder(this, result, this);

        // Each detector is built only when some page needs it and stays null otherwise.
        // receiveFrame uses a detector only on the kind of page it was built for.
        boolean faces = false;
        boolean barcodes = false;
        boolean text = false;
        for (ScanPage page : pages) {
            faces |= page.facePage;
            barcodes |= page.barcodePage;
            // Cheque scans read with Tesseract only, so they get no text recogniser.
            text |= page.textPage && document != Document.CQL;
        }
        if (faces) {
            faceDetector = new FaceDetector.Builder(activity).setTrackingEnabled(false).build();
        }
        if (barcodes) {
            barcodeDetector = new BarcodeDetector.Builder(activity).setBarcodeFormats(Barcode.ALL_FORMATS).build();
        }
        if (text) {
            textRecognizer = new TextRecognizer.Builder(activity).build();
        }
    }

    /**
     * Frames are read in receiveFrame; this returns no detections.
     */
    @Override
    public SparseArray<Object> detect(Frame frame) {
        return new SparseArray<>();
    }

    @Override
    public void receiveFrame(Frame frame) {
        // heldFlat comes last, so the tilt hint only changes when frames are otherwise being read.
        if (frameBusy || pageIndex >= pages.size() || !heldFlat()) {
            return;
        }
        ScanPage page = pages.get(pageIndex);
        Bitmap bitmap = toBitmap(frame);
        if (page.barcodePage) {
            SparseArray<Barcode> barcodes = barcodeDetector.detect(new Frame.Builder().setBitmap(bitmap).build());
            boolean qrScreen = subType == Utility.SubType.QR_CODE || subType == Utility.SubType.CODE_39;
            // endPage sets frameBusy, so once one code ends the page, the rest of this frame's
            // codes are not fed to the next page.
            for (int i = 0; i < barcodes.size() && !frameBusy; i++) {
                Barcode barcode = barcodes.valueAt(i);
                if (qrScreen) {
                    activity.setQrScanningPoints(barcode.cornerPoints);
                }
                processBarcode(barcode.rawValue);
            }
            // A code was seen but gave no result yet.
            if (barcodes.size() > 0 && !frameBusy && qrScreen) {
                activity.setQrScanningText("Code found, hold steady");
            }
        } else if (page.mrzPage || document == Document.CQL) {
            // Cheque frames go to Tesseract uncropped; the code line is found anywhere in the
            // text.
            Bitmap card = document == Document.CQL ? bitmap : cropToGuide(bitmap);
            processText(readWithTesseract(card), card);
        } else if (page.textPage) {
            Bitmap card = document == Document.FRM16 ? bitmap : cropToGuide(bitmap);
            processText(readWithTextRecognizer(card), card);
        } else if (page.facePage) {
            captureFace(cropToGuide(bitmap));
        }
    }

    /**
     * Hands one frame's recognised text, with the frame's card image, to the parser for the
     * document, country and page. Text on a page that carries none is ignored.
     */
    public void processText(String text, Bitmap bitmap) {
        if (pageIndex >= pages.size() || text == null) {
            return;
        }
        ScanPage page = pages.get(pageIndex);
        if (!page.textPage && !page.mrzPage) {
            return;
        }
        // The first page is the front, unless the scan is of the back only.
        boolean frontSide = pageIndex == 0 && side != Utility.Side.BACK;
        switch (document) {
            case PAN:
                panTextParser.parseFields(text, bitmap, tempData);
                break;
            case ADR:
                if (frontSide) {
                    frontSideParser.parseAadhaarFrontSide(text, bitmap, tempData);
                }
                break;
            case VID:
                if (frontSide && country == Country.IN) {
                    // The parser reads the card's layout from whether the frame shows a face.
                    faceMatched = page.facePage && findFace(bitmap) != null;
                    indiaIdParser.tempData = tempData;
                    indiaIdParser.parseVoterId(text, bitmap);
                }
                break;
            case NID:
                if (page.mrzPage) {
                    readMrz(text, bitmap);
                } else if (country == Country.VN) {
                    nidTextParser.parseFields(text, bitmap, tempData);
                }
                break;
            case PPT:
            case VSA:
                if (page.mrzPage) {
                    readMrz(text, bitmap);
                } else if (document == Document.PPT) {
                    backSideParser.parseBackSide(text, bitmap, tempData);
                }
                break;
            case DRV:
                readLicence(text, bitmap, frontSide);
                break;
            case CQL:
                readCheque(text);
                break;
            case FRM16:
                formSixteenParser.parseText(text, tempData);
                break;
            case GST:
                readGstin(text);
                break;
            case IMG_ANY:
            case IMG_ADR:
                // Image capture: the frame is the page.
                boolean masked = document == Document.IMG_ADR && Utility.Status.YES.toString().equals(maskRequired);
                // Masking needs maskRequired to equal Status.YES as text. Any other value, null
                // included, leaves the number visible.
                applyWatermark(masked ? maskAadhaarNumber(bitmap) : bitmap);
                result.setDocumentType(document.toString());
                markSideDone(result);
                break;
            default:
                break;
        }
    }

    /**
     * Hands one decoded barcode or QR value to the decoder for the document.
     */
    public void processBarcode(String value) {
        if (pageIndex >= pages.size() || value == null || !pages.get(pageIndex).barcodePage) {
            return;
        }
        switch (document) {
            case ADR:
                aadhaarQrDecoder.processQrData(value, tempData);
                break;
            case DRV:
                if (country == Country.IN) {
                    drivingLicenceQrDecoder.processQrData(value, tempData);
                } else {
                    aamvaLicenceParser.parseLicence(value, tempData);
                }
                break;
            case VID:
                // The card's number comes as a one-line code of its own; the details code
                // (several lines) is read with the number seen before it.
                if (!value.contains("\n")) {
                    tempData.documentNumber1 = value.trim();
                } else {
                    vidParser.parseText(value, tempData.documentNumber1, tempData);
                }
                break;
            case NONE:
                // The raw value becomes the number and subType becomes the code; nothing else is
                // parsed.
                result.setDocumentNumber1(value);
                result.setCode(subType.toString());
                markQrDone(result);
                break;
            default:
                break;
        }
    }

    /**
     * Indian licences: each parser is chosen by the text its own patterns recognise.
     */
    private void readLicence(String text, Bitmap bitmap, boolean frontSide) {
        if (country == Country.AU) {
            // The parser reads the front; no parser reads the back, which ends at its timeout.
            if (frontSide) {
                nswLicenceParser.parseLicence(text, bitmap, tempData);
            }
            return;
        }
        if (country == Country.GB) {
            // The parser recognises a UK card by this marker, which no card prints.
            ukLicenceParser.parseLicence(text + "\nCOUNTRY_UK", bitmap, tempData);
            return;
        }
        if (country != Country.IN) {
            return;
        }
        // The order of the front-side checks matters. The Karnataka number is tried first, then
        // the dash and slash layouts or "S/D/W", then the smart-card number, where a dash date
        // selects DashDateLicenceParser.
        if (frontSide) {
            Matcher karnataka = KARNATAKA_NUMBER.matcher(text);
            if (karnataka.find()) {
                // Without a face in view the parser ends the side on this: the same licence number
                // read in two frames in a row.
                textMatched = karnataka.group().equals(tempData.documentNumber1);
                karnatakaLicenceParser.parseFrame(text, bitmap, tempData);
                // Stored after the parser runs, so the comparison above always uses the previous
                // frame's number.
                tempData.documentNumber1 = karnataka.group();
            } else if (DASH_LAYOUT_NUMBER.matcher(text).find() || SLASH_LAYOUT_NUMBER.matcher(text).find()
                    || text.toUpperCase().contains("S/D/W")) {
                frontSideParser.parseFrontSide(text, bitmap, tempData);
            } else if (SMART_CARD_NUMBER.matcher(text).find()) {
                if (DASH_DATE.matcher(text).find()) {
                    dashDateLicenceParser.parseOcrText(text, bitmap, tempData);
                } else {
                    drivingLicenceParser.parseFrame(text, bitmap, tempData);
                }
            } else {
                licenceParser.parseLicence(text, bitmap, tempData);
            }
        } else if (text.contains("Present") || text.contains("Endorse")) {
            // Checked before the address test, so a back showing both goes to parseLicence.
            licenceParser.parseLicence(text, bitmap, tempData);
        } else if (text.toUpperCase().contains("ADDRESS")) {
            licenceParser.parseLicenceBack(text, bitmap, tempData);
        } else {
            drivingLicenceParser.parseFrame(text, bitmap, tempData);
        }
    }

    /**
     * The MRZ record is copied on the UI thread, where the parser ends the scan animation; frames
     * wait meanwhile.
     */
    private void readMrz(String text, final Bitmap bitmap) {
        final MrzRecord record;
        try {
            // Text that is not a valid MRZ throws, and the frame is dropped.
            record = MrzParser.parse(text);
        } catch (IllegalArgumentException e) {
            return;
        }
        // Set before posting, so no frame is read while the UI thread handles the record. Only an
        // incomplete record clears it again.
        frameBusy = true;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mrzResultParser.parseMrzRecord(record, tempData);
                if (mrzCompleted) {
                    mrzIdImage = bitmap;
                    applyWatermark(bitmap);
                    markSideDone(result);
                } else {
                    frameBusy = false;
                }
            }
        });
    }

    /**
     * The cheque's code line as Tesseract's "mcr" model writes it (a = transit, c = on-us): the
     * cheque number c000000c, the sort code c000000000a and the account code a000000c. The side
     * ends when two frames in a row give the same stabilised three.
     */
    private void readCheque(String text) {
        // Whitespace is removed first, so groups that OCR split with spaces still match.
        String line = text.replaceAll("\\s", "");
        String a = find(TextStabilizer.CODE_PATTERN_SHORT_A, line);
        String b = find(TextStabilizer.CODE_PATTERN_LONG, line);
        String c = find(TextStabilizer.CODE_PATTERN_SHORT_C, line);
        if (a == null && b == null && c == null) {
            return;
        }
        // The UI animation starts once, on the first frame that shows any code group.
        if (!chequeLineFound) {
            chequeLineFound = true;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.animateGDForCQL();
                }
            });
        }
        TextStabilizer.StabilizedFields stable = textStabilizer.stabilizeFields(new TextStabilizer.StabilizedFields(a, c, b));
        if (stable.valueA != null && stable.valueB != null && stable.valueC != null
                && stable.valueA.equals(tempData.bankAccntNo) && stable.valueB.equals(tempData.documentNumber2)
                && stable.valueC.equals(tempData.documentNumber1)) {
            // The transit and on-us markers are dropped, e.g. "c000123c" gives "000123".
            result.setDocumentNumber1(stable.valueC.replaceAll("[ac]", ""));
            result.setDocumentNumber2(stable.valueB.replaceAll("[ac]", ""));
            result.setSpecialCode1(stable.valueA.replaceAll("[ac]", ""));
            result.setDocumentType(Document.CQL.toString());
            result.setCode(Utility.SubType.OCR.toString());
            markSideDone(result);
        } else {
            // Missing groups are stored as null. The null checks above reject them, so a later
            // frame must read all three.
            tempData.bankAccntNo = stable.valueA;
            tempData.documentNumber2 = stable.valueB;
            tempData.documentNumber1 = stable.valueC;
        }
    }

    private void readGstin(String text) {
        Matcher matcher = GSTIN.matcher(text);
        while (matcher.find()) {
            // The first candidate that passes GstinValidator ends the side; candidates that fail
            // are skipped.
            if (new GstinValidator(matcher.group()).valid) {
                result.setDocumentNumber1(matcher.group());
                result.setDocumentType(Document.GST.toString());
                result.setCode(Utility.SubType.OCR.toString());
                result.setIssuingCountry(Country.IN.toString());
                markSideDone(result);
                return;
            }
        }
    }

    private static String find(Pattern pattern, String text) {
        Matcher matcher = pattern.matcher(text);
        return matcher.find() ? matcher.group() : null;
    }

    /**
     * A page that only shows the holder's photo ends once a face is found and saved.
     */
    private void captureFace(Bitmap bitmap) {
        Face face = findFace(bitmap);
        if (face == null) {
            return;
        }
        // Clamped to the bitmap, since a face may reach past its edges. Example: x = -10 and width
        // 100 on an 80-pixel-wide bitmap gives left 0 and right 80.
        int left = Math.max(0, (int) face.getPosition().x);
        int top = Math.max(0, (int) face.getPosition().y);
        int right = Math.min(bitmap.getWidth(), (int) (face.getPosition().x + face.getWidth()));
        int bottom = Math.min(bitmap.getHeight(), (int) (face.getPosition().y + face.getHeight()));
        // An empty crop would make createBitmap throw, so such a face is ignored.
        if (right > left && bottom > top) {
            result.setFace(saveBitmapToFile(Bitmap.createBitmap(bitmap, left, top, right - left, bottom - top)));
            faceCaptured = true;
            // The watermark comes before markSideDone, because markSideDone moves pageIndex on and
            // so changes the file name.
            applyWatermark(bitmap);
            markSideDone(result);
        }
    }

    private Face findFace(Bitmap bitmap) {
        if (faceDetector == null || bitmap == null) {
            return null;
        }
        SparseArray<Face> faces = faceDetector.detect(new Frame.Builder().setBitmap(bitmap).build());
        return faces.size() > 0 ? faces.valueAt(0) : null;
    }

    private String readWithTextRecognizer(Bitmap bitmap) {
        SparseArray<TextBlock> blocks = textRecognizer.detect(new Frame.Builder().setBitmap(bitmap).build());
        // Blocks that sit side by side are ordered by their top edge only.
        List<TextBlock> ordered = new ArrayList<>();
        for (int i = 0; i < blocks.size(); i++) {
            ordered.add(blocks.valueAt(i));
        }
        // Top to bottom, the order the parsers read lines in.
        Collections.sort(ordered, (x, y) -> Integer.compare(x.getBoundingBox().top, y.getBoundingBox().top));
        StringBuilder text = new StringBuilder();
        for (TextBlock block : ordered) {
            text.append(block.getValue()).append('\n');
        }
        return text.toString();
    }

    private String readWithTesseract(Bitmap bitmap) {
        // Created once and reused; the data path and language are read only on this first call.
        if (ocrEngine == null) {
            ocrEngine = new TessBaseAPI();
            ocrEngine.init(TrainedDataPaths.dataPath, TrainedDataPaths.language);
        }
        ocrEngine.setImage(bitmap);
        return ocrEngine.getUTF8Text();
    }

    /**
     * When the scan asks for the phone held flat, tilted frames are skipped and the front page's
     * hint says why.
     */
    private boolean heldFlat() {
        if (orientation != Utility.Orientation.FLAT_TO_SURFACE) {
            return true;
        }
        // Both pitch and roll must stay within FLAT_ANGLE of level.
        boolean tiltedNow = Math.abs(IDScannerActivity.mPitch) > FLAT_ANGLE || Math.abs(IDScannerActivity.mRoll) > FLAT_ANGLE;
        boolean frontHints = pageIndex == 0 && side != Utility.Side.BACK && subType != Utility.SubType.QR_CODE
                && subType != Utility.SubType.CODE_39 && document != Document.CQL && document != Document.FRM16;
        // The hint is set only when the tilt state changes, not on every frame.
        if (tiltedNow != tilted && frontHints) {
            activity.setScanTextForUI(tiltedNow ? "Hold the phone flat over the document" : activity.getString(R.string.scan_front_text));
        }
        tilted = tiltedNow;
        return !tiltedNow;
    }

    /**
     * The camera's image, turned upright.
     */
    private static Bitmap toBitmap(Frame frame) {
        Bitmap bitmap = frame.getBitmap();
        if (bitmap == null) {
            int width = frame.getMetadata().getWidth();
            int height = frame.getMetadata().getHeight();
            // Frames from CameraSource carry NV21 data and no bitmap, so the data goes through a
            // quality-100 JPEG to become a Bitmap.
            YuvImage yuvImage = new YuvImage(frame.getGrayscaleImageData().array(), ImageFormat.NV21, width, height, null);
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            yuvImage.compressToJpeg(new Rect(0, 0, width, height), 100, jpeg);
            byte[] bytes = jpeg.toByteArray();
            bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        }
        int rotation = frame.getMetadata().getRotation();
        if (rotation != Frame.ROTATION_0) {
            Matrix matrix = new Matrix();
            // Frame.ROTATION_90 is 1, so the image turns by 90 degrees; the filter flag smooths
            // the result.
            matrix.postRotate(rotation * 90);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        return bitmap;
    }

    /**
     * The part of the frame inside the on-screen guide, where the card is held.
     */
    private static Bitmap cropToGuide(Bitmap bitmap) {
        RectF guide = ScanFrameRects.stripFrame;
        // Example: a guide left of 0.1 on a 1280-pixel-wide frame starts at 128.
        int left = (int) (guide.left * bitmap.getWidth());
        int top = (int) (guide.top * bitmap.getHeight());
        return Bitmap.createBitmap(bitmap, left, top, (int) (guide.width() * bitmap.getWidth()), (int) (guide.height() * bitmap.getHeight()));
    }

    /**
     * The Activity's timeout: the page ends unread, and after the last page the scan ends with
     * what was read.
     */
    public void advancePage() {
        endPage(null);
    }

    /**
     * Saves a copy of the page's image with the SDK's mark and the time across its foot, as
     * octus/page1.jpg, page2.jpg, ... under the app's files; a later call for the same page
     * replaces it. Barcode pages have no image (null).
     */
    public void applyWatermark(Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }
        // Drawn on a mutable copy, so the caller's bitmap is unchanged.
        Bitmap marked = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setAlpha(160);
        // The text is 1/14 of the height, about 51 px on a 720-pixel image. Its baseline sits at
        // 96% of the height, 4% in from the left.
        paint.setTextSize(marked.getHeight() / 14f);
        String mark = "OCTUS " + new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US).format(new Date());
        new Canvas(marked).drawText(mark, marked.getWidth() * 0.04f, marked.getHeight() * 0.96f, paint);
        // Named by pageIndex, so this must run before endPage advances it.
        writeJpeg(marked, new File(imageDirectory(), "page" + (pageIndex + 1) + ".jpg"));
    }

    /**
     * Saves the image as a JPEG of its own under the app's files, in octus/ (which the Activity
     * clears when a scan starts).
     *
     * @return the file's path, or "" when there is no image or it could not be written
     */
    public String saveBitmapToFile(Bitmap bitmap) {
        if (bitmap == null) {
            return "";
        }
        try {
            // createTempFile gives each call a new name, so earlier face crops are kept.
            return writeJpeg(bitmap, File.createTempFile("octus", ".jpg", imageDirectory()));
        } catch (IOException e) {
            return "";
        }
    }

    private File imageDirectory() {
        File directory = new File(activity.getFilesDir(), "octus");
        directory.mkdirs();
        return directory;
    }

    private static String writeJpeg(Bitmap bitmap, File file) {
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            return file.getAbsolutePath();
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * Paints over the first eight digits of the Aadhaar number on a copy of the card image. The
     * number is found by the text recogniser; failing that, the band where the card prints it is
     * used.
     */
    public Bitmap maskAadhaarNumber(Bitmap bitmap) {
        Bitmap masked = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        Rect number = null;
        if (textRecognizer != null && textRecognizer.isOperational()) {
            SparseArray<TextBlock> blocks = textRecognizer.detect(new Frame.Builder().setBitmap(masked).build());
            for (int i = 0; i < blocks.size() && number == null; i++) {
                for (Text line : blocks.valueAt(i).getComponents()) {
                    // matches() runs on the trimmed line, so the line must hold the number alone.
                    // The search stops after the first block that has such a line.
                    if (AADHAAR_NUMBER.matcher(line.getValue().trim()).matches()) {
                        number = line.getBoundingBox();
                    }
                }
            }
        }
        if (number == null) {
            // Example: a 1000x630 card gives the box 300,453 to 700,541.
            number = new Rect((int) (AADHAAR_NUMBER_BAND.left * masked.getWidth()), (int) (AADHAAR_NUMBER_BAND.top * masked.getHeight()),
                    (int) (AADHAAR_NUMBER_BAND.right * masked.getWidth()), (int) (AADHAAR_NUMBER_BAND.bottom * masked.getHeight()));
        }
        // "dddd dddd dddd": the first eight digits and the space between them are 9 of the 14
        // characters.
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        // Example: a number box 280 px wide gets its left 180 px painted.
        new Canvas(masked).drawRect(number.left, number.top, number.left + number.width() * 9 / 14f, number.bottom, paint);
        return masked;
    }

    /**
     * The card type read from the front side, shown there and carried to the back side.
     */
    public void setIdType(String idType) {
        this.idType = idType;
        activity.setIdTypeFrontSide(idType);
    }

    @Override
    public void markSideDone(OctusResult result) {
        endPage(result);
    }

    public void markQrDone(OctusResult result) {
        endPage(result);
    }

    /**
     * Ends the current page: no further frames are read for it. The Activity flips to the next
     * page, or the scan ends, with the result when the page was read (done) or, on a timeout,
     * with what the Activity holds.
     */
    private void endPage(OctusResult read) {
        // Set even after the scan has ended, so frames stay skipped.
        frameBusy = true;
        // A timeout after the scan has ended must not end it again.
        if (pageIndex >= pages.size()) {
            return;
        }
        // pageIndex moves first, so any later frame or code is read for the next page.
        int finished = ++pageIndex;
        tempData = newTempData();
        if (finished < pages.size()) {
            if (!idType.isEmpty()) {
                activity.setIdTypeBackSide(idType);
            }
            activity.pageScanningDone(finished, pages.size(), document);
        } else if (read == null) {
            // A timeout on the last page still reports through pageScanningDone, with finished
            // equal to the page count.
            activity.pageScanningDone(finished, pages.size(), document);
        } else {
            activity.done(read, "success");
        }
    }

    @Override
    public void release() {
        // The fields are set to null so a second release does not free them twice.
        super.release();
        if (faceDetector != null) {
            faceDetector.release();
            faceDetector = null;
        }
        if (barcodeDetector != null) {
            barcodeDetector.release();
            barcodeDetector = null;
        }
        if (textRecognizer != null) {
            textRecognizer.release();
            textRecognizer = null;
        }
        if (ocrEngine != null) {
            ocrEngine.end();
            ocrEngine = null;
        }
    }

    private static TempDataPoint newTempData() {
        // All 23 fields start as empty strings.
        return new TempDataPoint("", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "");
    }
}
