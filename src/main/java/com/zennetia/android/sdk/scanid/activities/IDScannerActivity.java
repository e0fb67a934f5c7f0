/*
 * Runs a full-screen document scanning screen. onCreate reads a result receiver and a config from
 * the intent, checks the licence key, and then either plays an instruction animation or goes
 * straight to building the scan screen. The scan screen picks a list of ScanPage entries from the
 * document type, country, subtype and side, starts a Camera2 or legacy camera that feeds one
 * IdScanDetector, and shows a fragment that matches the document. The detector calls public
 * methods here to update hints, flip to the second side and hand over a result, while timers bound
 * each side and, when they expire, either end the scan or advance a page. Outcomes reach the
 * caller through the ResultReceiver, as code 1001 with a parcelled result or code 1002 with an
 * ERROR_CODE string, after which the activity finishes.
 */
package com.zennetia.android.sdk.scanid.activities;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.ResultReceiver;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.renderscript.RenderScript;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;

import com.zennetia.android.sdk.octus.ocr.CameraController;
import com.zennetia.android.sdk.octus.ocr.CqlFragment;
import com.zennetia.android.sdk.octus.ocr.CameraSource;
import com.zennetia.android.sdk.octus.ocr.InstructionFragment;
import com.zennetia.android.sdk.octus.ocr.ScanInfoFrontFragment;
import com.zennetia.android.sdk.octus.ocr.IdScanDetector;
import com.zennetia.android.sdk.octus.ocr.LicenceHolder;
import com.zennetia.android.sdk.octus.ocr.CutoutOverlay;
import com.zennetia.android.sdk.octus.ocr.ProgressFragment;
import com.zennetia.android.sdk.octus.ocr.QrScanFragment;
import com.zennetia.android.sdk.octus.ocr.ScanAnimatorListener;
import com.zennetia.android.sdk.octus.ocr.ScanInfoBackFragment;
import com.zennetia.android.sdk.octus.ocr.ScanPage;
import com.zennetia.android.sdk.octus.ocr.StringSimilarity;
import com.zennetia.android.sdk.octus.ocr.TrainedDataPaths;
import com.zennetia.android.sdk.scanid.Licence.SDKLicence;
import com.zennetia.android.sdk.scanid.R;
import com.zennetia.android.sdk.scanid.camera.CameraSourcePreview;
import com.zennetia.android.sdk.scanid.camera.GraphicOverlay;
import com.zennetia.android.sdk.scanid.response.OctusResult;
import com.zennetia.android.sdk.scanid.settings.OctusConfig;
import com.zennetia.android.sdk.scanid.support.RipplePulseLayout;
import com.zennetia.android.sdk.scanid.util.Country;
import com.zennetia.android.sdk.scanid.util.Document;
import com.zennetia.android.sdk.scanid.util.Utility;
import com.zennetia.android.sdk.transactionsdk.SDKTransactionCallback;
import com.zennetia.android.sdk.transactionsdk.SDKTransactionManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

/**
 * Implements SensorEventListener so that onResume can register it for orientation readings; the
 * static mPitch and mRoll fields are the only thing that listener writes.
 */
