/*
 * Shows LocationPermissionDialog with a full set of arguments and presses each of its three
 * buttons. The positive button asks for location with request code 1122, the neutral one calls
 * onManual and the negative one calls onAbort. The callbacks go to the parent fragment when the
 * dialog sits in that fragment's child manager, and to the activity otherwise. The host classes
 * only count how often each callback is called.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

import de.syrero.unwetter.gm.R;

@RunWith(RobolectricTestRunner.class)
public class LocationPermissionDialogTest {

    /**
     * Receives the callbacks of dialogs shown in its own fragment manager.
     */
    public static class HostActivity extends AppCompatActivity implements LocationPermissionDialog.PermissionCallback {
        int manual;
        int aborted;

        @Override
        public void onManual() {
            manual++;
        }

        @Override
        public void onAbort(boolean alternateMaps) {
            aborted++;
        }
    }

    /**
     * Receives the callbacks of dialogs shown in its child fragment manager; its counters must
     * move while the activity's stay at zero.
     */
    public static class HostFragment extends Fragment implements LocationPermissionDialog.PermissionCallback {
        int manual;
        int aborted;

        @Override
        public void onManual() {
            manual++;
        }

        @Override
        public void onAbort(boolean alternateMaps) {
            aborted++;
        }
    }

    private static void showAndPress(FragmentManager manager, int button) {
        LocationPermissionDialog dialog = new LocationPermissionDialog();
        Bundle args = new Bundle();
        args.putInt("resMotivation", R.string.permission_dialog_small);
        args.putInt("colorMotivation", Color.RED);
        args.putString("colorSmall", "#336699");
        args.putInt("resImage", R.drawable.marker_light);
        args.putInt("resIcon", R.drawable.marker_dark);
        dialog.setArguments(args);
        dialog.show(manager, "locationPermission");
        // show() only schedules the transaction; running it now creates the dialog, so getDialog()
        // below is not null.
        manager.executePendingTransactions();
        ((AlertDialog) dialog.getDialog()).getButton(button).performClick();
        // Runs what the click posted to the main thread before the caller checks the results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void asksWithCode1122AndAnswersTheActivityOrTheParentFragment() {
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        FragmentManager manager = activity.getSupportFragmentManager();

        showAndPress(manager, DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1122, request.requestCode);
        assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.ACCESS_FINE_LOCATION));

        showAndPress(manager, DialogInterface.BUTTON_NEUTRAL);
        assertEquals(1, activity.manual);

        HostFragment fragment = new HostFragment();
        // commitNow attaches the fragment at once, so its child manager can host the dialog right
        // away.
        manager.beginTransaction().add(fragment, "settings").commitNow();
        showAndPress(fragment.getChildFragmentManager(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, fragment.aborted);
        assertEquals(0, activity.aborted);
    }
}
