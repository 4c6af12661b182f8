/*
 * Walks the five-step privacy wizard in MainFragmentActivity and checks what it writes to the
 * global preferences. Each step is passed by clicking its OK button. Only accepting the last step
 * writes privacyPolicy and the other consent keys, and then the activity finishes with result code
 * 1. The wizard checks permissions again at the last step and asks for location instead of moving
 * on when it is missing. A failed shop purchase is handled without leaving the wizard.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import de.syrero.android.core.widget.MainFragmentActivity;
import de.syrero.unwetter.gm.R;

@RunWith(RobolectricTestRunner.class)
public class PrivacyWizardTest {
    Application app;
    SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = LocationUtils.getPreferences(app, null);
        // FirebaseApp keeps its apps for the whole process, and creating the default app a second
        // time throws, so it is set up only when none exists yet.
        if (FirebaseApp.getApps(app).isEmpty()) {
            FirebaseApp.initializeApp(app, new FirebaseOptions.Builder()
                    .setApplicationId("1:000000000000:android:0000000000000000")
                    .setApiKey("placeholder-key").setProjectId("placeholder-project")
                    .setGcmSenderId("000000000000").build());
        }
    }

    /** As AppHelp and the forecast start it: MainFragmentActivity with the fragment class, request 99. */
    ActivityController<MainFragmentActivity> open() {
        Intent intent = new Intent(app, MainFragmentActivity.class);
        intent.putExtra("class", PrivacyConsentFragment.class);
        intent.putExtra("className", PrivacyConsentFragment.class.getName());
        ActivityController<MainFragmentActivity> controller = Robolectric.buildActivity(MainFragmentActivity.class, intent).setup();
        // Runs the work the fragment queued while starting, so its steps exist before a test reads
        // them.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    PrivacyConsentFragment wizard(MainFragmentActivity activity) {
        return (PrivacyConsentFragment) activity.getSupportFragmentManager().findFragmentByTag("Main");
    }

    void agree(PrivacyConsentFragment wizard, int step) {
        // Checks that the wizard is on the expected step before pressing, so a step that did not
        // advance fails here rather than later.
        assertEquals(step, wizard.currentStep);
        wizard.steps.get(step).okButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    void grant(String... permissions) {
        shadowOf(app).grantPermissions(permissions);
    }

    @Test
    public void acceptingEveryStepWritesPrivacyPolicyAndReturnsTheResultAppHelpClosesOn() {
        grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        MainFragmentActivity activity = open().get();
        PrivacyConsentFragment wizard = wizard(activity);
        assertEquals(5, wizard.steps.size());

        // Steps 0 to 3 move the wizard on without writing the final flag.
        for (int step = 0; step < 4; step++) {
            agree(wizard, step);
            assertFalse(prefs.contains("privacyPolicy"));
        }
        agree(wizard, 4);

        assertTrue(prefs.getBoolean("privacyPolicy", false));
        assertTrue(prefs.getBoolean("location_main_automatic", false));
        assertTrue(prefs.getBoolean("enable_cb", false));
        assertTrue(prefs.getBoolean("privacyPolicyAds", false));
        assertEquals(1, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aStepNoLongerAcceptedKeepsTheWizardOpenWithoutPrivacyPolicy() {
        grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        MainFragmentActivity activity = open().get();
        PrivacyConsentFragment wizard = wizard(activity);
        for (int step = 0; step < 4; step++) {
            agree(wizard, step);
        }
        // The location permission is taken back before the last step.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        agree(wizard, 4);

        assertFalse(prefs.contains("privacyPolicy"));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void checkedLocationWithoutPermissionAsksForItInsteadOfGoingOn() {
        // No permission is granted in this test, so the location step cannot complete.
        MainFragmentActivity activity = open().get();
        PrivacyConsentFragment wizard = wizard(activity);
        agree(wizard, 0);
        // Pressing OK on the location step without the permission requests it and leaves the
        // wizard on step 1.
        wizard.steps.get(1).okButton.performClick();

        assertEquals(1, wizard.currentStep);
        assertFalse(prefs.getBoolean("privacyPolicyLocation", false));
        assertTrue(java.util.Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.ACCESS_FINE_LOCATION));
    }

    @Test
    public void aShopPurchaseEndsUnboughtThroughTheErrorPath() {
        MainFragmentActivity activity = open().get();
        PrivacyConsentFragment wizard = wizard(activity);
        // Step 4 is the ad step; its item at index 3 is the button that opens the shop dialog.
        WizardFragment.ListStep ads = (WizardFragment.ListStep) wizard.steps.get(4);

        ((WizardFragment.ButtonItem) ads.items.get(3)).buttonView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) wizard.shopDialog.getDialog();
        assertNotNull(dialog);
        ListView list = dialog.getListView();
        // The row is found by SKU rather than by a fixed position, so the click hits remove_ads
        // wherever it sits in the list.
        int index = wizard.shopDialog.skus.indexOf("remove_ads");
        list.performItemClick(list.getChildAt(index), index, index);
        shadowOf(Looper.getMainLooper()).idle();

        // The purchase ends in the error path: the toast shows shop_error filled with the text
        // stored under iap_error_inventory3, and nothing is marked as bought.
        assertEquals(activity.getString(R.string.shop_error, prefs.getString("iap_error_inventory3", null)), ShadowToast.getTextOfLatestToast());
        assertFalse(prefs.getBoolean("iap_remove_ads", false));
        assertFalse(FeatureGate.isPurchased(activity, "remove_ads"));
        // The wizard still has all five steps, so the failed purchase closed or skipped nothing.
        assertEquals(5, wizard.steps.size());
    }
}
