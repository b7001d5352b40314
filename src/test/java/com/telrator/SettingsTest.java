/*
 * Robolectric tests of how preferences reach MainActivity. One test changes them in a
 * SettingsActivity built from the intent that the Settings button starts, returns with
 * Host.comeBack, and checks the stopwatch colour, the millisecond scale in a recorded result, the
 * reset confirmation and the beep player. The other leaves most keys unset and checks their
 * defaults. setUp makes the yearly SKU owned, since SubscriptionTest shows Settings only to a paid
 * user.
 */
package com.telrator;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.telrator.host.Host;
import com.telrator.util.IabHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import static com.telrator.RecordingTest.click;
import static com.telrator.RecordingTest.recordRedThenBlue;
import static com.telrator.SavedResultsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Before
    public void setUp() {
        Host.setUp();
        IabHelper.setOwnedSkusForTest(MainActivity.SKU_ONE_YEAR_SUBSCRIPTION);
    }

    /** Pixels of the scale colour in the band where only the millisecond scale draws (its strip edge lines). */
    private static int millisecondScalePixels(Bitmap result) {
        // The band is 14 rows, from height - 78 to height - 64; a green channel over 150 picks out
        // the #FF44FF44 scale colour the first test sets.
        int count = 0;
        for (int y = result.getHeight() - 78; y < result.getHeight() - 64; y++)
            for (int x = 0; x < result.getWidth(); x++)
                if (Color.green(result.getPixel(x, y)) > 150) count++;
        return count;
    }

    @Test
    public void changedSettingsTakeEffectBackOnTheMainScreen() throws Exception {
        MainActivity activity = Host.startMainActivity();
        // Before the change the millisecond scale is off, so the band holds no such pixels.
        assertEquals(0, millisecondScalePixels(recordRedThenBlue(activity)));
        click(activity, R.id.ButtonSettings);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Editing the preferences on this activity stores them; beep takes effect at once, as the
        // PREPARED check before returning shows.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        ((ListPreference) settings.findPreference("scale_color_setting")).setValue("#FF44FF44");
        ((CheckBoxPreference) settings.findPreference("draw_milliseconds_scale_setting")).setChecked(true);
        ((CheckBoxPreference) settings.findPreference("confirm_stopwatch_reset_setting")).setChecked(false);
        ((CheckBoxPreference) settings.findPreference("beep")).setChecked(true);
        assertEquals(ShadowMediaPlayer.State.PREPARED, shadowOf(activity.beepPlayer).getState());
        // Host.comeBack brings MainActivity back to the front, where the rest of the new settings
        // must apply.
        Host.comeBack();

        assertEquals(Color.parseColor("#FF44FF44"), ((TextView) activity.findViewById(R.id.SWtextView)).getCurrentTextColor());
        assertNotEquals(0, millisecondScalePixels(recordRedThenBlue(activity)));
        click(activity, R.id.ButtonReset);
        // With confirm_stopwatch_reset_setting off, reset shows no dialog and goes straight to
        // Zero.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(MainActivity.enumState.Zero, activity.State);
        assertNotEquals(ShadowMediaPlayer.State.PREPARED, shadowOf(activity.beepPlayer).getState());
    }

    @Test
    public void absentSettingsKeepTheirDefaults() {
        // Only max_result_width_setting is stored, as a string. Each other key is absent and must
        // keep its default: 150 frames, the #FFFF4444 stopwatch colour, a reset confirmation and a
        // prepared beep player.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("max_result_width_setting", "3000").commit();
        MainActivity activity = Host.startMainActivity();
        Host.comeBack();
        assertEquals("150", text(activity, R.id.FrameCounterTextView));
        assertEquals(Color.parseColor("#FFFF4444"), ((TextView) activity.findViewById(R.id.SWtextView)).getCurrentTextColor());
        click(activity, R.id.ButtonStartStop);
        click(activity, R.id.ButtonReset);
        assertNotNull(ShadowDialog.getLatestDialog());
        assertEquals(ShadowMediaPlayer.State.PREPARED, shadowOf(activity.beepPlayer).getState());
    }
}
