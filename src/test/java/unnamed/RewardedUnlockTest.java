/*
 * Runs RewardedAdController in Robolectric against the ad SDK classes under stubs. A test offers a
 * rewarded ad for UNIT in AdInventory, or offers none, then calls loadAd and showWhenLoaded and
 * idles the main looper so the posted load answer runs and the ad plays. The controller's
 * callbacks land in granted and ready. FeatureGate is then asked what it unlocks while idleFor
 * moves the clock on. tearDown empties the static inventory and ReminderPrefs.instances, so
 * nothing carries into the next test.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdInventory;
import com.google.android.gms.ads.rewarded.RewardedAd;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import de.syrero.unwetter.gm.R;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "unnamed")
public class RewardedUnlockTest {
    /**
     * The inventory keys ads by unit id, so the offer and the controller must use this same string
     * or the load finds nothing.
     */
    static final String UNIT = "YOUR_REWARDED_AD_UNIT_ID";

    /**
     * Collects what the controller's grant callback reports; a watched rewarded ad leaves exactly
     * "temporary_full" here.
     */
    final List<String> granted = new ArrayList<>();
    final List<Context> ready = new ArrayList<>();

    @After
    public void tearDown() {
        AdInventory.clear();
        ReminderPrefs.instances.clear();
    }

    @Before
    public void setUp() {
        // The device clock reads a real date, as the reminder times need.
        SystemClock.setCurrentTimeMillis(1_780_000_000_000L);
    }

    RewardedAdController controller(AppCompatActivity activity) {
        // As the forecast and settings screens build it: consent first, then the ads SDK.
        return new RewardedAdController(activity, UNIT, null, granted::add, ready::add);
    }

    @Test
    public void watchedAdGrantsSevenDaysThatFeatureGateHonoursUntilTheyEnd() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // Offered before the load, because the ad is taken from the inventory only when the posted
        // load runs.
        AdInventory.offer(UNIT, new RewardedAd("full", 1));
        RewardedAdController ads = controller(activity);

        assertFalse(FeatureGate.isPurchased(activity, "more_sounds"));
        ads.loadAd();
        // Called while the load is still pending; the ad plays only once the idle below delivers
        // it.
        ads.showWhenLoaded();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, ready.size());
        assertEquals(List.of("temporary_full"), granted);
        assertTrue(FeatureGate.isPurchased(activity, "more_sounds"));
        assertTrue(FeatureGate.isPurchased(activity, "remove_ads"));

        // idleFor advances the looper's clock: 7 days less 1 hour after the grant, the unlock
        // still holds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofDays(7).minusHours(1));
        assertTrue(FeatureGate.isPurchased(activity, "locations"));

        // Two more hours put the clock at 7 days plus 1 hour, past the end, so the gate closes
        // again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(2));
        assertFalse(FeatureGate.isPurchased(activity, "locations"));
    }

    @Test
    public void withoutFillTheUserHearsNoVideoAndNothingUnlocks() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        RewardedAdController ads = controller(activity);

        // Nothing was offered, so the load is answered with no fill; the controller then shows the
        // main_notAvailable_temporary toast and grants nothing.
        ads.loadAd();
        ads.showWhenLoaded();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(granted.isEmpty());
        assertEquals(activity.getString(R.string.main_notAvailable_temporary), ShadowToast.getTextOfLatestToast());
        assertFalse(FeatureGate.isPurchased(activity, "more_sounds"));
    }
}
