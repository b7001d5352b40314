package com.telrator.host;

import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.telrator.ImageProcessing;
import com.telrator.MainActivity;
import com.telrator.R;
import com.telrator.util.IabHelper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of a device, for the start and the tests: what the system and the hardware give a real app
 * and Robolectric does not. A fresh process of the app, a back camera 0 with an NV21 preview and zoom, an install dated
 * now, playback info for the sounds and the MediaStore stand-in; then the preview surface's callbacks, as the
 * window system calls them, and preview frames, as the camera delivers them.
 */
public class Host {

    public static final int PREVIEW_WIDTH = 320;
    public static final int PREVIEW_HEIGHT = 240;

    /**
     * Every sound reports 300 ms and is ready at once, whatever its real length and preparation
     * time.
     */
    public static void setUp() {
        MainActivity.UserSubscriptionIsActive = false;
        MainActivity.SubscriptionPrice = null;
        MainActivity.mHelper = null;
        ImageProcessing.ResultJSON = null;
        ImageProcessing.ScaleColorSetting = Color.parseColor("#ffff4444");
        IabHelper.setOwnedSkusForTest();

        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
        Camera camera = Camera.open(0);
        Camera.Parameters parameters = camera.getParameters();
        parameters.setPreviewSize(PREVIEW_WIDTH, PREVIEW_HEIGHT);
        parameters.setPreviewFormat(ImageFormat.NV21);
        parameters.set("zoom-supported", "true");
        parameters.set("max-zoom", "50");
        camera.setParameters(parameters);
        camera.release();

        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).firstInstallTime = System.currentTimeMillis();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
    }

    /** The main screen as the host last started it. */
    public static ActivityController<MainActivity> controller;

    /** Starts the launcher activity as the system does, with its preview surface ready. */
    public static MainActivity startMainActivity() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        surfaceReady();
        return controller.get();
    }

    /** The user leaves the main screen and comes back to it; the preview surface is made again. */
    public static void comeBack() {
        controller.pause().resume();
        surfaceReady();
    }

    private static void surfaceReady() {
        SurfaceView preview = controller.get().findViewById(R.id.SurfaceView01);
        SurfaceHolder holder = preview.getHolder();
        // Each callback gets both calls before the next callback starts; a real SurfaceView calls
        // surfaceCreated on every callback, then surfaceChanged on every callback.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, PixelFormat.RGBA_8888, preview.getWidth(), preview.getHeight());
        }
        idle(100);
    }

    /** Lets the given milliseconds pass on the main thread. */
    public static void idle(long milliseconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(milliseconds));
    }

    /**
     * The system's confirmation of the last delete request that the activity sent (and so started): it deletes
     * the rows that the request names and delivers RESULT_OK to the activity.
     */
    public static void confirmDelete(Activity activity) {
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        ClipData uris = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getClipData();
        for (int i = 0; i < uris.getItemCount(); i++)
            activity.getContentResolver().delete(uris.getItemAt(i).getUri(), null, null);
        // Always approves; on a device the user can decline, and the activity then gets
        // RESULT_CANCELED.
        shadowOf(activity).callOnActivityResult(request.requestCode, Activity.RESULT_OK, null);
        idle(100);
    }

    /** One preview frame of one colour (Y, U, V), delivered by the camera that the activity has open. */
    public static void frame(MainActivity activity, int y, int u, int v) {
        byte[] nv21 = new byte[PREVIEW_WIDTH * PREVIEW_HEIGHT * 3 / 2];
        for (int i = 0; i < nv21.length; i++) {
            if (i < PREVIEW_WIDTH * PREVIEW_HEIGHT) nv21[i] = (byte) y;
            else nv21[i] = (byte) ((i % 2 == 0) ? v : u);
        }
        Camera camera = ReflectionHelpers.getField(activity, "camera");
        shadowOf(camera).invokePreviewCallback(nv21);
    }
}
