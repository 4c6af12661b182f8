/*
 * Opens the legal notices screen in MainFragmentActivity and checks the text it shows: the
 * disclaimer, a separator line, then licence text that includes the Apache License. It also checks
 * that the screen's title comes from help_legalNotices.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import de.syrero.android.core.widget.MainFragmentActivity;
import de.syrero.unwetter.gm.R;

@RunWith(RobolectricTestRunner.class)
public class LegalNoticesFragmentTest {

    @Test
    public void showsTheDisclaimerAndTheLicenceText() throws Exception {
        // As the help screen's "licences" tile starts it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainFragmentActivity.class).setAction("none")
                .putExtra("class", LegalNoticesFragment.class).putExtra("className", LegalNoticesFragment.class.getName());
        try (ActivityController<MainFragmentActivity> controller = Robolectric.buildActivity(MainFragmentActivity.class, intent).setup()) {
            MainFragmentActivity activity = controller.get();
            TextView text = activity.findViewById(R.id.help_legalNoticesText);
            // The text arrives later than setup(), so the loop sleeps 10 ms and runs the main
            // looper up to 500 times, about five seconds in all, and stops as soon as the view
            // holds any text.
            for (int i = 0; i < 500 && text.getText().length() == 0; i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            String notices = text.getText().toString();
            // Passing the whole text as the message shows what was actually displayed when the
            // check fails.
            assertTrue(notices, notices.startsWith(activity.getString(R.string.main_disclaimer) + "\n\n---\n\n"));
            assertTrue(notices, notices.contains("Apache License, Version 2.0"));
            assertEquals(activity.getString(R.string.help_legalNotices), activity.getTitle().toString());
        }
    }
}
