/*
 * Builds a three-level checkbox tree of warning types for one location, keeps the checked leaf
 * type ids in selectedWarningTypes, and saves them as a comma-joined string under "filter_cb" in
 * that location's preferences. onCreate reads the location id and calls initLayout, which parses
 * the raw JSON type list and narrows it to the location's regions. initLayout then seeds the
 * selection, either from the saved string or from every leaf minus IGNORE, and hands off to
 * initView, initViewChildren and initViewGrandChildren to create rows top-down. Parent boxes are
 * derived from their children through checkParent and tinted grey by updateDisplayOfParent when
 * only part of the branch is selected. The R.id.first view tag separates code-made changes from
 * user taps so that state flows down only on user taps. onPause and finish both persist the
 * selection and reschedule the background check.
 */
package de.syrero.unwetter.gm.config;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.content.ContextCompat;
import androidx.core.widget.CompoundButtonCompat;

import de.syrero.unwetter.gm.R;
import de.syrero.unwetter.gm.service.AlarmService;
import de.syrero.unwetter.gm.util.WarningPageFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.Analytics;
import unnamed.NotificationHelper;
import unnamed.BackgroundCheckScheduler;
import unnamed.LocationUtils;
import unnamed.AppConstants;
import unnamed.DrawableUtils;
import unnamed.AppUtils;
import unnamed.ErrorReporter;
import unnamed.ProviderStore;
import unnamed.RegionLoader;

/**
 * Activity to configure the warning type filter.
 */
public class WarningFilterActivity extends AppCompatActivity implements AppConstants {


    /**
     * Warning types left out of the default filter.
     */
    private static final String IGNORE_LAW = "13_2_1";
    private static final String IGNORE_SHEEP_GRAZIERS = "12_1_5";
    /**
     * These ids are removed from the initial selection only when the location has no saved
     * "filter_cb" entry, and from the string built by getDefaultWarningFilter; a saved selection
     * can still contain them.
     */
    static final String[] IGNORE = new String[]{IGNORE_SHEEP_GRAZIERS, IGNORE_LAW};

    /**
     * Opaque mid grey as ARGB. It tints unchecked boxes, checked boxes whose branch is only partly
     * selected, and the arrows of rows whose id contains an underscore.
     */
    private static final int GREY = 0xFF7F7F7F;

    /**
     * Assigned in initLayout. storeCurrentSelection writes through it, so initLayout must have run
     * before onPause or finish.
     */
    SharedPreferences locationPreferences;

    private LinearLayout parentLayout;

    /**
     * Stays null unless the location resolves to at least one region name. While it is null,
     * getWarningTypeEntities does no region filtering.
     */
    private Set<String> currentRegions = null;
    /**
     * Leaf type ids that are currently checked. It is filled in initLayout before any row exists,
     * read by initViewGrandChildren to restore each leaf box, and changed afterwards only by leaf
     * checkbox listeners.
     */
    HashSet<String> selectedWarningTypes;
    private String warningTypesJson;

    /**
     * Null unless the launching intent carries "locationId". It is passed to LocationUtils for
     * both the region lookup and the preferences.
     */
    String locationId = null;

    /**
     * Order matters here: selectedWarningTypes must be filled before initView, because each leaf
     * row reads it while it is being created.
     */
    private void initLayout() {
        warningTypesJson = NotificationHelper.readRawResource(this, R.raw.warningtypes);
        Set<String> currentRegionsSet =
                RegionLoader.collectNamesAt(this, LocationUtils.queryCurrentLocation(this, locationId));
        if (currentRegionsSet != null && currentRegionsSet.size() > 0) {
            currentRegions = currentRegionsSet;
        }
        // With invert false, only children whose providers match the current regions are kept, and
        // empty branches are pruned afterwards.
        List<WarningNode> warningTypes = getWarningTypeEntities(this, warningTypesJson, currentRegions, false);

        float scaleFactor = getResources().getDisplayMetrics().density;

        locationPreferences = LocationUtils.getPreferences(this, locationId);

        int notificationId = getIntent().getIntExtra("notification_id", 0);

        if (getIntent().getBooleanExtra("notification", false)) {
            Analytics fa = Analytics.getInstance(this);
            Bundle params = new Bundle();
            params.putString("item_id", "notification_action_filter");
            fa.logEvent("dialog", params);
        }

        // Stops the alarm for the notification id from the intent. The id is 0 when the activity
        // was not opened from a notification.
        AlarmService.stop(this, notificationId);

        // With no saved entry, every leaf of the region-filtered tree starts checked except the
        // IGNORE ids. With a saved entry, the stored list is used exactly as written.
        if (!locationPreferences.contains("filter_cb")) {
            selectedWarningTypes = getAllWarningTypes(warningTypes);
            for (String ignoreId : IGNORE) {
                selectedWarningTypes.remove(ignoreId);
            }
        } else {
            String defValue = getDefaultWarningFilter(this);
            String sWarningTypes = locationPreferences.getString("filter_cb", defValue);

            // For example, a stored "12_1_5,13_2_1" becomes a set holding those two ids.
            selectedWarningTypes = new HashSet<>(Arrays.asList(sWarningTypes.split(",")));
        }
        initView(warningTypes, scaleFactor);


    }

