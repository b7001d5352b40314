/*
 * Runs a camera stopwatch that builds a time-strip image. While recording, each preview frame is
 * cut down to a strip FrameWidth pixels wide, and the strips are painted side by side onto one
 * wide bitmap with time scales drawn over them. Preview frames reach onPreviewFrame, are numbered
 * and timestamped against SWStarted, and are queued to DrawResultHandler, whose DRHandlerCallback
 * paints them and scrolls the view. StopRecording crops the painted part, saves it as a JPEG with
 * frame timestamps in EXIF, and prepends it to ResultFileList. StartStopSelector moves State from
 * Zero to Run, then between Rec and Pause, and is driven by buttons, volume keys and the headset
 * key. A 10 ms timer refreshes the clock, settings are reloaded on each resume, and an in-app
 * billing subscription decides which features and settings are allowed.
 */
package com.telrator;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageDecoder;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.YuvImage;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;

import com.github.chrisbanes.photoview.OnMatrixChangedListener;
import com.github.chrisbanes.photoview.OnScaleChangedListener;
import com.github.chrisbanes.photoview.PhotoView;
import com.telrator.Images.ResultImage;
import com.telrator.ResultImages.ResultImages;
import com.telrator.util.IabHelper;
import com.telrator.util.IabResult;
import com.telrator.util.Inventory;
import com.telrator.util.Purchase;
import com.telrator.util.Security;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import static android.hardware.camera2.CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL;
import static android.hardware.camera2.CameraCharacteristics.LENS_FACING;
import static android.hardware.camera2.CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES;
import static android.hardware.camera2.CameraCharacteristics.SYNC_MAX_LATENCY;
import static android.hardware.camera2.CameraDevice.TEMPLATE_PREVIEW;
import static android.hardware.camera2.CameraMetadata.LENS_FACING_BACK;
import static android.hardware.camera2.CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR;
import static android.hardware.camera2.CameraMetadata.SYNC_MAX_LATENCY_PER_FRAME_CONTROL;


/**
 * Serves as the surface callback for the legacy preview, the click handler for every button, the
 * sink for preview frames, and the error and ready listener for CameraOps. Frames come from the
 * legacy Camera API, which is opened on CameraHandlerThread, while the camera2 path in
 * findAndOpenCamera goes through CameraOps.
 */
