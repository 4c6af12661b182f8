/*
 * Shows a wizard of steps stacked in one scroll view, where only the current step shows its body
 * and ok button and the others show just their header. createSteps runs once on first attach;
 * onCreateView wraps the activity in the theme, builds every step's views in order and opens the
 * first step not yet accepted. themedContext must exist before newText or any createViews call,
 * and a header click reopens a step only if all steps before it are accepted. Subclasses supply
 * colours, resources, preferences and the steps' onAccept and isAccepted logic.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import java.util.List;

/**
 * A wizard of steps shown one below the other: the current step shows its body and its "ok"
 * button, the others only their header. A step decides in onAccept whether and where to go on;
 * a check item starts from its stored preference.
 */
public abstract class WizardFragment extends Fragment {
    /**
     * Created only when null, so attaching again keeps the same steps and their state.
     */
    public List<Step> steps;
    public int currentStep = 0;
    public SharedPreferences prefs;
    /**
     * Set in onCreateView; every view built by newText, steps and items uses it.
     */
    public Context themedContext;

    public abstract List<Step> createSteps();

    public abstract void initializeSdk();

    public abstract int getErrorColor();

    public abstract int getSuccessColor();

    /** A colour resource id. */
    public abstract int getAccentColor();

    public abstract int getDefaultTextColor();

    public abstract int getHighlightColor();

    public abstract int getThemeRes();

    /** A colour resource id. */
    public abstract int getTintColor();

    public abstract int getPrimaryTextColor();

    public abstract int getIconRes();

    public abstract boolean needsPrivacyAcceptance();

    public abstract SharedPreferences getPreferences();

    public abstract int getTitleRes();

