/*
 * Clicks each help tile of AppHelp in one activity and checks what the click produces: an activity
 * intent, a dialog, a dialog fragment or a snackbar. The click helper clicks the tile's parent
 * view, idles the main looper and takes the next started activity, so each assertion sees only
 * what that one click started. Tiles that open no activity return null and are checked through
 * ShadowDialog or the fragment manager.
 */
package de.syrero.unwetter.gm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import de.syrero.android.core.widget.MainFragmentActivity;
import unnamed.LegalNoticesFragment;
import unnamed.LegendDialogFragment;
import unnamed.LocationUtils;
import unnamed.PrivacyConsentFragment;

@RunWith(RobolectricTestRunner.class)
public class AppHelpTest {

    private static Intent click(AppHelp help, int tile) {
        ((View) help.findViewById(tile).getParent()).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(help).getNextStartedActivity();
    }

    @Test
    public void eachTileDoesItsOneThing() {
        try (ActivityController<AppHelp> controller = Robolectric.buildActivity(AppHelp.class).setup()) {
            AppHelp help = controller.get();
            // The about dialog later has to show this stored registration id.
            LocationUtils.getPreferences(help, null).edit().putString("registration_id", "reg-4711").commit();

            Intent privacy = click(help, R.id.appHelp_btn_privacy);
            assertEquals(MainFragmentActivity.class.getName(), privacy.getComponent().getClassName());
            assertEquals(PrivacyConsentFragment.class, privacy.getSerializableExtra("class"));
            // The privacy screen is started for a result with request code 99.
            assertEquals(99, shadowOf(help).getNextStartedActivityForResult().requestCode);

            // The news tile starts a view intent for the app's news page.
            assertEquals(Uri.parse("https://x.com/example_app"), click(help, R.id.appHelp_btn_news).getData());

            // The about tile starts no activity and only shows a dialog.
            assertEquals(null, click(help, R.id.appHelp_btn_about));
            Dialog about = ShadowDialog.getLatestDialog();
            String aboutText = ((TextView) about.findViewById(R.id.text)).getText().toString();
            assertTrue(aboutText, aboutText.contains("reg-4711"));
            about.dismiss();

            Intent licences = click(help, R.id.appHelp_btn_licensing);
            assertEquals(LegalNoticesFragment.class, licences.getSerializableExtra("class"));

            assertEquals(Uri.parse(help.getString(R.string.appMarketMoreApps)), click(help, R.id.appHelp_btn_moreApps).getData());

            click(help, R.id.appHelp_btn_howTo);
            Dialog howTo = ShadowDialog.getLatestDialog();
            assertEquals(help.getString(R.string.dialogHowTo), ((TextView) howTo.findViewById(R.id.text)).getText().toString());
            howTo.dismiss();

            click(help, R.id.appHelp_btn_legend);
            // The legend is shown as a dialog fragment under the tag "legend".
            Fragment legend = help.getSupportFragmentManager().findFragmentByTag("legend");
            assertTrue(legend instanceof LegendDialogFragment);
            ((LegendDialogFragment) legend).dismiss();

            Intent diagnose = click(help, R.id.appHelp_btn_diagnose);
            assertEquals(UnwetterDiagnose.class.getName(), diagnose.getComponent().getClassName());

            // No app opens the link: a snackbar says so.
            shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
            click(help, R.id.appHelp_btn_news);
            // The snackbar's text view is found by the Material library's id.
            TextView snack = help.findViewById(com.google.android.material.R.id.snackbar_text);
            assertEquals(help.getString(R.string.messageNoApp), snack.getText().toString());
        }
    }
}