    /**
     * Creates one row for each top-level node that has children and appends everything to
     * parentLayout depth-first, so a group's second-level rows follow it directly. Second-level
     * containers start GONE, so every group opens collapsed.
     */
    private void initView(List<WarningNode> warningTypes, float scaleFactor) {


        RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        // Group ids start at 100, and the group's strip, box and arrow take offsets 123, 234 and
        // 567. i advances for every top-level node, including skipped ones, so an id follows the
        // node's position in the list.
        int i = 100;

        for (WarningNode warningType : warningTypes) {

            if (!warningType.children.isEmpty()) {


                RelativeLayout warningLayout = new RelativeLayout(this);
                warningLayout.setId(i);
                warningLayout.setLayoutParams(relativeParams);

                // A strip 36dp tall holding the checkbox and the expand arrow, pinned to the right
                // edge and centred vertically.
                RelativeLayout.LayoutParams linearParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, (int) (36 * scaleFactor));
                linearParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                linearParams.addRule(RelativeLayout.CENTER_VERTICAL);


                LinearLayout paramLinearLayout = new LinearLayout(this);
                paramLinearLayout.setLayoutParams(linearParams);
                paramLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
                paramLinearLayout.setId(i + 123);
                warningLayout.addView(paramLinearLayout, linearParams);

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);

                final AppCompatCheckBox checkBox = new AppCompatCheckBox(this);
                checkBox.setLayoutParams(params);

                final int paddingSmall = (int) (3 * scaleFactor);
                // Converts 3dp and 6dp to pixels; at density 2.0 this gives 6 and 12.
                final int paddingMedium = (int) (3 * 2 * scaleFactor);

                checkBox.setPadding(paddingMedium, 0, paddingSmall, 0);
                checkBox.setId(i + 234);
                // R.id.first marks changes made by code, so that they are not passed on to the children
                checkBox.setTag(R.id.first, false);
                checkBox.setTag(R.id.second, warningType);
                warningType.checkBox = checkBox;
                // A user tap cascades to every descendant box. A change made through checkParent
                // sets the flag to true, so it only refreshes the tint.
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                        List<AppCompatCheckBox> childCheckBoxes = ((WarningNode) buttonView.getTag(R.id.second)).getChildCheckBoxes();
                        boolean recursive = (boolean) buttonView.getTag(R.id.first);

                        if (!recursive) {
                            checkChildren(isChecked, childCheckBoxes);
                        }

                        updateDisplayOfParent(warningType, checkBox);

                    }
                });
                paramLinearLayout.addView(checkBox);


                final ImageButton imageButton = new ImageButton(this);
                imageButton.setBackgroundResource(R.drawable.button);
                imageButton.setImageDrawable(NotificationHelper.getColoredDrawable(this, R.drawable.ic_arrow_downward_black_24dp));


                imageButton.setPadding(paddingSmall, 0, paddingMedium, 0);
                imageButton.setLayoutParams(params);
                imageButton.setId(i + 567);


                // One listener serves the group arrow and, passed into initViewChildren, every
                // second-level arrow of this group. It finds its node through the RowTag stored on
                // the clicked button.
                final View.OnClickListener onClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Object tag = v.getTag();
                        if (tag instanceof RowTag) {
                            RowTag rowTag = (RowTag) tag;
                            if (rowTag.node != null) {
                                boolean isGone = true;
                                for (View rowView : rowTag.node.rowViews) {
                                    // Every row is flipped. Rows of one node are always flipped
                                    // together, so they share visibility, and isGone ends up true
                                    // when the rows were visible and are now collapsed.
                                    isGone = rowView.getVisibility() == View.VISIBLE;
                                    if (isGone) {
                                        rowView.setVisibility(View.GONE);
                                    } else {
                                        rowView.setVisibility(View.VISIBLE);
                                    }
                                }

                                // The arrow points down when collapsed and up when expanded.
                                // Top-level ids have no underscore and get the coloured icon;
                                // deeper rows keep the grey tint they were created with.
                                int drawableId = isGone ? R.drawable.ic_arrow_downward_black_24dp : R.drawable.ic_arrow_upward_black_24dp;
                                if (!rowTag.node.typeId.contains("_")) {
                                    ((ImageButton) v).setImageDrawable(NotificationHelper.getColoredDrawable(WarningFilterActivity.this, drawableId));
                                } else {
                                    ((ImageButton) v).setImageDrawable(DrawableUtils.tint(getDrawable(drawableId), GREY));
                                }
                                updateExpandButton(WarningFilterActivity.this, (ImageButton) v, rowTag);
                            }
                        }

                    }
                };
                imageButton.setOnClickListener(onClickListener);


                paramLinearLayout.addView(imageButton);


                final TextView textView = new TextView(this);

                RelativeLayout.LayoutParams labelParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                labelParams.addRule(RelativeLayout.CENTER_VERTICAL);
                // The label fills the width to the left of the strip, so a long title wraps
                // instead of running under the controls.
                labelParams.addRule(RelativeLayout.LEFT_OF, paramLinearLayout.getId());

                textView.setLayoutParams(labelParams);

                textView.setTextSize(18);
                int resId = WarningPageFragment.getLabelResId(this, warningType.typeId);
                textView.setText(resId);
                textView.setTextColor(ContextCompat.getColor(this, R.color.group_title));
                configureWarningFilterRow(textView, checkBox, imageButton, warningType, resId);

                // Tapping the label toggles the box, which runs the same checked-change listener
                // as tapping the box itself.
                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        checkBox.setChecked(!checkBox.isChecked());
                    }
                });

                warningLayout.addView(textView);

                parentLayout.addView(warningLayout);

                handleSingleChild(warningType, imageButton, resId);

                // Each group restarts its child counter at 200. Each second-level row restarts its
                // grandchild counter at 300 (see initViewChildren).
                AtomicInteger idGeneratorValue = new AtomicInteger(200);


                // The group is shown only if some child reports a leaf row. The call sits on the
                // left of || so that every child is still built after one has returned true.
                boolean atLeastOneRelevant = false;
                List<WarningNode> children = warningType.children;
                for (int j = 0; j < children.size(); j++) {
                    WarningNode child = children.get(j);
                    boolean isLastChild = j == children.size() - 1;
                    atLeastOneRelevant = initViewChildren(warningTypes,
                            checkBox, onClickListener, warningType, child, idGeneratorValue,
                            isLastChild,
                            scaleFactor) || atLeastOneRelevant;

                }

                if (atLeastOneRelevant) {
                    warningLayout.setVisibility(View.VISIBLE);
                } else {
                    warningLayout.setVisibility(View.GONE);

                }

                // By now the children and leaves hold their restored states, so the group box is
                // derived from them: it is checked when at least one second-level box is checked.
                // Then its tint is set.
                checkParent(checkBox);
                updateDisplayOfParent(warningType, checkBox);
            }
            i++;
        }
    }

    /**
     * Hides the arrow when expanding would only repeat the same title: the single child has the
     * same label and either has no children or has one grandchild that also has that label.
     * INVISIBLE keeps the button's width, so the checkbox does not shift. Labels are compared as
     * resolved strings.
     */
    private void handleSingleChild(WarningNode warningType, ImageButton imageButton, int resId) {
        if (warningType.children.size() == 1) {
            WarningNode child = warningType.children.get(0);
            String childTitle = getString(WarningPageFragment.getLabelResId(this, child.typeId));
            String title = getString(resId);
            if (childTitle.equals(title)) {
                if (child.children.isEmpty()) {
                    imageButton.setVisibility(View.INVISIBLE);
                } else {
                    if (child.children.size() == 1) {
                        WarningNode grandChild = child.children.get(0);
                        String grandChildTitle = getString(WarningPageFragment.getLabelResId(this, grandChild.typeId));
                        if (grandChildTitle.equals(title)) {
                            imageButton.setVisibility(View.INVISIBLE);
                        }
                    }
                }
            }
        }
    }

    /**
     * Screen readers skip the label and announce the checkbox with the label text instead. Leaves
     * pass a null button because they have nothing to expand.
     */
    private void configureWarningFilterRow(TextView textView, AppCompatCheckBox checkBox, ImageButton imageButton, WarningNode node, int warningTypeLabelRes) {
        textView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        checkBox.setContentDescription(getString(warningTypeLabelRes));
        if (imageButton != null) {
            RowTag rowTag = new RowTag(node, warningTypeLabelRes);
            imageButton.setTag(rowTag);
            updateExpandButtonContentDescription(imageButton, rowTag);
        }
    }

    /**
     * Static entry point that lets the anonymous click listener refresh the description on the
     * activity.
     */
    public static void updateExpandButton(WarningFilterActivity target, ImageButton imageButton, RowTag rowTag) {
        target.updateExpandButtonContentDescription(imageButton, rowTag);
    }

    /**
     * Picks "collapse" or "expand" from the current visibility and formats it with the row's
     * label, so it must run after the rows have been toggled.
     */
    private void updateExpandButtonContentDescription(ImageButton imageButton, RowTag rowTag) {
        int actionRes = isExpanded(rowTag.node) ? R.string.collapse_warning_group : R.string.expand_warning_group;
        imageButton.setContentDescription(getString(actionRes, getString(rowTag.labelResId)));
    }

    /**
     * Only the first row is checked, because all rows of a node flip together. A node with no rows
     * counts as collapsed.
     */
    private boolean isExpanded(WarningNode node) {
        return !node.rowViews.isEmpty() && node.rowViews.get(0).getVisibility() == View.VISIBLE;
    }

    /**
     * Reads the filter without building the activity. A missing entry falls back to every leaf of
     * the unfiltered tree minus IGNORE.
     */
    public static List<String> getConfiguredFilterAsList(Context context, SharedPreferences locationPreferences) {
        String sWarningTypes = locationPreferences.getString("filter_cb", getDefaultWarningFilter(context));
        return Arrays.asList(sWarningTypes.split(","));
    }


    /**
     * Sets the flag around each setChecked so the child's own listener does not cascade a second
     * time; the descent into grandchildren happens here instead. Leaf listeners ignore the flag,
     * so every changed leaf still updates selectedWarningTypes and its duplicates. The flag is
     * cleared afterwards so later user taps cascade normally.
     */
    public void checkChildren(boolean isChecked, List<AppCompatCheckBox> childCheckBoxes) {


        for (AppCompatCheckBox childCheckBox : childCheckBoxes) {
            childCheckBox.setTag(R.id.first, true);
            childCheckBox.setChecked(isChecked);
            WarningNode node = (WarningNode) childCheckBox.getTag(R.id.second);
            if (node.children.size() > 0) {
                List<AppCompatCheckBox> grandChildCheckBoxes = node.getChildCheckBoxes();
                checkChildren(isChecked, grandChildCheckBoxes);
            }
            childCheckBox.setTag(R.id.first, false);
        }

    }

    /**
     * A parent is checked when at least one direct child is checked; for example, one checked
     * child out of four leaves the parent checked. The flag makes the parent's listener refresh
     * only tints and ancestors. Without it, checking one leaf would check its parent, which would
     * then check all of that parent's leaves.
     */
    public void checkParent(AppCompatCheckBox checkBox) {
        boolean shouldBeChecked = calculateCountOfCheckedChildren(((WarningNode) checkBox.getTag(R.id.second))) > 0;
        if (shouldBeChecked != checkBox.isChecked()) {
            checkBox.setTag(R.id.first, true);
            checkBox.setChecked(shouldBeChecked);
            checkBox.setTag(R.id.first, false);
        }
    }

    /**
     * Counts only direct children. A child without a box counts as unchecked.
     */
    private int calculateCountOfCheckedChildren(WarningNode warningNode) {
        int checkedCount = 0;
        List<WarningNode> children = warningNode.children;
        for (WarningNode child : children) {
            if (child.checkBox != null && child.checkBox.isChecked()) {
                checkedCount++;
            }
        }
        return checkedCount;
    }

    /**
     * Saves before the activity closes, which covers the up button, since it calls finish.
     */
    @Override
    public void finish() {
        storeCurrentSelection();
        super.finish();
    }

    /**
     * Builds one second-level row and its leaves. The row's container is added to parentLayout,
     * not nested under the group, and registered in the group's rowViews so the group arrow
     * toggles it. Returns true when at least one leaf row was created.
     */
    public boolean initViewChildren(final List<WarningNode> warningTypes, final AppCompatCheckBox groupCheckBox, final View.OnClickListener onClickListener,
                                    final WarningNode rootWarningNode, final WarningNode warningNode,
                                    final AtomicInteger idGeneratorValue, boolean isLastChild, final float scaleFactor) {

        final LinearLayout warningLayout = new LinearLayout(this);

        LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Ids come from the group's shared counter plus fixed offsets. The counter advances once
        // at the end, so sibling rows get different ids.
        warningLayout.setId(idGeneratorValue.get() + 789);
        warningLayout.setLayoutParams(linearParams);
        warningLayout.setOrientation(LinearLayout.VERTICAL);
        // The last child gets an extra 10dp of bottom padding, which separates an expanded group
        // from the next one.
        if (isLastChild) {
            warningLayout.setPadding((int) (20 * scaleFactor), 0, 0, (int) (10 * scaleFactor));
        } else {
            warningLayout.setPadding((int) (20 * scaleFactor), 0, 0, 0);
        }
        warningLayout.setVisibility(View.GONE);

        RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        RelativeLayout paramLayout = new RelativeLayout(this);
        paramLayout.setId(idGeneratorValue.get() + 999);
        paramLayout.setLayoutParams(relativeParams);


        RelativeLayout.LayoutParams linearParams2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, (int) (36 * scaleFactor));
        linearParams2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        linearParams2.addRule(RelativeLayout.CENTER_VERTICAL);


        final LinearLayout paramLinearLayout = new LinearLayout(this);
        paramLinearLayout.setLayoutParams(linearParams2);
        paramLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
        paramLinearLayout.setId(idGeneratorValue.get() + 444);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);

        final AppCompatCheckBox checkBox = new AppCompatCheckBox(this);
        checkBox.setLayoutParams(params);

        final int paddingSmall = (int) (3 * scaleFactor);
        final int paddingMedium = (int) (3 * 2 * scaleFactor);

        checkBox.setPadding(paddingMedium, 0, paddingSmall, 0);
        checkBox.setId(idGeneratorValue.get() + 899);
        checkBox.setTag(R.id.second, warningNode);
        checkBox.setTag(R.id.first, false);
        warningNode.checkBox = checkBox;
        // On every change, the group box is first re-derived from this box and its siblings. Only
        // a user-initiated change cascades down. Both tints are then refreshed, because a leaf
        // changed during the cascade can turn the group grey or back.
        CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                List<AppCompatCheckBox> childCheckBoxes = ((WarningNode) buttonView.getTag(R.id.second)).getChildCheckBoxes();
                boolean recursive = (boolean) buttonView.getTag(R.id.first);
                checkParent(groupCheckBox);
                if (!recursive) {
                    checkChildren(isChecked, childCheckBoxes);
                }

                updateDisplayOfParent(rootWarningNode, groupCheckBox);
                updateDisplayOfParent(warningNode, checkBox);

            }
        };
        checkBox.setOnCheckedChangeListener(checkedChangeListener);


        paramLinearLayout.addView(checkBox);

        ImageButton imageButton = new ImageButton(this);
        imageButton.setBackgroundResource(R.drawable.button);
        // Grey arrow, matching what the shared click listener sets for ids that contain an
        // underscore.
        imageButton.setImageDrawable(DrawableUtils.tint(getDrawable(R.drawable.ic_arrow_downward_black_24dp), GREY));
        imageButton.setPadding(paddingSmall, 0, paddingMedium, 0);
        imageButton.setLayoutParams(params);
        imageButton.setId(idGeneratorValue.get() + 443);
        imageButton.setOnClickListener(onClickListener);

        paramLinearLayout.addView(imageButton);


        TextView textView = new TextView(this);

        RelativeLayout.LayoutParams linearParams3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        linearParams3.addRule(RelativeLayout.CENTER_VERTICAL);
        linearParams3.addRule(RelativeLayout.LEFT_OF, paramLinearLayout.getId());
        textView.setLayoutParams(linearParams3);
        textView.setTextSize(18);
        int resId = WarningPageFragment.getLabelResId(this, warningNode.typeId);
        textView.setText(resId);
        configureWarningFilterRow(textView, checkBox, imageButton, warningNode, resId);

        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkBox.setChecked(!checkBox.isChecked());
            }
        });


        paramLayout.addView(paramLinearLayout, linearParams2);
        paramLayout.addView(textView);

        // Leaf rows are added inside this container after the title row, so hiding the container
        // when the group collapses also hides its leaves, whatever their own visibility.
        warningLayout.addView(paramLayout);

        parentLayout.addView(warningLayout);

        rootWarningNode.rowViews.add(warningLayout);

        handleSingleChild(warningNode, imageButton, resId);


        boolean atLeastOneRelevant = false;

        if (!warningNode.children.isEmpty()) {

            AtomicInteger grandChildIdGeneratorValue = new AtomicInteger(300);

            List<WarningNode> grandChildren = warningNode.children;
            for (int k = 0; k < grandChildren.size(); k++) {
                WarningNode grandChild = grandChildren.get(k);
                boolean isLastGrandChild = k == grandChildren.size() - 1;
                atLeastOneRelevant =
                        initViewGrandChildren(warningTypes, warningLayout, groupCheckBox, checkBox, rootWarningNode, warningNode, grandChild, grandChildIdGeneratorValue, isLastGrandChild,
                                scaleFactor) || atLeastOneRelevant;
            }
        }
        // The title row is hidden when there are no leaves. The container stays registered in the
        // group's rowViews but shows nothing.
        if (atLeastOneRelevant) {
            paramLayout.setVisibility(View.VISIBLE);
        } else {
            paramLayout.setVisibility(View.GONE);

        }

        // With the leaves restored, this box is derived from them. checkParent fires its listener
        // with the flag set, which also re-derives the group box without cascading back down.
        idGeneratorValue.incrementAndGet();
        checkParent(checkBox);
        updateDisplayOfParent(warningNode, checkBox);

        return atLeastOneRelevant;

    }


    /**
     * Builds one leaf row inside the second-level container and registers it in
     * warningNode.rowViews, so that row's arrow toggles it. It always returns true.
     */
    public boolean initViewGrandChildren(List<WarningNode> warningTypes, LinearLayout warningLayout, final AppCompatCheckBox groupCheckBox,
                                         final AppCompatCheckBox parentCheckBox, WarningNode rootWarningNode, WarningNode warningNode, WarningNode grandChild,
                                         AtomicInteger idGeneratorValue, boolean isLastGrandChild, float scaleFactor) {

        LinearLayout linearLayout = new LinearLayout(this);

        LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        linearLayout.setId(idGeneratorValue.get() + 432);
        linearLayout.setLayoutParams(linearParams);

        linearLayout.setOrientation(LinearLayout.VERTICAL);
        if (isLastGrandChild) {
            linearLayout.setPadding((int) (20 * scaleFactor), 0, 0, (int) (10 * scaleFactor));
        } else {
            linearLayout.setPadding((int) (20 * scaleFactor), 0, 0, 0);
        }
        linearLayout.setVisibility(View.GONE);

        LinearLayout.LayoutParams linearParams2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        RelativeLayout relativeLayout = new RelativeLayout(this);
        relativeLayout.setId(idGeneratorValue.get() + 999);
        relativeLayout.setLayoutParams(linearParams2);


        RelativeLayout.LayoutParams linearParams3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, (int) (36 * scaleFactor));
        linearParams3.addRule(RelativeLayout.CENTER_VERTICAL);
        linearParams3.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);


        final AppCompatCheckBox checkBox = new AppCompatCheckBox(this);
        checkBox.setLayoutParams(linearParams3);

        final int paddingMedium = (int) (3 * 2 * scaleFactor);

        // Leaves get 48dp of right padding where the other rows have an expand button.
        checkBox.setPadding(paddingMedium, 0, (int) (48 * scaleFactor), 0);
        checkBox.setId(idGeneratorValue.get() + 899);
        checkBox.setTag(R.id.second, grandChild);


        // A type id that appears under several branches is restored to the same state in each
        // place.
        boolean selected = selectedWarningTypes.contains(grandChild.typeId);
        checkBox.setTag(R.id.first, false);
        // The saved state is applied before the listener below is attached. Restoring it
        // therefore neither edits selectedWarningTypes nor touches the boxes above.
        checkBox.setChecked(selected);
        grandChild.checkBox = checkBox;


        // This listener ignores R.id.first, so a cascade or duplicate sync also updates
        // selectedWarningTypes. checkParent may flip the parent, whose listener then re-derives
        // the group box; both tints are refreshed explicitly afterwards.
        CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                WarningNode wn = (WarningNode) buttonView.getTag(R.id.second);
                if (wn != null) {
                    if (isChecked) {
                        selectedWarningTypes.add(wn.typeId);
                    } else {
                        selectedWarningTypes.remove(wn.typeId);
                    }
                    checkParent(parentCheckBox);
                    updateDisplayOfParent(warningNode, parentCheckBox);
                    updateDisplayOfParent(rootWarningNode, groupCheckBox);
                    // Mirrors the new state to other leaves with the same id. Their listeners fire
                    // only if their state really changes, and they find nothing left to change, so
                    // the sync stops after one round.
                    setForDuplicates(wn, warningTypes, checkBox);
                }
            }

        };

        checkBox.setOnCheckedChangeListener(checkedChangeListener);

        relativeLayout.addView(checkBox);

        TextView textView = new TextView(this);
        RelativeLayout.LayoutParams linearParams4 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        linearParams4.addRule(RelativeLayout.CENTER_VERTICAL);
        linearParams4.addRule(RelativeLayout.LEFT_OF, checkBox.getId());
        textView.setLayoutParams(linearParams4);
        textView.setTextSize(18);
        int resId = WarningPageFragment.getLabelResId(this, grandChild.typeId);
        textView.setText(resId);
        configureWarningFilterRow(textView, checkBox, null, grandChild, resId);

        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkBox.setChecked(!checkBox.isChecked());
            }
        });

        relativeLayout.addView(textView);
        linearLayout.addView(relativeLayout);

        warningLayout.addView(linearLayout);

        // Gives the next leaf of this second-level row different ids.
        idGeneratorValue.incrementAndGet();

        warningNode.rowViews.add(linearLayout);

        return true;
    }

    /**
     * Grey means the branch is not fully selected: some direct child is unchecked, or some child
     * with its own children is grey itself. For example, a group with two checked children, one of
     * which has 2 of 3 leaves checked, is grey.
     */
    public boolean isParentGrey(WarningNode warningNode) {
        boolean isGrey = calculateCountOfCheckedChildren(warningNode) != warningNode.children.size();

        if (!isGrey) {
            for (WarningNode child : warningNode.children) {
                if (child.children.size() > 0) {
                    if (isParentGrey(child)) {
                        return true;
                    }
                }
            }

        }
        return isGrey;
    }

    /**
     * parentLayout and locationId must be set before initLayout, because the rows are added to
     * parentLayout and the region lookup uses locationId.
     */
    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(NotificationHelper.getColoredDrawable(this, R.drawable.ic_arrow_back_black_24dp));
        getSupportActionBar().setTitle(R.string.configurechecks);

        setContentView(R.layout.layout_settings_filter);


        AppUtils.applyWindowInsets(findViewById(android.R.id.content), true, true, true, true);

        parentLayout = findViewById(R.id.parent);

        final Intent intent = getIntent();

        if (intent.hasExtra("locationId")) {
            locationId = intent.getStringExtra("locationId");
        }

        initLayout();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Saves when the activity leaves the foreground, even if it never finishes.
     */
    @Override
    public void onPause() {
        super.onPause();
        storeCurrentSelection();
    }

    /**
     * Drops ids whose last underscore is before index 3. For example, "12_1" (index 2) and "5"
     * (-1) are dropped, while "9_1_1" (3) and "12_1_5" (4) are kept.
     */
    private void removeUpperLevels(Set<String> set) {
        for (Iterator<String> iterator = set.iterator(); iterator.hasNext(); ) {
            String s = iterator.next();
            if (s.lastIndexOf("_") < 3) {
                iterator.remove();
            }
        }
    }

    /**
     * Works on a copy, so the live selection keeps all its entries. apply writes asynchronously,
     * then the background check is rescheduled with this class's name as the caller label.
     */
    private void storeCurrentSelection() {
        SharedPreferences.Editor edit = locationPreferences.edit();
        HashSet<String> set = new HashSet<>(selectedWarningTypes);
        removeUpperLevels(set);
        edit.putString("filter_cb", join(",", set, false));
        edit.apply();
        BackgroundCheckScheduler.schedule(this, null, "WarningFilterActivity");
    }


    @Override
    public void onStart() {
        super.onStart();
    }


    /**
     * Collects the ids of nodes without children at any depth; the set merges duplicates.
     */
    private static HashSet<String> getWarningTypes(List<WarningNode> nodes) {
        HashSet<String> all = new HashSet<>();
        for (WarningNode node : nodes) {
            if (!node.children.isEmpty()) {
                all.addAll(getWarningTypes(node.children));
            } else {
                all.add(node.typeId);
            }
        }
        return all;
    }

    public static HashSet<String> getAllWarningTypes(List<WarningNode> nodes) {
        return getWarningTypes(nodes);
    }

    /**
     * Parses the full type list with no region filter, so every leaf counts.
     */
    public static HashSet<String> getAllWarningTypes(Context context) {
        List<WarningNode> warningNodes = getWarningTypeEntities(context, NotificationHelper.readRawResource(context, R.raw.warningtypes), null, false);
        HashSet<String> all = new HashSet<>();
        all.addAll(getWarningTypes(warningNodes));
        return all;
    }

    /**
     * Maps region ids to group names through ProviderStore. If that fails, the error is logged and
     * localRegions stays null, so parsing keeps every child. A JSON error keeps the nodes parsed
     * before it. invert keeps the non-matching children instead. Pruning happens only when regions
     * were given.
     */
    public static List<WarningNode> getWarningTypeEntities(Context context, String s, Set<String> regions, boolean invert) {

        Set<String> localRegions = null;
        if (regions != null && regions.size() > 0) {
            ProviderStore providerDatabase = new ProviderStore(context);
            try {
                providerDatabase.open();
                localRegions = providerDatabase.getGroupNamesForIds(regions);
            } catch (Exception e) {
                ErrorReporter.getInstance().logError(e);
                android.util.Log.w("Unwetter", "provider db issue", e);
            } finally {
                providerDatabase.close();
            }
        }


        List<WarningNode> warningNodes = new ArrayList<>();
        // A null string yields an empty list.
        if (s != null) {
            try {
                JSONArray jsonArray = new JSONArray(s);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject entry = jsonArray.getJSONObject(i);
                    WarningNode warningNode = parseObject(entry, localRegions, invert);
                    warningNodes.add(warningNode);
                }
            } catch (JSONException e) {
                android.util.Log.w("Unwetter", e);
            }
        }
        if (regions != null && regions.size() > 0) {
            removeUpperLevels(warningNodes);
        }
        return warningNodes;
    }

    /**
     * Children are filtered by their own providers, which are already filled because the child's
     * parse completes before the test. Top-level nodes are never filtered here. A JSON error
     * returns the node as filled so far.
     */
    private static WarningNode parseObject(JSONObject obj, Set<String> regions, boolean invert) {
        WarningNode warningNode = new WarningNode();
        try {
            warningNode.typeId = obj.getString("id");

            if (obj.has("children")) {
                JSONArray children = obj.getJSONArray("children");
                for (int i = 0; i < children.length(); i++) {
                    JSONObject childObject = children.getJSONObject(i);
                    WarningNode childEntry = parseObject(childObject, regions, invert);
                    boolean isRelevantForRegion = isRelevantForRegion(regions, childEntry.providers);
                    // A child is kept when its relevance differs from invert.
                    if ((!invert && isRelevantForRegion) || (invert && !isRelevantForRegion)) {
                        warningNode.children.add(childEntry);
                    }
                }
            }
            if (obj.has("providers")) {
                JSONArray array = obj.getJSONArray("providers");
                for (int i = 0; i < array.length(); i++) {
                    String str = array.getString(i);
                    warningNode.providers.add(str);
                }
            }

        } catch (JSONException e) {
            android.util.Log.w("Unwetter", e);
        }
        return warningNode;
    }

    /**
     * Removes top-level nodes without children and second-level nodes without children, leaving
     * leaves untouched. A group whose children are all removed stays in the list with none, and
     * initView then skips it.
     */
    public static void removeUpperLevels(List<WarningNode> nodes) {
        for (Iterator<WarningNode> parentNodesIt = nodes.iterator(); parentNodesIt.hasNext(); ) {
            WarningNode parentNode = parentNodesIt.next();
            if (parentNode.children.size() > 0) {
                for (Iterator<WarningNode> childNodesIt = parentNode.children.iterator(); childNodesIt.hasNext(); ) {
                    WarningNode childNode = childNodesIt.next();
                    if (childNode.children.size() == 0) {
                        childNodesIt.remove();
                    }
                }
            } else {
                parentNodesIt.remove();
            }
        }
    }

    /**
     * A node is relevant when no regions are known, when it lists no providers, or when any
     * provider is among the regions. For example, providers [X, Y] with regions {Y} is relevant,
     * and with regions {Z} it is not.
     */
    private static boolean isRelevantForRegion(Set<String> regions, List<String> eventRegions) {
        if (regions == null || regions.size() == 0 || eventRegions.size() == 0) {
            return true;
        } else {
            for (String region : eventRegions) {
                if (regions.contains(region)) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * A checked, fully selected branch gets the primary colour when checked and grey when
     * unchecked. Every other case is grey in both states, so a partial selection shows a grey
     * tick.
     */
    public void updateDisplayOfParent(WarningNode warningNode, AppCompatCheckBox checkBox) {
        boolean isGrey = isParentGrey(warningNode);

        if (checkBox.isChecked()) {
            if (!isGrey) {
                int[][] states = new int[][]{new int[]{android.R.attr.state_checked}, // checked
                        new int[]{}  // unchecked
                };

                int[] colors = new int[]{
                        getResources().getColor(R.color.colorPrimary),
                        GREY
                };
                CompoundButtonCompat.setButtonTintList(checkBox, new ColorStateList(states, colors));
            } else {
                int[][] states = new int[][]{new int[]{android.R.attr.state_checked}, // checked
                        new int[]{}  // unchecked
                };

                int[] colors = new int[]{
                        GREY,
                        GREY
                };
                CompoundButtonCompat.setButtonTintList(checkBox, new ColorStateList(states, colors));
            }
        } else {
            int[][] states = new int[][]{new int[]{android.R.attr.state_checked}, // checked
                    new int[]{}  // unchecked
            };

            int[] colors = new int[]{
                    GREY,
                    GREY
            };
            CompoundButtonCompat.setButtonTintList(checkBox, new ColorStateList(states, colors));
        }
    }


    /**
     * Stored on each expand button so the shared click listener can find the node to toggle and
     * the label for its description.
     */
    public static class RowTag {
        public final WarningNode node;
        public final int labelResId;

        public RowTag(WarningNode node, int labelResId) {
            this.node = node;
            this.labelResId = labelResId;
        }
    }

    /**
     * Tree node parsed from the JSON; the top-level, second-level and leaf rows are built from it.
     */
    public static class WarningNode {


        public String typeId;
        /**
         * Null until the node's row is built; nodes that were pruned never get one.
         */
        public AppCompatCheckBox checkBox;
        public List<WarningNode> children = new ArrayList<>();
        /**
         * The rows that this node's arrow toggles: second-level containers for a top-level node,
         * and leaf rows for a second-level node.
         */
        public List<View> rowViews = new ArrayList<>();
        /**
         * Provider ids from the JSON, matched against the region group names.
         */
        public List<String> providers = new ArrayList<>();


        /**
         * Skips children without a box, so the result can be shorter than children.
         */
        public List<AppCompatCheckBox> getChildCheckBoxes() {
            List<AppCompatCheckBox> childCheckBoxes = new ArrayList<>();
            if (!children.isEmpty()) {
                for (WarningNode childWN : children) {
                    if (childWN.checkBox != null) {
                        childCheckBoxes.add(childWN.checkBox);
                    }
                }
            }
            return childCheckBoxes;
        }
    }

    /**
     * Scans only the third level of the tree, the only level that has leaf rows.
     */
    public void setForDuplicates(WarningNode wn, List<WarningNode> warningTypes, AppCompatCheckBox checkBox) {
        for (WarningNode level1 : warningTypes) {
            if (!level1.children.isEmpty()) {
                for (WarningNode level2 : level1.children) {
                    if (!level2.children.isEmpty()) {
                        for (WarningNode level3 : level2.children) {
                            if (level3.checkBox != checkBox && level3.typeId.equals(wn.typeId)) {
                                level3.checkBox.setChecked(checkBox.isChecked());
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * For example, tokens [a, b] give "a,b", or "'a','b'" with quotes. Order follows the Iterable,
     * which for a HashSet is unspecified.
     */
    public static String join(CharSequence delimiter, Iterable<String> tokens, boolean quotes) {

        StringBuilder sb = new StringBuilder();
        boolean firstTime = true;
        for (String token : tokens) {
            if (firstTime) {
                firstTime = false;
            } else {
                sb.append(delimiter);
            }
            if (quotes) {
                sb.append("'");
                sb.append(token);
                sb.append("'");
            } else {
                sb.append(token);
            }
        }
        return sb.toString();
    }

    /**
     * Takes every leaf of the unfiltered tree minus IGNORE; this is the same default initLayout
     * builds when no entry is saved, except that initLayout uses the region-filtered tree.
     */
    public static String getDefaultWarningFilter(Context context) {
        HashSet<String> allWarningTypes = getAllWarningTypes(context);
        if (allWarningTypes != null) {
            for (String skip : IGNORE) {
                allWarningTypes.remove(skip);
            }
        }
        return join(",", allWarningTypes, false);
    }
}