public class MainActivity extends AppCompatActivity implements  SurfaceHolder.Callback,
        View.OnClickListener, Camera.PreviewCallback, CameraOps.ErrorDisplayer, CameraOps.CameraReadyListener {



    /**
     * Request code passed to startIntentSenderForResult for the system delete confirmation;
     * onActivityResult matches it to finish removing the list entry.
     */
    private static final int REQUEST_PERM_DELETE = 123;
    /**
     * Static copies of the resources and of the last created activity, both set in onCreate, so
     * the static ShareFile and DeleteResultFile can reach a Context.
     */
    public static Resources mResources;
    public static MainActivity mInstance;
    private static final String FRAGMENT_DIALOG = "dialog";
    public static String SKU_ONE_YEAR_SUBSCRIPTION = "one_year_subscription";
    /**
     * When false, onCreate hides the subscribe controls and skips billing setup, and
     * UpdateUIBySubscription always takes its full-interface branch.
     */
    public static boolean IsSubscriptionVersion = true;
    // (arbitrary) request code for the purchase flow
    static final int RC_REQUEST = 10321;
    static final String TAG = "Billing";
    // Does the user have an active subscription to the subs plan?
    public static boolean UserSubscriptionIsActive = false;
    // The helper object
    public static IabHelper mHelper;
    /**
     * Localized price text from the inventory query; stays null until a query returns a price.
     */
    public static String SubscriptionPrice;

    /**
     * Zero is reset; Run means the clock runs without capture; Rec captures preview frames; Pause
     * keeps the clock running after a capture has stopped.
     */
    public enum enumState {Zero, Run, Rec, Pause}
    /**
     * LeftToRight puts frame 1 at the right edge of the canvas and fills leftward; RightToLeft
     * puts frame 1 at x 0 and fills rightward.
     */
    public enum enumDirection {LeftToRight, RightToLeft}

    //рабочие переменные===========================================

    public static List<ResultImage> ResultFileList;
    /**
     * Index into ResultFileList of the file shown. -1, set by ResetRecord, means no saved file is
     * shown, and 0 is the entry SaveImage inserts at the front.
     */
    public static int CurrentFileIndex;

    /**
     * Number of strips that fit in the result image, 6000 / 20 = 300 with the defaults; recomputed
     * whenever FrameWidth or MaxResultImageWidth changes.
     */
    private int MaxFramesCount = Math.round((float) 6000 / 20);

    /**
     * Set by StartStopSelector, ResetSW and StopRecording, and persisted by SaveSettings.
     */
    public enumState State;
    /**
     * Toggled by the direction button and persisted by SaveSettings.
     */
    public enumDirection Direction;

    CameraOps mCameraOps;

    /**
     * Width of ImageResult when the border was last fitted; RefreshSW rebuilds the border when the
     * view width no longer matches.
     */
    private int ResultScrollWidth;

    /**
     * Border width in image pixels computed by AddResultBorder; it is also passed to
     * ImageProcessing.RedrawCursor.
     */
    private int BorderSize;

    // Bitmap
    private Bitmap NewFrameFull;
    /**
     * Per-frame working bitmaps: the strip cut from the full frame, a copy of it, and a copy of
     * that copy kept after drawing.
     */
    private Bitmap NewFrameBitmap;
    private Bitmap FrameBitmap;
    private Bitmap PrevFrameBitmap;

    /**
     * Full-width canvas bitmap of MaxResultImageWidth by FrameHeight, allocated on frame 1 of each
     * recording and painted strip by strip.
     */
    private Bitmap ResultBitmap;
    /**
     * CroppedResult holds the painted part of the last recording or a loaded file; BorderedResult
     * is that image with padding added, and it is what ImageResult shows outside recording.
     */
    private static Bitmap CroppedResult;
    private static Bitmap BorderedResult;

    /**
     * Height of a strip in pixels. setPreviewSize sets it to the preview height, and frame 1 of a
     * recording replaces it with the rotation-dependent height from ImageProcessing.
     */
    private int FrameHeight;
    private int newscroll = 0;
    /**
     * Vertical padding handed to DrawVisorBitmap for the visor lines.
     */
    private final int VisorLinesVerticalPadding = 70;
    /**
     * Offset of the seconds scale from the strip edge. The frame handler sets it to 5, and to 80
     * when the milliseconds scale is drawn too, which moves the seconds scale clear of it.
     */
    private int ScaleEdgeVerticalPadding = 5;

    /**
     * Legacy camera id used for opening, for orientation, and for CameraInfo lookups.
     */
    final int CAMERA_ID = 0;
    private Camera camera;
    private SurfaceView preview;
    private SurfaceHolder surfaceHolder;
    /**
     * Preview size in camera pixels as reported by the camera parameters; DrawVisor does nothing
     * until both values are positive.
     */
    private int PreviewWidth;
    private int PreviewHeight;

    private FrameLayout ResultFrameLayout;
    private LinearLayout ButtonsLayout;

    /**
     * Canvas over ResultBitmap, recreated together with it on frame 1.
     */
    private Canvas ResultCanvas;

    private TextView SWTime;
    private TextView FrameCounterTextView;
    private TextView ZoomStateTextView;
    private TextView SubscribePromptTextView;
    /**
     * Wall-clock milliseconds at which the stopwatch started, or 0 while reset; it is persisted so
     * the clock continues after the activity is recreated.
     */
    private long SWStarted;
    private AppCompatImageButton ButtonStartStop;
    private AppCompatImageButton ButtonSettings;
    private AppCompatImageButton ButtonSubscribe;
    private AppCompatImageButton ButtonGallery;
    private AppCompatImageButton ButtonDelete;
    private AppCompatImageButton ButtonShare;
    private AppCompatImageButton ButtonReset;
    private AppCompatImageButton ButtonDirection;
    private TextView FileCounterTextView;
    /**
     * ImageCursor overlays the result and is cleared whenever the result is replaced.
     */
    private ImageView ImageCursor;
    private PhotoView ImageResult;
    private ImageView ImageVisor;
    /**
     * Kept so that DrawVisor can recycle the previous visor bitmap.
     */
    private Bitmap VisorBitmap;

    /**
     * Holds a Surface.ROTATION_* constant from 0 to 3 read from the display, not degrees;
     * setCameraDisplayOrientation converts it.
     */
    private int Rotation_angle = 0;
    /**
     * Number of preview frames taken in the current recording; ResetRecord sets it to 0 so the
     * next frame is numbered 1.
     */
    private int FrameCounter = 0;
    /**
     * Elapsed stopwatch milliseconds of the previous and the current recorded frame, carried in
     * each frame message for the seconds scale.
     */
    private long PreviousFrameTime;
    private long CurrentFrameTime;

    /**
     * Strip width in pixels per frame, parsed from the spinner text.
     */
    private int FrameWidth = 20;
    private Spinner FrameWidthSpinner;

    /**
     * True from a handled key press until its key up, so onKeyDown ignores auto-repeat events of a
     * held key.
     */
    private boolean Holdkey = false;

    //Результирующее изображение
    private int MaxResultImageWidth = 6000;

    //настройки
    private SharedPreferences StoredSettings;

    /**
     * Feature settings loaded in RestoreSavedSettings; UpdateUIBySubscription forces them back to
     * these defaults for a user without an active subscription.
     */
    private boolean DrawSecondsScaleSetting = true;
    private boolean DrawMillisecondsScaleSetting = false;

    private boolean BeepSetting = false;                //MainActivity Resume / Pause
    private boolean GunshotSetting = false;             //MainActivity Resume / Pause
    private boolean GunshotFlashSetting = false;        //MainActivity Resume / Pause
    /**
     * When true, ResetSWConfirmation asks before resetting the stopwatch.
     */
    private boolean ConfirmStopwatchReset = true;

    // SW handler =======================================
    MediaPlayer gunshotPlayer;
    MediaPlayer beepPlayer;
    /**
     * Drives RefreshSW every 10 ms and is cancelled in onDestroy.
     */
    private Timer SWTimer;
    private Handler mUiHandler;
    /**
     * Created on the UI thread in onCreate. It receives one message per recorded frame, and
     * DRHandlerCallback paints each frame on that thread.
     */
    public Handler DrawResultHandler;

    private CameraCharacteristics mCameraInfo;
    CameraManager mCameraManager;
    /**
     * Thread on which the legacy camera is opened; it is created by the first NewOpenCamera call
     * and reused afterwards.
     */
    private CameraHandlerThread mThread = null;
    final boolean FULL_SCREEN = true;
    public final int REQUEST_ID_MULTIPLE_PERMISSIONS = 7;
    //===========================================================
    public final String APP_PREFERENCES_SWSTARTED = "swstarted";
    public final String APP_PREFERENCES_STATE = "state";
    public final String APP_PREFERENCES_DIRECTION = "direction";
    public final String APP_PREFERENCES_FRAME_WIDTH = "frame_width";
    public final String APP_PREFERENCES_DRAW_SECONDS_SCALE = "draw_seconds_scale_setting";
    public final String APP_PREFERENCES_DRAW_MILLISECONDS_SCALE = "draw_milliseconds_scale_setting";
    /**
     * Stored as a string and parsed with Integer.parseInt in RestoreSavedSettings.
     */
    public final String APP_PREFERENCES_MAX_RESULT_WIDTH = "max_result_width_setting";
    public final String APP_PREFERENCES_BEEP_ON_KEYPRESS = "beep";
    public final String APP_PREFERENCES_GUNSHOT = "gunshot";
    public final String APP_PREFERENCES_GUNSHOT_FLASH = "gunshot_flash";
    /**
     * Stored as a color string and parsed with Color.parseColor in RestoreSavedSettings.
     */
    public final String APP_PREFERENCES_SCALE_COLOR = "scale_color_setting";
    public final String APP_PREFERENCES_CONFIRM_STOPWATCH_RESET = "confirm_stopwatch_reset_setting";

    private int PreviousFrameColor;

    private ByteArrayOutputStream out;

    //временные переменные

    private YuvImage yuvImage;

    private byte[] NewFrameBytes;
    private int FrameXoffset;
    private int FrameXdelta = 0;

    //Подписка=================================================================
    // Callback for when a consumption is finished
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        // Only a failure produces output; either way the wait screen is cleared.
        public void onConsumeFinished(Purchase purchase, IabResult result) {


            // if we were disposed of in the meantime, quit.
            if (mHelper == null) return;

            if (!result.isSuccess()) {
                complain("Error while consuming: " + result);
            }

            setWaitScreen(false);
        }
    };

    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        // Sets UserSubscriptionIsActive from the query result, stores the price, then redraws the
        // controls for that status.
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {


            // Have we been disposed of in the meantime? If so, quit.
            if (mHelper == null)
                return;

            // Is it a failure?
            if (result.isFailure()) {
                complain("Failed to query inventory: " + result);
                return;
            }


            Purchase subPurchase = inventory.getPurchase(SKU_ONE_YEAR_SUBSCRIPTION);
            // Active only when the subscription SKU has a purchase in the inventory and that
            // purchase passes verifyDeveloperPayload; a missing purchase sets it to false even if
            // it was true before.
            UserSubscriptionIsActive = (subPurchase != null && verifyDeveloperPayload(subPurchase));
            // The price is read from the SKU details; a null price keeps the previous
            // SubscriptionPrice.
            if (inventory.getSkuDetails(SKU_ONE_YEAR_SUBSCRIPTION).getPrice() != null)
                SubscriptionPrice = inventory.getSkuDetails(SKU_ONE_YEAR_SUBSCRIPTION).getPrice();


            UpdateUIBySubscription();

            setWaitScreen(false);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mResources = getResources();

        // The permission request is asynchronous, so the rest of onCreate runs before the user
        // answers it.
        CheckAndroidVersionAndPermissions();

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Window features must be requested before setContentView, which is why this call comes
        // first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);


        preview = findViewById(R.id.SurfaceView01);
        surfaceHolder = preview.getHolder();
        // This activity receives surfaceCreated and surfaceChanged, where the legacy camera is
        // bound to this holder.
        surfaceHolder.addCallback(this);

        ResultFrameLayout = findViewById(R.id.ResultFrameLayout);




        ButtonStartStop = findViewById(R.id.ButtonStartStop);
        ButtonStartStop.setOnClickListener(this);

        ButtonGallery = findViewById(R.id.ButtonGallery);
        ButtonGallery.setOnClickListener(this);

        ButtonSettings = findViewById(R.id.ButtonSettings);
        ButtonSettings.setOnClickListener(this);

        ButtonSubscribe = findViewById(R.id.ButtonSubscribe);
        ButtonSubscribe.setOnClickListener(this);

        SubscribePromptTextView = findViewById(R.id.SubscribePromptTextView);

        ButtonDelete = findViewById(R.id.ButtonDelete);
        ButtonDelete.setOnClickListener(this);

        ButtonShare = findViewById(R.id.ButtonShare);
        ButtonShare.setOnClickListener(this);

        ButtonReset = findViewById(R.id.ButtonReset);
        ButtonReset.setOnClickListener(this);

        ButtonDirection = findViewById(R.id.ButtonDirection);
        ButtonDirection.setOnClickListener(this);

        ImageResult = findViewById(R.id.imageViewResult);

        // Starting values; onResume overwrites both from stored preferences when they are present.
        State = enumState.Zero;
        Direction = enumDirection.LeftToRight;

        SWTime = findViewById(R.id.SWtextView);
        FrameCounterTextView = findViewById(R.id.FrameCounterTextView);
        ZoomStateTextView = findViewById(R.id.ZoomStateTextView);
        FileCounterTextView = findViewById(R.id.textViewFiles);
        ImageVisor = findViewById(R.id.imageViewVisor);
        ImageCursor = findViewById(R.id.imageViewCursor);


        FrameWidthSpinner = findViewById(R.id.SpinnerFrameWidth);

        StoredSettings = PreferenceManager.getDefaultSharedPreferences(this);

        out = new ByteArrayOutputStream();

        // Shares display density and the cursor paint with ImageProcessing through static fields
        // before any drawing happens.
        ImageProcessing.DisplayDensity = GetActivity().getResources().getDisplayMetrics().density;
        ImageProcessing.CursorPaint = ImageProcessing.SetPaint(FrameWidth, "CURSOR");
        ImageProcessing.SetResultImageZoom(1, ImageResult);

        // Any zoom or pan of the result image redraws the cursor overlay for the new view matrix.
        ImageResult.setOnScaleChangeListener(new OnScaleChangedListener() {
            @Override
            public void onScaleChange(float scaleFactor, float focusX, float focusY) {
                ImageProcessing.RedrawCursor(ImageResult, ImageCursor, State, BorderSize, ResultFrameLayout);
            }
        });

        ImageResult.setOnMatrixChangeListener(new OnMatrixChangedListener() {
            @Override
            public void onMatrixChanged(RectF rect) {
                ImageProcessing.RedrawCursor(ImageResult, ImageCursor, State, BorderSize, ResultFrameLayout);
            }
        });


        // создаем адаптер
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.frame_width_array, android.R.layout.simple_spinner_item);
        // определяем разметку для использования при выборе элемента
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Применяем адаптер к элементу spinner
        FrameWidthSpinner.setAdapter(adapter);
        // Position 1 is the default strip width; RestoreSavedSettings may later select a stored
        // position.
        FrameWidthSpinner.setSelection(1);
        adapter.notifyDataSetChanged();


        // Resetting record and stopwatch before the timer starts means RefreshSW first sees State
        // Zero and a zeroed clock.
        ResetRecord();
        ResetSW();
        SWRefreshTimer();



        FrameWidthSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {

                String item = FrameWidthSpinner.getSelectedItem().toString();

                FrameWidth = Integer.parseInt(item);

                // Integer division drops any remainder; for example, a width of 70 with a 6000 px
                // limit gives 6000 / 70 = 85 frames.
                MaxFramesCount = MaxResultImageWidth / FrameWidth;

                FrameCounterTextView.setText(StringFunctions.RemainingFramesTime(MaxFramesCount, FrameCounter));

                // The visor lines depend on the strip width, so they are redrawn.
                DrawVisor();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        // The Handler(Callback) constructor binds to the current thread's looper, so frame
        // messages are handled on the UI thread in the order they were sent.
        DrawResultHandler = new Handler(new DRHandlerCallback());

        // Vertical swipes on the camera preview change the zoom.
        preview.setOnTouchListener(new ZoomSwipeTouchListener(this));

        // After the list loads, the file buttons stay disabled unless it holds at least one entry.
        GetFilesList();
        ButtonDelete.setEnabled(false);
        ButtonShare.setEnabled(false);
        ButtonGallery.setEnabled(false);

        // Entry 0 is shown first and becomes CurrentFileIndex.
        if (ResultFileList != null && ResultFileList.size() > 0 ) {
            LoadResultFromFile(ResultFileList.get(0).GetUri(), ResultFileList.get(0).GetDisplay_name());

            CurrentFileIndex = 0;
            ButtonDelete.setEnabled(true);
            ButtonShare.setEnabled(true);
            ButtonGallery.setEnabled(true);
        }
        RefreshFileCounter();

        // Views are not laid out yet during onCreate, so this reads 0, and the first real width
        // seen by RefreshSW triggers AddResultBorder.
        ResultScrollWidth = ImageResult.getWidth();

        // Published for the static share and delete helpers.
        mInstance = this;

        setTheme(R.style.Widget_Theme_AppCompat_NoActionBar_ButtonBar_Fullscreen);

        // Both players are created once here and released in onDestroy.
        gunshotPlayer = MediaPlayer.create(this, R.raw.gunshot);
        beepPlayer = MediaPlayer.create(this, R.raw.beep);

        if (!IsSubscriptionVersion) {
            ButtonSubscribe.setVisibility(View.GONE);
            SubscribePromptTextView.setVisibility(View.GONE);
        }

        if (IsSubscriptionVersion) {

            ButtonSubscribe.setEnabled(true);

            //=========== SUBSCRIPTION ======================================================

            Long deviceTime = installTimeFromPackageManager(getPackageManager(), getPackageName());

            // A fixed cutoff treated as seconds: it is multiplied by 1000 for comparison with
            // firstInstallTime, which is in milliseconds.
            Long releaseTime = Long.parseLong(Security.XORdecode("EEJfQGZdQUdzcA==", "!tkpRkwwC@S6jDtL"));

            Log.d("Subscribe", "test install date " + releaseTime);

            // Installs up to the release time get the full version without billing
            if (deviceTime == null || deviceTime <= releaseTime*(long)1000) {

                // An unknown install time also grants access. Returning here leaves mHelper null,
                // so no billing query runs, and both onDestroy and onActivityResult skip the
                // helper.
                UserSubscriptionIsActive = true;
                return;
            }

            // Create the helper, passing it our context and the public key to verify signatures with
            String base64EncodedPublicKey = Security.XORdecode("bD0iMhsBNjkBJzhHAi8dCxgDWzITOjIxAgEcdSsVTA1sPSIyEQw8NAIRFncdcCN4aRkYPTYHBEEgOBtsPwg4PXsjPzFrJz05ESpreV8RPTxbDC9CFAcZGRkFOFsvNxgrUEYDCAE+QiQzMilmGzcVImYZMTYaHzoRBzc3fA11F3hLTBsRIzEPGDIlB08vCR8FRhYeFxg6DzItLzkdEgdfHhMcGQkVCR41eiRlTD4xEQZjGAE+GD8iGysjInszNCMndTgSPgIdIg0BazgGLjQ+CVVCPDQ4ERkuEwZjAl8MGnRCHQgnYzIiQhAvK2A9FTg5RjguNB9fPiAhCwVaEjc4fmVfKQMdCTpPAi4rQQ0TMjRIGg8KGS5DPDNwOE9aFUYBdS1AMSZbPTk2GRtmLzxAGFlfDj06WEZDAXUbQyt9DHgTBwcAChhFRy8mHl8gMBUDVCwSMQAjGh17NANSISYWdHFNICJgGC8tBHY/dx0APi1tLSIyBR4WAxcREkUOFhAFSiUiNBM6NjU=", "!tkpRkwwC@S6jDtL");
            // The key is handed to IabHelper for checking purchase signatures.
            mHelper = new IabHelper(this, base64EncodedPublicKey);

            mHelper.enableDebugLogging(false);

            // Start setup. This is asynchronous and the specified listener
            // will be called once setup completes.
            mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                public void onIabSetupFinished(IabResult result) {


                    // A setup failure is reported to the user and leaves the subscription
                    // inactive.
                    if (!result.isSuccess()) {
                        complain("Problem setting up in-app billing: " + result);

                        return;
                    }

                    // Have we been disposed of in the meantime? If so, quit.
                    if (mHelper == null) return;

                    // IAB is fully set up. Now, let's get an inventory of stuff we own.

                    String[] skus = new String[]{
                            SKU_ONE_YEAR_SUBSCRIPTION
                    };

                    setWaitScreen(true);


                    try {
                        // Queries owned items with details for the single subscription SKU;
                        // mGotInventoryListener handles the reply.
                        mHelper.queryInventoryAsync(true, Arrays.asList(skus), mGotInventoryListener);
                    }
                    catch (IllegalStateException ise) {
                        // The exception is swallowed: the wait screen is cleared, flagEndAsync is
                        // called on the helper's connection, and the subscription state stays as
                        // it was.
                        setWaitScreen(false);
                        mHelper.iabConnection.flagEndAsync();
                    }

                }
            });

        }

    }

    /**
     * Zooms the result so its height matches the larger of the camera strip height and the result
     * layout height. For example, a 480 px strip in a 600 px layout uses 600, so a 400 px tall
     * image gets scale 600 / 400 = 1.5.
     */
    public void ResetScale() {

        ImageResult.measure(0,0);

        float scale;
        int frameheight = 0;
        int drawableHeight = 0;

        // Any failure here, such as no open camera or no drawable, is only logged; the heights
        // stay 0 and the zoom below is skipped.
        try {
            Camera.Parameters parameters = camera.getParameters();
            frameheight = ImageProcessing.FrameHeightAccordingToOrientation(Rotation_angle, parameters.getPreviewSize().width, parameters.getPreviewSize().height);
            drawableHeight = ImageResult.getDrawable().getIntrinsicHeight();

            if (frameheight < ResultFrameLayout.getHeight())
                frameheight = ResultFrameLayout.getHeight();

        } catch (Exception e) { e.printStackTrace(); }


        // Rescales only when both heights are known, which avoids a division by zero.
        if (ImageResult.getDrawable() != null && drawableHeight != 0 && frameheight != 0 ){

            scale = (float) frameheight / drawableHeight;

                ImageProcessing.SetResultImageZoom(scale, ImageResult);
                ImageResult.scrollTo(0,0);

            Log.d("ResetScale", "scale " + scale);

        }

    }

    @Override
    public void onDestroy() {
        // Stops the clock timer, frees both sound players, and disposes the billing helper.
        // mHelper is static, so it is set to null for the listeners that test it.
        super.onDestroy();
        SWTimer.cancel();
        gunshotPlayer.release();
        beepPlayer.release();
        if (IsSubscriptionVersion) {
            if (mHelper != null) mHelper.dispose();
            mHelper = null;
        }
    }

    /**
     * Without an active subscription, hides settings, gallery, file counter and zoom readout and
     * resets feature settings to defaults; otherwise shows the full controls. onResume calls this
     * after RestoreSavedSettings, so these limits override stored values.
     */
    public void UpdateUIBySubscription() {

        if (IsSubscriptionVersion && !UserSubscriptionIsActive) {

            ButtonSubscribe.setVisibility(View.VISIBLE);
            SubscribePromptTextView.setVisibility(View.VISIBLE);

            ButtonSettings.setVisibility(View.GONE);
            ButtonGallery.setVisibility(View.GONE);

            FileCounterTextView.setVisibility(View.GONE);
            ZoomStateTextView.setVisibility(View.GONE);


            // Limits for users without a subscription: a 6000 px result, the seconds scale only,
            // and no sounds or flash.
            MaxResultImageWidth = 6000;
            DrawSecondsScaleSetting = true;
            DrawMillisecondsScaleSetting = false;
            BeepSetting = false;
            GunshotSetting = false;
            GunshotFlashSetting = false;

        }
        else {

            ButtonSubscribe.setVisibility(View.GONE);
            SubscribePromptTextView.setVisibility(View.GONE);

            ButtonSettings.setVisibility(View.VISIBLE);
            ButtonGallery.setVisibility(View.VISIBLE);

            FileCounterTextView.setVisibility(View.VISIBLE);
            ZoomStateTextView.setVisibility(View.VISIBLE);
        }
    }

    /** Accepts the developer payload of any purchase. */
    boolean verifyDeveloperPayload(Purchase p) {
        String payload = p.getDeveloperPayload();

         return true;
    }

    /**
     * Logs with the Billing tag and also shows the message in a dialog.
     */
    void complain(String message) {
        Log.e(TAG, "**** TrivialDrive Error: " + message);
        alert("Error: " + message);
    }

    void alert(String message) {
        AlertDialog.Builder bld = new AlertDialog.Builder(this);
        bld.setMessage(message);
        bld.setNeutralButton("OK", null);

        bld.create().show();
    }

    /**
     * Shows a YES/NO dialog whose buttons only close it.
     */
    void confirm(String message) {
        AlertDialog.Builder bld = new AlertDialog.Builder(this);
        bld.setMessage(message);
        bld.setNeutralButton("YES", null);
        bld.setNegativeButton("NO", null);

        bld.create().show();
    }

    void setWaitScreen(boolean set) {
    }

    @Override
    public void onCameraReady() {
        try {
            mCameraOps.createCaptureRequest(TEMPLATE_PREVIEW);
        } catch (CameraAccessException e) {
            String message = getErrorString(e);
            showErrorDialog(message);
        }
    }

    //Файлы=========================================================================================
    public void LoadResultFromFile(String FileUri, String displayName) {

        // On Android 10 and later FileUri is a content URI; on earlier versions it is a file path.
        // Either way the image ends up in CroppedResult and its embedded frame data in
        // ImageProcessing.ResultJSON.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

            try {
                ContentResolver contentResolver = GetActivity().getContentResolver();

                ImageDecoder.Source source = ImageDecoder.createSource(contentResolver, Uri.parse(FileUri));
                // ImageDecoder returns an immutable bitmap by default, so it is copied into a
                // mutable ARGB_8888 bitmap before further drawing.
                CroppedResult = ImageDecoder.decodeBitmap(source);

                CroppedResult = CroppedResult.copy(Bitmap.Config.ARGB_8888, true);

                try {
                    // A separate stream reads the EXIF user comment, which holds the JSON that
                    // SaveImage wrote.
                    InputStream in = contentResolver.openInputStream(Uri.parse(FileUri));
                    ExifInterface exifInterface = new ExifInterface(in);

                    // Reading the data
                    String myAttribute = exifInterface.getAttribute(ExifInterface.TAG_USER_COMMENT);
                    in.close();
                    // Cleared first so that a file with no comment, or with invalid JSON, does not
                    // keep the previous file's data.
                    ImageProcessing.ResultJSON = null;
                    if (myAttribute != null && !myAttribute.isEmpty())
                        try {
                            ImageProcessing.ResultJSON = new JSONObject(myAttribute);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                } catch (IOException e) {e.printStackTrace();}


                Toast.makeText(this, getString(R.string.load_file) + displayName, Toast.LENGTH_LONG).show();

            }
            catch(Exception e) {
                e.printStackTrace();
                Toast.makeText(this, getString(R.string.load_file_error) + displayName, Toast.LENGTH_LONG).show();
            }

        }
        else {

            try {

                // decodeFile returns null for an unreadable file instead of throwing, and
                // AddResultBorder below then returns early.
                CroppedResult = BitmapFactory.decodeFile(FileUri);

                Toast.makeText(this, getString(R.string.load_file) + displayName, Toast.LENGTH_LONG).show();

            }
            catch(Exception e) {
                e.printStackTrace();
                Toast.makeText(this, getString(R.string.load_file_error) + displayName, Toast.LENGTH_LONG).show();
            }

            try {
                GetEXIF(FileUri);
            } catch (Exception e) {e.printStackTrace(); }
        }

        // Pads the image for the view and rescales it; zoom is re-enabled here because the frame
        // handler turns it off while recording.
        AddResultBorder();
        ResetScale();
        ImageResult.setZoomable(true);

    }

    /**
     * Adds padding so the image fills the layout width once its height is scaled to the layout
     * height. For a 1000x500 layout and a 600x400 image: f = 1.25, 1000 / 1.25 = 800, (800 - 600)
     * × 1.1 = 220, and 110 goes to AddBorder. A negative result, from an image already wider than
     * the layout, falls back to 2.
     */
    public void AddResultBorder() {

        if (ImageResult == null || CroppedResult == null) return;

        ResetScale();

        BorderSize = 2;

        ImageResult.measure(0,0);
        ResultFrameLayout.measure(0,0);

        float f = (float) ResultFrameLayout.getHeight() / CroppedResult.getHeight();

        BorderSize = Math.round((ResultFrameLayout.getWidth() / f - CroppedResult.getWidth()) * 1.1f);

        if (BorderSize < 0 ) BorderSize = 2;

        BorderedResult = ImageProcessing.AddBorder(CroppedResult, Math.round( (float) BorderSize / 2));

        ImageResult.setImageBitmap(BorderedResult);

        ImageResult.scrollTo(0, 0);


    }

    /**
     * Marks the new JPEG as pending, which keeps it hidden from other apps until SaveImage clears
     * the flag. DATE_ADDED is in seconds, while DATE_TAKEN is in milliseconds.
     */
    private ContentValues ImageContentValues() {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
        values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, System.currentTimeMillis());
        values.put(MediaStore.Images.ImageColumns.IS_PENDING, true);
        values.put(MediaStore.Images.ImageColumns.DESCRIPTION, getString(R.string.app_name));
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, GenerateFilename());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, System.currentTimeMillis());
            values.put(MediaStore.Images.Media.OWNER_PACKAGE_NAME, "com.telrator");//actual application package name
        }
        return values;
    }

    /**
     * Names the file after the current local time, to the second; users without an active
     * subscription always get the fixed name telrator.
     */
    public String GenerateFilename() {

        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd_HHmmss");

        String Filename = formatter.format(new Date());

        if (IsSubscriptionVersion && !UserSubscriptionIsActive) Filename = "telrator";

        return Filename;
    }


    /**
     * Writes the bitmap as a JPEG to shared storage, adds it to the front of ResultFileList, and
     * stores ImageProcessing.ResultJSON in the EXIF user comment. Android 10 and later go through
     * MediaStore and record the content URI. Earlier versions write a file under
     * FileFunctions.PathFile() and record its path, which is why the other file methods branch on
     * the same version check.
     */
    public void SaveImage(Bitmap bmp) {

        File imageFile;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

            ContentValues values = ImageContentValues();
            String Filename = GenerateFilename();
            // Overrides the name set in ImageContentValues with this call's value, so the stored
            // item, the toast and the list entry share one name.
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, Filename);
            // A null URI means the insert failed; nothing is then written or listed.
            Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

            if (uri != null) {
                try {

                    OutputStream stream = getContentResolver().openOutputStream(uri);
                    ImageProcessing.SaveImageToStream(bmp, stream);
                    // Clearing IS_PENDING after the bytes are written makes the image visible to
                    // other apps only once it is complete.
                    values.put(MediaStore.Images.ImageColumns.IS_PENDING, false);
                    getContentResolver().update(uri, values, null, null);

                    String display_name = Filename + ".jpeg";
                    Toast.makeText(this, getString(R.string.image_save_msg) + " : " + display_name, Toast.LENGTH_LONG).show();

                    ResultImage RecToList = new ResultImage();
                    RecToList.SetDate_taken(StringFunctions.MillisecondsToDatetime(System.currentTimeMillis()));
                    RecToList.SetUri(uri.toString());
                    RecToList.SetDisplay_name(display_name);

                    // Inserting at index 0 matches the CurrentFileIndex = 0 that SaveRecord sets
                    // next.
                    ResultFileList.add(0, RecToList);

                    try {
                        // The EXIF comment is written in place through a read-write descriptor on
                        // the new item; this is skipped when there is no JSON.
                        ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(uri, "rw");
                        ExifInterface exif = new ExifInterface(pfd.getFileDescriptor());
                        if (ImageProcessing.ResultJSON != null) {
                            exif.setAttribute(ExifInterface.TAG_USER_COMMENT, ImageProcessing.ResultJSON.toString());
                            exif.saveAttributes();
                        }
                        pfd.close();

                    } catch (IOException e) { e.printStackTrace(); }

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    Toast.makeText(this, getString(R.string.image_save_error_msg), Toast.LENGTH_LONG).show();
                }
            }


        }
        else {

            try {

                // The directory is created on first use; a failure to create it surfaces as
                // FileNotFoundException below.
                File dir = new File(FileFunctions.PathFile());

                if (!dir.exists())
                {
                    dir.mkdirs();
                }

                String Filename = GenerateFilename(); //Filename

                String display_name = Filename + ".jpeg";

                imageFile = new File(dir, display_name);

                OutputStream stream = new FileOutputStream(imageFile);

                ImageProcessing.SaveImageToStream(bmp, stream);

                ContentValues values = new ContentValues();
                // Registers the file path with the media provider so the image appears in
                // galleries.
                values.put(MediaStore.Images.Media.DATA, imageFile.getAbsolutePath());

                getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

                Toast.makeText(this, getString(R.string.image_save_msg) + " : " + display_name, Toast.LENGTH_LONG).show();

                ResultImage RecToList = new ResultImage();
                RecToList.SetDate_taken(StringFunctions.MillisecondsToDatetime(System.currentTimeMillis()));
                RecToList.SetUri(imageFile.getAbsolutePath());
                RecToList.SetDisplay_name(display_name);

                ResultFileList.add(0, RecToList);

                // On this path the EXIF data is added by FileFunctions.AddEXIF using the written
                // file's path.
                FileFunctions.AddEXIF(FileFunctions.PathFile() + Filename + ".jpeg");
            }
            catch (FileNotFoundException e) {
                e.printStackTrace();
                Toast.makeText(this, getString(R.string.image_save_error_msg), Toast.LENGTH_LONG).show();
            }

        }
    }

    /**
     * Reads the EXIF user comment from a file path and parses it into ImageProcessing.ResultJSON.
     * An IOException returns an empty string and leaves ResultJSON untouched, while invalid JSON
     * leaves it null.
     */
    public String GetEXIF(String filename) {

        String EXIFData = "";

        try {
            ExifInterface exif = new ExifInterface(filename);

                EXIFData = exif.getAttribute(ExifInterface.TAG_USER_COMMENT);

                ImageProcessing.ResultJSON = null;

                try {
                    ImageProcessing.ResultJSON = new JSONObject(EXIFData);
                } catch (JSONException e) { e.printStackTrace();
                }
        }
        catch (IOException e) { e.printStackTrace(); }

        return EXIFData;
    }

    /**
     * Saves whatever bitmap ImageResult currently shows, which StopRecording has just set to the
     * cropped result, then points the counter at the new first entry.
     */
    private void SaveRecord() {

        SaveImage(((BitmapDrawable) ImageResult.getDrawable()).getBitmap());
        CurrentFileIndex = 0;
        SetControlsState(State);
        RefreshFileCounter();
    }

    public void GetFilesList() {
        // Reloads the list from MediaStore through ResultImages; each call replaces the static
        // list.
        ResultFileList = ResultImages.getResultImages(getContentResolver());
    }
    //END Файлы======================================================================================


    //Камера=========================================================================================
    private void findAndOpenCamera() {

        // Creates CameraOps, then opens the first camera whose lens faces back and keeps its
        // characteristics in mCameraInfo. If no camera qualifies or access fails, an error dialog
        // is shown.
        initializeCamera();
        if (mCameraOps == null) {
            return;
        }

        boolean facingOK = false;
        String errorString = "Unknown error";
        try {
            for (final String cameraId : mCameraManager.getCameraIdList()) {
                CameraCharacteristics characteristics =
                        mCameraManager.getCameraCharacteristics(cameraId);

                // Only the back-facing camera is used.
                Integer facing = characteristics.get(LENS_FACING);
                Integer support =
                        characteristics.get(INFO_SUPPORTED_HARDWARE_LEVEL);
                int[] capabilities =
                        characteristics.get(REQUEST_AVAILABLE_CAPABILITIES);

                Integer syncLatency = characteristics.get(SYNC_MAX_LATENCY);

                boolean ManualSensorSystemvalue = hasCapability(capabilities, REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR);
                boolean SyncLatencySystemvalue = Objects.equals(syncLatency, SYNC_MAX_LATENCY_PER_FRAME_CONTROL);


                if (Objects.equals(facing, LENS_FACING_BACK)) {
                    mCameraInfo = characteristics;
                    mCameraOps.openCamera(cameraId);

                    facingOK = true;
                    break;
                }
            }
            // Reached without a successful match only when no back-facing camera was found.
            if (!facingOK) {
                errorString = getString(R.string.camera_no_good);
            }
        } catch (CameraAccessException e) {
            errorString = getErrorString(e);
        }
        if (!facingOK) {
            showErrorDialog(errorString);
        }
    }

    @Override
    public void showErrorDialog(String errorString) {
        // The error dialog uses a fixed fragment tag.
        MessageDialogFragment dialog = MessageDialogFragment.newInstance(errorString);
        dialog.show(getSupportFragmentManager(), FRAGMENT_DIALOG);
    }

    @Override
    public String getErrorString(CameraAccessException e) {
        String errorString;
        switch (e.getReason()) {
            case CameraAccessException.CAMERA_DISABLED:
                errorString = getString(R.string.camera_disabled);
                break;
            case CameraAccessException.CAMERA_DISCONNECTED:
                errorString = getString(R.string.camera_disconnected);
                break;
            case CameraAccessException.CAMERA_ERROR:
                errorString = getString(R.string.camera_error);
                break;
            default:
                errorString = getString(R.string.camera_unknown, e.getReason());
        }
        return errorString;
    }

    /**
     * Linear search; an empty array returns false.
     */
    private boolean hasCapability(int[] capabilities, int search) {
        for (int capability : capabilities) {
            if (capability == search) {
                return true;
            }
        }
        return false;
    }

    /**
     * CameraOps gets this activity as both error displayer and ready listener, plus mUiHandler for
     * its callbacks.
     */
    private void initializeCamera() {
        mCameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
        if (mCameraManager != null) {
            mCameraOps = new CameraOps(
                    mCameraManager, this, this, mUiHandler);
        } else {
            Log.e("initializeCamera", "Couldn't initialize the camera");
        }
    }

    //отрисовка шкалы
    private void DrawVisor() {

        // The preview size comes from setPreviewSize; until then the visor cannot be sized.
        if (PreviewHeight <= 0 || PreviewWidth <= 0 ) return;

        // The old bitmap is recycled before being replaced, because the visor is redrawn on every
        // width, direction or rotation change.
        if (VisorBitmap != null) VisorBitmap.recycle();

        VisorBitmap = ImageProcessing.DrawVisorBitmap(
                ImageProcessing.SetPaint(FrameWidth, "VISOR"), Rotation_angle,
                PreviewWidth, PreviewHeight, FrameWidth, VisorLinesVerticalPadding, Direction
        );
        ImageVisor.setImageBitmap(VisorBitmap);

    }

    /**
     * Legacy preview frames arrive on the thread that opened the camera, here CameraHandlerThread.
     * Outside Rec they are ignored. In Rec, each frame is numbered from 1, timestamped with
     * elapsed stopwatch time, and handed to DrawResultHandler so painting happens on the UI
     * thread.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera previewCamera) {


        //Record frame handling
        if (State != enumState.Rec || camera == null) return;

        // Counted even past the limit, so frames after MaxFramesCount are dropped here while the
        // handler stops the recording.
        FrameCounter++;      //first used =1

        if (FrameCounter > MaxFramesCount ) return;

        //Поток данных на вход
        CurrentFrameTime = SWDisplayTime();

        // Elapsed times are narrowed to int to fit arg1 and arg2, which holds about 24.8 days of
        // milliseconds; the raw byte array travels as obj.
        Message msg = DrawResultHandler.obtainMessage(FrameCounter, (int) PreviousFrameTime, (int) CurrentFrameTime, data);

        // Updated before sending, so the next frame gets this frame's time as its previous time.
        PreviousFrameTime = CurrentFrameTime;

        DrawResultHandler.sendMessage(msg);

    }

    //Вывод результатов======================================================
    private long SWDisplayTime() {

        // Elapsed milliseconds since SWStarted in Run, Rec and Pause; 0 when reset.
        long time = 0;

        switch (State) {
            case Run:
                time = System.currentTimeMillis() - SWStarted;
                break;
            case Rec:
                time = System.currentTimeMillis() - SWStarted;
                break;
            case Pause:
                time = System.currentTimeMillis() - SWStarted;
                break;
            default:
                time = 0;
        }

        return time;
    }



    /**
     * Shows a 1-based position, so index 0 of 5 files reads 1 / 5 and CurrentFileIndex -1 reads 0
     * / 5. The gallery button is enabled only when files exist.
     */
    private void RefreshFileCounter() {

        if (ResultFileList != null && ResultFileList.size() > 0) {
            FileCounterTextView.setText((CurrentFileIndex + 1) + " / " + ResultFileList.size());
            ButtonGallery.setEnabled(true);
        }
        else {
            FileCounterTextView.setText("0 / 0");
            ButtonGallery.setEnabled(false);
        }
    }

    /**
     * Runs on the UI thread every 10 ms. In Rec it leaves the clock to the frame handler. In Zero
     * it only refits the border when the result view width changes. In Run and Pause it also
     * updates the clock and remaining-frames text.
     */
    private void RefreshSW() {

        switch (State) {
            case Rec:
                break;
            case Zero:

                if (ImageResult != null && ResultScrollWidth != ImageResult.getWidth()) {
                    AddResultBorder();
                    ResultScrollWidth = ImageResult.getWidth();
                }


                break;
            default:
                // An error while formatting skips the width check for this tick.
                try {
                    SWTime.setText(StringFunctions.MillisecondsToString(System.currentTimeMillis() - SWStarted, 1));
                    FrameCounterTextView.setText(StringFunctions.RemainingFramesTime(MaxFramesCount, FrameCounter));
                }
                catch(Exception e) {break;}
                if (ImageResult != null && ResultScrollWidth != ImageResult.getWidth()) { AddResultBorder(); ResultScrollWidth = ImageResult.getWidth(); }

        }

    }

    /**
     * A TimerTask runs on the timer's own thread, so each tick posts RefreshSW to the UI thread; a
     * 10 ms period gives up to 100 refreshes per second.
     */
    private void SWRefreshTimer() {

        SWTimer = new Timer();
        SWTimer.scheduleAtFixedRate (new TimerTask() {
            public void run() {
                runOnUiThread(new Runnable() {
                    public void run() {
                        RefreshSW();
                    }
                });
            }
        }, 0, 10);
    }

    /**
     * Binds the preview to the new surface only when a camera is already open.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {


        if ( camera != null ) {
            try {
                camera.setPreviewDisplay(holder);
                camera.setPreviewCallback( this );
                camera.startPreview();
            }
            catch( IOException e ) {
                e.printStackTrace();
            }
        }


    }

    /**
     * Restarts the preview with the current display rotation and resizes the SurfaceView, then
     * refits the result image for the new layout.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {

        if (camera != null) {
            camera.stopPreview();
            setCameraDisplayOrientation(CAMERA_ID);


            try {
                camera.setPreviewCallback( this );
                camera.setPreviewDisplay( holder );
                camera.startPreview();
                // Recomputes the SurfaceView size once the preview has restarted.
                setPreviewSize(true);
            }
            catch( Exception e ) {e.printStackTrace();}
        }
        else {
            Log.e("Workflow", "surfaceChanged failed. Camera == null");
        }

        // The result layout may have changed size as well, so the border and zoom are refitted.
        AddResultBorder();
        ResetScale();

    }

    /**
     * Runs on CameraHandlerThread, so preview callbacks are delivered there. A failure only logs
     * and leaves camera null, which every caller checks.
     */
    private void OldOpenCamera() {

        try {
            camera = Camera.open(CAMERA_ID);
        } catch (RuntimeException e) {
            Log.e("Camera open", "failed to open camera");
        }
    }

    /**
     * Opens the camera on CameraHandlerThread and blocks until the open has run. It then chooses
     * continuous video focus, or auto focus as a fallback, enables stabilization when supported,
     * and shows the zoom level.
     */
    private void NewOpenCamera() {

        if (mThread == null) {
            mThread = new CameraHandlerThread();
        }

        // The lock is held while openCamera posts its task and is released only inside wait(), so
        // the camera thread cannot call notify before this thread waits.
        synchronized (mThread) {
            mThread.openCamera();
            if (camera != null) {
                Camera.Parameters params = camera.getParameters();
                List<String> FocusModes = params.getSupportedFocusModes();
                if (FocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                    params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                }
                else {
                    if (FocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                        params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                    }
                }
                if (params.isVideoStabilizationSupported()) params.setVideoStabilization(true);

                camera.setParameters(params);


                ZoomStateTextView.setText("Z: " + CameraFunctions.ChangeZoomPercent(0, camera) + "%");
            }
        }
    }



    /**
     * Handles rotation in place: reapplies camera orientation, preview size and visor, clears the
     * cursor, then refits the result image to the new layout.
     */
    @Override
    public void onConfigurationChanged(Configuration config) {

        if (camera != null) {
            setCameraDisplayOrientation(CAMERA_ID);
            setPreviewSize(true);
            DrawVisor();
        }
        // The cursor is cleared here and drawn again on the next zoom or pan of the result.
        ImageCursor.setImageResource(android.R.color.transparent);

        super.onConfigurationChanged(config);

        AddResultBorder();
        ResetScale();

    }

    /**
     * Each value is read only when its key exists, so missing keys keep the current field values.
     * Label colors, the cursor paint and the frame limit are then recomputed from what was read.
     */
    private void RestoreSavedSettings() {


        if (StoredSettings.contains(APP_PREFERENCES_SWSTARTED)) {SWStarted = StoredSettings.getLong(APP_PREFERENCES_SWSTARTED, 0);}
        // enumState.valueOf throws IllegalArgumentException for a stored name that is not a
        // constant.
        if (StoredSettings.contains(APP_PREFERENCES_STATE)) {State = enumState.valueOf(StoredSettings.getString(APP_PREFERENCES_STATE, "Zero")); }
        if (StoredSettings.contains(APP_PREFERENCES_DIRECTION)) {Direction = enumDirection.valueOf(StoredSettings.getString(APP_PREFERENCES_DIRECTION, "LeftToRight")); }
        // Selecting a stored position fires the spinner listener, which recomputes FrameWidth and
        // MaxFramesCount.
        if (StoredSettings.contains(APP_PREFERENCES_FRAME_WIDTH)) {FrameWidthSpinner.setSelection(StoredSettings.getInt(APP_PREFERENCES_FRAME_WIDTH, 1));}
        if (StoredSettings.contains(APP_PREFERENCES_DRAW_SECONDS_SCALE)) {DrawSecondsScaleSetting = StoredSettings.getBoolean(APP_PREFERENCES_DRAW_SECONDS_SCALE, true);}
        if (StoredSettings.contains(APP_PREFERENCES_DRAW_MILLISECONDS_SCALE)) {DrawMillisecondsScaleSetting = StoredSettings.getBoolean(APP_PREFERENCES_DRAW_MILLISECONDS_SCALE, false);}
        if (StoredSettings.contains(APP_PREFERENCES_BEEP_ON_KEYPRESS)) {BeepSetting = StoredSettings.getBoolean(APP_PREFERENCES_BEEP_ON_KEYPRESS, false);}
        if (StoredSettings.contains(APP_PREFERENCES_GUNSHOT)) {GunshotSetting = StoredSettings.getBoolean(APP_PREFERENCES_GUNSHOT, false);}
        if (StoredSettings.contains(APP_PREFERENCES_GUNSHOT_FLASH)) {GunshotFlashSetting = StoredSettings.getBoolean(APP_PREFERENCES_GUNSHOT_FLASH, false);}

        if (StoredSettings.contains(APP_PREFERENCES_CONFIRM_STOPWATCH_RESET)) {ConfirmStopwatchReset = StoredSettings.getBoolean(APP_PREFERENCES_CONFIRM_STOPWATCH_RESET, true);}

        // Color.parseColor throws for text it cannot parse; the default is the opaque color
        // #FFFF4444.
        if (StoredSettings.contains(APP_PREFERENCES_SCALE_COLOR)) {ImageProcessing.ScaleColorSetting = Color.parseColor(StoredSettings.getString(APP_PREFERENCES_SCALE_COLOR, "#FFFF4444")) ;}

        SWTime.setTextColor(ImageProcessing.ScaleColorSetting);
        FrameCounterTextView.setTextColor(ImageProcessing.ScaleColorSetting);
        ZoomStateTextView.setTextColor(ImageProcessing.ScaleColorSetting);
        // The cursor paint is rebuilt with the current strip width and scale color.
        ImageProcessing.CursorPaint = ImageProcessing.SetPaint(FrameWidth, "CURSOR");

        if (StoredSettings.contains(APP_PREFERENCES_MAX_RESULT_WIDTH)) MaxResultImageWidth = Integer.parseInt(StoredSettings.getString(APP_PREFERENCES_MAX_RESULT_WIDTH, "6000"));


        // Recomputed with rounding, e.g. 6000 / 40 = 150, whereas the spinner listener uses
        // integer division; the two agree whenever the width divides evenly.
        MaxFramesCount = Math.round((float) MaxResultImageWidth / FrameWidth);

        FrameCounterTextView.setText(StringFunctions.RemainingFramesTime(MaxFramesCount, FrameCounter));

    }

    /**
     * Reopens the camera that onPause released, restores settings and controls, reloads the file
     * list, and reshows the selected result. UpdateUIBySubscription runs last so its limits
     * override stored settings.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Cleared so that a failed open leaves camera null rather than pointing at the released
        // instance.
        camera = null;

        // Drops frame messages still queued from before the pause.
        ClearFramesQueue();

        NewOpenCamera();



        setCameraDisplayOrientation(CAMERA_ID);
        setPreviewSize(true);

        RestoreSavedSettings();

        SetControlsState(State);

        DrawVisor();

        ImageCursor.setImageResource(android.R.color.transparent);

        preview.setVisibility(View.INVISIBLE);
        preview.setVisibility(View.VISIBLE);


        GetFilesList();
        RefreshFileCounter();

        // -1, set by ResetRecord, means no saved file is selected, so the result area is blanked.
        if (CurrentFileIndex == -1) {
            ImageResult.setImageResource(android.R.color.transparent);
            ImageCursor.setImageResource(android.R.color.transparent);
        }
        else LoadResultFromFileIndex(CurrentFileIndex);

        UpdateUIBySubscription();

        ImageResult.setZoomable(true);

    }

    /**
     * Loads the entry at CurrentFileIndex after checking that the list is non-empty and that
     * FileIndex is not past its end.
     */
    private void LoadResultFromFileIndex(int FileIndex) {

        if (ResultFileList!= null && ResultFileList.size() > 0  && FileIndex <= ResultFileList.size()-1)
            LoadResultFromFile(ResultFileList.get(CurrentFileIndex).GetUri(), ResultFileList.get(CurrentFileIndex).GetDisplay_name());
    }

    /**
     * Persists only the clock start, state, direction and spinner position, which
     * RestoreSavedSettings reads back; apply writes asynchronously.
     */
    protected void SaveSettings() {


        // Запоминаем данные
        SharedPreferences.Editor editor = StoredSettings.edit();

        editor.putLong(APP_PREFERENCES_SWSTARTED, SWStarted);
        editor.putString(APP_PREFERENCES_STATE, State.toString());
        editor.putString(APP_PREFERENCES_DIRECTION, Direction.toString());
        editor.putInt(APP_PREFERENCES_FRAME_WIDTH, FrameWidthSpinner.getSelectedItemPosition());

        editor.apply();
    }

    /**
     * An active recording is stopped and saved first, and any frames still queued after that are
     * discarded. The legacy camera is released here because onResume opens it again.
     */
    @Override
    protected void onPause() {

        if (State == enumState.Rec) StopRecording();

        SaveSettings();

        ClearFramesQueue();

        if( camera != null ) {
            camera.stopPreview();
            // The callback is detached before release so that no frame is delivered for a released
            // camera.
            camera.setPreviewCallback( null );
            camera.release();
            camera = null;
        }
        super.onPause();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }

    /**
     * Sizes the SurfaceView so the preview keeps its aspect ratio. With fullScreen, the display
     * rect is fitted into the preview rect and the matrix is inverted, scaling the preview until
     * it covers the screen. A 1920x1080 display and a 640x480 preview give min(640/1920, 480/1080)
     * = 1/3, inverted to 3, so the surface becomes 1920x1440.
     */
    void setPreviewSize(boolean fullScreen) {

        if (camera != null) {

            // получаем размеры экрана
            Display display = getWindowManager().getDefaultDisplay();
            // Legacy preview sizes are landscape, so width and height are swapped for a portrait
            // display.
            boolean widthIsMax = display.getWidth() > display.getHeight();

            // определяем размеры превью камеры
            Camera.Size size = camera.getParameters().getPreviewSize();

            RectF rectDisplay = new RectF();
            RectF rectPreview = new RectF();

            // RectF экрана, соотвествует размерам экрана
            rectDisplay.set(0, 0, display.getWidth(), display.getHeight());

            // RectF первью
            if (widthIsMax) {
                // превью в горизонтальной ориентации
                rectPreview.set(0, 0, size.width, size.height);
            } else {
                // превью в вертикальной ориентации
                rectPreview.set(0, 0, size.height, size.width);
            }

            Matrix matrix = new Matrix();
            // подготовка матрицы преобразования
            if (!fullScreen) {
                // если превью будет "втиснuto" в экран (по-умолчанию)
                matrix.setRectToRect(rectPreview, rectDisplay,
                        Matrix.ScaleToFit.START);
            } else {
                // если экран будет "втиснут" в превью
                matrix.setRectToRect(rectDisplay, rectPreview,
                        Matrix.ScaleToFit.START);
                matrix.invert(matrix);
            }
            // преобразование
            matrix.mapRect(rectPreview);

            // установка размеров surface из получившегося преобразования
            preview.getLayoutParams().height = (int) (rectPreview.bottom);
            preview.getLayoutParams().width = (int) (rectPreview.right);

            //Получаем ширину и высоту полученого превью
            Camera.Parameters params = camera.getParameters();
            PreviewWidth = params.getPreviewSize().width;
            PreviewHeight = params.getPreviewSize().height;

            // The strip height starts as the raw preview height; frame 1 of a recording replaces
            // it with the rotation-dependent value.
            FrameHeight = params.getPreviewSize().height;


        }
        else {
            Log.e("Workflow", "setPreviewSize failed. Camera == null");
        }
    }

    // вращаем камеру так, чтобы изображение на экране не было перевернутым
    void setCameraDisplayOrientation(int cameraId) {

        if (camera != null) {
            int degrees = 0;
            // Stored as the Surface.ROTATION_* constant; the switch below turns it into degrees.
            Rotation_angle = getWindowManager().getDefaultDisplay().getRotation();
            switch (Rotation_angle) {
                case Surface.ROTATION_0:
                    degrees = 0;
                    break;
                case Surface.ROTATION_90:
                    degrees = 90;
                    break;
                case Surface.ROTATION_180:
                    degrees = 180;
                    break;
                case Surface.ROTATION_270:
                    degrees = 270;
                    break;
            }

            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraId, info);

            int result;
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                // For a back camera mounted at 90 degrees, ROTATION_0 gives (90 - 0 + 360) % 360 =
                // 90 and ROTATION_90 gives 0.
                result = (info.orientation - degrees + 360) % 360;
            } else if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                // For a front camera with sensor orientation 270 and ROTATION_0: (360 - 0 - 270 +
                // 360) % 360 = 90.
                result = (360 - degrees - info.orientation + 360) % 360;
            } else {
                result = 0;
            }
            Camera.Parameters pars = camera.getParameters();

            switch ( Rotation_angle ) {
                case Surface.ROTATION_0:
                    // setRotation sets the rotation recorded for captured pictures, not for the
                    // preview; the orientation string is a raw parameter.
                    pars.set( "orientation", "portrait" );
                    pars.setRotation( result );
                    break;
                case Surface.ROTATION_90:
                    pars.set( "orientation", "landscape" );
                    pars.setRotation( result );
                    break;
                case Surface.ROTATION_180:
                    pars.set( "orientation", "portrait" );
                    pars.setRotation( result );
                    break;
                case Surface.ROTATION_270:
                    pars.set( "orientation", "landscape" );
                    pars.setRotation( result );
                    break;
            }

            // setDisplayOrientation rotates only the on-screen preview. Preview byte buffers stay
            // in sensor orientation, which is why the frame code receives Rotation_angle
            // separately.
            camera.setDisplayOrientation(result);
            camera.setParameters(pars);
        }
        else {
            Log.e("Workflow", "setCameraDisplayOrientation failed. Camera == null");
        }


    }
    //SWStop=============================================================================================
    private void GunshotSound() {

        gunshotPlayer.start();
    }

    /**
     * Turns the torch on and schedules it off 25 ms later on a one-shot Timer that then cancels
     * itself. Nothing happens without a camera or a flash unit.
     */
    private void GunshotFlash() {
        if (camera == null) return;
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) return;

        Camera.Parameters p = camera.getParameters();
        p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
        camera.setParameters(p);

        //Таймер запускет отключение фоноарика
        Timer t = new Timer();
        TimerTask mMyTask = new TimerTask() {
            @Override
            public void run() {

                Camera.Parameters p = camera.getParameters();
                p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                camera.setParameters(p);
                t.cancel();
            }

        };

        t.schedule(mMyTask, 25);

    }

    /**
     * Gunshot takes precedence over beep: with both enabled, only the gunshot plays, with the
     * flash if that is also enabled.
     */
    private void GunShotOrBeep() {

        if (GunshotSetting) {
            if (GunshotFlashSetting) GunshotFlash();
            GunshotSound();
            return;
        }

        if (BeepSetting) {
            Beep();
            return;
        }

    }
    //SW kontrol
    private void StartSW() {

        // Starts the clock at the current time. Queued frames are cleared and the result and
        // cursor are blanked, so the previous result is not shown during the new run.
        State = enumState.Run;
        SWStarted = System.currentTimeMillis();
        GunShotOrBeep();

        SetControlsState(State);

        ClearFramesQueue();

        ImageResult.setImageResource(android.R.color.transparent);
        ImageCursor.setImageResource(android.R.color.transparent);

    }
