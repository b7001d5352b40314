/*
 * Robolectric tests of the gallery screen that is reached from MainActivity. setUp inserts three
 * results owned by the app with rising date taken, marks the subscription as owned and starts the
 * main screen. openGallery clicks the gallery button and builds the started activity from the
 * captured intent. The tests walk the gallery's share, rename, back, delete, tap-to-close and
 * out-of-range paths. They check the pager, MainActivity's static result list and the MediaStore
 * rows.
 */
package com.telrator;

import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.telrator.ResultImages.ResultImages;
import com.telrator.host.Host;
import com.telrator.util.IabHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import static com.telrator.RecordingTest.answerDialog;
import static com.telrator.SavedResultsTest.addResult;
import static com.telrator.SavedResultsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

    /**
     * Indexed by list position: results are listed newest first, so uris[0] is the third insert,
     * the one with the latest date taken.
     */
    private final Uri[] uris = new Uri[3];
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        Host.setUp();
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        uris[2] = addResult(resolver, "com.telrator", "first", 1000, 40, Color.RED);
        uris[1] = addResult(resolver, "com.telrator", "second", 2000, 40, Color.GREEN);
        uris[0] = addResult(resolver, "com.telrator", "third", 3000, 40, Color.BLUE);
        // Set before the main screen starts, so the owned subscription is already in place when it
        // launches.
        IabHelper.setOwnedSkusForTest(MainActivity.SKU_ONE_YEAR_SUBSCRIPTION);
        main = Host.startMainActivity();
    }

    /** Opens the gallery as the main screen's gallery button does. */
    private GalleryActivity openGallery() {
        main.findViewById(R.id.ButtonGallery).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(GalleryActivity.class.getName(), intent.getComponent().getClassName());
        // The gallery is built from the very intent the main screen produced, so it receives the
        // same extras.
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, intent).setup().get();
        // Lets pending looper work and the clock run on before the gallery is inspected.
        Host.idle(100);
        return gallery;
    }

    /**
     * Searches the view tree depth first for the first EditText and returns null when there is
     * none.
     */
    private static EditText findEditText(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }

    @Test
    public void galleryBrowsesSharesRenamesDeletesAndCloses() throws Exception {
        GalleryActivity gallery = openGallery();
        ViewPager pager = gallery.findViewById(R.id.view_pager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(3, ((TabLayout) gallery.findViewById(R.id.tab_layout)).getTabCount());

        pager.setCurrentItem(1);
        Host.idle(100);
        gallery.findViewById(R.id.ButtonGalleryShare).performClick();
        // The share button starts a chooser; the real send intent is the chooser's EXTRA_INTENT,
        // and its stream must be the page shown, index 1.
        Intent send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(uris[1], send.getParcelableExtra(Intent.EXTRA_STREAM));

        gallery.findViewById(R.id.ButtonGalleryRename).performClick();
        findEditText(ShadowDialog.getLatestDialog().getWindow().getDecorView()).setText("finish line");
        answerDialog(AlertDialog.BUTTON_POSITIVE);
        // The new name must reach both MainActivity's in-memory list and the MediaStore row.
        assertEquals("finish line", MainActivity.ResultFileList.get(1).GetDisplay_name());
        assertEquals("finish line", ResultImages.getResultImages(gallery.getContentResolver()).get(1).GetDisplay_name());

        gallery.findViewById(R.id.ButtonGalleryBack).performClick();
        assertTrue(gallery.isFinishing());
        Host.comeBack();
        // The counter is one-based, so page 1 of three shows as 2 / 3.
        assertEquals("2 / 3", text(main, R.id.textViewFiles));

        gallery = openGallery();
        pager = gallery.findViewById(R.id.view_pager);
        // Reopening returns to the page that was current when the gallery closed.
        assertEquals(1, pager.getCurrentItem());
        // Each pass deletes the current page; after three deletions nothing is left and the
        // gallery finishes.
        for (int left = 2; left >= 0; left--) {
            gallery.findViewById(R.id.ButtonGalleryDelete).performClick();
            Host.confirmDelete(gallery);
            assertEquals(left, pager.getAdapter().getCount());
            assertEquals(left, MainActivity.ResultFileList.size());
        }
        assertTrue(gallery.isFinishing());
        // -1 marks that no result is selected once the list is empty.
        assertEquals(-1, MainActivity.CurrentFileIndex);
        assertEquals(0, ResultImages.getResultImages(gallery.getContentResolver()).size());
    }

    @Test
    public void singleTapClosesTheGalleryOnTheShownPage() {
        GalleryActivity gallery = openGallery();
        ViewPager pager = gallery.findViewById(R.id.view_pager);
        pager.setCurrentItem(2);
        Host.idle(100);
        long now = SystemClock.uptimeMillis();
        // A down and an up at one spot 50 ms apart make a single tap.
        pager.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 50, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 50, 50, 0));
        // Gives the tap time to be recognised before the check.
        Host.idle(500);
        assertTrue(gallery.isFinishing());
        // The main screen keeps the page that was shown, index 2.
        assertEquals(2, MainActivity.CurrentFileIndex);
    }

    @Test
    public void deletingOutsideTheListOrTheLastPageIsSafe() {
        GalleryActivity gallery = openGallery();
        // Indexes 3 and -1 lie outside the three-item list, and neither may start a delete
        // request.
        gallery.DeleteResultFileByIndex(3);
        gallery.DeleteResultFileByIndex(-1);
        assertNull(shadowOf(gallery).getLastIntentSenderRequest());

        // The adapter holds one fragment over an empty list; deleting twice checks that removing
        // past the end leaves the count at zero.
        MyPagerAdapter adapter = new MyPagerAdapter(gallery.getSupportFragmentManager(), new ArrayList<>());
        adapter.mFragments.add(new ViewPagerItemFragment());
        adapter.deletePage(0);
        adapter.deletePage(0);
        assertEquals(0, adapter.getCount());
    }
}
