/*
 * Runs Play Billing for one activity. Subclasses supply the product lists, texts, icons and
 * license key; this class connects, restores owned products, runs one purchase at a time and
 * records the results. Every client callback is reposted to a main-thread Handler and checks
 * released first, so after release() nothing more is stored or reported. purchase() hands
 * pendingSku, pendingSuccess and pendingError on to onPurchasesUpdated, which takes and clears
 * them. Ownership is decided only in storePurchases after verify(), so callers read the
 * "iap_<sku>" flags rather than Play's raw response.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.widget.Toast;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import de.syrero.unwetter.gm.R;

/**
 * Play Billing for the shop: connects, queries owned products, runs a purchase and stores what is
 * owned as "iap_<sku>" (with "iap_purchase_time_<sku>") in the given preferences. Failures are
 * stored under "iap_error_<sku>"/"iap_errorv_<sku>" (purchase) and "iap_error_inventory3"
 * (connection), "iap_error_inventory" (product details) and "iap_error_inventory2" (purchase
 * query), shown to the user and handed to the ErrorListener. A purchase counts only with a
 * signature that verifies against getLicenseKey().
 */
public abstract class BillingHelper implements PurchasesUpdatedListener, ActivityResultHost.OnActivityResultListener {

    public interface ErrorListener {
        void onError(String message);
    }

    public final Activity context;
    public final SharedPreferences prefs;
    public final BillingClient client;
    /**
     * All billing callbacks are posted here, so the callbacks below read and write the fields on
     * the main thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * release sets this once and nothing in the class clears it. Every posted callback checks it
     * before doing anything.
     */
    public boolean released = false;
    /**
     * This and the next two fields describe the purchase in flight. Starting a second purchase
     * before the first is answered overwrites all three.
     */
    public String pendingSku;
    public Runnable pendingSuccess;
    public ErrorListener pendingError;

    public BillingHelper(Activity activity, SharedPreferences prefs) {
        this.context = activity;
        this.prefs = prefs;
        // enablePendingPurchases lets Play return pending purchases, which storePurchases skips
        // until their state is PURCHASED.
        client = BillingClient.newBuilder(activity).setListener(this).enablePendingPurchases().build();
    }

    public abstract String[] getAllSkus();

    public abstract String[] getBaseSkus();

    public abstract CharSequence getSkuDescription(String sku, boolean description);

    public abstract Drawable getSkuIcon(String sku);

    public abstract String getLicenseKey();

    public abstract String[] getConsumableSkus();

    public abstract String[] getPromoSkus();

    public abstract Drawable getSkuIconTinted(String sku, int tint);

    public abstract String getSkuDescriptionString(String sku, boolean description);

    public abstract Drawable getDefaultIcon();

    public abstract String[] getSubscriptionSkus();

    public boolean isReleased() {
        return released;
    }

    /**
     * Clearing the callbacks drops the references to the caller. After endConnection the client is
     * not used again, because every entry point returns early once released is set.
     */
    public void release() {
        released = true;
        pendingSuccess = null;
        pendingError = null;
        client.endConnection();
    }

    /**
     * Runs onConnected on the main thread once Play Billing is connected; a failed connection
     * goes to the error path instead.
     */
    public void startConnection(final Runnable onConnected, final ErrorListener onError) {
        if (released) {
            return;
        }
        // Even when the client is already ready, onConnected is posted rather than run, so it
        // never runs inside the caller's own call.
        if (client.isReady()) {
            handler.post(onConnected);
            return;
        }
        client.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                handler.post(() -> {
                    if (released) {
                        return;
                    }
                    if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        onConnected.run();
                    } else {
                        // A failed setup is stored without an sku, so no "iap_errorv_" code is
                        // written.
                        fail("iap_error_inventory3", null, result, onError);
                    }
                });
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    /**
     * Stores every owned, verified product and then runs onDone on the main thread.
     */
    public void queryPurchases(final Runnable onDone) {
        // In-app products are queried first and subscriptions inside that query's callback. onDone
        // runs once, after both, even when either query failed.
        queryPurchases(BillingClient.SkuType.INAPP, () -> queryPurchases(BillingClient.SkuType.SUBS, onDone));
    }

