package de.syrero.unwetter.gm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import unnamed.FeatureGate;

@RunWith(RobolectricTestRunner.class)
public class UriUnwetterActivityTest {

    @Test
    public void linkIsForwardedToTheMainScreenAndUnlocksNothing() {
        // A time one minute in the past, put into the link's "now" parameter.
        long now = System.currentTimeMillis() - 60_000;
        now -= now % 17;
        Uri link = Uri.parse("unwetter://open?now=" + now);
        Intent view = new Intent(Intent.ACTION_VIEW, link).addCategory(Intent.CATEGORY_BROWSABLE);

        // The package manager must pick this activity for a browsable view intent, and it must be
        // exported so other apps can start it.
        ResolveInfo handler = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0);
        assertEquals(UriUnwetterActivity.class.getName(), handler.activityInfo.name);
        assertTrue(handler.activityInfo.exported);

        try (ActivityController<UriUnwetterActivity> controller =
                     Robolectric.buildActivity(UriUnwetterActivity.class, view).setup()) {
            Intent forwarded = shadowOf(controller.get()).getNextStartedActivity();
            assertEquals(UnwetterActivity.class.getName(), forwarded.getComponent().getClassName());
            // The forwarded intent must carry the exact link and the view action.
            assertEquals(link, forwarded.getData());
            assertEquals(Intent.ACTION_VIEW, forwarded.getAction());
            assertTrue(controller.get().isFinishing());
        }
        // The link must not count any full-version SKU, or ad removal, as purchased.
        for (String sku : FeatureGate.FULL_SKUS) {
            assertFalse(FeatureGate.isPurchased(RuntimeEnvironment.getApplication(), sku));
        }
        assertFalse(FeatureGate.isPurchased(RuntimeEnvironment.getApplication(), "remove_ads"));
    }
}