@SuppressWarnings("deprecation")
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class IDScannerActivity extends AppCompatActivity implements SensorEventListener {

    private static final String TAG = IDScannerActivity.class.getSimpleName();
    // intent request code to handle updating play services if needed.

    private static final int RC_HANDLE_GMS = 9001;

    // permission request codes need to be < 256
    private static final int RC_HANDLE_CAMERA_PERM = 2;


    /**
     * Intent extra key read only in onRequestPermissionsResult. When the extra is absent, the
     * camera built there uses autofocus.
     */
    public static final String AutoFocus = "AutoFocus";


    /**
     * Legacy android.hardware.Camera source, used only while useCamera2 is false. It is handed to
     * the preview as textureSource, and onDestroy releases it through the preview.
     */
    private CameraSource mCameraSource;

    /**
     * Camera2 source. A new controller is built on each createCameraSource call that takes the
     * Camera2 path, and the field is set to null when the device falls back to the legacy camera.
     */
    private CameraController mCamera2Source;

    private CameraSourcePreview cameraSourcePreview;

    /**
     * Overlay that the preview is given to draw on. clearMemReferences sets it to null during
     * onDestroy.
     */
    private GraphicOverlay<CutoutOverlay> mGraphicOverlay;

    /**
     * Created once in createCameraSource and kept across camera restarts, so every frame processor
     * built later wraps this single instance. onDestroy releases its face, barcode and text
     * sub-detectors before dropping it.
     */
    private IdScanDetector idDetector;

    /**
     * Set to true in initScanScreen and reused by onResume when Camera2 is rebuilt; only the
     * permission callback reads the AutoFocus extra instead.
     */
    private boolean autoFocus;
    /**
     * ScanPage list built by initScanScreen. Its size is the page count: a size of 2 selects the
     * two-sided timer in startScanTimer, and pageScanningDone compares page numbers against it.
     */
    private List<ScanPage> idSpecifications;
    /**
     * Static, so the values are shared by every instance of the activity; initScanScreen resets
     * both to 0 before each scan.
     */
    public static int screenHeight;
    public static int screenWidth;

    /**
     * Latest pitch and roll from the orientation sensor in degrees, or 0 when idOrientation
     * selects the flat mode. Being static, they can be read without a reference to this activity.
     */
    public static float mRoll;
    public static float mPitch;

    /**
     * Preview size requested from the legacy camera source only; the Camera2 branch of
     * createCameraSource does not set a size here.
     */
    public static final int PREVIEW_WIDTH = 1920;
    public static final int PREVIEW_HEIGHT = 1080;

    /**
     * Copied from the config in initConfig. When true, the licence check leads to
     * showInstructionsScreen, and initScanScreen runs only once its Next button is pressed.
     */
    public boolean showInstructions = false;

    /**
     * Tesseract folder and language used by checkFile and copyFiles. initScanScreen sets them for
     * MRZ and CQL scans; otherwise they stay empty.
     */
    private String datapath = "";
    private String language = "";

    private int currentSide = 0;

    /**
     * Guideline fractions of the parent in the order g1, g2, g3, g4 (default set). g2 − g1 and g4
     * − g3 are the spans between each pair, here 0.30 and 0.84. The tablet path keeps only the
     * first span and computes g3 and g4 from the screen size.
     */
    public static final float g1_default = 0.28f;
    public static final float g2_default = 0.58f;
    public static final float g3_default = 0.08f;
    public static final float g4_default = 0.92f;

    /**
     * Set used for QR_CODE and CODE_39 subtypes: spans of 0.36 and 0.76 on phones. The tablet
     * calculation uses a fixed 0.36 factor in place of g2 − g1.
     */
    public static final float g1_qr = 0.32f;
    public static final float g2_qr = 0.68f;
    public static final float g3_qr = 0.12f;
    public static final float g4_qr = 0.88f;

    public static final float g1_a4 = 0.18f;
    public static final float g2_a4 = 0.82f;
    public static final float g3_a4 = 0.1f;
    public static final float g4_a4 = 0.9f;

    /**
     * Set used for Document.VID with Country.IN. g1_vertical is read only inside the tablet span
     * calculation, and the g1 guideline keeps its layout value there.
     */
    public static final float g1_vertical = 0.22f;
    public static final float g2_vertical = 0.82f;
    public static final float g3_vertical = 0.15f;
    public static final float g4_vertical = 0.85f;

    /**
     * Set used for CQL documents. animateGDForCQL starts from these values and moves g1 and g2
     * 0.15 inward and g3 and g4 0.18 inward.
     */
    public static final float g1_cql = 0.1f;
    public static final float g2_cql = 0.9f;
    public static final float g3_cql = 0.12f;
    public static final float g4_cql = 0.88f;

    /**
     * Animator that narrows the CQL cutout. clearMemReferences cancels it and sets it to null.
     */
    private ValueAnimator gdDimenValuesAnimator;

    /**
     * Raw resource for the beep. The value -1 means no sound, and initScanScreen then skips
     * loading it into the pool.
     */
    private int mSoundResourceId = -1;
    private SoundPool mSoundPool;
    private int mSoundId;

    /**
     * RenderScript context, created only above API 21 and exposed through getRs and setRs.
     * onDestroy destroys it when it exists.
     */
    private RenderScript rs;

    private ProgressBar mScanCompleteProgressBar;
    private TextView mSuccessScanTv;

    private ProgressBar mHorizontalProgressBar;
    /**
     * Drives mHorizontalProgressBar in 10 ms ticks. Each setProgressBarTimer call replaces it, and
     * nextPageScanning and clearMemReferences cancel it.
     */
    private CountDownTimer mProgressBarCountdownTimer;
    private ObjectAnimator smoothAnimation;
    private FloatingActionButton mScanActionBtn;
    private RipplePulseLayout mRipplePulseLayout;
    private View scannerLayout;
    private View scannerBar;
    /**
     * Scan bar animator. Each layout pass caught by startScanbarAnimator rebuilds it, and the new
     * instance is also given to idDetector as scanAnimator.
     */
    private ObjectAnimator animator;

    /**
     * Torch state as last requested. turnOnFlash and turnOffFlash act only when the request
     * differs from this flag, so repeated taps toggle cleanly.
     */
    private boolean isFlashOn;
    /**
     * Set in initActivityViews from the API level, and cleared by createCameraSource when the
     * permission is missing, the hardware level is LEGACY or unknown, or the Camera2 query throws.
     */
    private boolean useCamera2 = false;
    /**
     * Set to true on the first onPause and never cleared. Once true, onResume restarts the camera,
     * and the preview size callback no longer starts a new scan timer.
     */
    private boolean wasActivityResumed = false;
    private boolean isTablet = false;

    private Country idCountry;
    private Document idType;
    private Utility.SubType idSubType;


    private Utility.ScanMode scanMode;
    private Utility.Side idSide;
    private Utility.Orientation idOrientation;

    /**
     * defaultTimer bounds one-page and CQL scans, doubleSideTimer bounds two-page scans, and
     * guidelineTimer runs the delayed guideline layout. Each java.util.Timer keeps a background
     * thread until it is canceled.
     */
    private Timer defaultTimer;
    private Timer doubleSideTimer;
    private Timer guidelineTimer;
    private Guideline g1;
    private Guideline g2;
    private Guideline g3;
    private Guideline g4;
    private ImageView flashLightView;
    private ImageView octusBackButton;
    private FrameLayout mScannerPrimaryUIView;
    private FrameLayout mPreviewFLayout;
    private FrameLayout mScannerFLayout;

    /**
     * The fragment last shown for each screen kind. The public update methods reach views through
     * these fields, so the matching fragment must have been shown before its method is called.
     */
    private CqlFragment cqlFragment;
    private QrScanFragment qrFragment;
    private InstructionFragment cardForm16Fragment;
    private ScanInfoFrontFragment frontFragment;
    private ScanInfoBackFragment backFragment;
    private ProgressFragment progressFragment;
    /**
     * Set when flipCard first shows the back fragment. Any later flipCard call pops the back stack
     * instead of adding another back fragment.
     */
    private boolean mShowingBack = false;


    /**
     * Timeouts in milliseconds. duplexTimerDelay is overwritten with 23000 by nextPageScanning and
     * with 30000 for the manual second side, so a second startScanTimer call would use the new
     * value.
     */
    private int simplexTimerDelay = 20000;
    private int cqlTimerDelay = 25000;
    private int duplexTimerDelay = 20000;

    private String licenceKey;
    private String octusPkgID;
    /**
     * Non-null only after initConfig accepts the licence. done reads it without a null check, and
     * scanTimeOut checks it before contacting the server.
     */
    private SDKLicence sdkLicence;

    private boolean timeout;

    private Typeface typefaceRegular;
    private Typeface typefaceSemibold;
    private Typeface typefaceBold;

    /**
     * YES or NO as text, derived from isAadhaarNumberMasked in initConfig and passed to the
     * detector's constructor.
     */
    private String aadhaarNoMaskedStatus;
    /**
     * The caller's receiver for codes 1001 and 1002. clearMemReferences sets it to null, so sends
     * guarded by a null check are skipped after onDestroy.
     */
    private ResultReceiver resultReceiver;
    private OctusConfig octusConfig;
    private boolean isAadhaarNumberMasked;
    /**
     * Alert mode used when a page or a scan completes. initConfig replaces a null value with
     * SOUND, so notificationAlert always gets a value.
     */
    private Utility.Alert finalNotificationMethod;
    private boolean isDataPointALL;
    /**
     * ALL makes a timeout end the scan with an error, while ANY makes it call
     * idDetector.advancePage instead; see timeoutTaskMethod.
     */
    private Utility.DataPoints documentDataPointType;
    private Utility.Language defaultLang;
    private boolean isOrientationFlat;
    private SensorManager mSensorManager;


    /**
     * Builds the detector once, then a camera source around it, and starts the source. On API 21
     * and above it first tries Camera2 with the first camera ID. Camera2 is kept only when the
     * camera permission is held and the reported hardware level is known and not LEGACY, and any
     * exception, including one from an empty camera list, counts as unsupported. On fallback it
     * clears useCamera2 and mCamera2Source and calls itself once; that call takes the legacy
     * branch and keeps the existing detector.
     */
    @SuppressLint("WrongThread")
    private void createCameraSource(boolean autoFocus, List<ScanPage> idSpecifications) {

        // Only the first call creates the detector, so camera restarts from onResume and the
        // fallback call keep the same instance and its state.
        if (idDetector == null) {
            idDetector = new IdScanDetector(this, idSpecifications, idType, idSubType, idCountry, useCamera2, aadhaarNoMaskedStatus, idSide, idOrientation, scanMode);
        }

        if (useCamera2) {

            Context context = getApplicationContext();
            CameraController cameraController = new CameraController();
            if (context == null) {
                throw new IllegalArgumentException("No context supplied.");
            }
            if (idDetector == null) {
                throw new IllegalArgumentException("No detector supplied.");
            }
            CameraController.setContext(cameraController, context);
            // facing and cameraIndex 0 make the controller use the first ID returned by
            // getCameraIdList.
            cameraController.facing = 0;
            cameraController.cameraIndex = 0;
            // Created as an inner-class instance, so the frame processor belongs to this
            // controller and passes each frame to idDetector.
            cameraController.frameProcessor = cameraController.new FrameProcessingRunnable(idDetector);
            mCamera2Source = cameraController;

            // Camera2 is only used when the permission is granted and the device is not a legacy-level one
            boolean hardwareSupported;
            try {
                if (ContextCompat.checkSelfPermission(cameraController.context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    cameraController.cameraManager = (CameraManager) cameraController.context.getSystemService(Context.CAMERA_SERVICE);
                    // Indexing the list throws when no camera is present; the catch below turns
                    // that into the legacy fallback.
                    cameraController.cameraId = cameraController.cameraManager.getCameraIdList()[cameraController.cameraIndex];
                    Integer hardwareLevel = cameraController.cameraManager.getCameraCharacteristics(cameraController.cameraId)
                            .get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
                    // A null level counts as unsupported, so only a known level other than LEGACY
                    // keeps Camera2.
                    hardwareSupported = hardwareLevel != null && hardwareLevel != CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY;
                } else {
                    hardwareSupported = false;
                }
            } catch (Exception exp) {
                hardwareSupported = false;
            }

            if (hardwareSupported) {
                // startCameraSource reads useCamera2 to choose its Camera2 branch, so the flag
                // must still be true when this call happens.
                startCameraSource();

            } else {
                useCamera2 = false;
                mCamera2Source = null;
                // At this point useCamera2 is false, so the call goes straight to the legacy
                // branch and cannot recurse again.
                createCameraSource(autoFocus, idSpecifications);
            }

        } else {

            CameraSource cameraSource = new CameraSource();
            if (idDetector == null) {
                throw new IllegalArgumentException("No detector supplied.");
            }
            CameraSource.setContext(cameraSource, this);
            cameraSource.facing = 0;
            cameraSource.requestedPreviewWidth = PREVIEW_WIDTH;
            cameraSource.requestedPreviewHeight = PREVIEW_HEIGHT;
            // The requested rate and flash apply to the legacy source only. Flash starts off,
            // which matches isFlashOn starting as false.
            cameraSource.requestedFps = 30.0f;
            cameraSource.flashMode = Camera.Parameters.FLASH_MODE_OFF;
            // Continuous-picture focus when autoFocus is true; otherwise the mode is null rather
            // than a fixed mode.
            cameraSource.focusMode = autoFocus ? Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE : null;
            cameraSource.frameProcessor = cameraSource.new FrameProcessingRunnable(idDetector);
            mCameraSource = cameraSource;

            startCameraSource();

        }

    }


    /**
     * The result arrives in onRequestPermissionsResult under RC_HANDLE_CAMERA_PERM, which builds
     * the camera on grant and reports 803 on denial.
     */
    private void requestCameraPermission() {

        final String[] permissions = new String[]{Manifest.permission.CAMERA};

        ActivityCompat.requestPermissions(this, permissions, RC_HANDLE_CAMERA_PERM);

    }

    /**
     * Reads the first column of assets/namedb.csv into a list, with values trimmed. The header
     * name is supplied rather than read and the header record is not skipped, so every line
     * becomes an entry, the first one included. An IOException from opening the asset reaches the
     * caller.
     */
    private List<String> loadNameDBCsv() throws IOException {

        List<String> names = new ArrayList<>();
        InputStream is = getAssets().open("namedb.csv");
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));

        for (final CSVRecord record : new CSVParser(reader, CSVFormat.DEFAULT.withHeader("NAME").withIgnoreHeaderCase().withTrim())) {
            names.add(record.get(0));
        }
        return names;
    }


    /**
     * Prepares scanning for the configured document. It sets up the overlay views and the matching
     * fragment, empties the app's octus folder, chooses the ScanPage list, copies OCR data when
     * needed, and then starts the camera or asks for permission and loads the beep. When no list
     * matches the type, country, subtype and side, it reports 802 and does nothing more. It runs
     * from initConfig or from the instruction screen's Next button, both on the main thread.
     */
    private void initScanScreen(Bundle savedInstanceState) {
        // Activity.runOnUiThread runs the block at once when already on the main thread.
        // showFragmentUi uses flashLightView, which setScannerViewInterface looks up, so the order
        // inside the block matters.
        runOnUiThread(() -> {
            setScannerViewInterface();
            showFragmentUi();
        });

        try {
            // Each file directly inside filesDir/octus/ is deleted. File.delete leaves non-empty
            // subfolders in place, and a null listFiles result ends in the catch.
            File octusDir = new File(this.getFilesDir() + "/octus/");

            if (octusDir.exists()) {
                File[] fileList = octusDir.listFiles();
                for (File file : fileList) {
                    file.delete();
                }
            }
        } catch (Exception exp) {
            exp.printStackTrace();
        }

        List<ScanPage> idSpecifications = null;
        if (idCountry != null && idType != null && idSide != null) {
            // The switches branch on enum ordinals, so the mapping depends on the declaration
            // order of Document, Country and Utility.Side, and reordering those enums changes
            // which case runs. Each ScanPage added is one page to scan, in list order.
            switch (idType.ordinal()) {

                case 0:
                    idSpecifications = new ArrayList<>();
                    idSpecifications.add(new ScanPage(1, false, true, true, false));
                    break;
                case 1:
                    if (idSubType == Utility.SubType.OCR) {
                        idSpecifications = new ArrayList<>();
                        // FRONT_BACK adds two pages, front values first; FRONT or BACK adds one. A
                        // side outside these three leaves an empty list, which is not null, so the
                        // 802 check does not catch it.
                        if (idSide == Utility.Side.FRONT_BACK) {
                            idSpecifications.add(new ScanPage(2, false, true, true));
                            idSpecifications.add(new ScanPage(2, false, true, false));
                        } else if (idSide == Utility.Side.FRONT) {
                            idSpecifications.add(new ScanPage(2, false, true, true));
                        } else if (idSide == Utility.Side.BACK) {
                            idSpecifications.add(new ScanPage(2, false, true, false));
                        }
                    } else if (idSubType == Utility.SubType.QR_CODE) {
                        idSpecifications = new ArrayList<>();
                        idSpecifications.add(new ScanPage(1, false, false, false, true));
                    }
                    break;
                case 2:
                    switch (idCountry.ordinal()) {
                        case 100:
                            idSpecifications = new ArrayList<>();
                            // Side ordinals 0 and 1 give one page each; any other side adds both
                            // pages in the same order.
                            switch (idSide.ordinal()) {
                                case 0:
                                    idSpecifications.add(new ScanPage(2, false, true, true));
                                    break;
                                case 1:
                                    idSpecifications.add(new ScanPage(2, false, true, false));
                                    break;
                                default:
                                    idSpecifications.add(new ScanPage(2, false, true, true));
                                    idSpecifications.add(new ScanPage(2, false, true, false));
                                    break;
                            }
                            break;
                        case 159:
                            idSpecifications = new ArrayList<>();
                            switch (idSide.ordinal()) {
                                case 0:
                                    idSpecifications.add(new ScanPage(2, false, true, true, false));
                                    break;
                                case 1:
                                    idSpecifications.add(new ScanPage(2, false, false, false, true));
                                    break;
                                default:
                                    idSpecifications.add(new ScanPage(2, false, true, true, false));
                                    idSpecifications.add(new ScanPage(2, false, false, false, true));
                                    break;
                            }
                            break;
                        // A country without a case here leaves the list null, which ends the scan
                        // with 802 below.
                        default:
                            break;
                    }
                    break;
                case 3:
                    // The MRZ subtype chooses pages by side alone, whatever the country; other
                    // subtypes depend on the country ordinal.
                    if (idSubType == Utility.SubType.MRZ) {
                        idSpecifications = new ArrayList<>();
                        switch (idSide.ordinal()) {
                            case 0:
                                idSpecifications.add(new ScanPage(2, false, true, true));
                                break;
                            case 1:
                                idSpecifications.add(new ScanPage(2, true, false, false));
                                break;
                            default:
                                idSpecifications.add(new ScanPage(2, false, true, true));
                                idSpecifications.add(new ScanPage(2, true, false, false));
                                break;
                        }
                    } else {
                        switch (idCountry.ordinal()) {
                            case 63:
                                idSpecifications = new ArrayList<>();
                                switch (idSide.ordinal()) {
                                    case 0:
                                        idSpecifications.add(new ScanPage(2, false, true, true));
                                        break;
                                    case 1:
                                        idSpecifications.add(new ScanPage(2, false, true, false));
                                        break;
                                    default:
                                        idSpecifications.add(new ScanPage(2, false, true, true));
                                        idSpecifications.add(new ScanPage(2, false, true, false));
                                        break;
                                }
                                break;
                            // These country cases get a fixed page list whatever idSide holds, so
                            // a one-page list here never uses the two-sided timer.
                            case 197:
                                idSpecifications = new ArrayList<>();
                                idSpecifications.add(new ScanPage(1, false, true, false, false));
                                break;
                            case 230:
                                idSpecifications = new ArrayList<>();
                                idSpecifications.add(new ScanPage(2, false, false, true));
                                idSpecifications.add(new ScanPage(2, true, false, false));
                                break;
                            case 237:
                                idSpecifications = new ArrayList<>();
                                idSpecifications.add(new ScanPage(1, false, true, true, false));
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                // Ordinals 4 and 5 share one page layout per side.
                case 4:
                case 5:
                    idSpecifications = new ArrayList<>();
                    switch (idSide.ordinal()) {
                        case 0:
                            idSpecifications.add(new ScanPage(2, true, false, true));
                            break;
                        case 1:
                            idSpecifications.add(new ScanPage(2, false, true, false));
                            break;
                        default:
                            idSpecifications.add(new ScanPage(2, true, false, true));
                            idSpecifications.add(new ScanPage(2, false, true, false));
                            break;
                    }
                    break;
                case 6:
                    switch (idCountry.ordinal()) {
                        case 13:
                            idSpecifications = new ArrayList<>();
                            // All three side options add the same page values here; FRONT_BACK
                            // simply adds two of them.
                            if (idSide == Utility.Side.FRONT_BACK) {
                                idSpecifications.add(new ScanPage(2, false, true, false));
                                idSpecifications.add(new ScanPage(2, false, true, false));
                            } else if (idSide == Utility.Side.FRONT) {
                                idSpecifications.add(new ScanPage(2, false, true, false));
                            } else if (idSide == Utility.Side.BACK) {
                                idSpecifications.add(new ScanPage(2, false, true, false));
                            }
                            break;
                        // Country case 100 depends on the subtype. A subtype other than QR_CODE or
                        // OCR leaves the list null and ends in 802.
                        case 100:
                            if (idSubType == Utility.SubType.QR_CODE) {
                                idSpecifications = new ArrayList<>();
                                idSpecifications.add(new ScanPage(1, false, false, false, true));
                            } else if (idSubType == Utility.SubType.OCR) {
                                idSpecifications = new ArrayList<>();
                                if (idSide == Utility.Side.FRONT_BACK) {
                                    idSpecifications.add(new ScanPage(2, false, true, false));
                                    idSpecifications.add(new ScanPage(2, false, true, false));
                                } else if (idSide == Utility.Side.FRONT) {
                                    idSpecifications.add(new ScanPage(2, false, true, false));
                                } else if (idSide == Utility.Side.BACK) {
                                    idSpecifications.add(new ScanPage(2, false, true, false));
                                }
                            }
                            break;
                        case 159:
                            idSpecifications = new ArrayList<>();
                            switch (idSide.ordinal()) {
                                case 0:
                                    idSpecifications.add(new ScanPage(2, false, true, true, false));
                                    break;
                                case 1:
                                    idSpecifications.add(new ScanPage(2, false, false, false, true));
                                    break;
                                default:
                                    idSpecifications.add(new ScanPage(2, false, true, true, false));
                                    idSpecifications.add(new ScanPage(2, false, false, false, true));
                                    break;
                            }
                            break;
                        case 230:
                            idSpecifications = new ArrayList<>();
                            idSpecifications.add(new ScanPage(1, false, true, true));
                            break;
                        default:
                            break;
                    }
                    break;
                // Ordinals 7 to 11 always get one page, whatever the side.
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                    idSpecifications = new ArrayList<>();
                    idSpecifications.add(new ScanPage(1, false, true, false, false));
                    break;
                case 12:
                case 13:
                    idSpecifications = new ArrayList<>();
                    // Side ordinals 0 and 1 both give one page; any other side gives two identical
                    // pages.
                    switch (idSide.ordinal()) {
                        case 0:
                        case 1:
                            idSpecifications.add(new ScanPage(2, false, true, false, false));
                            break;
                        default:
                            idSpecifications.add(new ScanPage(2, false, true, false, false));
                            idSpecifications.add(new ScanPage(2, false, true, false, false));
                            break;
                    }
                    break;
                case 14:
                    // Only the CODE_39 subtype is handled; any other subtype leaves the list null
                    // and ends in 802.
                    if (idSubType == Utility.SubType.CODE_39) {
                        idSpecifications = new ArrayList<>();
                        idSpecifications.add(new ScanPage(1, false, false, false, true));
                    }
                    break;
                default:
                    break;
            }
        }

        // Stored even when null. startScanTimer and pageScanningDone call size on it later, so
        // they depend on the non-null path below.
        this.idSpecifications = idSpecifications;

        if (idSpecifications != null) {
            mScannerFLayout = findViewById(R.id.fl_scanner_view);
            mPreviewFLayout = findViewById(R.id.fl_preview);
            cameraSourcePreview = findViewById(R.id.preview);
            mGraphicOverlay = findViewById(R.id.graphicOverlay);

            // OCR data is copied only for the MRZ subtype or CQL documents. CQL uses the mcr data,
            // and MRZ the ocrbnew data.
            if (idSubType == Utility.SubType.MRZ || idType == Document.CQL) {
                datapath = this.getFilesDir() + "/tesseract/";

                language = "ocrbnew";

                if (idType == Document.CQL) {
                    language = "mcr";
                }

                // TrainedDataPaths holds these values in static fields, so the values from the
                // latest scan are the ones that stay set.
                TrainedDataPaths.dataPath = this.getFilesDir() + "/tesseract/";
                TrainedDataPaths.language = language;
                TrainedDataPaths.trainedDataFileName = TrainedDataPaths.language + ".traineddata";
                String tessdataDir = TrainedDataPaths.dataPath + "tessdata" + File.separator;
                // The copy runs only when both folders exist or could be created; otherwise OCR
                // data setup is skipped without any report.
                if (TrainedDataPaths.ensureDirectory(TrainedDataPaths.dataPath) && TrainedDataPaths.ensureDirectory(tessdataDir)) {
                    AssetManager assetManager = getAssets();
                    String trainedDataName = TrainedDataPaths.trainedDataFileName;
                    String trainedDataPath = TrainedDataPaths.dataPath + "tessdata" + File.separator + trainedDataName;
                    // copy the trained data out of the assets once
                    if (!new File(trainedDataPath).exists()) {
                        try (InputStream instream = assetManager.open(trainedDataName);
                             OutputStream outstream = new FileOutputStream(trainedDataPath)) {
                            byte[] buffer = new byte[1024];
                            int read;
                            // A read that returns 0 bytes also stops the loop, just as end of
                            // stream (-1) does.
                            while ((read = instream.read(buffer)) > 0) {
                                outstream.write(buffer, 0, read);
                            }
                        } catch (IOException e) {
                            // a partial copy is removed so that the next start copies it again
                            new File(trainedDataPath).delete();
                        }
                    }
                }
            }

            // This initial path always uses autofocus. Only onRequestPermissionsResult reads the
            // AutoFocus intent extra.
            autoFocus = true;

            screenHeight = 0;
            screenWidth = 0;

            if (rs == null) {
                // The check is strictly greater than 21, so getRs returns null on API 21 and
                // below.
                if (android.os.Build.VERSION.SDK_INT > 21) {
                    rs = RenderScript.create(this);
                }
            }

            // When the permission is already held, the camera is built now; otherwise building
            // waits for onRequestPermissionsResult.
            int rc = ActivityCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA);
            if (rc == PackageManager.PERMISSION_GRANTED) {

                createCameraSource(autoFocus, idSpecifications);

            } else {

                requestCameraPermission();
            }

            mSoundResourceId = R.raw.beep;

            // Releases the pool from an earlier call, so repeated initScanScreen runs keep only
            // one pool.
            if (mSoundPool != null) mSoundPool.release();

            // API 21 and above use the builder with media attributes; older devices use the
            // deprecated constructor. Both allow one stream, so a new beep replaces one still
            // playing.
            if (Build.VERSION.SDK_INT >= 21) {
                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build();
                mSoundPool = new SoundPool.Builder()
                        .setMaxStreams(1)
                        .setAudioAttributes(audioAttributes)
                        .build();

            } else {
                mSoundPool = createOldSoundPool();

            }

            if (mSoundResourceId != -1) {
                mSoundId = mSoundPool.load(this, mSoundResourceId, 1);
                // The hardware volume keys then control the music stream that the beep plays on.
                setVolumeControlStream(AudioManager.STREAM_MUSIC);
            }

        } else {
            // No page list matched the configuration, so the caller gets 802 and the camera is
            // never started.
            scanTimeOut("802");
        }
    }

    /**
     * Looks up the overlay views, applies MANUAL or AUTO controls, wires the flash and back
     * buttons, and schedules the guideline layout 100 ms later on a timer that posts back to the
     * main thread. MANUAL mode shows the pulsing scan button and hides the countdown bar, while
     * AUTO hides the button.
     */
    private void setScannerViewInterface() {
        scannerLayout = findViewById(R.id.scannerLayout);
        scannerBar = findViewById(R.id.scannerBar);
        flashLightView = findViewById(R.id.id_flash_on_off_view);
        octusBackButton = findViewById(R.id.id_back_arrow);
        mScanActionBtn = findViewById(R.id.scan_action_button);
        mHorizontalProgressBar = findViewById(R.id.id_horizontal_timer_progressbar);
        mScanCompleteProgressBar = findViewById(R.id.id_wait_progressbar);
        mSuccessScanTv = findViewById(R.id.id_scan_success_text);
        mSuccessScanTv.setTypeface(typefaceRegular);
        mScanCompleteProgressBar.setVisibility(View.GONE);
        mSuccessScanTv.setVisibility(View.GONE);
        mRipplePulseLayout = findViewById(R.id.layout_ripplepulse);
        // start the pulse animation if it is not running yet
        if (!mRipplePulseLayout.animationRunning) {
            // rippleAnimator is started only once per layout instance, so calling this again does
            // not stack pulse animations.
            mRipplePulseLayout.rippleView.setVisibility(View.VISIBLE);
            mRipplePulseLayout.rippleAnimator.start();
            mRipplePulseLayout.animationRunning = true;
        }

        if (scanMode == Utility.ScanMode.MANUAL) {
            mScanActionBtn.show();
            mRipplePulseLayout.setVisibility(View.VISIBLE);
            mHorizontalProgressBar.setVisibility(View.GONE);
            showAnimatingRecordButton();
        } else {
            mRipplePulseLayout.setVisibility(View.GONE);
            mScanActionBtn.hide();
        }

        // The flash button toggles. switchFlash picks the camera API from the field, not from the
        // argument passed here.
        flashLightView.setOnClickListener(v -> {
            if (isFlashOn) {
                turnOffFlash(useCamera2);
            } else {
                turnOnFlash(useCamera2);
            }
        });

        // The back arrow ends the scan with code 804, the same code the system back key reports.
        octusBackButton.setOnClickListener(v -> scanTimeOut("804"));

        g1 = findViewById(R.id.guideline);
        g2 = findViewById(R.id.guideline2);

        g3 = findViewById(R.id.guideline3);
        g4 = findViewById(R.id.guideline4);
        // Drops the reference to any older animator; startScanbarAnimator builds a new one on its
        // next layout pass.
        animator = null;

        // Runs once after 100 ms, then posts to the main thread to set the guideline fractions for
        // the document kind.
        TimerTask test_guidelines = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // Tablets compute g3 and g4 from the screen size, so the cutout's shape
                        // follows the display; phones use the fixed fractions.
                        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

                        int viwWitdh = displayMetrics.widthPixels;
                        int viwHeight = displayMetrics.heightPixels;
                        // For VID with IN, g1 keeps its layout value and only g2 to g4 change.
                        if (idType == Document.VID && idCountry == Country.IN) {
                            changeGuidelinePercentage(g2, g2_vertical);
                            if (!isTablet) {
                                changeGuidelinePercentage(g3, g3_vertical);
                                changeGuidelinePercentage(g4, g4_vertical);
                            } else {
                                // Worked example at 2000 px height and 1200 px width: 2000 × (0.82
                                // − 0.22) = 1200, × 0.65 = 780, ÷ 1200 = 0.65, so g3 = 0.175 and
                                // g4 = 0.825. The span is centred, and a span above 1 would make
                                // g3 negative.
                                float percentage = viwHeight * (g2_vertical - g1_vertical);
                                percentage = percentage * 0.65f;
                                percentage = percentage / viwWitdh;
                                float top_guideline_q = (1 - percentage) / 2;
                                float bottom_guideline_q = top_guideline_q + percentage;

                                changeGuidelinePercentage(g3, top_guideline_q);
                                changeGuidelinePercentage(g4, bottom_guideline_q);
                            }
                        } else if (idType == Document.CQL) {
                            changeGuidelinePercentage(g1, g1_cql);
                            changeGuidelinePercentage(g2, g2_cql);
                            if (!isTablet) {
                                changeGuidelinePercentage(g3, g3_cql);
                                changeGuidelinePercentage(g4, g4_cql);
                            } else {


                                // Example at 2000 px height and 1200 px width: 2000 × 0.8 × 0.43 =
                                // 688, ÷ 1200 ≈ 0.573, so g3 ≈ 0.213 and g4 ≈ 0.787.
                                float percentage = viwHeight * (g2_cql - g1_cql) * 0.43f;
                                percentage = percentage / viwWitdh;
                                float top_guideline_q = (1 - percentage) / 2;
                                float bottom_guideline_q = top_guideline_q + percentage;

                                changeGuidelinePercentage(g3, top_guideline_q);
                                changeGuidelinePercentage(g4, bottom_guideline_q);
                            }
                        } else {
                            if (idSubType == Utility.SubType.QR_CODE || idSubType == Utility.SubType.CODE_39) {
                                changeGuidelinePercentage(g1, g1_qr);
                                changeGuidelinePercentage(g2, g2_qr);
                                if (!isTablet) {
                                    changeGuidelinePercentage(g3, g3_qr);
                                    changeGuidelinePercentage(g4, g4_qr);
                                } else {

                                    // The QR span ignores the guideline constants. A height of
                                    // 2000 and a width of 1200 give 720 ÷ 1200 = 0.6, so g3 = 0.2
                                    // and g4 = 0.8.
                                    float percentage = viwHeight * 0.36f * 1.00f;
                                    percentage = percentage / viwWitdh;
                                    float top_guideline_q = (1 - percentage) / 2;
                                    float bottom_guideline_q = top_guideline_q + percentage;

                                    changeGuidelinePercentage(g3, top_guideline_q);
                                    changeGuidelinePercentage(g4, bottom_guideline_q);
                                }
                            } else {

                                changeGuidelinePercentage(g1, g1_default);
                                changeGuidelinePercentage(g2, g2_default);
                                if (!isTablet) {
                                    changeGuidelinePercentage(g3, g3_default);
                                    changeGuidelinePercentage(g4, g4_default);
                                } else {


                                    // Example: 2000 × (0.58 − 0.28) × 1.54 = 924, ÷ 1200 = 0.77,
                                    // so g3 = 0.115 and g4 = 0.885.
                                    float percentage = viwHeight * (g2_default - g1_default) * 1.54f;
                                    percentage = percentage / viwWitdh;
                                    float top_guideline_q = (1 - percentage) / 2;
                                    float bottom_guideline_q = top_guideline_q + percentage;

                                    changeGuidelinePercentage(g3, top_guideline_q);
                                    changeGuidelinePercentage(g4, bottom_guideline_q);
                                }
                            }
                        }

                    }
                });
            }
        };

        guidelineTimer = new Timer();
        // done and clearMemReferences cancel this timer; the task runs only once.
        guidelineTimer.schedule(test_guidelines, 100);
    }

    /**
     * Plays the loaded beep once at full left and right volume, priority 1, no loop, normal rate.
     * Nothing plays before the pool exists.
     */
    private void soundNotification() {
        if (mSoundPool != null && mSoundId != -1) {
            mSoundPool.play(mSoundId, 1, 1, 1, 0, 1f);
        }
    }


    /**
     * Pre-API-21 pool with one stream on the music stream, matching the stream that
     * setVolumeControlStream selects.
     */
    private SoundPool createOldSoundPool() {
        return new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
    }

    /**
     * Makes sure language.traineddata exists under datapath/tessdata, copying it when the folder
     * was just created or the file is missing. After a fresh copy, the second check finds the file
     * and does not copy again. When mkdirs fails and the folder still does not exist, nothing is
     * copied.
     */
    private void checkFile(File dir) {
        if (!dir.exists() && dir.mkdirs()) {
            copyFiles();
        }
        if (dir.exists()) {
            String datafilepath = datapath + "/tessdata/" + language + ".traineddata";
            File datafile = new File(datafilepath);

            if (!datafile.exists()) {
                copyFiles();
            }
        }
    }

    /**
     * Streams assets/tessdata/<language>.traineddata into datapath/tessdata/ in 1 KB chunks until
     * end of stream. Exceptions are printed and not rethrown, so callers cannot tell whether the
     * copy succeeded.
     */
    private void copyFiles() {
        try {
            String filepath = datapath + "/tessdata/" + language + ".traineddata";
            AssetManager assetManager = getAssets();

            InputStream instream = assetManager.open("tessdata/" + language + ".traineddata");
            OutputStream outstream = new FileOutputStream(filepath);

            byte[] buffer = new byte[1024];

            int read;

            while ((read = instream.read(buffer)) != -1) {
                outstream.write(buffer, 0, read);
            }

            outstream.flush();
            outstream.close();
            instream.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Final cleanup, called from onDestroy. It cancels the three timers, the countdown and both
     * animators, then drops the receiver and view references. After this, stopScanbarAnimator and
     * changeGuidelinePercentage do nothing because their views are null.
     */
    private void clearMemReferences() {
        if (defaultTimer != null) destroyTimers(defaultTimer);

        if (doubleSideTimer != null) destroyTimers(doubleSideTimer);

        if (guidelineTimer != null) destroyTimers(guidelineTimer);


        if (mProgressBarCountdownTimer != null) {
            mProgressBarCountdownTimer.cancel();
            mProgressBarCountdownTimer = null;
        }
        if (smoothAnimation != null) {
            smoothAnimation.cancel();
            smoothAnimation = null;
        }

        if (gdDimenValuesAnimator != null) {
            gdDimenValuesAnimator.cancel();
            gdDimenValuesAnimator = null;
        }

        if (resultReceiver != null) resultReceiver = null;

        mGraphicOverlay = null;
        animator = null;
        scannerLayout = null;
        scannerBar = null;
        g1 = null;
        g2 = null;
        g3 = null;
        g4 = null;

    }

    /**
     * cancel stops the timer thread once any running task returns, and purge removes canceled
     * tasks from its queue.
     */
    private void destroyTimers(Timer timer) {
        timer.cancel();
        timer.purge();
    }


    /**
     * Attaches the chosen camera source to the preview and starts it. A Play Services problem only
     * shows the platform error dialog, and startup continues. Each branch installs a size callback
     * that runs once the preview size is known: in AUTO mode it clears IdScanDetector.frameBusy
     * and starts the scan timer, unless this is a restart after onPause. An IOException from
     * startCamera ends the scan with 807, and a null source for the active API makes the call do
     * nothing.
     */
    private void startCameraSource() {

        int code = GoogleApiAvailability.getInstance().
                isGooglePlayServicesAvailable(getApplicationContext());
        if (code != ConnectionResult.SUCCESS) {
            Dialog dlg =
                    GoogleApiAvailability.getInstance().getErrorDialog(this, code, RC_HANDLE_GMS);
            dlg.show();
        }

        if (useCamera2) {

            if (mCamera2Source != null) {

                // Camera2 uses the preview's surfaceView and cameraSource fields; the legacy
                // branch uses its textureView and textureSource fields.
                cameraSourcePreview.cameraMode = true;
                cameraSourcePreview.overlay = mGraphicOverlay;
                cameraSourcePreview.activity = this;
                cameraSourcePreview.sizeCallback = (width, height) -> {
                    runOnUiThread(() -> {
                        if (scanMode == Utility.ScanMode.AUTO) {
                            IdScanDetector.frameBusy = false;
                            // Restarts after onPause skip this, so the timeout scheduled at the
                            // first start, which keeps running through the pause, is not doubled.
                            if (!wasActivityResumed) {
                                startScanTimer();
                            }
                        }

                    });
                };
                cameraSourcePreview.cameraSource = mCamera2Source;
                cameraSourcePreview.startRequested = true;
                // The view is added only once and later restarts reuse it, so the preview never
                // holds the same child twice.
                if (!cameraSourcePreview.previewAdded) {
                    cameraSourcePreview.addView(cameraSourcePreview.surfaceView);
                    cameraSourcePreview.previewAdded = true;
                }
                try {
                    cameraSourcePreview.startCamera();
                } catch (IOException e) {
                    scanTimeOut("807");
                }
            }

        } else {

            if (mCameraSource != null) {

                cameraSourcePreview.cameraMode = false;
                cameraSourcePreview.overlay = mGraphicOverlay;
                cameraSourcePreview.activity = this;
                cameraSourcePreview.sizeCallback = (width, height) -> {
                    runOnUiThread(() -> {
                        if (scanMode == Utility.ScanMode.AUTO) {
                            IdScanDetector.frameBusy = false;
                            if (!wasActivityResumed) {
                                startScanTimer();
                            }
                        }

                    });
                };
                cameraSourcePreview.textureSource = mCameraSource;
                cameraSourcePreview.startRequested = true;
                if (!cameraSourcePreview.previewAdded) {
                    cameraSourcePreview.addView(cameraSourcePreview.textureView);
                    cameraSourcePreview.previewAdded = true;
                }
                try {
                    cameraSourcePreview.startCamera();
                } catch (IOException e) {
                    scanTimeOut("807");
                }
            }


        }
    }


    /**
     * Treats large and xlarge screen layouts as tablets by masking the size bits of screenLayout
     * and comparing them with SCREENLAYOUT_SIZE_LARGE.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public static boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Hides the default scan box and its four corner views; QR, CODE_39 and the ordinal 7 fragment
     * screens use this.
     */
    private void hideDefaultScannerInterface() {
        scannerLayout.setVisibility(View.GONE);
        findViewById(R.id.bottom_left_view).setVisibility(View.GONE);
        findViewById(R.id.bottom_right_view).setVisibility(View.GONE);
        findViewById(R.id.top_left_view).setVisibility(View.GONE);
        findViewById(R.id.top_right_view).setVisibility(View.GONE);
    }

    /**
     * Shows the flash and corner views, then puts one fragment into fragment_container. QR_CODE
     * and CODE_39 get the QR fragment. Other subtypes are chosen by idType ordinal, which depends
     * on Document's declaration order: ordinal 9 gets the instruction fragment, ordinal 7 the CQL
     * fragment, and the rest a back or front fragment. Each new instance is also stored in its
     * field for the update methods.
     */
    private void showFragmentUi() {

        flashLightView.setVisibility(View.VISIBLE);
        findViewById(R.id.top_left_view).setVisibility(View.VISIBLE);
        findViewById(R.id.top_right_view).setVisibility(View.VISIBLE);
        findViewById(R.id.bottom_left_view).setVisibility(View.VISIBLE);
        findViewById(R.id.bottom_right_view).setVisibility(View.VISIBLE);

        if (idSubType == Utility.SubType.QR_CODE || idSubType == Utility.SubType.CODE_39) {

            hideDefaultScannerInterface();


            QrScanFragment qrFragment = new QrScanFragment();
            Bundle bundle = new Bundle();
            bundle.putString("param1", "");
            bundle.putString("param2", "");
            qrFragment.setArguments(bundle);

            this.qrFragment = qrFragment;

            callFragment(this.qrFragment);


        } else {
            switch (idType.ordinal()) {
                case 9:
                    InstructionFragment form16Fragment = new InstructionFragment();
                    Bundle form16bundle = new Bundle();
                    form16bundle.putString("param1", "");
                    form16bundle.putString("param2", "");
                    form16Fragment.setArguments(form16bundle);
                    this.cardForm16Fragment = form16Fragment;
                    callFragment(this.cardForm16Fragment);
                    break;
                case 7:
                    hideDefaultScannerInterface();

                    CqlFragment cqlFragment = new CqlFragment();
                    Bundle cqlBundle = new Bundle();
                    cqlBundle.putString("param1", "");
                    cqlBundle.putString("param2", "");
                    cqlFragment.setArguments(cqlBundle);
                    this.cqlFragment = cqlFragment;
                    callFragment(this.cqlFragment);
                    break;
                default:
                    // BACK-only scans of these types open on the back fragment, which receives the
                    // type name. Any other combination, FRONT_BACK included, starts on the front
                    // fragment.
                    if (idSide == Utility.Side.BACK && (((idType == Document.ADR) && (idSubType == Utility.SubType.OCR)) || (idType == Document.PPT) ||
                            (idType == Document.IMG_ADR) || (idType == Document.IMG_ANY) || (idType == Document.VID) || (idType == Document.VID && idCountry == Country.NG) || (idType == Document.DRV && idCountry == Country.NG)
                            || (idType == Document.DRV && idCountry == Country.IN) || (idType == Document.NID && idCountry == Country.PL))) {

                        ScanInfoBackFragment backFragment = new ScanInfoBackFragment();
                        Bundle backBundle = new Bundle();
                        backBundle.putString("param1", idType.toString());
                        backBundle.putString("param2", scanMode.toString());
                        backFragment.setArguments(backBundle);
                        this.backFragment = backFragment;
                        callFragment(this.backFragment);


                    } else {

                        ScanInfoFrontFragment frontFragment = new ScanInfoFrontFragment();
                        Bundle frontBundle = new Bundle();
                        frontBundle.putString("param1", "");
                        frontBundle.putString("param2", scanMode.toString());
                        frontFragment.setArguments(frontBundle);

                        this.frontFragment = frontFragment;

                        callFragment(this.frontFragment);
                    }

                    break;
            }
        }
    }

    /**
     * Replaces the container with a fade and pushes the change onto the back stack, so system back
     * first pops it through super.onBackPressed. commit throws once instance state is saved; here
     * it is only reached from initScanScreen.
     */
    private void callFragment(Fragment fragment) {

        getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.fade_in, R.anim.fade_out)
                .replace(R.id.fragment_container, fragment)
                .addToBackStack(null).commit();

    }


    /**
     * Creates the ProgressFragment on first use and reuses that instance on later calls; its
     * bundle is empty.
     */
    private void callProgressFragment() {

        if (progressFragment == null) {
            ProgressFragment progressFragment = new ProgressFragment();
            Bundle bundle = new Bundle();
            progressFragment.setArguments(bundle);
            this.progressFragment = progressFragment;
        }
        getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.fade_in, R.anim.fade_out)
                .replace(R.id.fragment_container, this.progressFragment)
                .addToBackStack(null).commit();

    }

    public RenderScript getRs() {
        return rs;
    }

    public void setRs(RenderScript rs) {
        this.rs = rs;
    }

    public boolean isTimeout() {
        return timeout;
    }

    public void setTimeout(boolean timeoutFlag) {
        this.timeout = timeoutFlag;
    }

    /**
     * Shows the scan bar and waits for the next layout pass so the box height is known. It then
     * sweeps the bar between 10 % and 90 % of that height, 1.2 s each way, without end; a 1000 px
     * box moves it from 100 px to 900 px and back. The listener removes itself after one run, so
     * each call builds one animator, which idDetector also receives.
     */
    public void startScanbarAnimator() {

        scannerLayout.setVisibility(View.VISIBLE);
        scannerBar.setVisibility(View.VISIBLE);
        scannerLayout.getViewTreeObserver().
                addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        scannerBar.setTranslationY((float) (scannerLayout.getHeight() * (0.10)));
                        // Cancels any sweep from an earlier call before the reference is replaced,
                        // so two animators never move the bar at once.
                        if (animator != null)
                            animator.cancel();

                        animator = null;

                        float init = (float) (scannerLayout.getHeight() * (0.10));
                        float last = (float) (scannerLayout.getHeight() * (0.90));

                        animator = ObjectAnimator.ofFloat(scannerBar, "translationY", init, last);

                        animator.setRepeatMode(ValueAnimator.REVERSE);
                        animator.setRepeatCount(ValueAnimator.INFINITE);
                        animator.setInterpolator(new LinearInterpolator());
                        animator.setDuration(1200);
                        if (scanMode == Utility.ScanMode.AUTO) {
                            // AUTO mode waits 100 ms before the first sweep; MANUAL starts at
                            // once.
                            animator.setStartDelay(100);
                        }
                        animator.start();
                        if (idDetector != null) idDetector.scanAnimator = animator;

                        // removeGlobalOnLayoutListener is the pre-API-16 name of the same call.
                        if (Build.VERSION.SDK_INT < 16) {
                            scannerLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        } else {
                            scannerLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                    }
                });

    }

    /**
     * Hides the bar and moves it back to the box's top on the main thread, and cancels the sweep
     * on the calling thread. It does nothing once scannerBar is null, as after clearMemReferences.
     */
    public void stopScanbarAnimator() {
        if (scannerBar != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    scannerBar.setVisibility(View.GONE);
                    scannerBar.setTranslationY(scannerLayout.getTop());

                }
            });
            if (animator != null) {
                animator.cancel();
            }

        }

    }

    /**
     * Turns the torch on or off through whichever camera API is active, on the main thread.
     * Camera2 needs a new repeating request, because changing the builder alone does not change
     * frames already requested; errors there are printed. The legacy path reads, changes and
     * writes back the full parameter set.
     */
    public void switchFlash(boolean isActive) {
        runOnUiThread(() -> {
            if (useCamera2) {
                CameraController cameraController = mCamera2Source;
                try {
                    if (isActive) {
                        cameraController.previewRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
                        cameraController.captureSession.setRepeatingRequest(cameraController.previewRequestBuilder.build(), null, null);
                    } else {
                        cameraController.previewRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
                        cameraController.captureSession.setRepeatingRequest(cameraController.previewRequestBuilder.build(), null, null);
                    }
                } catch (Exception exp) {
                    exp.printStackTrace();
                }
            } else {
                CameraSource cameraSource = mCameraSource;
                Camera.Parameters parameters = cameraSource.camera.getParameters();
                parameters.setFlashMode(isActive ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
                cameraSource.camera.setParameters(parameters);
            }
        });
    }

    /**
     * Finishes a scan with result. It first adds the country, subtype, side and data-point flag,
     * then alerts: a vibration when message is "timeout", the configured alert otherwise. With a
     * transactional licence it stops the timers and the bar, shows a waiting state and reports a
     * COUNTRY|TYPE|SUBTYPE|SIDE string. One second after the server answers, it sends 1001 with
     * the result or 1002 with the server's code. Without a transactional licence, it sends the
     * result and finishes straight away. sdkLicence must be set, which happens only once the
     * licence check passes.
     */
    public void done(OctusResult result, String message) {
        result.setDocumentCountry(idCountry.toString());
        result.setDocumentSubType(idSubType == null ? null : idSubType.toString());
        result.setDocumentSide(idSide.toString());
        result.setDataPointAll(isDataPointALL ? "true" : "false");

        int isTransactional = sdkLicence.getTransactional();

        boolean isTimeout = message.equals("timeout");

        if (isTransactional == 1) {

            if (isTimeout) {
                shakeIt();
            } else {
                notificationAlert(finalNotificationMethod);
            }

            // The timers are stopped before the server call, so a timeout cannot fire while the
            // result is being reported.
            if (defaultTimer != null) destroyTimers(defaultTimer);

            if (doubleSideTimer != null) destroyTimers(doubleSideTimer);

            if (guidelineTimer != null) destroyTimers(guidelineTimer);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    stopScanbarAnimator();
                    mHorizontalProgressBar.setVisibility(View.GONE);
                    mScanCompleteProgressBar.setVisibility(View.VISIBLE);
                    mSuccessScanTv.setVisibility(View.VISIBLE);
                }
            });

            // A null subtype is joined as the text null, so after uppercasing the third field
            // reads NULL.
            String docInfo = idCountry.toString() + "|" + idType.toString() + "|" + idSubType + "|" + idSide;

            SDKTransactionManager sdkTransactionManager = new SDKTransactionManager(sdkLicence.getApiBaseURL(), sdkLicence.getApiKey(), sdkLicence.getApiSec());
            sdkTransactionManager.sendTransactionInfo(sdkLicence.getAppId(), "OCTUS", docInfo.toUpperCase(), new SDKTransactionCallback() {
                @Override
                public void onFailure(int errorCode, String message) {

                    // Each callback uses a new one-shot Timer for the one-second delay before it
                    // delivers the outcome and finishes.
                    Timer timer = new Timer();

                    TimerTask timerTask = new TimerTask() {

                        @Override
                        public void run() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mScanCompleteProgressBar.setVisibility(View.GONE);
                                    mSuccessScanTv.setVisibility(View.GONE);
                                    Bundle bundle = new Bundle();
                                    bundle.putString("ERROR_CODE", String.valueOf(errorCode));
                                    // A failure reports 1002 with the server's code, even though a
                                    // scan result exists.
                                    resultReceiver.send(1002, bundle);
                                    finish();
                                }
                            });
                        }
                    };

                    timer.schedule(timerTask, 1000);
                }

                @Override
                public void onSuccess() {

                    // When the receiver is already gone, nothing is sent and the activity is not
                    // finished here.
                    if (resultReceiver != null) {
                        Timer timer = new Timer();

                        TimerTask timerTask = new TimerTask() {

                            @Override
                            public void run() {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mScanCompleteProgressBar.setVisibility(View.GONE);
                                        mSuccessScanTv.setVisibility(View.GONE);
                                        Bundle bundle = new Bundle();
                                        bundle.putParcelable("SCANNED_DATA", result);
                                        resultReceiver.send(1001, bundle);
                                        finish();
                                    }
                                });
                            }
                        };

                        timer.schedule(timerTask, 1000);
                    }

                }
            });


        } else {

            if (isTimeout) {
                shakeIt();
            } else {
                notificationAlert(finalNotificationMethod);
            }

            // The send is posted to the main thread, while finish() is called right away from the
            // calling thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    stopScanbarAnimator();
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("SCANNED_DATA", result);
                    resultReceiver.send(1001, bundle);
                }
            });

            finish();
        }

    }

    /**
     * super pops a fragment or finishes first; scanTimeOut then reports 804 and calls finish.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        scanTimeOut("804");

    }

    /**
     * Every finish uses the fade pair instead of the default window transition.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    /**
     * Ends the scan by sending error_message as ERROR_CODE under result code 1002. Only code 801
     * with a transactional licence contacts the server first, and it adds |TIMEOUT to the document
     * string; every other code is sent at once on the main thread. With no receiver, nothing is
     * sent and the activity stays open.
     */
    public void scanTimeOut(String error_message) {

        // String.valueOf turns fields that are still null into the text null instead of throwing.
        // This matters because the 808 path calls this method before any config field is set.
        String docInfo = String.valueOf(idCountry) + "|" + String.valueOf(idType) + "|" + idSubType + "|" + idSide;
        String timeout = "";
        if (error_message.equals("801")) {
            timeout = "|TIMEOUT";
        }

        // The server is contacted only when a licence was accepted and marked transactional, and
        // only for the timeout code.
        if ((sdkLicence != null && sdkLicence.getTransactional() == 1) && error_message.equals("801")) {
            SDKTransactionManager sdkTransactionManager = new SDKTransactionManager(sdkLicence.getApiBaseURL(), sdkLicence.getApiKey(), sdkLicence.getApiSec());
            sdkTransactionManager.sendTransactionInfo(sdkLicence.getAppId(), "OCTUS", docInfo.toUpperCase() + timeout, new SDKTransactionCallback() {
                @Override
                public void onFailure(int errorCode, String message) {
                    String e_code = String.valueOf(errorCode);
                    // This branch is entered only for 801, so the receiver always gets 801 here
                    // rather than the server's code.
                    if (error_message.equals("801")) {
                        e_code = "801";
                    }
                    if (resultReceiver != null) {
                        String finalE_code = e_code;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Bundle bundle = new Bundle();
                                bundle.putString("ERROR_CODE", finalE_code);
                                resultReceiver.send(1002, bundle);
                                finish();
                            }
                        });
                    }

                }

                @Override
                public void onSuccess() {
                    if (resultReceiver != null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Bundle bundle = new Bundle();
                                // On success the original code is sent, which in this branch is
                                // always 801.
                                bundle.putString("ERROR_CODE", error_message);
                                resultReceiver.send(1002, bundle);
                                finish();
                            }
                        });

                    }
                }
            });



        } else {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    if (resultReceiver != null) {
                        Bundle bundle = new Bundle();
                        bundle.putString("ERROR_CODE", error_message);
                        resultReceiver.send(1002, bundle);
                        finish();
                    }

                }
            });

        }

    }

    /**
     * Narrows the CQL cutout over 600 ms: g1 and g2 move 0.15 inward, and g3 and g4 move 0.18
     * inward. On a phone the end state is g1 0.25, g2 0.75, g3 0.30 and g4 0.70. On a tablet, g3
     * and g4 start from the span computed as in the guideline timer. It runs only when a CQL
     * fragment exists, and it stops the scan bar first.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void animateGDForCQL() {
        if (cqlFragment != null) {

            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

            int viwWitdh = displayMetrics.widthPixels;
            int viwHeight = displayMetrics.heightPixels;

            changeGuidelinePercentage(g1, g1_cql);
            changeGuidelinePercentage(g2, g2_cql);

            float percentage = viwHeight * (g2_cql - g1_cql) * 0.43f;
            percentage = percentage / viwWitdh;
            float top_guideline_q = (1 - percentage) / 2;
            float bottom_guideline_q = top_guideline_q + percentage;

            // The animator runs from 0 to 1, and each update scales the inward offsets by that
            // fraction; halfway through, g1 is 0.175 on any device.
            gdDimenValuesAnimator = ValueAnimator.ofFloat(0, 1);
            gdDimenValuesAnimator.setDuration(600).
                    setInterpolator(new FastOutSlowInInterpolator());
            gdDimenValuesAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {

                    changeGuidelinePercentage(g1, g1_cql + (0.15f * (float) animation.getAnimatedValue()));
                    changeGuidelinePercentage(g2, g2_cql - (0.15f * (float) animation.getAnimatedValue()));

                    if (isTablet) {
                        changeGuidelinePercentage(g3, top_guideline_q + (0.18f * (float) animation.getAnimatedValue()));
                        changeGuidelinePercentage(g4, bottom_guideline_q - (0.18f * (float) animation.getAnimatedValue()));

                    } else {
                        changeGuidelinePercentage(g3, g3_cql + (0.18f * (float) animation.getAnimatedValue()));
                        changeGuidelinePercentage(g4, g4_cql - (0.18f * (float) animation.getAnimatedValue()));
                    }
                }
            });

            stopScanbarAnimator();

            gdDimenValuesAnimator.start();
        }
    }

    /**
     * Writes a fraction of the parent into the guideline's layout params and reapplies them, so
     * ConstraintLayout lays out again. A null guideline, as after clearMemReferences, is ignored.
     */
    public void changeGuidelinePercentage(Guideline guideline, float percentage) {
        if (guideline != null) {
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) guideline.getLayoutParams();
            params.guidePercent = percentage;
            guideline.setLayoutParams(params);
        }
    }

    /**
     * Goes full screen without a title, then sets the layout, reads the intent and applies the
     * config, in that order. initConfig needs the config from initVariables and the views from
     * initActivityViews.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView in initActivityViews, because requesting a window
        // feature after content is set throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        initActivityViews();

        initVariables();

        initConfig(savedInstanceState);

    }


    /**
     * Sets the layout, gets the sensor manager, prefers Camera2 on API 21 and above, loads three
     * fonts from assets and applies the regular one to the instruction texts. createFromAsset
     * throws when a font asset is missing.
     */
    private void initActivityViews() {
        setContentView(R.layout.activity_id_scanner);
        mScannerPrimaryUIView = findViewById(R.id.container);


        // Initialize Sensor Manager
        // Used to read the device orientation
        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

        // Only a preference: createCameraSource can still fall back to the legacy camera.
        useCamera2 = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP;

        typefaceRegular = Typeface.createFromAsset(getAssets(), "fonts/Gotham_book_regular.otf");
        typefaceSemibold = Typeface.createFromAsset(getAssets(), "fonts/GothamMedium.ttf");
        typefaceBold = Typeface.createFromAsset(getAssets(), "fonts/Gotham_bold_regular.ttf");

        TextView textView0 = findViewById(R.id.front_anim_text0);
        TextView textView1 = findViewById(R.id.front_anim_text1);
        TextView textView2 = findViewById(R.id.front_anim_text2);
        TextView textView3 = findViewById(R.id.front_anim_text3);

        TextView textViewPre1 = findViewById(R.id.front_anim_text1pre);
        TextView textViewPre2 = findViewById(R.id.front_anim_text2pre);
        TextView textViewPre3 = findViewById(R.id.front_anim_text3pre);
        textView1.setTypeface(typefaceRegular);
        textView2.setTypeface(typefaceRegular);
        textView3.setTypeface(typefaceRegular);
        textView0.setTypeface(typefaceRegular);

        textViewPre1.setTypeface(typefaceRegular);
        textViewPre2.setTypeface(typefaceRegular);
        textViewPre3.setTypeface(typefaceRegular);

    }

    /**
     * Reads the three required extras: the ResultReceiver, the OctusConfig and a class name
     * string. A missing extra throws IllegalArgumentException from onCreate, before any result can
     * be sent.
     */
    private void initVariables() {
        Bundle bundle = getIntent().getExtras();
        if (bundle == null) throw new IllegalArgumentException("intent extras are null");

        if (bundle.getParcelable("OCTUS_CALLBACK") == null)
            throw new IllegalArgumentException("instance of CaptusResultCallback is null");

        resultReceiver = bundle.getParcelable("OCTUS_CALLBACK");

        if (bundle.getParcelable("OCTUS_SETTINGS") == null)
            throw new IllegalArgumentException("instance of CaptusConfig is null");

        octusConfig = bundle.getParcelable("OCTUS_SETTINGS");

        if (bundle.getString("OCTUS_CLASS_REFERENCE") == null)
            throw new IllegalArgumentException("instance of Context/Activity is null");

        octusPkgID = bundle.getString("OCTUS_CLASS_REFERENCE");
    }


    /**
     * Copies the config into fields with defaults, sets the locale, then checks the licence key
     * and opens the instruction screen or the scan screen. Failures end the scan: 805 for an
     * expired licence, 806 for one that does not match or cannot be read, and 808 when there is no
     * config. A null or empty key returns without opening a screen or sending anything.
     */
    private void initConfig(Bundle savedInstanceState) {

        if (octusConfig != null) {
            idType = octusConfig.getDocumentType();
            idCountry = octusConfig.getDocumentCountry();
            idSubType = octusConfig.getDocumentSubType();
            licenceKey = octusConfig.getLicenseKey();
            defaultLang = octusConfig.getLanguage();
            isOrientationFlat = octusConfig.isOrientationFlat();
            showInstructions = octusConfig.isShowInstruction();
            idSide = octusConfig.getDocumentSide();
            isAadhaarNumberMasked = octusConfig.isAadhaarNumberMasked();
            finalNotificationMethod = octusConfig.getScanAlertType();
            isDataPointALL = octusConfig.isDataPointsAll();
            scanMode = octusConfig.getScanMode();

            try {
                // Any exception leaves isTablet false, so the phone guideline fractions are used.
                isTablet = isTablet(getApplicationContext());
            } catch (Exception exp) {
                exp.printStackTrace();
            }
            aadhaarNoMaskedStatus = (isAadhaarNumberMasked) ? Utility.Status.YES.toString() : Utility.Status.NO.toString();

            if (finalNotificationMethod == null) {
                finalNotificationMethod = Utility.Alert.SOUND;
            }
            // With no side configured, PPT scans the front only and every other type scans both
            // sides.
            if (idSide == null) {
                if (idType == Document.PPT) {
                    idSide = Utility.Side.FRONT;
                } else {
                    idSide = Utility.Side.FRONT_BACK;
                }
            }
            // Derived once here; timeoutTaskMethod reads it on every timeout.
            documentDataPointType = isDataPointALL ? Utility.DataPoints.ALL : Utility.DataPoints.ANY;

            // Flat orientation makes onSensorChanged write zeros; otherwise it stores the live
            // pitch and roll.
            idOrientation = !isOrientationFlat ? Utility.Orientation.ALL_ANGLES : Utility.Orientation.FLAT_TO_SURFACE;

            setDefaultLocale(defaultLang);

            if (licenceKey == null || licenceKey.isEmpty()) {
                return;
            } else {
                boolean status = false;
                String appId = getApplication().getPackageName();

                // Drops the last dot-separated segment of the caller's class name, so a.b.C
                // becomes a.b, and an SDK licence is matched against that. The name must contain a
                // dot: lastIndexOf returns -1 otherwise, and substring then throws outside the try
                // below.
                String temp1 = octusPkgID;
                int i = temp1.lastIndexOf(".");
                temp1 = temp1.substring(0,i);

                LicenceHolder licenceHolder = new LicenceHolder();
                String licence = licenceKey;
                try {

                    // Embedded RSA public key, Base64 text of an X.509 SubjectPublicKeyInfo
                    // structure.
                    String publicKey = "MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAJ1yaS+q6H5kLuRxFTKEV9/Z06TIBtaWtECMeWgkEexSzTdChZygzlfLFzcNpzg3sXN4wpGkYbFf8rJNh0QFE+0CAwEAAQ==";

                    PublicKey public_key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey.getBytes("UTF-8"), Base64.DEFAULT)));

                    // The licence decodes to text holding Base64 fields separated by |: the
                    // encrypted payload, its RSA-wrapped AES key and, when present, an RSA-wrapped
                    // IV.
                    byte[] input_key = Base64.decode(licence.getBytes("UTF-8"), Base64.DEFAULT);

                    String delimiter = "\\|";
                    String keys = new String(input_key);
                    String[] temp = keys.split(delimiter);
                    byte[] encryptedFile = Base64.decode(temp[0], Base64.DEFAULT);
                    byte[] encryptedKey = Base64.decode(temp[1], Base64.DEFAULT);
                    byte[] decryptedKey = null;
                    String response = null;

                    try {
                        // Decrypting with the public key reverses an operation done with the
                        // matching private key; the output is itself Base64 text of the AES key.
                        Cipher c = Cipher.getInstance("RSA");
                        c.init(Cipher.DECRYPT_MODE, public_key);
                        decryptedKey = c.doFinal(encryptedKey);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    byte[] key = Base64.decode(decryptedKey, Base64.DEFAULT);
                    int keylength = key.length;

                    String s = new String(decryptedKey);

                    // Three or more fields select AES-GCM with a 128-bit tag and the decrypted IV;
                    // two fields select AES-ECB with PKCS5 padding.
                    if (temp.length >= 3) {
                        byte[] iv = Base64.decode(temp[2], Base64.DEFAULT);
                        byte[] decryptedIV = null;

                        try {
                            Cipher c = Cipher.getInstance("RSA");
                            c.init(Cipher.DECRYPT_MODE, public_key);
                            decryptedIV = c.doFinal(iv);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        byte[] initialVector = Base64.decode(decryptedIV, Base64.DEFAULT);
                        int vectorlength = initialVector.length;

                        String s1 = new String(decryptedIV);

                        final SecretKeySpec newKey = new SecretKeySpec(key, "AES");
                        // Below API 19 the response stays null for GCM licences, so no licence is
                        // loaded and the check ends in 806.
                        if (android.os.Build.VERSION.SDK_INT >= 19) {
                            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                            SecretKeySpec key1 = new SecretKeySpec(newKey.getEncoded(), "AES");
                            cipher.init(Cipher.DECRYPT_MODE, key1, new GCMParameterSpec(128, initialVector));
                            byte[] encrypted = cipher.doFinal(encryptedFile);
                            response = new String(encrypted);
                        }

                    } else {

                        final SecretKeySpec newKey = new SecretKeySpec(key, "AES");
                        byte[] decrypted = null;

                        try {
                            Cipher cipher1 = Cipher.getInstance("AES/ECB/PKCS5PADDING");
                            cipher1.init(Cipher.DECRYPT_MODE, newKey);
                            decrypted = cipher1.doFinal(encryptedFile);
                        } catch (Exception e) {

                        }

                        response = new String(decrypted);
                    }


                    if (response != null) {
                        Gson gson = new Gson();
                        // The decrypted payload is JSON that Gson maps onto SDKLicence.
                        licenceHolder.licence = gson.fromJson(response, SDKLicence.class);
                    }

                    boolean isValidApp = false;
                    if (licenceHolder.licence != null) {
                        // An APP licence must name this application's package; an SDK licence must
                        // name the caller's package computed above.
                        isValidApp = (licenceHolder.licence.getType().equals("APP") && licenceHolder.licence.getAppId().equals(appId)) ||
                                (licenceHolder.licence.getType().equals("SDK") && temp1 != null && licenceHolder.licence.getAppId().equals(temp1));
                    }

                    if (isValidApp) {
                        // The expiry date parses to local midnight at the start of that day, so
                        // the licence counts as expired from that day on and reports 805.
                        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");

                        Date date = format.parse(licenceHolder.licence.getExpiryDate());

                        if ((new Date()).before(date)) {
                            status = true;
                        } else {
                            status = false;
                            scanTimeOut("805");
                            return;
                        }
                    } else {
                        status = false;
                        scanTimeOut("806");
                        return;
                    }

                } catch (Exception webException) {
                    // Any exception in decoding, decrypting, parsing or the date check leaves
                    // status false and ends in 806 below.
                    webException.printStackTrace();
                }
                if (!status) {
                    scanTimeOut("806");
                    return;
                }

                // Stored only once the check passes; done and scanTimeOut depend on it.
                sdkLicence = licenceHolder.licence;

                if (showInstructions) {
                    showInstructionsScreen(savedInstanceState);
                } else {
                    initScanScreen(savedInstanceState);
                }
            }
        }else{
            // No config was passed, so the caller gets 808 and no screen is opened.
            scanTimeOut("808");
            return;
        }

    }

    /**
     * Scales dp by densityDpi ÷ 160; at 480 dpi, 110 dp becomes 330 px.
     */
    private float convertDpToPixel(float dp) {
        DisplayMetrics metrics = getApplicationContext().getResources().getDisplayMetrics();
        return dp * (metrics.densityDpi / 160f);
    }


    /**
     * Slides the instruction texts, image and Next button into place with staggered delays, while
     * the scan UI stays hidden at alpha 0. Next plays an exit animation, then fades the
     * instructions out and the scan UI in. initScanScreen runs at once on the click, not after the
     * animation, so the camera starts behind the fading layer.
     */
    private void showInstructionsScreen(Bundle savedInstanceState) {
        FrameLayout instructionsLayout = findViewById(R.id.container_instructions);

        ImageView img = findViewById(R.id.front_anim_image1);

        TextView textView0 = findViewById(R.id.front_anim_text0);
        TextView textView1 = findViewById(R.id.front_anim_text1);
        TextView textView2 = findViewById(R.id.front_anim_text2);
        TextView textView3 = findViewById(R.id.front_anim_text3);
        textView0.setTypeface(typefaceBold);
        textView1.setTypeface(typefaceSemibold);
        textView2.setTypeface(typefaceSemibold);
        textView3.setTypeface(typefaceSemibold);

        Button textViewPre1 = findViewById(R.id.front_anim_text1pre);
        Button textViewPre2 = findViewById(R.id.front_anim_text2pre);
        Button textViewPre3 = findViewById(R.id.front_anim_text3pre);
        ImageButton nextButton = findViewById(R.id.front_anim_next_btn);

        AnticipateOvershootInterpolator anticipateOvershootInterpolator = new AnticipateOvershootInterpolator();
        img.animate().alpha(1.0f).translationYBy(convertDpToPixel(110.0f)).setDuration(600).setStartDelay(350).setInterpolator(anticipateOvershootInterpolator);
        textView0.animate().alpha(1.0f).translationYBy(convertDpToPixel(100.0f)).setDuration(600).setStartDelay(300).setInterpolator(anticipateOvershootInterpolator);
        textViewPre1.animate().alpha(1.0f).translationYBy(convertDpToPixel(-100.0f)).setDuration(600).setStartDelay(350).setInterpolator(anticipateOvershootInterpolator);
        textViewPre2.animate().alpha(1.0f).translationYBy(convertDpToPixel(-100.0f)).setDuration(600).setStartDelay(400).setInterpolator(anticipateOvershootInterpolator);
        textViewPre3.animate().alpha(1.0f).translationYBy(convertDpToPixel(-100.0f)).setDuration(600).setStartDelay(450).setInterpolator(anticipateOvershootInterpolator);
        textView1.animate().alpha(1.0f).translationYBy(convertDpToPixel(-100.0f)).setDuration(600).setStartDelay(350).setInterpolator(anticipateOvershootInterpolator);
        textView2.animate().alpha(1.0f).translationYBy(convertDpToPixel(-100.0f)).setDuration(600).setStartDelay(400).setInterpolator(anticipateOvershootInterpolator);
        textView3.animate().alpha(1.0f).translationYBy(convertDpToPixel(-100.0f)).setDuration(600).setStartDelay(450).setInterpolator(anticipateOvershootInterpolator);
        nextButton.animate().alpha(1.0f).translationYBy(convertDpToPixel(-200.0f)).setDuration(700).setStartDelay(450).setInterpolator(anticipateOvershootInterpolator);

        // The scan UI stays laid out but invisible until the end action of the Next button's
        // animation fades it in.
        mScannerPrimaryUIView.setAlpha(0.0f);
        instructionsLayout.setVisibility(View.VISIBLE);
        findViewById(R.id.front_anim_next_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                img.animate().alpha(0.0f).translationYBy(convertDpToPixel(-200.0f)).setDuration(400).setInterpolator(anticipateOvershootInterpolator);
                textView0.animate().alpha(0.0f).translationYBy(convertDpToPixel(-200.0f)).setDuration(550).setInterpolator(anticipateOvershootInterpolator);
                textViewPre1.animate().alpha(0.0f).translationYBy(convertDpToPixel(100.0f)).setDuration(550).setInterpolator(anticipateOvershootInterpolator);
                textViewPre2.animate().alpha(0.0f).translationYBy(convertDpToPixel(150.0f)).setDuration(500).setInterpolator(anticipateOvershootInterpolator);
                textViewPre3.animate().alpha(0.0f).translationYBy(convertDpToPixel(200.0f)).setDuration(450).setInterpolator(anticipateOvershootInterpolator);
                textView1.animate().alpha(0.0f).translationYBy(convertDpToPixel(100.0f)).setDuration(550).setInterpolator(anticipateOvershootInterpolator);
                textView2.animate().alpha(0.0f).translationYBy(convertDpToPixel(150.0f)).setDuration(500).setInterpolator(anticipateOvershootInterpolator);
                nextButton.animate().alpha(0.0f).translationYBy(convertDpToPixel(50.0f)).setDuration(500).setInterpolator(anticipateOvershootInterpolator);
                textView3.animate().alpha(0.0f).translationYBy(convertDpToPixel(200.0f)).setDuration(450).setInterpolator(anticipateOvershootInterpolator).withEndAction(new Runnable() {
                    @Override
                    public void run() {

                        instructionsLayout.animate().alpha(0.0f).setDuration(200).setStartDelay(150).setInterpolator(new AccelerateInterpolator());
                        mScannerPrimaryUIView.animate().alpha(1.0f).setDuration(500).setStartDelay(150).setInterpolator(new DecelerateInterpolator());

                    }
                });

                initScanScreen(savedInstanceState);
            }
        });
    }
    /**
     * Maps language ordinals 0, 2, 3 and 4 to fr, es, hi and ar; ordinal 1, any other value and
     * null give en. The mapping depends on Utility.Language's declaration order.
     */
    private void setDefaultLocale(Utility.Language lang) {

        String strLang = "en";

        switch (lang == null ? -1 : lang.ordinal()) {
            case 0:
                strLang = "fr";
                break;
            case 2:
                strLang = "es";
                break;
            case 3:
                strLang = "hi";
                break;
            case 4:
                strLang = "ar";
                break;
            default:
                break;
        }
       StringSimilarity.setLocale(IDScannerActivity.this, strLang);

    }


    /**
     * Works in 10 ms steps, so a 20000 ms duration gives a maximum of 2000. Each tick sets the
     * progress to max minus remaining ÷ 10: with 15000 ms left it shows 500, so the bar fills as
     * time runs out. The bar starts at max, and smoothAnimation animates from that value to max;
     * onFinish sets max and ends the animation.
     */
    private void setProgressBarTimer(final int duration) {
        mHorizontalProgressBar.setMax(duration / 10);
        mHorizontalProgressBar.setProgress(duration / 10);

        smoothAnimation = ObjectAnimator.ofInt(mHorizontalProgressBar, "progress", mHorizontalProgressBar.getProgress(), mHorizontalProgressBar.getMax());
        smoothAnimation.setDuration(500);
        smoothAnimation.setInterpolator(new AccelerateInterpolator());
        mProgressBarCountdownTimer = new CountDownTimer(duration, 10) {
            @Override
            public void onTick(long millisUntilFinished) {
                mHorizontalProgressBar.setProgress((int) (duration / 10 - millisUntilFinished / 10));
            }

            @Override
            public void onFinish() {
                mHorizontalProgressBar.setProgress(duration / 10);
                if (smoothAnimation != null) smoothAnimation.end();
            }
        };
        smoothAnimation.start();
        mProgressBarCountdownTimer.start();
    }

    /**
     * Arms the manual scan button. A click hides the button and the pulse; 200 ms later it
     * disables the button, clears IdScanDetector.frameBusy, hides the front error and starts the
     * scan timer.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void showAnimatingRecordButton() {
        stopScanbarAnimator();
        FloatingActionButton.OnVisibilityChangedListener shrinkListener = new FloatingActionButton.OnVisibilityChangedListener() {
            @Override
            public void onShown(FloatingActionButton fab) {
                super.onShown(fab);

            }

            @Override
            public void onHidden(FloatingActionButton fab) {

                super.onHidden(fab);

            }
        };


        mScanActionBtn.setEnabled(true);

        mScanActionBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mRipplePulseLayout.setVisibility(View.GONE);
                        mScanActionBtn.hide(shrinkListener);
                    }
                });


                // The click runs on the main thread, so Handler() binds to the main looper and the
                // delayed block runs there.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mScanActionBtn.setEnabled(false);
                        IdScanDetector.frameBusy = false;
                        setIdErrorFront("");
                        startScanTimer();
                    }
                }, 200);
            }
        });
    }

    /**
     * Starts the scan bar for scans other than QR, CODE_39 and CQL, shows the countdown, and
     * schedules code 801 after the side's timeout. The timeout is duplexTimerDelay for two-page
     * lists, 25000 ms for CQL and 20000 ms otherwise. idSpecifications must not be null.
     */
    private void startScanTimer() {
        if (idSubType != Utility.SubType.QR_CODE && idSubType != Utility.SubType.CODE_39 && idType != Document.CQL) {
            stopScanbarAnimator();
            startScanbarAnimator();
        }

        mHorizontalProgressBar.setVisibility(View.VISIBLE);

        int delay = simplexTimerDelay;

        TimerTask timeoutTask = new TimerTask() {
            @Override
            public void run() {

                timeoutTaskMethod("801");

            }
        };

        // Two pages use doubleSideTimer, which nextPageScanning and pageScanningDone later cancel
        // and replace.
        if (idSpecifications.size() == 2) {
            doubleSideTimer = new Timer();
            doubleSideTimer.schedule(timeoutTask, duplexTimerDelay);
            delay = duplexTimerDelay;
        } else if (idType == Document.CQL) {
            defaultTimer = new Timer();
            defaultTimer.schedule(timeoutTask, cqlTimerDelay);
            delay = cqlTimerDelay;
        } else {
            defaultTimer = new Timer();
            defaultTimer.schedule(timeoutTask, simplexTimerDelay);
        }
        setProgressBarTimer(delay);

    }

    /**
     * Handles a timer's expiry on the main thread. With ALL data points the scan ends with
     * error_value; with ANY the detector moves to its next page and the scan continues.
     */
    private void timeoutTaskMethod(final String error_value) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (documentDataPointType == Utility.DataPoints.ALL) {
                    scanTimeOut(error_value);
                } else {
                    idDetector.advancePage();
                }
            }
        });
    }

    /**
     * Restarts the countdown for the second side. It cancels the running countdown, resets the
     * bar, sets a 23000 ms limit on a new doubleSideTimer and restarts the bar timer. It needs the
     * doubleSideTimer that startScanTimer creates for two-page lists.
     */
    private void nextPageScanning() {

        TimerTask timeoutTaskLater = new TimerTask() {
            @Override
            public void run() {

                timeoutTaskMethod("801");

            }
        };

        if (mProgressBarCountdownTimer != null) {
            mProgressBarCountdownTimer.cancel();
        }

        mHorizontalProgressBar.setProgress(0);
        if (smoothAnimation != null) {
            smoothAnimation.end();
        }
        duplexTimerDelay = 23000;
        doubleSideTimer.cancel();
        doubleSideTimer = new Timer();
        doubleSideTimer.schedule(timeoutTaskLater, duplexTimerDelay);
        setProgressBarTimer(duplexTimerDelay);
        // AUTO mode clears frameBusy only after 3 s; MANUAL mode clears it at once, since a button
        // press comes before this call.
        if (scanMode == Utility.ScanMode.AUTO) {
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    IdScanDetector.frameBusy = false;
                }
            }, 3000);
        } else {
            IdScanDetector.frameBusy = false;
        }
    }

    /**
     * Shows a long snackbar on the scan box with centred text. It does nothing once scannerLayout
     * is null.
     */
    private void invokeCustomSnackBar(String message) {
        if (scannerLayout != null) {
            final Snackbar snackbar = Snackbar.make(scannerLayout, message, Snackbar.LENGTH_LONG);

            TextView textView = snackbar.getView().findViewById(com.google.android.material.R.id.snackbar_text);
            // Text alignment exists from API 17; older versions centre by gravity instead.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
                textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            } else {
                textView.setGravity(Gravity.CENTER_HORIZONTAL);
            }
            snackbar.show();
        }
    }

    /**
     * Shows message in the front fragment's error view, or hides that view for an empty string. A
     * missing fragment or view raises a NullPointerException that is caught, so calls made before
     * the front fragment exists are ignored.
     */
    public void setIdErrorFront(String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    ScanInfoFrontFragment fragment = frontFragment;
                    if (!message.isEmpty()) {
                        fragment.errorView.setText(message);
                        fragment.errorView.setVisibility(View.VISIBLE);
                    } else if (fragment.errorView != null) {
                        fragment.errorView.setVisibility(View.GONE);
                    }
                } catch (NullPointerException exp) {
                    exp.printStackTrace();
                }
            }
        });
    }

    /**
     * Works like the front version but for the back fragment, and without a catch: backFragment
     * and its error view must exist, or the main thread throws.
     */
    public void setIdErrorBack(String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ScanInfoBackFragment fragment = backFragment;
                if (!message.isEmpty()) {
                    fragment.errorView.setVisibility(View.VISIBLE);
                    fragment.errorView.setText(message);
                } else {
                    fragment.errorView.setVisibility(View.GONE);
                    fragment.errorView.setText("");
                }
            }
        });
    }

    /**
     * A null message is ignored; frontFragment must already exist.
     */
    public void setScanTextForUI(String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (message != null) {
                    frontFragment.scanTextView.setText(message);
                }
            }
        });
    }

    /**
     * Shows message as the card type on the front fragment and fades it in over 300 ms;
     * frontFragment must already exist.
     */
    public void setIdTypeFrontSide(String message) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ScanInfoFrontFragment fragment = frontFragment;
                fragment.cardTypeView.setText(message);
                fragment.cardTypeView.setVisibility(View.VISIBLE);
                fragment.cardTypeView.animate().alpha(1.0f).setDuration(300).setInterpolator(new AccelerateDecelerateInterpolator());
            }
        });

    }

    public void setIdTypeBackSide(String message) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    /**
     * Sets the instruction text on the fragment opened for Document ordinal 9 and fades it in over
     * 400 ms; cardForm16Fragment must already exist.
     */
    public void updateInstructionForm16(final String instructionText, int index) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                InstructionFragment fragment = cardForm16Fragment;
                fragment.instructionText.setText(instructionText);
                fragment.instructionLayout.setVisibility(View.VISIBLE);
                fragment.instructionText.animate().alpha(1.0f).setDuration(400).setInterpolator(new AnticipateOvershootInterpolator());
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:

                break;
            case Configuration.ORIENTATION_PORTRAIT:

                break;
            case Configuration.ORIENTATION_SQUARE:

                break;
            case Configuration.ORIENTATION_UNDEFINED:

                break;
            default:
                break;
        }
    }

    /**
     * Only the camera request is handled here. On grant, the camera is built with the AutoFocus
     * extra (default true) and AUTO mode starts the scan timer; on denial the scan ends with 803.
     * An empty result, as when the request is interrupted, does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != RC_HANDLE_CAMERA_PERM) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            createCameraSource(getIntent().getBooleanExtra(AutoFocus, true), idSpecifications);
            if (scanMode == Utility.ScanMode.AUTO) {
                startScanTimer();
            }
            return;
        }

        if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
            scanTimeOut("803");
        }
    }

    /**
     * Called when the detector finishes a page, where page 1 is the first. After page 1 of a
     * multi-page list it alerts, flips to the back fragment and starts the second side: MANUAL
     * waits for a button press with a 30000 ms limit that reports 813, and AUTO goes straight to
     * nextPageScanning. Once pageNumber reaches the list size, it shows a Timeout snackbar and, a
     * second later, passes the detector's result to done as a timeout, which vibrates instead of
     * using the chosen alert.
     */
    public void pageScanningDone(int pageNumber, int pageCount, Document documentType) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notificationAlert(finalNotificationMethod);
                if (pageNumber == 1 && pageCount > 1) {
                    flipCard(documentType);
                    if (scanMode == Utility.ScanMode.MANUAL) {

                        TimerTask timeoutTask = new TimerTask() {
                            @Override
                            public void run() {

                                timeoutTaskMethod("813");

                            }
                        };
                        // The manual second side first gets 30000 ms; the button press then
                        // replaces this timer with the 23000 ms one from nextPageScanning.
                        duplexTimerDelay = 30000;
                        doubleSideTimer.cancel();
                        doubleSideTimer = new Timer();
                        doubleSideTimer.schedule(timeoutTask, duplexTimerDelay);
                        stopScanbarAnimator();
                        mHorizontalProgressBar.setVisibility(View.GONE);
                        mScanActionBtn.show();
                        mRipplePulseLayout.setVisibility(View.VISIBLE);
                        mScanActionBtn.setEnabled(true);
                        mScanActionBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        mScanActionBtn.setEnabled(false);
                                        setIdErrorBack("");
                                        mRipplePulseLayout.setVisibility(View.GONE);
                                        mScanActionBtn.hide();
                                        mHorizontalProgressBar.setVisibility(View.VISIBLE);
                                        stopScanbarAnimator();
                                        startScanbarAnimator();
                                    }
                                });

                                nextPageScanning();
                            }
                        });
                    } else {
                        nextPageScanning();
                    }
                } else if (pageNumber >= idSpecifications.size()) {
                    stopScanbarAnimator();
                    invokeCustomSnackBar("Timeout");
                    TimerTask serverCallTask = new TimerTask() {
                        @Override
                        public void run() {
                            if (idDetector != null && idDetector.result != null) {
                                OctusResult result = idDetector.result;
                                done(result, "timeout");
                            }
                        }
                    };
                    // done runs one second later on this timer's thread, and only if the detector
                    // still holds a result.
                    new Timer().schedule(serverCallTask, 1000);
                }
            }
        });

    }

    /**
     * Stops the camera and hides the four corner views when the activity leaves the screen.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (cameraSourcePreview != null) cameraSourcePreview.stopCamera();

        findViewById(R.id.top_left_view).setVisibility(View.GONE);
        findViewById(R.id.top_right_view).setVisibility(View.GONE);
        findViewById(R.id.bottom_left_view).setVisibility(View.GONE);
        findViewById(R.id.bottom_right_view).setVisibility(View.GONE);

    }

    /**
     * Ordinal 1 vibrates, 2 stays silent, 3 vibrates and beeps, and any other value beeps. The
     * mapping depends on Utility.Alert's declaration order.
     */
    private void notificationAlert(Utility.Alert finalNotificationMethod) {
        switch (finalNotificationMethod.ordinal()) {
            case 1:
                shakeIt();
                break;
            case 2:
                break;
            case 3:
                shakeIt();
                soundNotification();
                break;
            default:
                soundNotification();
                break;
        }
    }


    /**
     * One 80 ms vibration, using VibrationEffect on API 26 and above.
     */
    private void shakeIt() {
        Vibrator v = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            v.vibrate(VibrationEffect.createOneShot(80, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            v.vibrate(80);
        }
    }

    /**
     * Acts only when the torch is off, then updates the icon and the flag; switchFlash chooses the
     * camera API from the field.
     */
    private void turnOnFlash(boolean useCamera2) {

        if (!isFlashOn) {
            switchFlash(true);
            flashLightView.setImageDrawable(getResources().getDrawable(R.drawable.ic_flash_on));
            isFlashOn = true;
        }

    }

    private void turnOffFlash(boolean useCamera2) {
        if (isFlashOn) {
            switchFlash(false);
            isFlashOn = false;
            flashLightView.setImageDrawable(getResources().getDrawable(R.drawable.ic_flash_off));
        }

    }


    /**
     * Passes detected code corner points to the QR fragment's overlay on the main thread;
     * qrFragment must already exist.
     */
    public void setQrScanningPoints(Point[] points) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                qrFragment.pointsOverlay.setPoints(points);
            }
        });
    }

    /**
     * Shows message as the QR hint and fades it in over 300 ms; qrFragment must already exist.
     */
    public void setQrScanningText(String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                QrScanFragment fragment = qrFragment;
                fragment.hintText2.setText(message);
                fragment.hintText2.setVisibility(View.VISIBLE);
                fragment.hintText2.animate().alpha(1.0f).setDuration(300).setInterpolator(new AccelerateDecelerateInterpolator());
                // the scan frame blinks once, the first time a hint is shown
                if (!fragment.isAnimating) {
                    fragment.isAnimating = true;
                    ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(fragment.scanFrameView, "alpha", 0.0f, 1.0f);
                    alphaAnimator.setDuration(1000);
                    alphaAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
                    // One reverse repeat fades the frame in over 1 s and back out over 1 s.
                    alphaAnimator.setRepeatCount(1);
                    alphaAnimator.setRepeatMode(ValueAnimator.REVERSE);
                    alphaAnimator.start();
                    alphaAnimator.addListener(new ScanAnimatorListener(fragment));
                    fragment.scanFrameView.initialize();
                    fragment.scanFrameView.invalidate();
                }
            }
        });
    }

    /**
     * Toggles to the back fragment. The first call replaces the container with a back fragment
     * that carries the document type and scan mode; once the back is showing, a call pops the back
     * stack instead. commitAllowingStateLoss does not throw if state was already saved, which
     * commit would.
     */
    private void flipCard(Document documentType) {

        if (mShowingBack) {
            getSupportFragmentManager().popBackStack();
            return;
        }

        // Flip to the back.

        mShowingBack = true;

        ScanInfoBackFragment backFragment = new ScanInfoBackFragment();
        Bundle bundle = new Bundle();
        bundle.putString("param1", documentType.toString());
        bundle.putString("param2", scanMode.toString());
        backFragment.setArguments(bundle);

        this.backFragment = backFragment;

        getSupportFragmentManager().beginTransaction()

                // Replace any fragments currently in the container view with the
                // fragment for the back of the card.
                .replace(R.id.fragment_container, this.backFragment)

                .addToBackStack(null)

                .commitAllowingStateLoss();
    }

    /**
     * After a pause, restarts the camera: Camera2 builds a new controller through
     * createCameraSource, while the legacy path restarts the existing source. The first resume
     * after onCreate skips this, because creation already started the camera. It also registers
     * for orientation readings on API 19 and above at the normal rate, with a 2 µs maximum report
     * latency.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (wasActivityResumed) {
            if (useCamera2) {
                createCameraSource(autoFocus, idSpecifications);
            } else {
                startCameraSource();
            }
        }

        Sensor rotationSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);

        if (rotationSensor != null && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            mSensorManager.registerListener(this, rotationSensor,
                    SensorManager.SENSOR_DELAY_NORMAL, 2);
        }
    }

    /**
     * Records that a pause happened, stops the camera and stops sensor updates; the scan timers
     * keep running while paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        wasActivityResumed = true;

        if (cameraSourcePreview != null) cameraSourcePreview.stopCamera();

        mSensorManager.unregisterListener(this);


    }

    /**
     * For orientation ordinal 0, stores pitch (values[1]) and roll (values[2]) in degrees. For
     * ordinal 1, forces both to 0. Other ordinals leave them unchanged.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ORIENTATION) {
            switch (idOrientation.ordinal()) {
                case 0: {

                    mPitch = event.values[1];
                    mRoll = event.values[2];
                    break;
                }
                case 1: {
                    mPitch = 0;
                    mRoll = 0;
                    break;
                }
                default:
                    break;
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Releases the detector's face, barcode and text detectors, the camera sources held by the
     * preview, RenderScript and the sound pool, then clears timers and views. Each step checks for
     * null, so a destroy that follows an early failure, before the camera was built, still
     * completes.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        /**
         * Clear IdScanDetector instance
         */
        if (idDetector != null) {
            if (idDetector.faceDetector != null) {
                idDetector.faceDetector.release();
                idDetector.faceDetector = null;
            }
            idDetector.release();

            if (idDetector.barcodeDetector != null) {
                idDetector.barcodeDetector.release();
                idDetector.barcodeDetector = null;
            }

            if(idDetector.ocrEngine!=null){
                idDetector.ocrEngine = null;
            }

            if(idDetector.textRecognizer != null){
                idDetector.textRecognizer.release();
                idDetector.textRecognizer = null;
            }

            idDetector = null;
        }

        if (cameraSourcePreview != null) {

            // Both source fields are checked, because the preview holds the legacy source in
            // textureSource and the Camera2 controller in cameraSource.
            if (cameraSourcePreview.textureSource != null) {
                cameraSourcePreview.textureSource.release();
                cameraSourcePreview.textureSource = null;
            }

            if (cameraSourcePreview.cameraSource != null) {
                cameraSourcePreview.cameraSource.release();
                cameraSourcePreview.cameraSource = null;
            }

            cameraSourcePreview = null;
        }

        if (rs != null) rs.destroy();

        if (mSoundPool != null) mSoundPool.release();

        // Runs last, so timers and animators are canceled after the camera and the detector are
        // released.
        clearMemReferences();
    }

}
