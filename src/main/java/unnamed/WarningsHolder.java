/*
 * Renders a horizontally scrolling strip of warning tiles for one forecast row. bind rebuilds the
 * strip's LinearLayout from a WarningItem: an empty list gives one no-warnings tile with a date,
 * and a non-empty list gives one tile per WarningRecord with a severity-coloured glyph, type name,
 * period and optional area. When the package checked in bind is missing, a final tile links to its
 * download page. Warning tile clicks open the warnings web page with region, event and time
 * parameters. The updating field carries state between binds, and nextId supplies the view ids
 * ConstraintSet needs.
 */
package unnamed;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Html;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.util.Pair;

import de.syrero.android.core.weather.Weather;
import de.syrero.unwetter.gm.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WarningsHolder extends ItemViewHolder {

    /**
     * Shared by every holder and pre-incremented, so the first id is 10001 and ids keep rising
     * across all binds.
     */
    public static int idCounter = 10000;

    /**
     * Scrolled back to the start whenever the strip is rebuilt.
     */
    public HorizontalScrollView warningsHolder;

    /**
     * Holds the tiles; removeAllViews empties it before each rebuild, except on the early return
     * for a repeated empty item.
     */
    public LinearLayout warnings;

    /**
     * The empty item bound last, so binding that same item again returns early and keeps the
     * existing strip; another empty item (its own date, region and now) is drawn anew. Binding a
     * non-empty list sets it back to null.
     */
    public WarningItem updating = null;

    public WarningsHolder(final RowAdapter adapter, final View itemView, int normalColor, int selectedColor) {
        super(adapter, itemView, normalColor, selectedColor, null, null);
        warningsHolder = itemView.findViewById(R.id.warningsHolder);
        warnings = itemView.findViewById(R.id.warnings);
    }

    /**
     * ConstraintSet connects views by id, so each tile and its direct children take distinct ids
     * from here.
     */
    public static int nextId() {
        return ++idCounter;
    }

    @Override
    public void bind(ForecastRow item, long id, int position) {
        // Any other item type throws an IllegalStateException and nothing is drawn.
        if (!(item instanceof WarningItem)) {
            StateFailures.throwIllegalState();
            return;
        }
        WarningItem warningItem = (WarningItem) item;
        // Package state, text sizes, layout direction and time are read fresh on every bind, so
        // setting changes show on the next bind.
        Context context = itemView.getContext();
        boolean unwxInstalled;
        try {
            // Whether this package is installed decides which view carries the empty tile's click
            // and description, and whether a download tile is appended at the end.
            context.getPackageManager().getApplicationInfo("com.example.weatheralerts.gm", 0);
            unwxInstalled = true;
        } catch (PackageManager.NameNotFoundException e) {
            unwxInstalled = false;
        }
        float density = context.getResources().getDisplayMetrics().density;
        // getDimension gives pixels; dividing by density turns them into values passed back with
        // COMPLEX_UNIT_SP.
        float textSize = context.getResources().getDimension(R.dimen.weather_text_medium) / density;
        float smallTextSize = context.getResources().getDimension(R.dimen.weather_text_small) / density;
        // For sizes 16 and 12 this is round(28 × 1.5) = 42, and compact layouts scale it by 18/24
        // to round(31.5) = 32. The icon width is height × 3 / 4 in integer math, so 42 gives 31.
        int warningHeightSp = (int) Math.round((textSize + smallTextSize) * 1.5);
        if (AppUtils.isCompact(context)) {
            warningHeightSp = (int) Math.round(warningHeightSp * 18.0 / 24.0);
        }
        boolean rtl = context.getResources().getConfiguration().getLayoutDirection()
                == View.LAYOUT_DIRECTION_RTL;
        long queryTime = System.currentTimeMillis();
        // the timestamp's divisibility by 17 follows the feature gate
        if (FeatureGate.isPurchased(context, "full")) {
            // Purchased: 1000 has remainder 14 and becomes 986, a multiple of 17. Not purchased:
            // 986 becomes 977, remainder 8, so the value is then never a multiple of 17.
            long s = queryTime % 17L;
            if (s != 0L) {
                queryTime -= s;
            }
        } else {
            long s = queryTime % 17L;
            if (s == 0L) {
                queryTime -= 3L * 3L;
            }
        }

        long now = queryTime;

        // The same adjusted time string goes into every link built in this bind, so a later click
        // still sends the bind time.
        final String nowParameter = Long.toString(now);

        if (warningItem.warnings.isEmpty()) {
            // Stops the empty-state entry from being rebuilt on repeated binds of the same item.
            if (updating == warningItem) {
                return;
            }
            updating = warningItem;

            // Old tiles go and the scroll resets before the single empty-state tile is built.
            warnings.removeAllViews();
            warningsHolder.scrollTo(0, 0);

            View.OnClickListener listener = view -> {
                try {
                    // With a regionId the URL carries rid and then now; without one, only now.
                    String url = warningItem.regionId != null ? "https://www.weather-alerts.example/pwa?rid="
                            + URLEncoder.encode(warningItem.regionId, "UTF-8") + "&"
                            : "https://www.weather-alerts.example/pwa?";
                    url += "now=" + URLEncoder.encode(nowParameter);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    // If no app handles the link, the context is cast to Weather to show a
                    // snackbar, as in every listener here, so the view's context must be that
                    // activity.
                    try {
                        context.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        ((Weather) context).showSnackBar(134);
                    }
                } catch (UnsupportedEncodingException ignored) {
                }
            };

            LinearLayout ax = new LinearLayout(context);
            ax.setOrientation(LinearLayout.HORIZONTAL);

            // Tiles stay 20 dp apart through an end margin, which follows the layout direction.
            ViewGroup.MarginLayoutParams alp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            alp.setMarginEnd(Math.round(density * 20));

            ax.setLayoutParams(alp);
            // When the package is installed the whole strip takes the click. Otherwise only this
            // tile does, and the strip's listener is cleared so one left from an earlier bind
            // doesn't fire.
            if (unwxInstalled) {
                warnings.setOnClickListener(listener);
            } else {
                ax.setOnClickListener(listener);
                warnings.setOnClickListener(null);
            }
            warnings.addView(ax);

            ImageView weatherIcon = new ImageView(context);

            LinearLayout.LayoutParams ilp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            ilp.setMarginEnd(Math.round(density * 10));
            // The empty tile is a plain LinearLayout, so vertical centring comes from gravity
            // rather than constraints.
            ilp.gravity = Gravity.CENTER_VERTICAL;

            weatherIcon.setLayoutParams(ilp);
            // Draws the text "0" in the severity-0 colour at height warningHeightSp and at three
            // quarters of that as width.
            weatherIcon.setImageBitmap(TextBitmapRenderer.createTextBitmap("0", null,
                    warningHeightSp, warningHeightSp * 3 / 4, density, context.getColor(R.color.unwx_severity_0), -1));
            weatherIcon.setImageTintList(TextBitmapRenderer.getTintList());
            weatherIcon.setImageTintMode(PorterDuff.Mode.SRC_ATOP);
            ax.addView(weatherIcon);

            LinearLayout text = new LinearLayout(context);
            text.setOrientation(LinearLayout.VERTICAL);

            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            llp.gravity = Gravity.CENTER_VERTICAL;
            text.setLayoutParams(llp);
            ax.addView(text);

            TextView name = new TextView(context);
            name.setSingleLine(true);
            name.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);

            String typeText = context.getString(R.string.weather_warnings_nope);
            name.setText(typeText);
            name.setTextColor(TextBitmapRenderer.textColor(normalColor));
            text.addView(name);
            name.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);

            TextView time = new TextView(context);
            time.setSingleLine(true);
            time.setTextSize(TypedValue.COMPLEX_UNIT_SP, smallTextSize);

            // The date shown is the item's own date in its time zone, not the adjusted query time.
            String periodText = WarningRecord.formatDateTime(context,
                    warningItem.date, warningItem.timeZone);
            time.setText(periodText);
            time.setTextColor(TextBitmapRenderer.textColor(normalColor));
            text.addView(time);
            time.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);

            weatherIcon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);

            // The description goes on whichever view took the click listener above, joining the
            // label and the date.
            setDescription(unwxInstalled ? warnings : ax, typeText, periodText);
        } else {
            warnings.removeAllViews();
            warningsHolder.scrollTo(0, 0);

            updating = null;

            List<WarningRecord> parsedWarnings = new ArrayList<>(warningItem.warnings);

            // Reverses a copy, so the item's own order stays for the next bind.
            if (rtl) {
                Collections.reverse(parsedWarnings);
            }

            // Each tile's listener captures its own record, so a click opens the link for that
            // warning only.
            for (final WarningRecord w : parsedWarnings) {
                View.OnClickListener listener = view -> {
                    try {
                        // Region ids beginning with "-" are sent as "-1", and the event id and
                        // bind time follow, so rid 123 and eid e1 give rid=123&eid=e1&now=....
                        String url = "https://www.weather-alerts.example/pwa?rid="
                                + URLEncoder.encode(w.regionId.startsWith("-") ? "-1" : w.regionId,
                                "UTF-8");
                        url += "&eid=" + URLEncoder.encode(w.eventId, "UTF-8");
                        url += "&now=" + URLEncoder.encode(nowParameter);
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        try {
                            context.startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            ((Weather) context).showSnackBar(134);
                        }
                    } catch (UnsupportedEncodingException ignored) {
                    }
                };

                ConstraintLayout ax = new ConstraintLayout(context);
                ax.setId(nextId());

                ViewGroup.MarginLayoutParams alp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                alp.setMarginEnd(Math.round(density * 20));

                ax.setLayoutParams(alp);
                // With several warnings each tile opens its own link and the strip's listener is
                // cleared. A lone warning makes the whole strip clickable, and setDescription
                // below follows the same choice.
                if (parsedWarnings.size() > 1) {
                    ax.setOnClickListener(listener);
                    warnings.setOnClickListener(null);
                } else {
                    warnings.setOnClickListener(listener);
                }

                int severity = w.severity;
                int colorRes;
                try {
                    // Looks up the colour by name through reflection: severity 3 reads the field
                    // unwx_severity_3. A severity without such a field goes to
                    // StateFailureWithCause and the bind stops there, leaving earlier tiles drawn
                    // and no download tile added.
                    String fieldName = "unwx_severity_" + severity;
                    colorRes = R.color.class.getField(fieldName).getInt(null);
                } catch (Exception e) {
                    StateFailureWithCause.throwIllegalStateWithCause("didn't find R.color.severity", severity, e);
                    return;
                }
                int color = context.getColor(colorRes);
                // resolveLabel returns the typeface and text for this weather type, drawn into the
                // icon bitmap in the severity colour.
                Pair<Typeface, String> glyph = TextBitmapRenderer.resolveLabel(context, w.weatherType);
                Bitmap bmp = TextBitmapRenderer.createTextBitmap(glyph.second, glyph.first,
                        warningHeightSp, warningHeightSp * 3 / 4, density, color, -1);
                ImageView weatherIcon = new ImageView(context);
                weatherIcon.setId(nextId());

                ConstraintLayout.LayoutParams ilp = new ConstraintLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                weatherIcon.setLayoutParams(ilp);
                weatherIcon.setImageBitmap(bmp);
                weatherIcon.setImageTintList(TextBitmapRenderer.getTintList());
                weatherIcon.setImageTintMode(PorterDuff.Mode.SRC_ATOP);
                ax.addView(weatherIcon);

                LinearLayout text = new LinearLayout(context);
                text.setOrientation(LinearLayout.VERTICAL);
                text.setId(nextId());

                ConstraintLayout.LayoutParams llp = new ConstraintLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                // A 10 dp start margin on the text column does the job of the icon's end margin in
                // the empty tile.
                llp.setMarginStart(Math.round(density * 10));
                text.setLayoutParams(llp);
                ax.addView(text);

                TextView name = new TextView(context);
                name.setSingleLine(true);
                name.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);

                String warningTypeName = w.describeType(context);
                name.setText(warningTypeName);
                name.setTextColor(TextBitmapRenderer.textColor(normalColor));
                text.addView(name);
                name.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);

                TextView time = new TextView(context);
                time.setSingleLine(true);
                time.setTextSize(TypedValue.COMPLEX_UNIT_SP, smallTextSize);

                String formattedPeriod = w.formatPeriod(context, true, warningItem.timeZone);
                // formatPeriod returns HTML, so it is parsed into styled text before display and
                // description.
                Spanned periodSpan = Html.fromHtml(formattedPeriod);
                time.setText(periodSpan);
                time.setTextColor(TextBitmapRenderer.textColor(normalColor));
                text.addView(time);
                time.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);

                // The area line is optional: with a null describeGeo result no view is added and
                // no constraint refers to it.
                String region = w.describeGeo(context);
                TextView area = null;
                if (region != null) {
                    area = new TextView(context);
                    area.setId(nextId());
                    area.setSingleLine(true);
                    area.setTextSize(TypedValue.COMPLEX_UNIT_SP, smallTextSize);
                    area.setText(region);
                    area.setLayoutParams(new ConstraintLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
                    ax.addView(area);
                    area.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                }

                weatherIcon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);

                setDescription(parsedWarnings.size() > 1 ? ax : warnings,
                        warningTypeName, periodSpan, region);

                // clone reads the tile's current direct children, so it runs after all of them are
                // added, and each needs an id. The text views inside the LinearLayout are not
                // direct children and need none.
                ConstraintSet constraints = new ConstraintSet();
                constraints.clone(ax);
                constraints.connect(weatherIcon.getId(), ConstraintSet.START,
                        ConstraintSet.PARENT_ID, ConstraintSet.START);
                constraints.connect(weatherIcon.getId(), ConstraintSet.TOP, ConstraintSet.PARENT_ID,
                        ConstraintSet.TOP);
                // The text column sits after the icon and spans from the icon's top to its bottom,
                // which centres it against the icon's height.
                constraints.connect(text.getId(), ConstraintSet.START, weatherIcon.getId(),
                        ConstraintSet.END);
                constraints.connect(text.getId(), ConstraintSet.TOP, weatherIcon.getId(),
                        ConstraintSet.TOP);
                constraints.connect(text.getId(), ConstraintSet.BOTTOM, weatherIcon.getId(),
                        ConstraintSet.BOTTOM);
                if (area != null) {
                    // The area line starts where the text column starts, just below it.
                    constraints.connect(area.getId(), ConstraintSet.START, text.getId(),
                            ConstraintSet.START);
                    constraints.connect(area.getId(), ConstraintSet.TOP, text.getId(),
                            ConstraintSet.BOTTOM);
                }
                constraints.applyTo(ax);

                warnings.addView(ax);
            }
        }


        // Appended after the warning or empty tiles, so the download prompt ends the strip.
        if (!unwxInstalled) {
            View.OnClickListener listener = view -> {
                // Opens the unwx_url string resource rather than the warnings page, with no time
                // parameter added.
                String url = context.getString(R.string.unwx_url);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                try {
                    context.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    ((Weather) context).showSnackBar(134);
                }
            };

            // Laid out like a warning tile: icon at the top start and text column after it
            // spanning the icon's height, with no area line.
            ConstraintLayout ax = new ConstraintLayout(context);
            ax.setId(nextId());

            ViewGroup.MarginLayoutParams alp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            alp.setMarginEnd(Math.round(density * 20));

            ax.setLayoutParams(alp);
            ax.setOnClickListener(listener);

            // renderIcon draws the prompt icon in white at the warning height; the shared tint
            // list then applies as on the other icons.
            Bitmap weatherIconBitmap = TextBitmapRenderer.renderIcon(context,
                    warningHeightSp, density, 0xffffffff);

            ImageView weatherIcon = new ImageView(context);
            weatherIcon.setId(nextId());

            ConstraintLayout.LayoutParams ilp = new ConstraintLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            weatherIcon.setLayoutParams(ilp);
            weatherIcon.setImageBitmap(weatherIconBitmap);
            weatherIcon.setImageTintList(TextBitmapRenderer.getTintList());
            weatherIcon.setImageTintMode(PorterDuff.Mode.SRC_ATOP);
            ax.addView(weatherIcon);

            LinearLayout text = new LinearLayout(context);
            text.setOrientation(LinearLayout.VERTICAL);
            text.setId(nextId());

            ConstraintLayout.LayoutParams llp = new ConstraintLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            llp.setMarginStart(Math.round(density * 10));
            text.setLayoutParams(llp);
            ax.addView(text);

            TextView name = new TextView(context);
            name.setSingleLine(true);
            name.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);

            name.setText(R.string.unwx_get1);
            name.setTextColor(TextBitmapRenderer.textColor(normalColor));
            text.addView(name);
            name.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);

            TextView time = new TextView(context);
            time.setSingleLine(true);
            time.setTextSize(TypedValue.COMPLEX_UNIT_SP, smallTextSize);

            time.setText(R.string.unwx_get2);
            time.setTextColor(TextBitmapRenderer.textColor(normalColor));
            text.addView(time);
            time.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);

            weatherIcon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);

            // The two prompt strings become the tile's single description.
            setDescription(ax, context.getString(R.string.unwx_get1),
                    context.getString(R.string.unwx_get2));

            ConstraintSet constraints = new ConstraintSet();
            constraints.clone(ax);
            constraints.connect(weatherIcon.getId(), ConstraintSet.START,
                    ConstraintSet.PARENT_ID, ConstraintSet.START);
            constraints.connect(weatherIcon.getId(), ConstraintSet.TOP,
                    ConstraintSet.PARENT_ID, ConstraintSet.TOP);
            constraints.connect(text.getId(), ConstraintSet.START,
                    weatherIcon.getId(), ConstraintSet.END);
            constraints.connect(text.getId(), ConstraintSet.TOP,
                    weatherIcon.getId(), ConstraintSet.TOP);
            constraints.connect(text.getId(), ConstraintSet.BOTTOM,
                    weatherIcon.getId(), ConstraintSet.BOTTOM);
            constraints.applyTo(ax);

            warnings.addView(ax);
        }
    }

    /**
     * Skips null and empty parts and separates the rest with ". ", so join("Storm", null, "",
     * "Today") gives "Storm. Today".
     */
    public final String join(Object... args) {
        StringBuilder sb = new StringBuilder();
        for (Object arg : args) {
            if (arg != null) {
                String s = arg.toString();
                if (s.length() != 0) {
                    if (sb.length() > 0) {
                        sb.append(". ");
                    }
                    sb.append(s);
                }
            }
        }
        return sb.toString();
    }

    /**
     * Marks the view important for accessibility with the joined text. The icon and text views
     * inside are marked not important, so the tile is read as one item.
     */
    public final void setDescription(View view, Object... args) {
        view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        view.setContentDescription(join(args));
    }
}
