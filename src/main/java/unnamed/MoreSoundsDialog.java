/*
 * Lists the products that can be sold and reports either the chosen one or a cancel to a callback.
 * setup must be called before the dialog is shown, because nothing here is kept in the arguments.
 * The callback field is cleared before each call, so only one of onSelected and cancel ever runs.
 */
package unnamed;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import de.syrero.unwetter.gm.R;

/**
 * The shop: lists the products not yet owned and hands the chosen one to the callback. Feature
 * products (locations, sounds), subscriptions and the rewarded temporary full version are listed
 * only when asked for.
 */
public class MoreSoundsDialog extends DialogFragment {
    /**
     * Plain fields filled by setup. They are lost when the fragment is recreated, and
     * onCreateDialog handles that case by closing.
     */
    public BillingHelper billing;
    public boolean showFeatures;
    public boolean offerTemporary;
    public boolean showSubscriptions;
    public MoreSoundsCallback callback;
    public int accentColor;
    public List<String> skus = new ArrayList<>();

    public void setup(BillingHelper billing, boolean showFeatures, boolean offerTemporary, MoreSoundsCallback callback, boolean showSubscriptions, int accentColor) {
        this.billing = billing;
        this.showFeatures = showFeatures;
        this.offerTemporary = offerTemporary;
        this.callback = callback;
        this.showSubscriptions = showSubscriptions;
        this.accentColor = accentColor;
    }

    /**
     * Promo products are always left out. "locations" and "more_sounds" need showFeatures, and
     * subscriptions need showSubscriptions. Anything FeatureGate reports as bought is dropped.
     * "temporary_full" is added last, and only when it is offered and "full" is not purchased.
     */
    public List<String> listSkus() {
        List<String> list = new ArrayList<>();
        List<String> subscriptions = Arrays.asList(billing.getSubscriptionSkus());
        List<String> promos = Arrays.asList(billing.getPromoSkus());
        for (String sku : billing.getAllSkus()) {
            boolean feature = sku.equals("locations") || sku.equals("more_sounds");
            if (promos.contains(sku) || (feature && !showFeatures) || (subscriptions.contains(sku) && !showSubscriptions)) {
                continue;
            }
            if (!FeatureGate.isBought(getContext(), sku)) {
                list.add(sku);
            }
        }
        if (offerTemporary && !FeatureGate.isPurchased(getContext(), "full")) {
            list.add("temporary_full");
        }
        return list;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Restored without setup: nothing to sell, close.
        if (billing == null) {
            // A Dialog must still be returned, so the fragment stops showing dialogs and dismisses
            // itself. The callback is null here, so onDismiss calls nothing.
            setShowsDialog(false);
            dismiss();
            return new Dialog(requireContext());
        }
        // Kept in a field so that the index of a tapped item maps back to the same list.
        skus = listSkus();
        CharSequence[] titles = new CharSequence[skus.size()];
        for (int i = 0; i < titles.length; i++) {
            String title = billing.getSkuDescriptionString(skus.get(i), false);
            // A product with no description is shown by its id.
            titles[i] = title != null ? title : skus.get(i);
        }
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.shop)
                .setItems(titles, (dialog, which) -> {
                    // The callback is cleared before the call, so the dismiss that follows the tap
                    // does not also report a cancel.
                    MoreSoundsCallback cb = callback;
                    callback = null;
                    if (cb != null) cb.onSelected(skus.get(which));
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // Reached with the callback still set after Cancel, back or a touch outside, all of which
        // count as a cancel.
        if (callback != null) {
            MoreSoundsCallback cb = callback;
            callback = null;
            cb.cancel();
        }
    }
}