    public abstract void clearPrivacyKeys(SharedPreferences.Editor editor);

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The subclass's preferences are read here, before any CheckItem reads its stored state.
        prefs = getPreferences();
        if (steps == null) {
            steps = createSteps();
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The theme wrapper is created first because everything built below depends on it.
        themedContext = new ContextThemeWrapper(getActivity(), getThemeRes());
        getActivity().setTitle(getTitleRes());
        initializeSdk();

        LinearLayout list = new LinearLayout(themedContext);
        list.setOrientation(LinearLayout.VERTICAL);
        int padding = dp(16);
        list.setPadding(padding, padding, padding, padding);

        ImageView icon = new ImageView(themedContext);
        icon.setImageResource(getIconRes());
        list.addView(icon, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Each step adds its header, body and ok button to the list in that order.
        for (Step step : steps) {
            step.createViews(list);
        }

        // Start at the first step not yet accepted; a wizard accepted before shows its first step.
        int first = 0;
        for (int i = 0; i < steps.size(); i++) {
            if (!steps.get(i).isAccepted()) {
                first = i;
                break;
            }
        }
        // showStep also collapses all other steps and sets their header colours.
        showStep(first);

        // The list is wrapped so long bodies can scroll.
        ScrollView scroll = new ScrollView(themedContext);
        scroll.addView(list);
        return scroll;
    }

    public int dp(int value) {
        // dp 16 at density 2.625 gives 42 pixels.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    public boolean allStepsAccepted() {
        for (Step step : steps) {
            if (!step.isAccepted()) {
                return false;
            }
        }
        return true;
    }

    public void showStep(int index) {
        // Any index is accepted here, so commitStep checks bounds before using it.
        currentStep = index;
        for (int i = 0; i < steps.size(); i++) {
            steps.get(i).setExpanded(i == index);
        }
    }

    /** Marks the current step done in its header. */
    public void commitStep() {
        // An index outside the list does nothing.
        if (currentStep >= 0 && currentStep < steps.size()) {
            steps.get(currentStep).titleView.setTextColor(getSuccessColor());
        }
    }

    public TextView newText(int res, CharSequence text, boolean bold) {
        TextView view = new TextView(themedContext);
        // A resource id of 0 means the given text is used instead.
        if (res != 0) {
            view.setText(res);
        } else {
            view.setText(text);
        }
        view.setTextColor(getDefaultTextColor());
        if (bold) {
            view.setTypeface(Typeface.DEFAULT_BOLD);
        }
        view.setPadding(0, dp(4), 0, dp(4));
        return view;
    }

    /**
     * A wizard step whose header, body and ok button are built by createViews; the view fields
     * stay null until then.
     */
    public abstract class Step {
        public final int iconRes;
        public final int titleRes;
        public final int okTextRes;
        public View headerView;
        public TextView titleView;
        public LinearLayout bodyView;
        public View footerView;
        public Button okButton;

        public Step(int iconRes, int titleRes, int okTextRes) {
            this.iconRes = iconRes;
            this.titleRes = titleRes;
            this.okTextRes = okTextRes;
        }

        public abstract void onAccept(boolean animate);

        public abstract boolean isAccepted();

        public abstract void createBody(LinearLayout body);

        void createViews(LinearLayout parent) {
            LinearLayout header = new LinearLayout(themedContext);
            header.setGravity(Gravity.CENTER_VERTICAL);
            header.setPadding(0, dp(12), 0, dp(4));
            ImageView icon = new ImageView(themedContext);
            icon.setImageResource(iconRes);
            header.addView(icon);
            titleView = newText(titleRes, null, true);
            titleView.setPadding(dp(12), 0, 0, 0);
            header.addView(titleView);
            header.setOnClickListener(v -> {
                // Only steps up to the first unaccepted one can be opened again.
                int index = steps.indexOf(Step.this);
                for (int i = 0; i < index; i++) {
                    // A step with any unaccepted step before it stays closed on click.
                    if (!steps.get(i).isAccepted()) return;
                }
                showStep(index);
            });
            headerView = header;
            parent.addView(header);

            bodyView = new LinearLayout(themedContext);
            bodyView.setOrientation(LinearLayout.VERTICAL);
            createBody(bodyView);
            parent.addView(bodyView);

            okButton = new Button(themedContext);
            okButton.setText(okTextRes);
            okButton.setTextColor(getActivity().getColor(getAccentColor()));
            // A click on ok calls onAccept with animation.
            okButton.setOnClickListener(v -> onAccept(true));
            footerView = okButton;
            parent.addView(okButton);
        }

        void setExpanded(boolean expanded) {
            // Called before createViews this does nothing, since no views exist yet.
            if (titleView == null) return;
            // Expanded wins over accepted: the open step shows the highlight colour, other
            // accepted steps the success colour, the rest the default.
            titleView.setTextColor(expanded ? getHighlightColor() : isAccepted() ? getSuccessColor() : getDefaultTextColor());
            bodyView.setVisibility(expanded ? View.VISIBLE : View.GONE);
            // The ok button changes only while the header is visible, so a hidden header leaves
            // its button as it is.
            if (headerView.getVisibility() == View.VISIBLE) {
                footerView.setVisibility(expanded ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * A step whose body lists its items; since isAccepted always returns false, the wizard stops
     * on it and headers after it cannot be opened by click.
     */
    public class ListStep extends Step {
        public final List<Item> items;

        public ListStep(int iconRes, int titleRes, int okTextRes, List<Item> items) {
            super(iconRes, titleRes, okTextRes);
            this.items = items;
        }

        @Override
        public void onAccept(boolean animate) {
        }

        @Override
        public boolean isAccepted() {
            return false;
        }

        @Override
        public void createBody(LinearLayout body) {
            for (Item item : items) {
                item.createViews(body);
            }
        }
    }

    /**
     * A step showing a description above two images side by side.
     */
    public class ImageStep extends Step {
        public final int descriptionRes;
        public final int image1Res;
        public final int image2Res;

        public ImageStep(int iconRes, int titleRes, int okTextRes, int descriptionRes, int image1Res, int image2Res) {
            super(iconRes, titleRes, okTextRes);
            this.descriptionRes = descriptionRes;
            this.image1Res = image1Res;
            this.image2Res = image2Res;
        }

        @Override
        public void onAccept(boolean animate) {
        }

        @Override
        public boolean isAccepted() {
            return false;
        }

        @Override
        public void createBody(LinearLayout body) {
            body.addView(newText(descriptionRes, null, false));
            LinearLayout images = new LinearLayout(themedContext);
            images.setGravity(Gravity.CENTER_HORIZONTAL);
            // Both images get the same 8 dp padding, in the given order.
            for (int res : new int[]{image1Res, image2Res}) {
                ImageView image = new ImageView(themedContext);
                image.setImageResource(res);
                image.setPadding(dp(8), dp(8), dp(8), dp(8));
                images.addView(image);
            }
            body.addView(images);
        }
    }

    /**
     * A title and text pair inside a step body; a title of 0 is hidden.
     */
    public class Item {
        public final int titleRes;
        public final int textRes;
        public View titleView;
        public TextView textView;

        public Item(int titleRes, int textRes) {
            this.titleRes = titleRes;
            this.textRes = textRes;
        }

        void createViews(LinearLayout parent) {
            titleView = newText(titleRes, null, true);
            // The title view is still added when hidden, so the item keeps its fixed view order.
            titleView.setVisibility(titleRes == 0 ? View.GONE : View.VISIBLE);
            parent.addView(titleView);
            textView = newText(textRes, null, false);
            parent.addView(textView);
        }
    }

    /**
     * A checkbox item whose first state comes from the stored boolean under key, with
     * defaultChecked when none is stored.
     */
    public class CheckItem extends Item {
        public final int summaryRes;
        public final String key;
        public final boolean defaultChecked;
        public CompoundButton checkBox;
        public TextView labelView;
        public TextView summaryView;

        public CheckItem(int titleRes, int textRes, int summaryRes, String key, boolean defaultChecked) {
            super(titleRes, textRes);
            this.summaryRes = summaryRes;
            this.key = key;
            this.defaultChecked = defaultChecked;
        }

        @Override
        void createViews(LinearLayout parent) {
            // The title row holds the box, so hiding the title hides the choice.
            LinearLayout row = new LinearLayout(themedContext);
            row.setGravity(Gravity.CENTER_VERTICAL);
            checkBox = new CheckBox(themedContext);
            // Only the first state is read here; nothing in this class writes the choice back to
            // preferences.
            checkBox.setChecked(prefs.getBoolean(key, defaultChecked));
            row.addView(checkBox);
            labelView = newText(titleRes, null, true);
            labelView.setTextColor(getPrimaryTextColor());
            labelView.setOnClickListener(v -> {
                // The label toggles the box only while it is enabled, so a disabled choice cannot
                // change through its text.
                if (checkBox.isEnabled()) checkBox.toggle();
            });
            row.addView(labelView);
            // titleView points at the whole row, so code that hides the title hides the box too.
            titleView = row;
            parent.addView(row);
            textView = newText(textRes, null, false);
            parent.addView(textView);
            summaryView = newText(summaryRes, null, false);
            summaryView.setTextColor(getPrimaryTextColor());
            // With summaryRes 0 the summary is added but hidden.
            summaryView.setVisibility(summaryRes == 0 ? View.GONE : View.VISIBLE);
            parent.addView(summaryView);
        }
    }

    /**
     * An item with a title, an optional plain text and a button whose click goes to onClick, which
     * does nothing unless overridden.
     */
    public class ButtonItem extends Item {
        public final String text;
        public final int buttonTextRes;
        public View buttonView;

        public ButtonItem(int titleRes, String text, int buttonTextRes) {
            super(titleRes, 0);
            this.text = text;
            this.buttonTextRes = buttonTextRes;
        }

        public void onClick() {
        }

        @Override
        void createViews(LinearLayout parent) {
            titleView = newText(titleRes, null, true);
            titleView.setVisibility(titleRes == 0 ? View.GONE : View.VISIBLE);
            parent.addView(titleView);
            // Resource 0 makes newText use the string; a null string is hidden.
            textView = newText(0, text, false);
            textView.setVisibility(text == null ? View.GONE : View.VISIBLE);
            parent.addView(textView);
            Button button = new Button(themedContext);
            button.setText(buttonTextRes);
            // getTintColor is a colour resource id and is resolved through the activity.
            button.setTextColor(getActivity().getColor(getTintColor()));
            button.setOnClickListener(v -> onClick());
            buttonView = button;
            parent.addView(button);
        }
    }
}
