package unnamed;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;

import androidx.appcompat.R;
import androidx.appcompat.app.AlertDialog;
import androidx.preference.ListPreference;
import androidx.preference.ListPreferenceDialogFragmentCompat;

public class DisabledItemsDialogFragment extends ListPreferenceDialogFragmentCompat {

    public DisabledItemsDialogFragment() {

    }

    /**
     * Creates the dialog for the preference with the given key.
     *
     * @param key The key of the preference used.
     * @return An instance of a dialog fragment
     */
    public static DisabledItemsDialogFragment newInstance(String key) {

        DisabledItemsDialogFragment fragment = new DisabledItemsDialogFragment();
        Bundle b = new Bundle(1);
        b.putString(ARG_KEY, key);
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public void onPrepareDialogBuilder(AlertDialog.Builder builder) {

        ListPreference list = (ListPreference) getPreference();
        TypedArray a = getContext().obtainStyledAttributes(null, R.styleable.AlertDialog, R.attr.alertDialogStyle, 0);
        int rowLayoutId = a.getResourceId(R.styleable.AlertDialog_singleChoiceItemLayout, 0);
        a.recycle();

        Bundle args = getArguments();
        boolean[] enabledItems = args.getBooleanArray("enabled");

        ListAdapter adapter = new DisabledItemsAdapter(getContext(), rowLayoutId, list.getEntries(),enabledItems);
        builder.setAdapter(adapter, this);
        super.onPrepareDialogBuilder(builder);
    }

    public static class DisabledItemsAdapter extends ArrayAdapter<CharSequence> {

        public boolean[] enabled;

        /**
         * Constructor
         *
         * @param context            The context.
         * @param textViewResourceId The resource ID for a layout file containing a TextView to use when
         *                           instantiating views.
         * @param objects            The objects to represent in the ListView.
         */
        public DisabledItemsAdapter(Context context, int textViewResourceId, CharSequence[] objects,boolean[] enabled) {
            super(context, textViewResourceId, objects);
            this.enabled = enabled;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            view.setEnabled(isEnabled(position));
            return view;
        }

        @Override
        public boolean isEnabled(int position) {
            return enabled[position];
        }
    }
}
