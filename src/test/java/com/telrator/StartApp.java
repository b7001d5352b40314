/*
 * A run rather than a check: it opens MainActivity through Host, prints the main texts and whether
 * each of the eight buttons is shown and enabled, then draws the window's decor view to
 * target/main-screen.png. Text views that are not VISIBLE are marked (hidden).
 */
package com.telrator;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import com.telrator.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;

/**
 * The app's start: MainActivity opened by the host as a launcher opens it, after the host set-up. Prints what the
 * main screen shows and writes target/main-screen.png. Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Host.setUp();
        MainActivity activity = Host.startMainActivity();
        System.out.println("Stopwatch: " + text(activity, R.id.SWtextView));
        System.out.println("Frames left: " + text(activity, R.id.FrameCounterTextView));
        System.out.println("Files: " + text(activity, R.id.textViewFiles));
        System.out.println("Zoom: " + text(activity, R.id.ZoomStateTextView));
        // names and ids are parallel arrays; an entry added to one must be added to the other at
        // the same position, or the loop mislabels a button or overruns.
        String[] names = {"Start/Stop", "Reset", "Direction", "Share", "Delete", "Gallery", "Settings", "Subscribe"};
        int[] ids = {R.id.ButtonStartStop, R.id.ButtonReset, R.id.ButtonDirection, R.id.ButtonShare, R.id.ButtonDelete,
                R.id.ButtonGallery, R.id.ButtonSettings, R.id.ButtonSubscribe};
        for (int i = 0; i < ids.length; i++) {
            View button = activity.findViewById(ids[i]);
            System.out.println("Button " + names[i] + ": " + (button.getVisibility() == View.VISIBLE ? "shown" : "hidden")
                    + (button.isEnabled() ? ", enabled" : ", disabled"));
        }
        View root = activity.getWindow().getDecorView();
        // The decor view is drawn at its laid-out size; a zero width or height would make
        // createBitmap throw IllegalArgumentException.
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        // The path is relative, so a target folder must exist in the working directory or
        // FileOutputStream throws FileNotFoundException.
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: target/main-screen.png");
    }

    /**
     * Unlike SavedResultsTest.text, this helper marks views that are not VISIBLE, so both
     * INVISIBLE and GONE get the (hidden) prefix.
     */
    private static String text(MainActivity activity, int id) {
        TextView view = activity.findViewById(id);
        return (view.getVisibility() == View.VISIBLE ? "" : "(hidden) ") + view.getText();
    }
}
