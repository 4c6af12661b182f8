/*
 * Callback contract: a host accepts a listener that receives activity results as request code,
 * result code and Intent.
 */
package unnamed;

import android.content.Intent;

public interface ActivityResultHost {

    interface OnActivityResultListener {
        boolean onActivityResult(int requestCode, int resultCode, Intent data);
    }

    void setResult(OnActivityResultListener resultListener);
}