//Clear
    private void ClearFramesQueue() {

        // Removes every pending message and callback, meaning any frames not yet painted.
        if (DrawResultHandler != null) DrawResultHandler.removeCallbacksAndMessages(null);

    }

    /**
     * Resets without asking; the beep sounds only when BeepSetting is on.
     */
    private void ResetSW() {
        Beep();

        State = enumState.Zero;
        SWTime.setText(StringFunctions.MillisecondsToString(0, 1));
        SWStarted = 0;
        SetControlsState(State);
    }

    private void ResetSWConfirmation() {

        // ShowDialogOK gives both buttons this listener, so the which value picks the action;
        // cancel leaves the clock running.
        if (ConfirmStopwatchReset)
            ShowDialogOK(getString(R.string.confirm_stopwatch_prompt), (dialog, which) -> {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            ResetSW();
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            break;
                    }
                });
        else
            ResetSW();
    }

    /**
     * Called on most state changes; plays only when enabled in settings.
     */
    private void Beep() {
        if (BeepSetting)
            beepPlayer.start();

    }

    //Стартуем запись
    private void StartRecording() {

        // Only the controls switch to Rec here. StartStopSelector sets State afterwards, and
        // onPreviewFrame starts capturing once it sees Rec.
        Beep();

        SetControlsState(enumState.Rec);

        // Shows the previous canvas bitmap until frame 1 allocates a new one.
        ImageResult.setImageBitmap(ResultBitmap);
        ImageCursor.setImageResource(android.R.color.transparent);

    }

    /**
     * Crops the painted part out of the full-width canvas, saves it, and shows it with a border.
     */
    private void StopRecording() {

        State = enumState.Pause;
        Beep();
        // Nothing is cropped or saved when no frame was counted.
        if (FrameCounter > 0 && State != enumState.Zero && ResultBitmap.getWidth() > 0 && ResultBitmap.getHeight() > 0 ) {

            // Reset to the number of timestamps in FramesJSON, which are the frames actually
            // painted. Left-to-right strips fill from the right edge, so the crop takes the
            // rightmost FrameCounter × FrameWidth columns: 50 frames of 20 px take x 5000 to 6000
            // of a 6000 px canvas. Right-to-left takes x 0 to 1000.
            FrameCounter = ImageProcessing.FramesJSON.length();

            // A count above MaxFramesCount keeps the whole canvas.
            if (FrameCounter <= MaxFramesCount)

                if (Direction == enumDirection.LeftToRight)
                    CroppedResult = Bitmap.createBitmap(ResultBitmap, ResultBitmap.getWidth() - FrameCounter*FrameWidth, 0, FrameCounter * FrameWidth, ResultBitmap.getHeight());
                else
                    CroppedResult = Bitmap.createBitmap(ResultBitmap, 0,0, FrameCounter * FrameWidth, ResultBitmap.getHeight());

            else
                CroppedResult = Bitmap.createBitmap(ResultBitmap, 0,0, ResultBitmap.getWidth(), ResultBitmap.getHeight());

            ImageResult.setImageBitmap(CroppedResult);

            // Frame timestamps are attached to ResultJSON before saving, so SaveImage writes them
            // into EXIF.
            ImageProcessing.AttachFramesToResultJSON();

            SaveRecord();
            AddResultBorder();
        }

        SetControlsState(State);
        ResetScale();
        ImageResult.setZoomable(true);

        FrameCounterTextView.setText(StringFunctions.RemainingFramesTime(MaxFramesCount, FrameCounter));

    }
    //Стоп записи Сброс параметров
    private void ResetRecord() {

        // Clears the frame counter and queued frames and detaches from any saved file by setting
        // CurrentFileIndex to -1, leaving the clock and State untouched.
        Beep();

        ButtonStartStop.setImageResource(R.drawable.ic_start);

        ButtonDirection.setEnabled(true);
        FrameWidthSpinner.setEnabled(true);
        FrameCounter = 0;

        ClearFramesQueue();

        SetControlsState(State);

        FrameCounterTextView.setText(StringFunctions.RemainingFramesTime(MaxFramesCount, FrameCounter));

        CurrentFileIndex = -1;
        RefreshFileCounter();
    }

    //Управление===========================================================================================
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Repeats of a held key are swallowed until onKeyUp clears Holdkey.
        if (Holdkey) return true;

        switch (keyCode) {
// Ctrl phone
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                // Volume down acts like the reset button. It first advances the state, so a
                // running recording is stopped and saved, then resets the record and, after any
                // confirmation, the clock.
                Holdkey = true;
                // Tracking lets a held key reach onKeyLongPress.
                event.startTracking();

                StartStopSelector();
                ResetRecord();
                ResetSWConfirmation();

                return true;

            case KeyEvent.KEYCODE_VOLUME_UP:
                // Volume up, and the headset key below, only advance the state, like the
                // start/stop button; the break leads to return true, so the key is consumed.
                Holdkey = true;
                event.startTracking();

                StartStopSelector();
                break;
// Ctrl headset button
            case KeyEvent.KEYCODE_HEADSETHOOK:
                Holdkey = true;
                event.startTracking();

                StartStopSelector();
                break;

            default:
                return super.onKeyDown(keyCode, event);
        }
        return true;
    }


    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        // Any key release re-arms key handling.
        Holdkey = false;

        return super.onKeyUp(keyCode, event);
    }

    /**
     * A long press resets record and clock at once, without confirmation; Holdkey stays true until
     * the key is released.
     */
    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {

        Holdkey = true;
        ResetRecord();
        ResetSW();

        return super.onKeyLongPress(keyCode, event);
    }
    //CV clicks==================================================================================================
    @Override
    public void onClick(View v) {

        // The new direction is applied to the visor and to the result gravity; SetControlsState
        // keeps this button disabled during Rec.
        if (v == ButtonDirection) {

            if (Direction == enumDirection.LeftToRight) Direction = enumDirection.RightToLeft;
            else Direction = enumDirection.LeftToRight;
            DrawVisor();
            SetControlsState(State);
        }

        if (v == ButtonStartStop ) { StartStopSelector(); }

        if (v == ButtonGallery) {
            Intent intent = new Intent(this, GalleryActivity.class);
            this.startActivity(intent);
        }

        // Same sequence as the volume down key.
        if (v == ButtonReset) {
            StartStopSelector();
            ResetRecord();
            ResetSWConfirmation();
            SetControlsState(State);

        }

        // Shares the file shown; ShareFilebyIndex ignores out-of-range indexes such as -1.
        if (v == ButtonShare) ShareFilebyIndex(CurrentFileIndex);

        if (v == ButtonSettings) {
            Intent intent = new Intent(this, SettingsActivity.class);
            this.startActivity(intent);
        }
        if (v == ButtonSubscribe) {
            if (IsSubscriptionVersion) {
                Intent intent = new Intent(this, Subscribe.class);
                this.startActivity(intent);
            }
        }

        if (v == ButtonDelete) {
            // Deletes only when CurrentFileIndex is a valid index.
            if (ResultFileList != null && ResultFileList.size() > 0 && CurrentFileIndex < ResultFileList.size() && CurrentFileIndex >= 0) {

                DeleteResultFile(ResultFileList.get(CurrentFileIndex).GetUri());

                // Up to Android 10 the delete happens immediately, so the entry is dropped here.
                // Later versions wait for the user's confirmation, which arrives in
                // onActivityResult.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) ResultFileList.remove(CurrentFileIndex);

                if (ResultFileList.size() > 0) {
                    // Clamps to the new last entry when the deleted one was last; for example,
                    // deleting index 4 of 5 shows index 3.
                    if (CurrentFileIndex >= ResultFileList.size()) CurrentFileIndex = ResultFileList.size()-1;
                    LoadResultFromFile(ResultFileList.get(CurrentFileIndex).GetUri(), ResultFileList.get(CurrentFileIndex).GetDisplay_name());
                }
                else {
                    ImageResult.setImageResource(android.R.color.transparent);
                    ImageCursor.setImageResource(android.R.color.transparent);
                    CurrentFileIndex = 0;
                }
                RefreshFileCounter();
            }
            SetControlsState(State);
        }

    }
    //--------------------------------DELETE-----------------------------------------
    public static void DeleteResultFile(String fileUri) {

        // Android 10 deletes through the ContentResolver, later versions ask the user through a
        // MediaStore delete request, and earlier versions delete the file by path. Exactly one of
        // the three branches runs for any SDK level.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
            try {mInstance.getContentResolver().delete(Uri.parse(fileUri), null, null);}
            catch (Exception e) { e.printStackTrace(); }
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {

            List<Uri> uriList = new ArrayList<>();
            uriList.add(Uri.parse(fileUri));

            try {
                final PendingIntent pi = MediaStore.createDeleteRequest(mInstance.getContentResolver(), uriList );
                mInstance.startIntentSenderForResult(pi.getIntentSender(), REQUEST_PERM_DELETE, null, 0, 0 ,0 );}
            catch (IntentSender.SendIntentException e) {e.printStackTrace();}
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            try {
                File f = new File(fileUri);
                if(f.exists()) f.delete();
            }
            catch (Exception e) { e.printStackTrace(); }
        }
    }
    //--------------------------------SHARE-----------------------------------------
    public static void ShareFilebyIndex(int Index) {
        // Ignores empty lists and indexes outside 0 to size - 1.
        if (ResultFileList!= null && ResultFileList.size() > 0 && Index >=  0 && Index <= ResultFileList.size()-1)
                ShareFile(ResultFileList.get(Index).GetUri());

    }

    /**
     * Sends the image with ACTION_SEND through a chooser. On Android 10 and later the stored
     * string is already a content URI; earlier it is a file path, which FileProvider wraps into a
     * content URI under the app's authority.
     */
    public static void ShareFile(String fileUri) {

        Intent shareIntent = new Intent();

        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try { shareIntent.putExtra(Intent.EXTRA_STREAM,  Uri.parse(fileUri)); }
            catch (Exception e) {e.printStackTrace(); }
        }
        else {
            try {
                File file = new File(fileUri);
                shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(mInstance,"com.telrator.provider" ,file));
            }
            catch (Exception e) { e.printStackTrace(); }
        }

        shareIntent.putExtra(Intent.EXTRA_TEXT, mResources.getString(R.string.share_file_extra_text));
        shareIntent.setType("image/jpeg");


        mInstance.startActivity(Intent.createChooser(shareIntent, mResources.getString(R.string.sending_file)));
    }

    /**
     * Finishes delete confirmations: on RESULT_OK the entry is removed, and the view moves to a
     * neighbour or is blanked with index -1. Other results go to the billing helper, and reach the
     * superclass only when the helper does not handle them.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == REQUEST_PERM_DELETE) {

            if (resultCode == Activity.RESULT_OK && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {


                if (ResultFileList!= null && ResultFileList.size() > 0 && CurrentFileIndex >= 0 && CurrentFileIndex < ResultFileList.size() ) ResultFileList.remove(CurrentFileIndex);

                if (ResultFileList!= null && ResultFileList.size() > 0) {
                    if (CurrentFileIndex >= ResultFileList.size()) CurrentFileIndex = ResultFileList.size() - 1;
                    LoadResultFromFile(ResultFileList.get(CurrentFileIndex).GetUri(), ResultFileList.get(CurrentFileIndex).GetDisplay_name());
                } else {
                    ImageResult.setImageResource(android.R.color.transparent);
                    ImageCursor.setImageResource(android.R.color.transparent);
                    CurrentFileIndex = -1;
                }

                RefreshFileCounter();
                SetControlsState(State);


            }
            super.onActivityResult(requestCode, resultCode, data);
        }
        else {
            if (IsSubscriptionVersion) {

                // Pass on the activity result to the helper for handling
                if (mHelper == null) return;

                if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
                    // not handled, so handle it ourselves
                    super.onActivityResult(requestCode, resultCode, data);
                }
            }
        }

    }


    /**
     * Reads firstInstallTime, in milliseconds, by reflection; any lookup failure returns null,
     * which onCreate treats as qualifying for free access.
     */
    private Long installTimeFromPackageManager(PackageManager pm, String packageName) {
        try {
            PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
            return (Long)PackageInfo.class.getField("firstInstallTime").getLong(packageInfo);
        }
        catch (PackageManager.NameNotFoundException | IllegalAccessException | IllegalArgumentException | NoSuchFieldException | SecurityException e)
        {
            return null;
        }
    }

    /**
     * Updates the direction icon, the result gravity, and which buttons are enabled. Delete and
     * share need a selected file and no recording. The gallery needs at least one file and is
     * disabled in Rec. The spinner, direction and settings are locked only in Rec.
     */
    public void SetControlsState(enumState state) {

        if (Direction == enumDirection.RightToLeft) {
            ButtonDirection.setImageResource(R.drawable.ic_direction_r2l);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            // Right-to-left results are anchored to the end edge of the frame layout.
            params.gravity = Gravity.END;
            ImageResult.setLayoutParams(params);
        }
        else {
            ButtonDirection.setImageResource(R.drawable.ic_direction_l2r);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT);
            params.gravity = Gravity.START;
            ImageResult.setLayoutParams(params);
        }

        if (ResultFileList!= null && ResultFileList.size() != 0 && CurrentFileIndex >= 0 && state != enumState.Rec) {
            ButtonDelete.setEnabled(true);
            ButtonShare.setEnabled(true);
        }
        else {
            ButtonDelete.setEnabled(false);
            ButtonShare.setEnabled(false);
        }

        ButtonGallery.setEnabled(ResultFileList != null && ResultFileList.size() != 0);

        switch (state) {
            case Zero:
                ButtonReset.setEnabled(false);
                ButtonStartStop.setImageResource(R.drawable.ic_start);
                ButtonDirection.setEnabled(true);
                FrameWidthSpinner.setEnabled(true);
                ButtonSettings.setEnabled(true);
                break;
            case Run:
                ButtonStartStop.setImageResource(R.drawable.ic_record);
                ButtonReset.setEnabled(true);
                ButtonDirection.setEnabled(true);
                FrameWidthSpinner.setEnabled(true);
                ButtonSettings.setEnabled(true);
                break;
            case Rec:
                ButtonStartStop.setImageResource(R.drawable.ic_pause);
                ButtonReset.setEnabled(true);
                ButtonDirection.setEnabled(false);
                FrameWidthSpinner.setEnabled(false);
                ButtonGallery.setEnabled(false);
                ButtonSettings.setEnabled(false);
                break;
            case Pause:
                ButtonStartStop.setImageResource(R.drawable.ic_record);
                ButtonReset.setEnabled(true);
                ButtonDirection.setEnabled(true);
                FrameWidthSpinner.setEnabled(true);
                ButtonSettings.setEnabled(true);
                break;
        }

    }

    /**
     * Zero starts the clock (Run), Run and Pause start a new recording (Rec), and Rec stops and
     * saves it (Pause). Used by the start button, the reset button, and the volume and headset
     * keys.
     */
    public void StartStopSelector() {

        switch (State) {
            case Zero:

                StartSW();
                State = enumState.Run;

                break;

            case Run:

                // ResetRecord zeroes FrameCounter, so the first frame of the new recording is
                // numbered 1, which makes the handler allocate a fresh canvas.
                ResetRecord();
                StartRecording();
                State = enumState.Rec;

                break;

            case Pause:

                ResetRecord();
                StartRecording();
                State = enumState.Rec;

                break;

            case Rec:

                // State is set before StopRecording so that onPreviewFrame stops queueing frames
                // at once.
                State = enumState.Pause;
                StopRecording();

                break;
        }
    }

    /**
     * Asks the media scanner to index one file given by its file URI.
     */
    public void AddPicToGallery(File f) {

        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.fromFile(f);
        mediaScanIntent.setData(contentUri);
        sendBroadcast(mediaScanIntent);
    }

    private void CheckAndroidVersionAndPermissions() {

        CheckAndRequestPermissions();
    }
    //Permisson

    private boolean CheckAndRequestPermissions() {

        // Collects whichever of camera, write storage and read storage are not yet granted and
        // requests them together. Returns false when a request was made and true when all were
        // already granted.
        int cameraPermission = ContextCompat.checkSelfPermission(GetActivity(), android.Manifest.permission.CAMERA);
        int writePermission = ContextCompat.checkSelfPermission(GetActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int readPermission = ContextCompat.checkSelfPermission(GetActivity(), android.Manifest.permission.READ_EXTERNAL_STORAGE);
        List<String> listPermissionsNeeded = new ArrayList<>();

        if (writePermission != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (cameraPermission != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.CAMERA);
        }
        if (readPermission != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }


        if (!listPermissionsNeeded.isEmpty()) {


            ActivityCompat.requestPermissions(GetActivity(), listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), REQUEST_ID_MULTIPLE_PERMISSIONS);
            return false;


        }
        return true;
    }

    /**
     * Each permission defaults to granted in the map and is then overwritten by its result. If any
     * is denied and the system would show a rationale, a dialog offers to ask again or close the
     * app; otherwise a denied camera permission points the user to settings.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_ID_MULTIPLE_PERMISSIONS:
                {
                    Map<String, Integer> perms = new HashMap<>();
                    perms.put(Manifest.permission.CAMERA, PackageManager.PERMISSION_GRANTED);
                    perms.put(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
                    perms.put(Manifest.permission.READ_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);

                    // An empty result array, as when the request is interrupted, is ignored.
                    if (grantResults.length > 0) {
                        for (int i = 0; i < permissions.length; i++) {
                            perms.put(permissions[i], grantResults[i]);
                        }
                        if (perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                                && perms.get(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                                && perms.get(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                            Toast.makeText(this, getString(R.string.permission_granted), Toast.LENGTH_LONG).show();
                        } else {
                            if (ActivityCompat.shouldShowRequestPermissionRationale(GetActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE) ||
                                    ActivityCompat.shouldShowRequestPermissionRationale(GetActivity(), Manifest.permission.CAMERA) ||
                                    ActivityCompat.shouldShowRequestPermissionRationale(GetActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
                                ShowDialogOK(getString(R.string.camera_and_storage_permission_required), (dialog, which) -> {
                                        switch (which) {
                                            case DialogInterface.BUTTON_POSITIVE:
                                                if (!CheckAndRequestPermissions() ) {
                                                    Toast.makeText(this, getString(R.string.permission_granted), Toast.LENGTH_LONG).show();
                                                }
                                                break;
                                            case DialogInterface.BUTTON_NEGATIVE:
                                                CloseNow();
                                                break;
                                        }
                                    });
                            } else {
                                if (perms.get(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                                    Toast.makeText(GetActivity(), getString(R.string.open_settings_and_enable_permissions), Toast.LENGTH_LONG)
                                            .show();
                                }
                            }
                        }
                    }
                }
                break;
        }
    }

    private void CloseNow() {
        // Finishes this activity and every activity below it in the task.
        finishAffinity();
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument.
     */
    private void ShowDialogOK(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(GetActivity())
                .setMessage(message)
                .setPositiveButton(getString(android.R.string.ok), okListener)
                .setNegativeButton(getString(android.R.string.cancel), okListener)
                .create()
                .show();
    }

    public Activity GetActivity() {
        return this;
    }
    //End Permisson

    //HANDLERS=======================================================================================
    class DRHandlerCallback implements android.os.Handler.Callback {

        /**
         * Paints one recorded frame on the UI thread. Frame 1 allocates the full-width canvas and
         * fresh JSON. Each frame is then cut into a strip, drawn at its slot, and given scales and
         * a timestamp. Finally the texts are updated, and the handler either stops at the frame
         * limit or scrolls to the newest strip.
         */
        @Override
        public boolean handleMessage(Message msg) {

            // msg.arg1 = Previous Frame.Time; arg2 = Current Frame.Time  Start time 1-st frame  = 0
            // msg.what = Frame Counter                                                             1-st Frame  = 1
            // msg.obj  = bytes data

            if (camera == null) return true;

            // Resets the handling thread's priority to default on every message.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DEFAULT);

            int FrameNumber = msg.what;


            Camera.Parameters CameraParameters = camera.getParameters();


            //Разовые операции
            if (msg.what == 1) {
                // Frame 1 sets up the recording, starting with the rotation-dependent FrameHeight.
                // A canvas of 6000 × 480 in ARGB_8888, for example, takes 6000 × 480 × 4 =
                // 11,520,000 bytes.
                FrameHeight = ImageProcessing.FrameHeightAccordingToOrientation(Rotation_angle, CameraParameters.getPreviewSize().width, CameraParameters.getPreviewSize().height);

                if (ResultBitmap != null) ResultBitmap.recycle();

                ResultBitmap = Bitmap.createBitmap(MaxResultImageWidth, FrameHeight, Bitmap.Config.ARGB_8888);
                ResultCanvas = new Canvas(ResultBitmap);

                ImageResult.setImageBitmap(ResultBitmap);

                ImageResult.measure(0,0);
                ResultFrameLayout.measure(0,0);

                // Zooms so the strip height fills the layout height; a 480 px strip in a 960 px
                // layout gives a factor of 2.
                ImageProcessing.SetResultImageZoom((float) ResultFrameLayout.getHeight() / FrameHeight, ImageResult);

                ViewGroup.LayoutParams params = ImageResult.getLayoutParams();
                params.height = ResultFrameLayout.getHeight();
                // The view is widened to the full canvas width and zooming is disabled while
                // recording; StopRecording and LoadResultFromFile turn it back on.
                params.width = MaxResultImageWidth;
                ImageResult.setLayoutParams(params);

                ImageResult.setZoomable(false);

                ImageProcessing.NewResultsJSON();
                // Starts fresh result JSON whose header holds app name, site, version, strip
                // width, direction and clock start.
                ImageProcessing.FillResultJSONHeader(getString(R.string.app_name), "www.maker-site.example", BuildConfig.VERSION_NAME, FrameWidth, Direction.toString(), SWStarted);

            }

            //***********************************************************************************************
            //Графика по порядку

            if (camera != null) {
            // Converts the raw preview buffer into strip data using preview format, size, rotation
            // and direction, and then into a bitmap with AlignBitmapToGravity.
            NewFrameBytes = ImageProcessing.GetFrameFromPreviewByteArray(
                        (byte[]) msg.obj, CameraParameters.getPreviewFormat(), CameraParameters.getPreviewSize().width, CameraParameters.getPreviewSize().height, FrameWidth, FrameHeight, Rotation_angle, Direction);

            NewFrameFull = ImageProcessing.AlignBitmapToGravity(NewFrameBytes, Rotation_angle);

            // Right-to-left takes the leftmost FrameWidth columns and fills slots from x 0, so
            // frame n goes to (n - 1) × FrameWidth: frame 3 of width 20 lands at x 40.
            // Left-to-right takes the rightmost columns and fills from the right edge at
            // MaxResultImageWidth - n × FrameWidth: frame 3 lands at 6000 - 60 = 5940.
            if (Direction == enumDirection.RightToLeft) {
                //Формируем новый кадр
                NewFrameBitmap = Bitmap.createBitmap(NewFrameFull, 0,0, FrameWidth, NewFrameFull.getHeight());

                //Вычисляем отступ слева
                FrameXoffset = (FrameNumber - 1) * FrameWidth;
            }
            else {
                //Формируем новый кадр
                NewFrameBitmap = Bitmap.createBitmap(NewFrameFull,NewFrameFull.getWidth() - FrameWidth, 0, FrameWidth, NewFrameFull.getHeight());
                //Вычисляем отступ слева
                FrameXoffset = MaxResultImageWidth - FrameWidth * FrameNumber;
             }

                if (!NewFrameBitmap.isRecycled()) FrameBitmap = Bitmap.createBitmap(NewFrameBitmap);

                //Вывод на холст
                ResultCanvas.drawBitmap(NewFrameBitmap, FrameXoffset, 0, null);

                if (!FrameBitmap.isRecycled()) PrevFrameBitmap = Bitmap.createBitmap(FrameBitmap);

                //Дополнительные графические элементы

                int currentTime = msg.arg2;
                int previousTime = msg.arg1;


                // Reset on each frame, then raised to 80 when the milliseconds scale takes the
                // edge.
                ScaleEdgeVerticalPadding = 5; // px
                //Масштаб мили-секунды

                if (DrawMillisecondsScaleSetting) {
                    ImageProcessing.DrawMillisecondsScale(ResultCanvas, ImageProcessing.SetPaint(FrameWidth, "FRAMETIMESTAMP"), FrameXoffset, FrameHeight, FrameWidth, ScaleEdgeVerticalPadding, currentTime );
                    ScaleEdgeVerticalPadding = 80;
                }


                if (DrawSecondsScaleSetting)
                    ImageProcessing.DrawSecondsScale(ResultCanvas, ImageProcessing.SetPaint(FrameWidth, "SCALE"), currentTime, previousTime, Direction, FrameWidth, FrameHeight, FrameXoffset, ScaleEdgeVerticalPadding );

                // Timestamps are stored by zero-based frame index; their count later tells
                // StopRecording how many strips were painted.
                ImageProcessing.PutTimestampIntoFramesJSON(FrameNumber-1, currentTime);
                //====================================================================

                SWTime.setText(StringFunctions.MillisecondsToString(System.currentTimeMillis() - SWStarted, 1));
                FrameCounterTextView.setText(StringFunctions.RemainingFramesTime(MaxFramesCount, FrameNumber));



            }

            // Reaching the limit ends the recording from here; frames past it were already dropped
            // in onPreviewFrame.
            if ((State == enumState.Rec) && (FrameNumber >= MaxFramesCount)) {
                StopRecording();
            }

            // While recording, scrolls to keep the newest strip in view, skipping the last three
            // frames. The offset is in canvas pixels times the zoom f: left-to-right frame 10 of
            // width 20 gives 6000 - 200 = 5800, and with f = 0.5 the view scrolls to 2900.
            if (State == enumState.Rec && (FrameNumber < MaxFramesCount - 3) && (FrameNumber >= 1) )
            {
                float f = (float) ResultFrameLayout.getHeight() / FrameHeight;

                if (Direction == enumDirection.LeftToRight) newscroll = Math.round(MaxResultImageWidth - (float) FrameNumber * FrameWidth);
                else newscroll = Math.round(-MaxResultImageWidth + (float) FrameNumber * FrameWidth);

                ImageResult.measure(0,0);
                ResultFrameLayout.measure(0,0);

                ImageResult.scrollTo(Math.round(newscroll * f), 0);
            }

            return true;
        }
    }

    //=================================================================================================
    private class CameraHandlerThread extends HandlerThread {
        /**
         * Bound to this thread's looper, so the tasks posted to it run on the camera thread.
         */
        Handler mHandler = null;

        /**
         * The thread is started first so that its looper exists before the Handler is built.
         * setThreadPriority without a thread id applies to the calling thread, here the thread
         * constructing this object.
         */
        CameraHandlerThread() {
            super("CameraHandlerThread");
            start();
            mHandler = new Handler(getLooper());

            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
        }

        /**
         * Synchronized because notify requires holding this object's monitor; it wakes the thread
         * waiting in openCamera.
         */
        synchronized void notifyCameraOpened() {
            notify();
        }

        /**
         * Posts the open to the camera thread, then waits on this object until the open has run.
         * The caller must hold this object's monitor, as NewOpenCamera does, or wait throws
         * IllegalMonitorStateException.
         */
        void openCamera() {
            mHandler.post(new Runnable() {
                @Override
                public void run() {

                    // Raises the priority of the camera thread, which then also receives the
                    // preview callbacks.
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

                    OldOpenCamera();
                    notifyCameraOpened();
                }
            });
            try {
                wait();
            } catch (InterruptedException e) {
                // When interrupted, openCamera returns early, and camera may still be null when
                // NewOpenCamera checks it.
                Log.w("Camera open", "wait was interrupted");
            }
        }
    }


    //  SWIPE======================================================================================
    public class ResultSwipeTouchListener implements View.OnTouchListener{

        private Activity activity;
        private int MIN_DISTANCE;

        public ResultSwipeTouchListener(Activity activity){
            this.activity = activity;
            MIN_DISTANCE = (int) (activity.getResources().getDisplayMetrics().densityDpi * 120f / 160f + 0.5);
        }

        private static final String LOG_TAG = "ResSwipeTouchList";
        private float downX, downY;


        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Only vertical movement counts here: an up or cancel event more than 50 px from the
            // down point is a swipe. Returning true on ACTION_DOWN is what lets the view receive
            // the later events of the gesture.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    downX = event.getX();
                    downY = event.getY();
                    return true;
                }
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP: {
                    float upX = event.getX();
                    float upY = event.getY();
                    float deltaY = downY - upY;
                    if (Math.abs(deltaY) > 50) {
                        if (deltaY < 0) { this.onTopToBottomSwipe(); return true;  }
                        if (deltaY > 0) { this.onBottomToTopSwipe(); return true;  }
                    }
                    return false;
                }
            }
            return false;
        }

        private void onLeftToRightSwipe(){
        }

        private void onRightToLeftSwipe(){
        }

        /**
         * A downward swipe moves to the next lower index, stopping at 0. It needs files, no
         * recording and an active subscription.
         */
        private void onTopToBottomSwipe(){
           if (ResultFileList != null && State != enumState.Rec && ResultFileList.size() > 0 && UserSubscriptionIsActive){
               if (CurrentFileIndex >= 1) {
                   CurrentFileIndex = CurrentFileIndex - 1;
                   LoadResultFromFile(ResultFileList.get(CurrentFileIndex).GetUri(), ResultFileList.get(CurrentFileIndex).GetDisplay_name());
               }

               RefreshFileCounter();
               SetControlsState(State);
           }
        }

        /**
         * An upward swipe moves to the next higher index, stopping at the last one.
         */
        private void onBottomToTopSwipe(){
            if (ResultFileList != null && State != enumState.Rec && ResultFileList.size() > 0 && UserSubscriptionIsActive) {
                if (CurrentFileIndex < ResultFileList.size()-1 && State != enumState.Rec) {
                    CurrentFileIndex = CurrentFileIndex + 1;
                    LoadResultFromFile(ResultFileList.get(CurrentFileIndex).GetUri(), ResultFileList.get(CurrentFileIndex).GetDisplay_name());
                }

                RefreshFileCounter();
                SetControlsState(State);
                }
        }
    }
    /**
     * Turns vertical swipes on the camera preview into zoom steps of 20 in either direction for
     * subscribed users; horizontal swipes past the threshold are consumed but do nothing.
     */
    public class ZoomSwipeTouchListener implements View.OnTouchListener{

        private Activity activity;
        private final int MIN_DISTANCE;

        public ZoomSwipeTouchListener(Activity activity){
            this.activity = activity;
            // 120 dp converted to pixels and rounded: densityDpi 480 gives 480 × 120 / 160 + 0.5 =
            // 360.5, so 360 px.
            MIN_DISTANCE = (int) (activity.getResources().getDisplayMetrics().densityDpi * 120f / 160f + 0.5);
        }

        private static final String LOG_TAG = "ZoomSwipeTouchListener";
        private float downX, downY;


        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    downX = event.getX();
                    downY = event.getY();
                    return true;
                }
                case MotionEvent.ACTION_UP: {
                    float upX = event.getX();
                    float upY = event.getY();

                    float deltaX = downX - upX;
                    float deltaY = downY - upY;

                    // The horizontal test runs first, so a diagonal swipe that passes the
                    // threshold on both axes counts as horizontal.
                    if(Math.abs(deltaX) > MIN_DISTANCE) {
                        if (deltaX < 0) { this.onLeftToRightSwipe(); return true; }
                        if (deltaX > 0) { this.onRightToLeftSwipe(); return true; }
                    }

                    if (Math.abs(deltaY) > MIN_DISTANCE) {
                        if (deltaY < 0) { this.onTopToBottomSwipe(); return true;  }
                        if (deltaY > 0) { this.onBottomToTopSwipe(); return true;  }
                    }
                    return false;
                }
            }
            return false;
        }

        private void onLeftToRightSwipe(){

        }

        private void onRightToLeftSwipe(){

        }

        /**
         * Swiping down steps the zoom by -20 and swiping up by +20 through CameraFunctions; the
         * label shows the percentage that call returns.
         */
        private void onTopToBottomSwipe(){
            if (UserSubscriptionIsActive)
                ZoomStateTextView.setText("x " + CameraFunctions.ChangeZoomPercent(-20, camera) + "%");
        }

        private void onBottomToTopSwipe(){
            if (UserSubscriptionIsActive)
                ZoomStateTextView.setText("x " + CameraFunctions.ChangeZoomPercent(20, camera) + "%");
        }
    }


}
