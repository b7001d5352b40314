/*
 * Robolectric tests of the saved-results gallery. Each test inserts rows straight into the
 * MediaStore images table through the application's ContentResolver, then starts MainActivity
 * through Host. It then checks the result counter, the shown bitmap, the buttons, the share intent
 * and the delete flow against MainActivity's static ResultFileList and CurrentFileIndex. Colours
 * are judged by channel thresholds at the image centre, since JPEG compression moves exact values.
 * The text helper is also imported by SettingsTest.
 */
package com.telrator;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.TextView;

import com.telrator.Images.ResultImage;
import com.telrator.ResultImages.ResultImages;
import com.telrator.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import static com.telrator.RecordingTest.click;
import static com.telrator.RecordingTest.feed;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SavedResultsTest {

    private ContentResolver resolver;

    @Before
    public void setUp() {
        Host.setUp();
        // Fetched after Host.setUp; the rows inserted through this resolver are the ones the
        // started activity is expected to list.
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    /** A result as an earlier run of the app saved it: a JPEG of one colour in a row that the app owns. */
    static Uri addResult(ContentResolver resolver, String owner, String name, long dateTaken, int width, int color) throws Exception {
        // OWNER_PACKAGE_NAME is what the result list filters on and DATE_TAKEN is what orders it
        // newest first, as resultListHoldsOnlyTheAppsRowsNewestFirst checks.
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        values.put(MediaStore.Images.Media.DATE_TAKEN, dateTaken);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.Media.OWNER_PACKAGE_NAME, owner);
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        // Height is fixed at 100, so the row y = 50 that the tests sample is the middle; only the
        // width differs between results.
        Bitmap bitmap = Bitmap.createBitmap(width, 100, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        // The bytes are written into the row after insert, and try-with-resources closes the
        // stream so the JPEG is complete before the uri is handed back.
        try (OutputStream out = resolver.openOutputStream(uri)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return uri;
    }

    static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The cast throws ClassCastException when the view holds no BitmapDrawable, so an empty list
     * is checked with instanceof instead, as at the end of deleteDropsTheResultAfterConfirmation.
     */
    static Bitmap shownResult(MainActivity activity) {
        return ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.imageViewResult)).getDrawable()).getBitmap();
    }

    @Test
    public void startShowsTheNewestResultOrNone() throws Exception {
        // With no rows the counter reads 0 / 0 and Gallery is disabled.
        MainActivity empty = Host.startMainActivity();
        assertEquals("0 / 0", text(empty, R.id.textViewFiles));
        assertFalse(empty.findViewById(R.id.ButtonGallery).isEnabled());

        addResult(resolver, "com.telrator", "older", 1000, 40, Color.RED);
        addResult(resolver, "com.telrator", "newer", 2000, 60, Color.BLUE);
        // DATE_TAKEN 2000 beats 1000, so newer is index 0 and the counter shows the one-based
        // position over the count, 1 / 2.
        MainActivity activity = Host.startMainActivity();
        assertEquals("1 / 2", text(activity, R.id.textViewFiles));
        assertEquals("newer", MainActivity.ResultFileList.get(0).GetDisplay_name());
        Bitmap shown = shownResult(activity);
        // The centre of the 60-wide blue image is x = 30, y = 50; the loose thresholds tolerate
        // JPEG drift but still tell blue from red.
        int center = shown.getPixel(shown.getWidth() / 2, 50);
        assertTrue(Color.blue(center) > 200 && Color.red(center) < 50);
        assertTrue(activity.findViewById(R.id.ButtonGallery).isEnabled());
    }

    @Test
    public void saveImageAddsTheResultFirstUnderTheUnpaidName() throws Exception {
        addResult(resolver, "com.telrator", "older", 1000, 40, Color.RED);
        MainActivity activity = Host.startMainActivity();
        Bitmap result = Bitmap.createBitmap(80, 30, Bitmap.Config.ARGB_8888);
        // The user is unpaid here, so the fixed name telrator plus .jpeg is expected, placed ahead
        // of the older row.
        activity.SaveImage(result);

        assertEquals(2, MainActivity.ResultFileList.size());
        ResultImage saved = MainActivity.ResultFileList.get(0);
        assertEquals("telrator.jpeg", saved.GetDisplay_name());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("telrator.jpeg"));
        // Decoding through the saved uri proves the JPEG went into the provider at the full 80 x
        // 30 size.
        try (InputStream in = resolver.openInputStream(Uri.parse(saved.GetUri()))) {
            Bitmap decoded = BitmapFactory.decodeStream(in);
            assertEquals(80, decoded.getWidth());
            assertEquals(30, decoded.getHeight());
        }
    }

    @Test
    public void shareSendsTheCurrentResult() throws Exception {
        Uri uri = addResult(resolver, "com.telrator", "only", 1000, 40, Color.RED);
        MainActivity activity = Host.startMainActivity();
        activity.findViewById(R.id.ButtonShare).performClick();

        // Share starts a chooser wrapping ACTION_SEND, whose EXTRA_STREAM must be the very uri
        // addResult returned.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        assertEquals(uri, send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void deleteDropsTheResultAfterConfirmation() throws Exception {
        addResult(resolver, "com.telrator", "older", 1000, 40, Color.RED);
        addResult(resolver, "com.telrator", "newer", 2000, 60, Color.BLUE);
        MainActivity activity = Host.startMainActivity();

        // Delete only asks; Host.confirmDelete answers the dialog, after which the newer row
        // (index 0) is gone from both the provider and the list.
        activity.findViewById(R.id.ButtonDelete).performClick();
        Host.confirmDelete(activity);
        assertEquals(1, ResultImages.getResultImages(resolver).size());
        assertEquals("older", MainActivity.ResultFileList.get(0).GetDisplay_name());
        assertEquals("1 / 1", text(activity, R.id.textViewFiles));
        // The remaining older row is red; its centre is at x = 40 / 2 = 20.
        int center = shownResult(activity).getPixel(shownResult(activity).getWidth() / 2, 50);
        assertTrue(Color.red(center) > 200 && Color.blue(center) < 50);

        // Deleting the last row must leave CurrentFileIndex at -1, Delete disabled and no bitmap
        // in the view.
        activity.findViewById(R.id.ButtonDelete).performClick();
        Host.confirmDelete(activity);
        assertEquals("0 / 0", text(activity, R.id.textViewFiles));
        assertEquals(0, ResultImages.getResultImages(resolver).size());
        assertEquals(-1, MainActivity.CurrentFileIndex);
        assertFalse(activity.findViewById(R.id.ButtonDelete).isEnabled());
        assertFalse(((ImageView) activity.findViewById(R.id.imageViewResult)).getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void olderReleasesDeleteTheResultAndItsEntryAtOnce() throws Exception {
        // SDK_INT is a static field that other tests read, so it is saved here and restored in
        // finally.
        int sdk = Build.VERSION.SDK_INT;
        try {
            // On P the recorded result's GetUri is read as a plain file path, and a single Delete
            // click removes the file without Host.confirmDelete.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
            MainActivity activity = Host.startMainActivity();
            // RecordingTest's helpers drive a recording that leaves one result at index 0.
            click(activity, R.id.ButtonStartStop);
            click(activity, R.id.ButtonStartStop);
            feed(activity, RecordingTest.RED, 2);
            click(activity, R.id.ButtonStartStop);
            File saved = new File(MainActivity.ResultFileList.get(0).GetUri());
            assertTrue(saved.exists());
            activity.findViewById(R.id.ButtonDelete).performClick();
            assertFalse(saved.exists());
            assertEquals("0 / 0", text(activity, R.id.textViewFiles));

            // On Q one click likewise deletes a MediaStore row with no confirm step, leaving older
            // as 1 / 1.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.Q);
            addResult(resolver, "com.telrator", "older", 1000, 40, Color.RED);
            addResult(resolver, "com.telrator", "newer", 2000, 60, Color.BLUE);
            activity = Host.startMainActivity();
            activity.findViewById(R.id.ButtonDelete).performClick();
            assertEquals(1, ResultImages.getResultImages(resolver).size());
            assertEquals("older", MainActivity.ResultFileList.get(0).GetDisplay_name());
            assertEquals("1 / 1", text(activity, R.id.textViewFiles));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void resultListHoldsOnlyTheAppsRowsNewestFirst() throws Exception {
        // The rows are inserted out of date order, with one foreign owner: other.app must be
        // dropped and the rest sorted 5000, 2000, 1000.
        addResult(resolver, "com.telrator", "first", 1000, 10, Color.RED);
        addResult(resolver, "other.app", "foreign", 3000, 10, Color.RED);
        addResult(resolver, "com.telrator", "third", 5000, 10, Color.RED);
        addResult(resolver, "com.telrator", "second", 2000, 10, Color.RED);

        List<ResultImage> list = ResultImages.getResultImages(resolver);
        assertEquals(3, list.size());
        assertEquals("third", list.get(0).GetDisplay_name());
        assertEquals("second", list.get(1).GetDisplay_name());
        assertEquals("first", list.get(2).GetDisplay_name());
    }

    @Test
    public void deletingTheLastOfTheListMovesTheCounterToTheNewLast() throws Exception {
        addResult(resolver, "com.telrator", "older", 1000, 40, Color.RED);
        addResult(resolver, "com.telrator", "newer", 2000, 60, Color.BLUE);
        MainActivity activity = Host.startMainActivity();
        // Index 1 is the older row, last of two; after it is deleted, the counter must move to the
        // new last, 1 / 1.
        MainActivity.CurrentFileIndex = 1;
        activity.findViewById(R.id.ButtonDelete).performClick();
        Host.confirmDelete(activity);
        assertEquals("1 / 1", text(activity, R.id.textViewFiles));
        assertEquals("newer", MainActivity.ResultFileList.get(0).GetDisplay_name());

        // Index 1 is now past the end of a one-item list, and sharing it must start no chooser.
        MainActivity.ShareFilebyIndex(1);
        assertFalse(Intent.ACTION_CHOOSER.equals(shadowOf(activity).getNextStartedActivity().getAction()));
    }
}
