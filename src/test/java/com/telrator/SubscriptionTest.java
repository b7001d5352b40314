/*
 * Robolectric tests of the paid and unpaid states and of the start-up permission request. Billing
 * here grants a SKU only through IabHelper.setOwnedSkusForTest, and its purchase flow answers that
 * billing is unavailable, so a buy attempt leaves the user unpaid. Restarting MainActivity after
 * the yearly SKU is owned turns on MainActivity.UserSubscriptionIsActive. The tests tie that flag
 * to which controls show, whether the result can zoom and how files are named.
 */
package com.telrator;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.github.chrisbanes.photoview.PhotoView;
import com.telrator.host.Host;
import com.telrator.util.IabHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static com.telrator.RecordingTest.answerDialog;
import static com.telrator.RecordingTest.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionTest {

    @Before
    public void setUp() {
        Host.setUp();
    }

    /**
     * True only for VISIBLE; INVISIBLE and GONE both count as not shown.
     */
    private static boolean shown(MainActivity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void unpaidUserStaysUnpaidUntilTheStoreOwnsTheSubscription() {
        MainActivity activity = Host.startMainActivity();
        assertFalse(MainActivity.UserSubscriptionIsActive);
        assertFalse(shown(activity, R.id.ButtonSettings) || shown(activity, R.id.ButtonGallery)
                || shown(activity, R.id.textViewFiles) || shown(activity, R.id.ZoomStateTextView));
        assertTrue(shown(activity, R.id.ButtonSubscribe) && shown(activity, R.id.SubscribePromptTextView));
        PhotoView result = activity.findViewById(R.id.imageViewResult);
        // For an unpaid user the attacher's maximum scale is within 0.1% of its minimum, so the
        // result cannot really be zoomed.
        assertTrue(result.getAttacher().getMaximumScale() < result.getAttacher().getMinimumScale() * 1.001f);
        // The unpaid name is the fixed telrator, while a paid name must match eight digits, an
        // underscore and six digits.
        assertEquals("telrator", activity.GenerateFilename());

        click(activity, R.id.ButtonSubscribe);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        Subscribe subscribe = Robolectric.buildActivity(Subscribe.class, intent).setup().get();
        // The queried SKU details carry no price, so the unknown-price string is expected.
        assertEquals(subscribe.getString(R.string.subscription_price_unknown),
                ((TextView) subscribe.findViewById(R.id.SubscriptionPriceTextView)).getText().toString());
        subscribe.findViewById(R.id.ButtonBuySubscription).performClick();
        // Host.idle(20) lets the posted billing answers run; the unavailable-billing answer leaves
        // a dialog showing and Subscribe still open.
        Host.idle(20);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(MainActivity.UserSubscriptionIsActive);
        assertFalse(subscribe.isFinishing());

        IabHelper.setOwnedSkusForTest(MainActivity.SKU_ONE_YEAR_SUBSCRIPTION);
        // A fresh start queries the inventory again, which now holds the owned SKU.
        activity = Host.startMainActivity();
        assertTrue(MainActivity.UserSubscriptionIsActive);
        assertTrue(shown(activity, R.id.ButtonSettings) && shown(activity, R.id.ButtonGallery)
                && shown(activity, R.id.textViewFiles) && shown(activity, R.id.ZoomStateTextView));
        assertFalse(shown(activity, R.id.ButtonSubscribe));
        assertTrue(activity.GenerateFilename().matches("\\d{8}_\\d{6}"));
    }

    @Test
    public void installInsideTheGracePeriodSkipsBilling() {
        Application app = RuntimeEnvironment.getApplication();
        // With firstInstallTime set to 0, the app is expected to count as within its grace period:
        // active, with mHelper left null and Settings shown.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).firstInstallTime = 0;
        MainActivity activity = Host.startMainActivity();
        assertTrue(MainActivity.UserSubscriptionIsActive);
        assertNull(MainActivity.mHelper);
        assertTrue(shown(activity, R.id.ButtonSettings));
    }

    @Test
    public void permissionsAreAskedAndADenialWithRationaleCanClose() {
        MainActivity activity = Host.startMainActivity();
        // These are the permissions requested at start; the same array is fed back as the answer
        // below.
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertTrue(Arrays.asList(asked).containsAll(Arrays.asList(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)));

        // CAMERA is set to show a rationale and every permission is denied, so a dialog appears
        // whose negative button must finish the activity.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        int[] denied = new int[asked.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        activity.onRequestPermissionsResult(activity.REQUEST_ID_MULTIPLE_PERMISSIONS, asked, denied);
        answerDialog(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void grantingTheOnlyPermissionAskedIsWelcomed() {
        MainActivity activity = Host.startMainActivity();
        // The answer names only CAMERA, granted, and that alone must bring the permission_granted
        // toast.
        activity.onRequestPermissionsResult(activity.REQUEST_ID_MULTIPLE_PERMISSIONS,
                new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(activity.getString(R.string.permission_granted), ShadowToast.getTextOfLatestToast());
    }
}
