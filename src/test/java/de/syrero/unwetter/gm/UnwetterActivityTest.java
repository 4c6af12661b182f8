package de.syrero.unwetter.gm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class UnwetterActivityTest {

    @Test
    public void launcherStartsWithTheAppsManifestAndResources() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MapAndAdApplication);
        try (ActivityController<UnwetterActivity> controller =
                     Robolectric.buildActivity(UnwetterActivity.class).setup()) {
            TextView warnings = controller.get().findViewById(R.id.warnings);
            assertEquals("No warnings", warnings.getText().toString());
        }
    }
}