    void queryPurchases(String type, final Runnable onDone) {
        client.queryPurchasesAsync(type, (result, purchases) -> handler.post(() -> {
            if (released) {
                return;
            }
            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                storePurchases(purchases);
            } else {
                // A failed query keeps the flags that were already stored. A subscription failure
                // overwrites the in-app failure under the same key.
                prefs.edit().putString("iap_error_inventory2", describe(result)).apply();
            }
            onDone.run();
        }));
    }

    /**
     * Starts the Play purchase flow for sku; onSuccess runs once Play reports it bought and its
     * signature verifies, onError (or the shop's error message) otherwise.
     */
    public void purchase(final String sku, final Runnable onSuccess, final ErrorListener onError) {
        if (released) {
            return;
        }
        // The type comes from membership in getSubscriptionSkus; every other id is queried as a
        // one-time product.
        String type = Arrays.asList(getSubscriptionSkus()).contains(sku) ? BillingClient.SkuType.SUBS : BillingClient.SkuType.INAPP;
        SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(new ArrayList<>(Arrays.asList(sku))).setType(type).build();
        client.querySkuDetailsAsync(params, (result, details) -> handler.post(() -> {
            if (released) {
                return;
            }
            // An error code, null details or an empty list all fail. Each writes both the
            // product-details error and this sku's purchase error.
            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK || details == null || details.isEmpty()) {
                prefs.edit().putString("iap_error_inventory", describe(result)).apply();
                fail("iap_error_" + sku, sku, result, onError);
                return;
            }
            // The pending fields are set before launching, because onPurchasesUpdated reads them
            // once Play answers.
            pendingSku = sku;
            pendingSuccess = onSuccess;
            pendingError = onError;
            SkuDetails skuDetails = details.get(0);
            BillingResult launch = client.launchBillingFlow(context, BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build());
            if (launch.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                // Only pendingSku is cleared. An update with no pending sku reports nothing, so
                // the leftover callbacks are never run.
                pendingSku = null;
                fail("iap_error_" + sku, sku, launch, onError);
            }
        }));
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        handler.post(() -> {
            // The pending request is taken and cleared before the released check, so each request
            // is answered at most once and none stays held after release.
            String sku = pendingSku;
            Runnable onSuccess = pendingSuccess;
            ErrorListener onError = pendingError;
            pendingSku = null;
            pendingSuccess = null;
            pendingError = null;
            if (released) {
                return;
            }
            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                storePurchases(purchases);
                // Success is judged from the stored flag, not from Play's response. A purchase
                // whose signature fails verify stores nothing and is reported as an error that
                // carries an OK code.
                if (sku != null && prefs.getBoolean("iap_" + sku, false)) {
                    if (onSuccess != null) onSuccess.run();
                } else if (sku != null) {
                    fail("iap_error_" + sku, sku, result, onError);
                }
            } else if (sku != null && result.getResponseCode() != BillingClient.BillingResponseCode.USER_CANCELED) {
                fail("iap_error_" + sku, sku, result, onError);
            }
        });
    }

    void storePurchases(List<Purchase> purchases) {
        SharedPreferences.Editor editor = prefs.edit();
        for (Purchase purchase : purchases) {
            // Pending purchases and those whose signature does not verify are skipped. This class
            // only ever sets "iap_" flags and never clears them.
            if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED || !verify(purchase.getOriginalJson(), purchase.getSignature())) {
                continue;
            }
            // One purchase may cover several ids; each gets its flag and the purchase time in
            // milliseconds.
            for (String sku : purchase.getSkus()) {
                editor.putBoolean("iap_" + sku, true);
                editor.putLong("iap_purchase_time_" + sku, purchase.getPurchaseTime());
            }
            if (!purchase.isAcknowledged()) {
                // The acknowledgement's result is ignored, so a failed acknowledgement only shows
                // as the purchase still being unacknowledged on the next query.
                client.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build(), ack -> { });
            }
        }
        // All flags of one result list are written in a single apply.
        editor.apply();
    }

    /**
     * Checks Play's signature of the purchase data with the app's license key (base64 X.509 RSA).
     */
    boolean verify(String data, String signature) {
        try {
            // The key is decoded and parsed again on every call.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(getLicenseKey(), Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            verifier.update(data.getBytes("UTF-8"));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            return false;
        }
    }

    void fail(String key, String sku, BillingResult result, ErrorListener onError) {
        // Example: response code 6 with debug message "x" gives "6 x", which is stored under key
        // and shown in the toast.
        String message = describe(result);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, message);
        if (sku != null) {
            // For a product-specific failure the response code is kept alone as a string, for
            // example "6".
            editor.putString("iap_errorv_" + sku, String.valueOf(result.getResponseCode()));
        }
        editor.apply();
        Toast.makeText(context, context.getString(R.string.shop_error, message), Toast.LENGTH_LONG).show();
        if (onError != null) {
            onError.onError(message);
        }
    }

    static String describe(BillingResult result) {
        return result.getResponseCode() + " " + result.getDebugMessage();
    }

    /**
     * Play Billing returns no activity results; they pass on to the fragments.
     */
    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning false reports the result as not handled by this listener.
        return false;
    }
}
