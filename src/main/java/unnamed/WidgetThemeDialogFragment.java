/*
 * Shows a dialog for choosing a widget's location and colour theme, with a live preview of the
 * widget's next warning. ThemeDialogBuilder inflates the dialog layout and fills a location
 * spinner and a theme spinner. Each selection re-renders the preview into containerTop through
 * populateWarning. populateWarning loads the location's warnings and picks the first entry that is
 * not a severity "-1" placeholder. It draws the region label, the arrows and the background
 * through WidgetViewHelper. It also packs the warning's text into an Intent, which
 * WarningListAdapter reads back to build the single preview row. OK hands the chosen theme and
 * location to the preference, and onDialogClosed persists them. When closeActivity is set,
 * onDialogClosed also finishes the host activity with a result.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import de.syrero.unwetter.gm.R;
import de.syrero.unwetter.gm.config.WidgetThemeDialogPreference;
import de.syrero.unwetter.gm.service.UnwetterWidgetViewsService;
import de.syrero.unwetter.gm.util.WarningPageFragment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class WidgetThemeDialogFragment extends BaseDialogFragment implements AppConstants, DialogInterface.OnClickListener {

    /**
     * Holds the root of an inflated layout, and sets properties on its children by view id. Each
     * setter looks the child up with findViewById, so an id missing from the layout causes a
     * NullPointerException. A view of the wrong type causes a ClassCastException.
     */
    public static class WidgetViewHelper {
        public View view;
        public Context context;

        /**
         * With a parent, the layout is inflated into that parent, and the parent stays the root.
         * With a null parent, inflate returns the new layout's own root, which becomes view.
         */
        public WidgetViewHelper(Context context, ViewGroup parent, int layout) {
            this.context = context;

            view = parent;
            if (parent != null) {
                // Clearing old children first means each refresh replaces the previous preview
                // instead of stacking a second one below it.
                parent.removeAllViews();
            }

            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View cView = layoutInflater.inflate(layout, parent);

            if (parent == null) {
                // The cast requires the layout's top element to be a ViewGroup.
                view = (ViewGroup) cView;
            }
        }

        public View getRootView() {
            return view;
        }

        public void setBackgroundRes(int viewId, int resourceId) {
            view.findViewById(viewId).setBackgroundResource(resourceId);
        }

        public void setEnabled(int viewId, boolean value) {
            view.findViewById(viewId).setEnabled(value);
        }

        public void setImage(int viewId, Bitmap bm) {
            ((ImageView) view.findViewById(viewId)).setImageBitmap(bm);
        }

        public void setImageRes(int viewId, int resourceId) {
            ((ImageView) view.findViewById(viewId)).setImageResource(resourceId);
        }

        @Deprecated
        public void setList(int appWidgetId, int viewId, Intent intent) {
            // appWidgetId is not read; the ListView gets an adapter that renders exactly the data
            // in intent.
            ListView list = (ListView) view.findViewById(viewId);
            WarningListAdapter warningListAdapter = new WarningListAdapter(context, intent);
            list.setAdapter(warningListAdapter);
        }

        public void setTextColor(int viewId, @ColorInt int color) {
            ((TextView) view.findViewById(viewId)).setTextColor(color);
        }

        public void setMaxLines(int viewId, int maxLines) {
            ((TextView) view.findViewById(viewId)).setMaxLines(maxLines);
        }

        public void setText(int viewId, CharSequence text) {
            ((TextView) view.findViewById(viewId)).setText(text);
        }

        public void setTextSize(int viewId, int unit, float size) {
            ((TextView) view.findViewById(viewId)).setTextSize(unit, size);
        }

        public void setPadding(int viewId, int left, int top, int right, int bottom) {
            view.findViewById(viewId).setPadding(left, top, right, bottom);
        }

        public void setVisibility(int viewId, int visibility) {
            view.findViewById(viewId).setVisibility(visibility);
        }
    }

    /**
     * A one-row list adapter whose only content comes from the extras of intent. Observers are
     * ignored, because that content never changes after construction.
     */
    public static class WarningListAdapter implements ListAdapter {
        public Context context;
        public Intent intent;

        public WarningListAdapter(Context context, Intent intent) {
            this.context = context;
            this.intent = intent;
        }

        /**
         * Skips null and empty parts, and writes ". " only between parts. For example, "Storm",
         * null and "likely" give "Storm. likely".
         */
        public final void appendPart(StringBuilder builder, String text) {
            if (text != null && text.length() != 0) {
                if (builder.length() > 0) {
                    builder.append(". ");
                }
                builder.append(text);
            }
        }

        /**
         * Builds the spoken description of the row from the same strings that are displayed, in
         * display order.
         */
        public final String buildDescription(String title, String geo, String certainty, String time, String warningText) {
            StringBuilder builder = new StringBuilder();

            appendPart(builder, title);
            appendPart(builder, geo);
            appendPart(builder, certainty);
            // The time text is HTML, so it is converted to plain text first. A null time is
            // skipped here rather than passed to fromHtml.
            if (time != null) appendPart(builder, Html.fromHtml(time).toString());
            appendPart(builder, warningText);

            return builder.toString();
        }

        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        @Override
        public boolean isEnabled(int position) {
            return true;
        }

        @Override
        public void registerDataSetObserver(DataSetObserver dataSetObserver) {
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver dataSetObserver) {
        }

        @Override
        public int getCount() {
            // Always exactly one row, which matches isEmpty returning false.
            return 1;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            // The item id is the index of the shown warning in the loader's list, carried in the
            // "position" extra, with 0 as the default.
            return intent.getIntExtra("position", 0);
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View content = null;

            // A row is built only when the "filled" extra is true, which populateWarning sets
            // whenever the warning list is non-empty. Otherwise the method returns the initial
            // null.
            if (intent.getBooleanExtra("filled", false)) {
                WidgetViewHelper helper = new WidgetViewHelper(context, null, R.layout.widget_content_item);

                boolean black = intent.getBooleanExtra("black", false);
                boolean small = intent.getBooleanExtra("small", false);

                String warningTypeId = intent.getStringExtra("type");

                // Icon size is 20x18, or 18x16 when "small" is set; the preview always passes
                // small as false.
                int width = 20, height = 18;

                if (small) {
                    width = 18;
                    height = 16;
                }

                // The dark theme ("black") uses a white icon and the light theme a black one, so
                // the icon contrasts with the background.
                int color = (black ? 0xffffffff : 0xff000000);

                helper.setImage(R.id.widget_warning_content_item_icon, WarningIconRenderer.createIcon(context, warningTypeId, width, height, color));
                helper.setVisibility(R.id.widget_warning_content_item_icon, View.VISIBLE);

                String title = intent.getStringExtra("title");
                helper.setText(R.id.widget_warning_content_item_title, title);

                String geo = intent.getStringExtra("geo");
                if (geo != null) {
                    helper.setVisibility(R.id.widget_warning_content_item_geo, View.VISIBLE);
                    helper.setText(R.id.widget_warning_content_item_geo, geo);
                } else {
                    helper.setVisibility(R.id.widget_warning_content_item_geo, View.GONE);
                }

                String time = intent.getStringExtra("fromTill");
                // fromTill holds HTML markup, which is shown as styled text.
                helper.setText(R.id.widget_warning_content_item_time, Html.fromHtml(time));

                String certainty = intent.getStringExtra("certainty");
                if (certainty != null) {
                    helper.setVisibility(R.id.widget_warning_content_item_certainty, View.VISIBLE);
                    helper.setText(R.id.widget_warning_content_item_certainty, certainty);
                } else {
                    helper.setVisibility(R.id.widget_warning_content_item_certainty, View.GONE);
                }

                String warningText = intent.getStringExtra("text");
                helper.setText(R.id.widget_warning_content_item_text, warningText);

                int fgColor = (black ? 0xffffffff : 0xff000000);
                helper.setTextColor(R.id.widget_warning_content_item_title, fgColor);
                helper.setTextColor(R.id.widget_warning_content_item_geo, fgColor);
                helper.setTextColor(R.id.widget_warning_content_item_time, fgColor);
                helper.setTextColor(R.id.widget_warning_content_item_certainty, fgColor);
                // The warning body is drawn greyer than the header lines: light grey on dark, mid
                // grey on light.
                helper.setTextColor(R.id.widget_warning_content_item_text, black ? 0xffbbbbbb : 0xff555555);

                String description = buildDescription(title, geo, certainty, time, warningText);

                helper.getRootView().setContentDescription(description);

                content = helper.getRootView();
            }

            return content;
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public boolean isEmpty() {
            return false;
        }
    }

    /**
     * Keeps the dialog's state across spinner callbacks. locationId and widgetTheme are
     * overwritten by the spinners and read by the OK handler. containerTop is assigned in
     * createDialog after both listeners are attached, and before the first populateWarning call.
     */
    public static class ThemeDialogBuilder {

        public Dialog dialog;
        public Activity activity;

        public String locationId;
        public int widgetId;

        public DialogInterface.OnClickListener positiveListener;
        public DialogInterface.OnCancelListener cancelListener;

        public WidgetThemeDialogPreference preference;

        public SharedPreferences locationPrefs, widgetPrefs;

        public String[] locationIds;

        /**
         * The theme index follows the label order in onCreateDialog: 0 dark, 1 light, 2 auto.
         * createDialog replaces this value with the stored one.
         */
        public int widgetTheme = 2;

        public ArrayAdapter<CharSequence> themeAdapter;

        public ViewGroup containerTop, containerBottom;

        public WidgetThemeDialogFragment fragment;

        public ThemeDialogBuilder(Activity activity, String locationId, int widgetId, DialogInterface.OnClickListener positiveListener, DialogInterface.OnCancelListener cancelListener, WidgetThemeDialogPreference preference, WidgetThemeDialogFragment fragment, ArrayAdapter<CharSequence> themeAdapter) {
            this.activity = activity;
            this.positiveListener = positiveListener;
            this.cancelListener = cancelListener;
            this.preference = preference;
            this.locationId = locationId;
            this.fragment = fragment;

            this.widgetId = widgetId;

            // widgetPrefs supplies the stored theme in createDialog.
            locationPrefs = LocationUtils.getPreferences(activity, locationId);
            widgetPrefs = WidgetUtils.getPrefs(activity, widgetId);

            this.themeAdapter = themeAdapter;
        }

        /**
         * Rebuilds the preview inside parent for the current locationId, using the given theme
         * index.
         */
        public final void populateWarning(final Context context, ViewGroup parent, int theme) {
            final WidgetViewHelper helper = new WidgetViewHelper(context, parent, R.layout.widget_preference_content_item);

            RegionWarningLoader warningLoader = new RegionWarningLoader(context, locationId);
            // The loader is refreshed before its warnings, region ids and labels are read below.
            warningLoader.refresh(true);

            //set title and theme according to next warning

            List<JSONObject> list = warningLoader.getWarnings();

            boolean darkTheme = false;

            // Theme 0 is always dark, and theme 1 always light. Auto (2) follows
            // AppUtils.isDarkTheme.
            if (theme == 0 || (theme == 2 && AppUtils.isDarkTheme(context, "2"))) {
                darkTheme = true;
            }

            String[] regionIds = warningLoader.getRegionIds();
            String[] regionLabels = warningLoader.getRegionLabels();

            // A null list is treated as empty, so every size check below can run without a null
            // test.
            if (list == null) {
                list = new ArrayList<>(0);
            }

            // pos stops at the first entry whose severity is not "-1". optString returns "" for a
            // missing key, so an entry without a severity counts as a real warning. For example,
            // severities "-1", "-1", "3" give pos 2.
            int pos = 0;

            // first entry that is not a "no warning" placeholder
            for (; pos < list.size(); pos++) {
                String severity = list.get(pos).optString("severity");
                if (severity == null || !severity.equals("-1")) {
                    break;
                }
            }

            // If every entry is a "-1" placeholder, the loop leaves pos equal to the size. It is
            // reset to 0, so the first placeholder is shown, and it then yields hasWarnings false.
            if (pos < 0 || pos >= list.size()) {
                pos = 0;
            }

            JSONObject o = null;
            String title = "";
            String severity = null;
            boolean hasWarnings = false;
            int iconId = R.drawable.no_warnings_stamp;

            // The intent carries everything WarningListAdapter needs. "filled" is true for any
            // non-empty list, even one holding only a placeholder.
            Intent intent = new Intent(context, UnwetterWidgetViewsService.class);
            intent.setAction("none");
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
            intent.putExtra("position", pos);
            intent.putExtra("filled", list.size() > 0);

            // The content component stays hidden in every branch. If parsing fails below, the
            // method returns with this already applied.
            helper.setVisibility(R.id.widget_warning_content_content_component, View.GONE);

            if (list.size() > 0) {
                try {

                    o = list.get(pos);

                    String regionId = o.getString("regionId");

                    // Region id "-1" marks a polygon warning. Its id is rebuilt from the polygon
                    // field so that it can match an entry in regionIds.
                    if (regionId.equals("-1")) {
                        //we have a polygon
                        regionId = RegionLoader.withDashPrefix(o.optString("polygon"));
                    }

                    severity = o.optString("severity");

                    hasWarnings = true;

                    if (severity != null && severity.equals("-1")) {
                        hasWarnings = false;
                    }

                    title = null;

                    int i = 0;

                    // The loop does not stop at a match, so the last matching region supplies the
                    // label. Without any match, the label falls back to the regionNone string.
                    for (; i < regionIds.length; i++) {
                        String candidateId = regionIds[i];

                        if (candidateId.equals(regionId)) {
                            title = regionLabels[i];
                        }
                    }

                    if (title == null) {
                        title = context.getString(R.string.regionNone);
                    }

                    // The header drawable chosen for this warning later becomes the background of
                    // the label.
                    iconId = Severity.getHeaderDrawable(context, o);

                    if (hasWarnings) {
                        String warningTypeId = o.optString("warningTypeId");

                        String warningTitle = WarningPageFragment.getTitle(context, o);
                        String geo = WarningPageFragment.getGeoText(o.optString("geoType"), context);
                        String time = WarningPageFragment.getTimeText(context, o, true);

                        String certainty = WarningPageFragment.getCertaintyText(context, o.optString("certainty"), o.optString("cancellation"));

                        // These keys must match the ones read in WarningListAdapter.getView.
                        intent.putExtra("title", warningTitle);
                        intent.putExtra("geo", geo);
                        intent.putExtra("fromTill", time);
                        intent.putExtra("certainty", certainty);
                        intent.putExtra("text", o.getString("warningText"));
                        intent.putExtra("type", warningTypeId);
                        intent.putExtra("black", darkTheme);
                        intent.putExtra("small", false);
                    }
                } catch (JSONException e) {
                    // A missing regionId or warningText throws here, and the preview is left as
                    // far as it was filled.
                    ErrorLogger.log("Exception occured when parsing warning", e);
                    return;
                }
            } else {
                hasWarnings = false;
            }

            helper.setVisibility(R.id.widget_warning_content_message, !hasWarnings ? View.VISIBLE : View.GONE);

            helper.setVisibility(R.id.content, hasWarnings ? View.VISIBLE : View.GONE);

            if (!hasWarnings) {
                helper.setText(R.id.widget_warning_content_message, context.getString(R.string.loc_no_warnings));
            }

            float density = context.getResources().getDisplayMetrics().density;

            helper.setTextSize(R.id.widget_warning_content_label_text, TypedValue.COMPLEX_UNIT_SP, 22);

            // The offset reserves dp width for the arrow buttons: 42 for each visible arrow plus
            // 10. The next arrow also stays visible, though disabled, on the last entry. For three
            // entries: pos 0 gives 42+10=52, and pos 1 or pos 2 give 42+42+10=94. A single entry
            // gives 10.
            int offset = 0;

            if (list.size() > 1) {
                if (pos > 0) {
                    offset += 42;
                }
                if (pos < list.size() - 1) {
                    offset += 42;
                } else if (pos > 0) {
                    offset += 42;
                }
            }

            offset += 10;

            int offsetRight = (int) (4f * density);
            int offsetLeft = (int) (12f * density);

            // The label's pixel budget is (180 − offset) dp. For example, an offset of 52 leaves
            // 128 dp times density.
            float max = density * 180f - density * offset;

            boolean twoLines = false;

            // The label starts at 22sp. If it is too wide, the size steps down from 21 to 12 and
            // the first size that fits is used. If it still overflows at 12, two lines are
            // allowed.
            Paint paint = new Paint();
            paint.setTypeface(Typeface.DEFAULT);
            paint.setTextSize(22f * density);

            // shrink the label text until it fits, down to 12sp
            if (paint.measureText(title) > max) {
                for (int size = 21; size >= 12; size--) {
                    paint.setTextSize(size * density);
                    float theTextWidth = paint.measureText(title);
                    if (theTextWidth <= max || size == 12) {
                        helper.setTextSize(R.id.widget_warning_content_label_text, TypedValue.COMPLEX_UNIT_SP, size);

                        if (theTextWidth > max && size == 12) {
                            twoLines = true;
                        }
                        break;
                    }
                }
            }


            // Vertical label padding is 6dp from SDK 36 on, and 4dp below that.
            int offsetTB = (int) (AppUtils.getSdkInt() >= 36 ? (6f * density) : (4f * density));

            if (twoLines) {
                helper.setMaxLines(R.id.widget_warning_content_label_text, 2);
            } else {
                helper.setMaxLines(R.id.widget_warning_content_label_text, 1);
            }
            helper.setPadding(R.id.widget_warning_content_label_text, offsetLeft, offsetTB, offsetRight, offsetTB);

            helper.setText(R.id.widget_warning_content_label_text, title);
            helper.setBackgroundRes(R.id.widget_warning_content_label, iconId);

            if (list.size() > 1) {
                helper.setVisibility(R.id.widget_warning_content_prev, pos > 0 ? View.VISIBLE : View.GONE);

                // The next arrow is visible whenever the list has more than one entry, but it is
                // enabled only before the last entry. On the last entry the bitmap is tinted white
                // below.
                helper.setVisibility(R.id.widget_warning_content_next, pos < list.size() - 1 || pos > 0 ? View.VISIBLE : View.GONE);

                helper.setEnabled(R.id.widget_warning_content_next, pos < list.size() - 1);

                Bitmap bm = NotificationHelper.drawableToBitmap(context, R.drawable.ic_warning_det_arrow_white_48dp);

                // In right-to-left layouts the arrow bitmap is mirrored, so it still points
                // forward.
                if (context.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {

                    bm = AppUtils.flipHorizontally(bm);
                }

                if (pos == list.size() - 1 && pos > 0) {
                    bm = NotificationHelper.tintBitmapWhite(bm);
                }
                helper.setImage(R.id.widget_warning_content_next, bm);
            } else {
                helper.setVisibility(R.id.widget_warning_content_prev, View.GONE);
                helper.setVisibility(R.id.widget_warning_content_next, View.GONE);
            }

            helper.setImageRes(android.R.id.background, darkTheme ? R.drawable.widget_background_black : R.drawable.widget_background);

            if (hasWarnings) {
                // Setting the intent's own URI as its data puts the extras into the data. Intents
                // that differ only in their extras then no longer compare equal under
                // Intent.filterEquals.
                intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));

                // The warning list is attached only when a real warning exists; otherwise the
                // message text stays visible.
                helper.setList(widgetId, R.id.content, intent);
            }

            helper.setTextColor(R.id.widget_warning_content_message, darkTheme ? 0xffbbbbbb : 0xff555555);
        }

        /**
         * Static entry point used by both spinner listeners to re-render the preview.
         */
        public static void refreshContent(ThemeDialogBuilder builder, Context context, ViewGroup parent, int theme) {
            builder.populateWarning(context, parent, theme);
        }

        /**
         * Returns null, after logging, when no inflater is available or inflating gives no view.
         */
        public Dialog createDialog() {
            // The stored theme index defaults to 2 (auto) when the widget has none saved.
            widgetTheme = widgetPrefs.getInt("widgetTheme_bg", 2);

            LayoutInflater li = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if (li != null) {
                View v = li.inflate(R.layout.theme_preference, null);

                if (v != null) {
                    // Lets subclasses adjust the inflated view before it is wired up.
                    fragment.setupView(v);

                    TableLayout tableLayout = (TableLayout) v.findViewById(R.id.tableLayout1);

                    tableLayout.setColumnShrinkable(1, true);
                    tableLayout.setColumnStretchable(1, false);

                    Spinner spinnerLocations = (Spinner) v.findViewById(R.id.locations);
                    locationIds = LocationUtils.getLocationIds(activity);
                    int locationPos = 0;
                    CharSequence locationNames[] = new CharSequence[locationIds.length];
                    for (int i = 0; i < locationIds.length; i++) {
                        // Null-safe equality: a null locationId matches a null entry. If nothing
                        // matches, the selection stays at index 0.
                        if (((locationId == null && locationIds[i] == null)) || (locationIds[i] != null && locationId != null && locationIds[i].equals(locationId))) {
                            locationPos = i;
                        }

                        locationNames[i] = LocationUtils.getName(activity, locationIds[i]);
                    }

                    final ArrayAdapter<CharSequence> adapterLocations = new ArrayAdapter<CharSequence>(activity, android.R.layout.simple_spinner_item, locationNames);
                    adapterLocations.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    spinnerLocations.setAdapter(adapterLocations);

                    spinnerLocations.setSelection(locationPos);

                    spinnerLocations.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                            // A new location re-renders the preview with the theme that is
                            // currently selected.
                            locationId = locationIds[i];
                            refreshContent(ThemeDialogBuilder.this, activity, containerTop, widgetTheme);
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> adapterView) {
                        }
                    });

                    Spinner spinnerTheme = (Spinner) v.findViewById(R.id.theme);
                    spinnerTheme.setAdapter(themeAdapter);
                    // The stored index is used directly as the spinner position, so it must lie
                    // within 0–2.
                    spinnerTheme.setSelection(widgetTheme);

                    spinnerTheme.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                            // widgetTheme is updated before the refresh, so the OK handler saves
                            // the theme that was last shown.
                            widgetTheme = i;
                            refreshContent(ThemeDialogBuilder.this, activity, containerTop, i);
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> adapterView) {
                        }
                    });

                    containerTop = (ViewGroup) v.findViewById(R.id.bottom_theme_container_top);
                    containerBottom = (ViewGroup) v.findViewById(R.id.bottom_theme_container_bottom);

                    // Draws the first preview before the dialog is shown.
                    populateWarning(activity, containerTop, widgetTheme);

                    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);

                    builder
                            .setOnCancelListener(cancelListener)
                            .setTitle(R.string.selectTheme)
                            .setIcon(NotificationHelper.getColoredDrawable(activity, R.drawable.ic_format_paint_white_48dp))
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The chosen theme and location are handed to the preference
                                    // first. Then positiveListener, which is the fragment itself,
                                    // is notified with BUTTON_POSITIVE.
                                    preference.setThemeAndLocation(widgetTheme, locationId);
                                    positiveListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                                }
                            })
                            .setView(v);

                    dialog = builder.create();

                    return dialog;
                } else {
                    DebugLog.log("v == null");
                    return null;
                }
            } else {
                DebugLog.log("li == null");
                return null;
            }
        }
    }

    public String locationId = null;
    public int widgetId = -1;
    public boolean closeActivity;
    @ColorInt
    public int dropDownTextColor = 0xff000000;
    public Analytics analytics;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Delegates to BaseDialogFragment, which handles the button press.
        super.onClick(dialog, which);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        analytics = Analytics.getInstance(getContext());

        // The fragment must be created with arguments; getArguments returning null would make the
        // next line throw.
        Bundle args = getArguments();
        locationId = args.getString("locationId");
        widgetId = args.getInt("realWidgetId", -1);

        closeActivity = args.getBoolean("closeActivity", false);

        dropDownTextColor = getResources().getColor(R.color.black);

        // The order of these labels defines the theme indices used throughout: 0 dark, 1 light, 2
        // auto.
        CharSequence[] themeLabels = new CharSequence[]{
                getText(R.string.widget_theme_dark),
                getText(R.string.widget_theme_light),
                getText(R.string.widget_theme_auto)
        };

        ArrayAdapter<CharSequence> themeAdapter = new ArrayAdapter<CharSequence>(getContext(), android.R.layout.simple_spinner_item, themeLabels) {
            @Override
            public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                View v = super.getDropDownView(position, convertView, parent);

                TextView tv = (TextView) v;

                // Disabled rows are drawn grey, and enabled rows use dropDownTextColor.
                if (isEnabled(position)) {
                    tv.setTextColor(dropDownTextColor);
                } else {
                    tv.setTextColor(Color.GRAY);
                }
                return v;
            }

            @Override
            public boolean isEnabled(int position) {
                // Dark (position 0) is always selectable. Light and auto depend on
                // allowsSelection, which returns true in this class.
                return position == 0 || allowsSelection(getContext());
            }
        };
        themeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // The fragment serves as the click listener, the cancel listener and the owner that
        // receives setupView.
        ThemeDialogBuilder builder = new ThemeDialogBuilder(getActivity(), locationId, widgetId, this, this, (WidgetThemeDialogPreference) getPreference(), this, themeAdapter);
        return builder.createDialog();
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        // The value is persisted only when the dialog closed through OK.
        if (positiveResult) {
            ((WidgetThemeDialogPreference) getPreference()).persistValue();
        }

        Activity a = getActivity();

        // When the fragment was opened to finish the activity, it sets RESULT_CANCELED, or
        // RESULT_OK with the widget id extra, and then finishes the activity.
        if (closeActivity && a != null) {
            if (!positiveResult) {
                a.setResult(Activity.RESULT_CANCELED);
            } else {
                Intent resultValue = new Intent("none");
                resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);

                a.setResult(Activity.RESULT_OK, resultValue);
            }
            a.finish();
        }
    }

    /**
     * Called from createDialog with the freshly inflated layout; it does nothing here.
     */
    public void setupView(View view) {
        //for extending classes
    }

    /**
     * Returning true enables every theme row in the drop-down.
     */
    public boolean allowsSelection(Context context) {
        return true;
    }
}
