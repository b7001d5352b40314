/*
 * Robolectric tests of recording on the main screen, driven through the fake camera of Host,
 * together with unit checks of ImageProcessing, CameraFunctions and StringFunctions. The static
 * helpers click, answerDialog, feed and key drive the screen and advance the clock, and
 * GalleryTest reuses answerDialog. recordRedThenBlue and savedResult make a saved result and read
 * it back. Start/Stop moves the state from Run to Rec to Pause. Each recorded frame becomes a
 * vertical strip of the saved image; its width follows the width spinner and is 20 px by default,
 * and its height equals the preview width.
 */
package com.telrator;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.exifinterface.media.ExifInterface;

import com.github.chrisbanes.photoview.PhotoView;

import com.telrator.host.Host;
import com.telrator.util.IabHelper;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;

import static com.telrator.SavedResultsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RecordingTest {

    /** NV21 (Y, U, V) of a red and of a blue frame. */
    static final int[] RED = {82, 90, 240};
    static final int[] BLUE = {41, 240, 110};

    @Before
    public void setUp() {
        Host.setUp();
    }

    static void click(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
        // A short idle after each click lets posted UI work finish before the caller checks the
        // state.
        Host.idle(20);
    }

    /** Presses a button of the dialog shown last, as the user does, and lets its answer run. */
    static void answerDialog(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        Host.idle(20);
    }

    /** Feeds frames 100 ms apart, each of the given colour. */
    static void feed(MainActivity activity, int[] color, int count) {
        for (int i = 0; i < count; i++) {
            // Advancing 100 ms before each frame spaces the frame times at least 100 ms apart,
            // which the Frames assertions rely on.
            Host.idle(100);
            Host.frame(activity, color[0], color[1], color[2]);
            // A 1 ms idle lets the frame's processing run before the next frame comes.
            Host.idle(1);
        }
    }

    static Bitmap savedResult(MainActivity activity) throws Exception {
        ContentResolver resolver = activity.getContentResolver();
        // The newest result sits at index 0 of the list, so this decodes the one just saved.
        try (InputStream in = resolver.openInputStream(Uri.parse(MainActivity.ResultFileList.get(0).GetUri()))) {
            return BitmapFactory.decodeStream(in);
        }
    }

    static boolean isRed(int color) {
        // Thresholds rather than exact values are used, since the colours pass through a YUV
        // conversion.
        return Color.red(color) > 180 && Color.blue(color) < 90;
    }

    static boolean isBlue(int color) {
        return Color.blue(color) > 180 && Color.red(color) < 90;
    }

    @Test
    public void startStopRunsTheStopwatchWithTheSignalAndResetAsksFirst() throws Exception {
        // Both the gunshot setting and an owned subscription are in place before launch.
        IabHelper.setOwnedSkusForTest(MainActivity.SKU_ONE_YEAR_SUBSCRIPTION);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("gunshot", true).commit();
        MainActivity activity = Host.startMainActivity();
        Host.comeBack();

        click(activity, R.id.ButtonStartStop);
        assertEquals(MainActivity.enumState.Run, activity.State);
        // Once start has sounded the gunshot, its player must no longer be merely PREPARED.
        assertNotEquals(ShadowMediaPlayer.State.PREPARED, shadowOf(activity.gunshotPlayer).getState());
        Host.idle(1500);
        Thread.sleep(100);
        Host.idle(0);
        // Robolectric's frame callbacks move its clock on as well, so the stopwatch shows 1.5 s or more.
        String shown = text(activity, R.id.SWtextView);
        // The text looks like 0:01.53; substring(2) drops the leading "0:", so "01.53" parses as
        // 1.53.
        assertTrue(shown, shown.startsWith("0:0") && Double.parseDouble(shown.substring(2)) >= 1.5);

        click(activity, R.id.ButtonReset);
        // Cancelling the reset question leaves the stopwatch state as it was.
        answerDialog(AlertDialog.BUTTON_NEGATIVE);
        assertNotEquals(MainActivity.enumState.Zero, activity.State);

        click(activity, R.id.ButtonReset);
        answerDialog(AlertDialog.BUTTON_POSITIVE);
        assertEquals(MainActivity.enumState.Zero, activity.State);
        // After a reset the reading is zero, shown with one digit after the point.
        assertEquals("0:00.0", text(activity, R.id.SWtextView));

        click(activity, R.id.ButtonStartStop);
        // Starts again, then destroys the activity while the stopwatch runs.
        Host.controller.pause().stop().destroy();
        Thread.sleep(20);
        Host.idle(0);
        ((TextView) activity.findViewById(R.id.SWtextView)).setText("");
        Thread.sleep(100);
        Host.idle(0);
        assertEquals("", text(activity, R.id.SWtextView));
    }

    @Test
    public void recordingLaysFramesIntoASavedResultWithTheirTimes() throws Exception {
        MainActivity activity = Host.startMainActivity();
        // The first press starts the stopwatch; the second, a second later, starts recording.
        click(activity, R.id.ButtonStartStop);
        Host.idle(1000);
        click(activity, R.id.ButtonStartStop);
        assertEquals(MainActivity.enumState.Rec, activity.State);
        feed(activity, RED, 3);
        feed(activity, BLUE, 2);
        click(activity, R.id.ButtonStartStop);

        assertEquals(MainActivity.enumState.Pause, activity.State);
        Bitmap saved = savedResult(activity);
        // Five frames of the default 20 px strip give a 100 px wide result.
        assertEquals(5 * 20, saved.getWidth());
        assertEquals(Host.PREVIEW_WIDTH, saved.getHeight());
        assertEquals("1 / 1", text(activity, R.id.textViewFiles));
        assertEquals("Photo finish", ImageProcessing.ResultJSON.getString("Application"));
        assertEquals(20, ImageProcessing.ResultJSON.getInt("Frame_width"));
        assertEquals("LeftToRight", ImageProcessing.ResultJSON.getString("Direction"));
        JSONArray frames = ImageProcessing.ResultJSON.getJSONArray("Frames");
        assertEquals(5, frames.length());
        // The first frame follows the 1000 ms run plus the 100 ms feed delay, so its time is at
        // least 1100 ms.
        assertTrue(frames.getLong(0) >= 1100);
        // Each later frame time is at least 100 ms after the one before it, matching the feed
        // spacing.
        for (int i = 1; i < 5; i++) assertTrue(frames.getLong(i) >= frames.getLong(i - 1) + 100);
    }

    @Test
    public void recordingStopsByItselfWhenTheFramesRunOut() throws Exception {
        MainActivity activity = Host.startMainActivity();
        Spinner width = activity.findViewById(R.id.SpinnerFrameWidth);
        // Selection 3 gives a 60 px strip with room for 100 frames.
        width.setSelection(3);
        Host.idle(100);
        assertEquals("100", text(activity, R.id.FrameCounterTextView));
        click(activity, R.id.ButtonStartStop);
        click(activity, R.id.ButtonStartStop);
        // One frame more than the 100 allowed; recording must stop by itself at 100.
        feed(activity, RED, 101);

        assertEquals(MainActivity.enumState.Pause, activity.State);
        assertEquals(100 * 60, savedResult(activity).getWidth());
        // The frames-left counter stops at 0.
        assertEquals("0", text(activity, R.id.FrameCounterTextView));
    }

    /** Records a red frame, then three blue ones, and stops: the saved result is 80 px wide. */
    static Bitmap recordRedThenBlue(MainActivity activity) throws Exception {
        while (activity.State != MainActivity.enumState.Rec) click(activity, R.id.ButtonStartStop);
        feed(activity, RED, 1);
        feed(activity, BLUE, 3);
        click(activity, R.id.ButtonStartStop);
        return savedResult(activity);
    }

    static Bitmap visor(MainActivity activity) {
        return ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.imageViewVisor)).getDrawable()).getBitmap();
    }

    @Test
    public void directionFlipsTheIconVisorAndTheSideOfTheFirstFrame() throws Exception {
        MainActivity activity = Host.startMainActivity();
        Bitmap saved = recordRedThenBlue(activity);
        // Left to right, the first (red) frame lands on the right: with four 20 px strips, x 70
        // lies in strip 3 and x 10 in strip 0.
        assertTrue(isRed(saved.getPixel(70, 80)));
        assertTrue(isBlue(saved.getPixel(10, 80)));

        // A copy, so the comparison below still sees the old visor pixels.
        Bitmap leftToRightVisor = visor(activity).copy(Bitmap.Config.ARGB_8888, false);
        click(activity, R.id.ButtonDirection);
        assertEquals(MainActivity.enumDirection.RightToLeft, activity.Direction);
        ImageView button = activity.findViewById(R.id.ButtonDirection);
        Bitmap icon = BitmapFactory.decodeResource(activity.getResources(), R.drawable.ic_direction_r2l);
        assertTrue(icon.sameAs(((BitmapDrawable) button.getDrawable()).getBitmap()));
        assertFalse(leftToRightVisor.sameAs(visor(activity)));
        saved = recordRedThenBlue(activity);
        // Right to left puts the first frame on the left instead.
        assertTrue(isRed(saved.getPixel(10, 80)));
        assertTrue(isBlue(saved.getPixel(70, 80)));
    }

    /**
     * Moves the shown result, zoomed 3 times, so that the cursor stands on the middle of strip k (from the left),
     * and checks that the cursor shows the given time beside its line.
     */
    static void assertCursorShows(MainActivity activity, int strip, long time) throws Exception {
        // Lets the result view settle before its matrix is set.
        Thread.sleep(50);
        Host.idle(50);
        PhotoView view = activity.findViewById(R.id.imageViewResult);
        Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
        int frames = ImageProcessing.ResultJSON.getJSONArray("Frames").length();
        // The strips have equal borders on both sides; a 200 px bitmap with 4 strips of 20 has 60
        // px each side.
        float border = (shown.getWidth() - frames * 20) / 2f;
        Matrix matrix = new Matrix();
        matrix.setScale(3, 3);
        view.getAttacher().setDisplayMatrix(matrix);
        RectF rect = view.getDisplayRect();
        // The strip's centre as a fraction of the bitmap width: with border 60 and strip 1, (60 +
        // 30) / 200 = 0.45.
        float share = (border + (strip + 0.5f) * 20) / shown.getWidth();
        // Subtracting rect.left first zeroes the current offset, then the pan sets the scroll
        // fraction to share; the bitmap point under a cursor at that fraction of the view width is
        // then at that same fraction of the bitmap.
        matrix.postTranslate(-share * (rect.width() - view.getWidth()) - rect.left, 0);
        view.getAttacher().setDisplayMatrix(matrix);

        float[] values = new float[9];
        view.getImageMatrix().getValues(values);
        float x = -1f * view.getDisplayRect().left;
        // Turns the scroll offset into the cursor's x: the offset over the scroll range, times the
        // view width.
        x = x * view.getWidth() / (shown.getWidth() * values[Matrix.MSCALE_X] - view.getWidth());
        View layout = activity.findViewById(R.id.ResultFrameLayout);
        // The expected overlay is a line at x and the two-digit time label 5 px to its right,
        // drawn with the app's cursor paint, and it must match pixel for pixel.
        Bitmap expected = Bitmap.createBitmap(layout.getWidth(), layout.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(expected);
        canvas.drawLine(x, 0, x, view.getHeight(), ImageProcessing.CursorPaint);
        String label = StringFunctions.MillisecondsToString(time, 2);
        Rect bounds = new Rect();
        ImageProcessing.CursorPaint.getTextBounds(label, 0, label.length(), bounds);
        canvas.drawText(label, x + 5, bounds.height() + 10, ImageProcessing.CursorPaint);
        ImageView cursor = activity.findViewById(R.id.imageViewCursor);
        Bitmap actual = ((BitmapDrawable) cursor.getDrawable()).getBitmap();
        assertTrue(expected.sameAs(actual));
    }

    @Test
    public void cursorShowsTheTimeOfTheFrameUnderItInBothDirectionsAndFromTheFile() throws Exception {
        MainActivity activity = Host.startMainActivity();
        recordRedThenBlue(activity);
        JSONArray times = ImageProcessing.ResultJSON.getJSONArray("Frames");
        // Left to right the strips from the left are frames 3, 2, 1, 0, so strip 1 holds frame 2.
        assertCursorShows(activity, 1, times.getLong(2));

        // The frame times go into the image's EXIF user comment and the in-memory JSON is then
        // cleared, so the restarted screen must read them from the file.
        String json = ImageProcessing.ResultJSON.toString();
        try (Cursor row = activity.getContentResolver().query(Uri.parse(MainActivity.ResultFileList.get(0).GetUri()),
                new String[]{MediaStore.Images.Media.DATA}, null, null, null)) {
            row.moveToFirst();
            ExifInterface exif = new ExifInterface(row.getString(0));
            exif.setAttribute(ExifInterface.TAG_USER_COMMENT, json);
            exif.saveAttributes();
        }
        ImageProcessing.ResultJSON = null;
        activity = Host.startMainActivity();
        assertCursorShows(activity, 1, times.getLong(2));

        click(activity, R.id.ButtonDirection);
        recordRedThenBlue(activity);
        times = ImageProcessing.ResultJSON.getJSONArray("Frames");
        // Right to left the strips run in frame order, so strip 1 is frame 1.
        assertCursorShows(activity, 1, times.getLong(1));
    }

    @Test
    public void widthSpinnerSetsTheStripWidthAndTheFramesLeft() throws Exception {
        MainActivity activity = Host.startMainActivity();
        ((Spinner) activity.findViewById(R.id.SpinnerFrameWidth)).setSelection(2);
        Host.idle(100);
        // Selection 2 leaves 150 frames and a 40 px strip, so four frames make 160 px.
        assertEquals("150", text(activity, R.id.FrameCounterTextView));
        assertEquals(4 * 40, recordRedThenBlue(activity).getWidth());
    }

    static void key(MainActivity activity, int keyCode, boolean hold) {
        long now = SystemClock.uptimeMillis();
        KeyEvent down = new KeyEvent(now, now, KeyEvent.ACTION_DOWN, keyCode, 0);
        activity.dispatchKeyEvent(down);
        // A repeat carrying FLAG_LONG_PRESS 600 ms after the down turns this into a held key.
        if (hold) activity.dispatchKeyEvent(KeyEvent.changeTimeRepeat(down, now + 600, 1, KeyEvent.FLAG_LONG_PRESS));
        activity.dispatchKeyEvent(new KeyEvent(now, now + 700, KeyEvent.ACTION_UP, keyCode, 0));
        Host.idle(20);
    }

    @Test
    public void hardwareKeysStartStopAndReset() throws Exception {
        MainActivity activity = Host.startMainActivity();
        // Volume up starts the stopwatch and the headset hook then starts recording.
        key(activity, KeyEvent.KEYCODE_VOLUME_UP, false);
        assertEquals(MainActivity.enumState.Run, activity.State);
        key(activity, KeyEvent.KEYCODE_HEADSETHOOK, false);
        assertEquals(MainActivity.enumState.Rec, activity.State);
        feed(activity, RED, 2);

        // Volume down during recording saves the result and opens a dialog; its positive answer
        // resets to Zero.
        key(activity, KeyEvent.KEYCODE_VOLUME_DOWN, false);
        assertEquals(1, MainActivity.ResultFileList.size());
        answerDialog(AlertDialog.BUTTON_POSITIVE);
        assertEquals(MainActivity.enumState.Zero, activity.State);

        // Holding the headset hook in the zero state keeps it at zero, with the reading still
        // 0:00.0.
        key(activity, KeyEvent.KEYCODE_HEADSETHOOK, true);
        assertEquals(MainActivity.enumState.Zero, activity.State);
        assertEquals("0:00.0", text(activity, R.id.SWtextView));
    }

    static void swipe(MainActivity activity, float fromY, float toY) {
        View preview = activity.findViewById(R.id.SurfaceView01);
        long now = SystemClock.uptimeMillis();
        preview.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, fromY, 0));
        preview.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 100, toY, 0));
    }

    @Test
    public void swipeOnThePreviewZoomsTheCameraOnlyWhenPaid() {
        MainActivity unpaid = Host.startMainActivity();
        swipe(unpaid, 400, 100);
        // Without the subscription, the upward swipe leaves the camera zoom at 0.
        assertEquals(0, ((Camera) ReflectionHelpers.getField(unpaid, "camera")).getParameters().getZoom());

        // A fresh setup, this time with the subscription owned, before a second screen starts.
        Host.setUp();
        IabHelper.setOwnedSkusForTest(MainActivity.SKU_ONE_YEAR_SUBSCRIPTION);
        MainActivity activity = Host.startMainActivity();
        Camera camera = ReflectionHelpers.getField(activity, "camera");
        swipe(activity, 400, 100);
        // The upward 300 px swipe zooms in by 10 percent, and the downward swipe of the same
        // length brings the zoom back to 0.
        assertEquals(10, camera.getParameters().getZoom());
        assertEquals("x 10%", text(activity, R.id.ZoomStateTextView));
        swipe(activity, 100, 400);
        assertEquals(0, camera.getParameters().getZoom());
    }

    @Test
    public void zoomPercentIsAShareOfTheRangeClampedToIt() {
        Camera camera = Camera.open(0);
        Camera.Parameters parameters = camera.getParameters();
        parameters.setZoom(40);
        camera.setParameters(parameters);
        // The zoom set before does not add in: asking for 50 sets 50 even though it was 40, and
        // -200 is clamped to 0.
        assertEquals(50, CameraFunctions.ChangeZoomPercent(50, camera));
        assertEquals(50, camera.getParameters().getZoom());
        assertEquals(0, CameraFunctions.ChangeZoomPercent(-200, camera));
        assertEquals(0, camera.getParameters().getZoom());
    }

    @Test
    public void frameHeightSwapsSidewaysAndBorderWidensOnly() {
        // Orientations 1 and 3 take the second size, and 0 and 2 take the first.
        assertEquals(120, ImageProcessing.FrameHeightAccordingToOrientation(0, 120, 160));
        assertEquals(160, ImageProcessing.FrameHeightAccordingToOrientation(1, 120, 160));
        assertEquals(120, ImageProcessing.FrameHeightAccordingToOrientation(2, 120, 160));
        assertEquals(160, ImageProcessing.FrameHeightAccordingToOrientation(3, 120, 160));

        Bitmap bitmap = Bitmap.createBitmap(10, 5, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        Bitmap bordered = ImageProcessing.AddBorder(bitmap, 3);
        // A border of 3 adds 3 black columns on each side: 10 + 2 × 3 = 16 wide, with the height
        // unchanged.
        assertEquals(16, bordered.getWidth());
        assertEquals(5, bordered.getHeight());
        assertEquals(Color.BLACK, bordered.getPixel(2, 2));
        assertEquals(Color.WHITE, bordered.getPixel(3, 2));
        assertEquals(Color.WHITE, bordered.getPixel(12, 2));
        assertEquals(Color.BLACK, bordered.getPixel(13, 2));
        // A zero border returns the very same bitmap, not a copy.
        assertTrue(bitmap == ImageProcessing.AddBorder(bitmap, 0));
    }

    @Test
    public void bitmapShiftFindsAKnownVerticalShift() {
        Bitmap first = Bitmap.createBitmap(8, 40, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 40; y++)
            for (int x = 0; x < 8; x++) first.setPixel(x, y, Color.rgb((y * 37) % 256, (y * 91) % 256, x * 30));
        Bitmap second = Bitmap.createBitmap(8, 40, Bitmap.Config.ARGB_8888);
        // The second bitmap is the first drawn 3 px lower, so the search must find a shift of 3.
        new Canvas(second).drawBitmap(first, 0, 3, null);
        assertEquals(3, ImageProcessing.BitmapShift(first, second, 5, 1, 8, 30));
    }

    @Test
    public void secondsScaleDrawsOnlyOnANewTenthOfASecond() {
        ImageProcessing.DisplayDensity = 1;
        Bitmap bitmap = Bitmap.createBitmap(20, 100, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        android.graphics.Paint paint = ImageProcessing.SetPaint(20, "SCALE");
        // Going from 1010 to 1090 ms stays within the tenth that starts at 1.0 s, so nothing is
        // drawn; 1090 to 1110 crosses into 1.1 s, so a mark appears.
        ImageProcessing.DrawSecondsScale(canvas, paint, 1090, 1010, MainActivity.enumDirection.LeftToRight, 20, 100, 0, 5);
        assertTrue(bitmap.sameAs(Bitmap.createBitmap(20, 100, Bitmap.Config.ARGB_8888)));
        ImageProcessing.DrawSecondsScale(canvas, paint, 1110, 1090, MainActivity.enumDirection.LeftToRight, 20, 100, 0, 5);
        assertFalse(bitmap.sameAs(Bitmap.createBitmap(20, 100, Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void stopwatchTextIsCutNotRoundedAndFramesLeftNeverNegative() {
        // 61239 ms cut to two digits gives .23, not .24; 59999 with one digit stays 0:59.9 rather
        // than rounding up, and 3605000 is over an hour, so it shows hours and no fraction.
        assertEquals("1:01.23", StringFunctions.MillisecondsToString(61239, 2));
        assertEquals("0:59.9", StringFunctions.MillisecondsToString(59999, 1));
        assertEquals("1:00:05", StringFunctions.MillisecondsToString(3605000, 0));
        assertEquals("3", StringFunctions.RemainingFramesTime(10, 7));
        // 7 of 10 used leaves 3; 12 of 10 would give -2 and is raised to 0.
        assertEquals("0", StringFunctions.RemainingFramesTime(10, 12));
    }
}
