/*
 * Shows the legal notices in a fragment: the disclaimer string, a separator line and the raw
 * license text. onCreateView inflates the layout, sets the title when the host is a
 * SimpleFragmentActivity, and starts LegalNoticesLoader. The loader takes the activity in
 * onPreExecute, builds the text in doInBackground and writes it into the TextView in
 * onPostExecute. Texts longer than 3000 characters are split, and the tail is appended 500 ms
 * later through uiHandler.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import de.syrero.android.core.widget.SimpleFragmentActivity;
import de.syrero.unwetter.gm.R;

public class LegalNoticesFragment extends Fragment {
    /**
     * Bound to the looper of the thread that constructs the fragment. The delayed tail append runs
     * through it.
     */
    public Handler uiHandler = new Handler();

    public static String buildLegalNotices(Context context) {
        // 50 is only an initial capacity. The builder grows to fit the full license text.
        StringBuilder sb = new StringBuilder(50);
        sb.append(context.getString(R.string.main_disclaimer));
        // A blank line, a dashed rule and another blank line separate the disclaimer from the
        // license.
        sb.append("\n\n---\n\n");
        if (!FeatureGate.isPurchased(context, "remove_ads")) {
            FeatureGate.isPurchased(context, "sub_remove_ads_yearly_23");
        }
        String license = AppUtils.readRawResource(context, R.raw.license_android);
        // If the raw resource reads as null, the result keeps only the disclaimer and the
        // separator.
        if (license != null) {
            sb.append(license);
        }
        return sb.toString();
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View inflate = layoutInflater.inflate(R.layout.help_legal_notices, viewGroup, false);
        Activity activity = getActivity();
        if (activity instanceof SimpleFragmentActivity) {
            activity.setTitle(R.string.help_legalNotices);
        }
        // The view is returned with the text still unset. The loader's onPostExecute fills it in
        // later.
        new LegalNoticesLoader().execute(new Void[0]);
        return inflate;
    }

    public class LegalNoticesLoader extends BaseAsyncTask<Void, Void, Void> {
        /**
         * Set in onPreExecute and used as the Context for building the text. It is null until
         * then.
         */
        public Activity activity = null;
        public String noticeText = null;

        @Override
        public Void doInBackground(Void... params) {
            // Depends on onPreExecute having stored the activity. With a null activity,
            // buildLegalNotices fails at its first getString call.
            this.noticeText = LegalNoticesFragment.buildLegalNotices(this.activity);
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            View view = LegalNoticesFragment.this.getView();
            // The fragment has no view anymore, for example because it was destroyed before
            // loading finished, so there is nothing to fill.
            if (view == null) {
                return;
            }
            String str = this.noticeText;
            TextView textView = (TextView) view.findViewById(R.id.help_legalNoticesText);
            // long texts show their start at once and get the rest a little later
            if (str.length() > 3000) {
                // Example: a 5000-character text shows characters 0–2999 now and the remaining
                // 2000 after 500 ms.
                String head = str.substring(0, 3000);
                String tail = str.substring(3000);
                textView.setText(head);
                LegalNoticesFragment.this.uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // textView is captured here, so the append goes to that same TextView
                        // whatever state the fragment is in by then.
                        textView.append(tail);
                    }
                }, 500L);
                // Returning here keeps the setText below from replacing the head with the whole
                // text.
                return;
            }
            textView.setText(this.noticeText);
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // Captures the host activity before the build step. getActivity returns null if the
            // fragment is not attached.
            this.activity = LegalNoticesFragment.this.getActivity();
        }
    }
}
