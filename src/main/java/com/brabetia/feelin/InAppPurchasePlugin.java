/*
 * Bridges Google Play Billing for one-time products to the web layer as a Capacitor plugin.
 * getProducts queries product details and caches them, purchaseProduct launches a billing flow
 * from a cached detail, and restorePurchases lists owned purchases. Each billing operation is
 * wrapped as a BillingTask and passed to whenReady, which runs it at once or queues it until a
 * single shared connection attempt finishes. A purchase's outcome arrives later in
 * onPurchasesUpdated, so the pending call is saved with the bridge and its id, product and start
 * time are kept in fields that takePurchaseCall clears together. State shared across the billing,
 * UI and plugin-call threads is guarded by the plugin instance's monitor.
 */
package com.brabetia.feelin;

import android.app.Activity;
import android.os.SystemClock;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.UnfetchedProduct;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@CapacitorPlugin(name = "InAppPurchase")
public class InAppPurchasePlugin extends Plugin implements PurchasesUpdatedListener {

    private static final String TAG = "InAppPurchasePlugin";
    /**
     * Error code attached to the rejections from getProducts and purchaseProduct when
     * billingEnabled returns false.
     */
    private static final String BILLING_DISABLED = "BILLING_DISABLED";
    // A saved purchase call older than this is treated as stale and rejected
    // when a new purchase starts.
    private static final long STALE_PURCHASE_CALL_MS = 10 * 60 * 1000L;

    /**
     * Built lazily by client() and set to null in handleOnDestroy, so a client() call after
     * destroy builds a new one.
     */
    private BillingClient billingClient;

    // Connection state is mutated on the billing service's binder thread and read
    // on plugin-call threads, so all access goes through this instance's monitor.
    private boolean connectedOnce = false;
    /**
     * True only while one startConnection call is outstanding, so concurrent whenReady calls start
     * at most one connection and queue behind it.
     */
    private boolean connecting = false;
    /**
     * Tasks waiting for the outstanding connection attempt; drained and cleared in a single step
     * by the setup callback.
     */
    private final List<BillingTask> pendingTasks = new ArrayList<>();

    // Product details fetched via getProducts, reused when launching the
    // billing flow.
    private final Map<String, ProductDetails> productDetailsById = new HashMap<>();

    // Callback id of the in-flight purchase. Only one flow runs at a time.
    private String purchaseCallbackId = null;
    /**
     * Product id of the in-flight purchase. onPurchasesUpdated uses it to pick which returned
     * purchase resolves the call, and it is cleared together with purchaseCallbackId.
     */
    private String purchaseProductId = null;
    /**
     * SystemClock.elapsedRealtime value in milliseconds taken when the saved call was stored; it
     * is only read while purchaseCallbackId is non-null and is not reset when that is cleared.
     */
    private long purchaseStartedAt = 0;

    /**
     * Gate checked first by getProducts, purchaseProduct and restorePurchases. As written it
     * returns false, so the first two reject with BILLING_DISABLED and restorePurchases resolves
     * an empty list without touching the billing client.
     */
    private boolean billingEnabled() {
        return false;
    }

    /**
     * Synchronized so threads racing on first use share one client. The listener is this plugin,
     * so flow results land in onPurchasesUpdated; pending one-time purchases and the library's
     * automatic service reconnection are enabled on the builder.
     */
    private synchronized BillingClient client() {
        if (billingClient == null) {
            billingClient = BillingClient.newBuilder(getContext())
                    .setListener(this)
                    .enablePendingPurchases(
                            PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                    .enableAutoServiceReconnection()
                    .build();
        }
        return billingClient;
    }

    /**
     * Deferred billing work. whenReady calls onReady once the client may be used, or onError with
     * the setup result when the connection attempt it waited on fails.
     */
    private interface BillingTask {
        void onReady();
        void onError(@NonNull BillingResult result);
    }

    /**
     * Runs the task once the billing client is ready, connecting first if needed.
     */
    private void whenReady(BillingTask task) {
        BillingClient client = client();
        boolean runNow = false;
        boolean startConnection = false;
        // The decision is made under the lock, but the task and startConnection run after the lock
        // is released, so callbacks never run while this monitor is held.
        synchronized (this) {
            // Once a setup has succeeded, connectedOnce stays true until handleOnDestroy, so later
            // tasks run directly without waiting on isReady.
            if (connectedOnce || client.isReady()) {
                runNow = true;
            } else {
                pendingTasks.add(task);
                // Only the caller that flips connecting starts the connection; later callers just
                // queue and are drained by the same setup callback.
                if (!connecting) {
                    connecting = true;
                    startConnection = true;
                }
            }
        }
        if (runNow) {
            task.onReady();
            return;
        }
        if (!startConnection) {
            return;
        }
        client.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult result) {
                boolean ok = result.getResponseCode() == BillingResponseCode.OK;
                List<BillingTask> tasksToRun;
                // Snapshot and clear the queue under the lock. A task queued after this point
                // finds connecting false and starts a fresh attempt instead of waiting on one that
                // has already finished.
                synchronized (InAppPurchasePlugin.this) {
                    connecting = false;
                    if (ok) {
                        connectedOnce = true;
                    }
                    tasksToRun = new ArrayList<>(pendingTasks);
                    pendingTasks.clear();
                }
                if (ok) {
                    Log.d(TAG, "Google Play Billing connected");
                } else {
                    Log.w(TAG, "Google Play Billing setup failed: " + describe(result));
                }
                // Tasks run on the setup callback's thread, outside the lock; on failure each one
                // receives the same setup result.
                for (BillingTask t : tasksToRun) {
                    if (ok) {
                        t.onReady();
                    } else {
                        t.onError(result);
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.d(TAG, "Google Play Billing disconnected");
            }
        });
    }

    @PluginMethod
    public void getProducts(PluginCall call) {
        if (!billingEnabled()) {
            call.reject("Google Play billing is not enabled in this build", BILLING_DISABLED);
            return;
        }
        // productIds must be a JS array; each element becomes one INAPP product in a single query.
        JSArray ids = call.getArray("productIds");
        if (ids == null) {
            call.reject("Missing productIds");
            return;
        }

        List<QueryProductDetailsParams.Product> products = new ArrayList<>();
        // Any element that ids.getString can't read aborts the whole request with a single
        // rejection.
        try {
            for (int i = 0; i < ids.length(); i++) {
                products.add(
                        QueryProductDetailsParams.Product.newBuilder()
                                .setProductId(ids.getString(i))
                                .setProductType(BillingClient.ProductType.INAPP)
                                .build());
            }
        } catch (Exception e) {
            call.reject("Invalid productIds format");
            return;
        }
        // An empty array is rejected the same way as a missing one, so the query always holds at
        // least one product.
        if (products.isEmpty()) {
            call.reject("Missing productIds");
            return;
        }

        QueryProductDetailsParams params =
                QueryProductDetailsParams.newBuilder().setProductList(products).build();

        whenReady(
                new BillingTask() {
                    @Override
                    public void onReady() {
                        client()
                                .queryProductDetailsAsync(
                                        params,
                                        (billingResult, result) -> {
                                            // Any non-OK result rejects the call with the mapped
                                            // code name, and no products are cached.
                                            if (billingResult.getResponseCode()
                                                    != BillingResponseCode.OK) {
                                                call.reject(
                                                        "Failed to fetch products: "
                                                                + describe(billingResult),
                                                        codeName(billingResult));
                                                return;
                                            }
                                            JSArray productsArray = new JSArray();
                                            JSArray missingArray = new JSArray();

                                            // Products without a one-time offer are reported with
                                            // reason NO_OFFER and are not cached, so
                                            // purchaseProduct answers Product not found for them.
                                            for (ProductDetails details :
                                                    result.getProductDetailsList()) {
                                                ProductDetails.OneTimePurchaseOfferDetails offer =
                                                        details.getOneTimePurchaseOfferDetails();
                                                if (offer == null) {
                                                    JSObject missing = new JSObject();
                                                    missing.put("productId", details.getProductId());
                                                    missing.put("reason", "NO_OFFER");
                                                    missingArray.put(missing);
                                                    continue;
                                                }
                                                // The cache is written on the billing callback
                                                // thread and read in purchaseProduct, hence the
                                                // lock; a repeated id replaces the earlier details.
                                                synchronized (InAppPurchasePlugin.this) {
                                                    productDetailsById.put(
                                                            details.getProductId(), details);
                                                }
                                                JSObject product = new JSObject();
                                                product.put("productId", details.getProductId());
                                                product.put(
                                                        "localizedTitle", details.getTitle());
                                                product.put(
                                                        "localizedDescription",
                                                        details.getDescription());
                                                product.put(
                                                        "price", offer.getFormattedPrice());
                                                // The price in millionths of the currency unit, as
                                                // the billing library reports it; for example 1.99
                                                // is 1990000.
                                                product.put(
                                                        "priceAmountMicros",
                                                        offer.getPriceAmountMicros());
                                                product.put(
                                                        "currencyCode",
                                                        offer.getPriceCurrencyCode());
                                                productsArray.put(product);
                                            }
                                            // Ids the store couldn't return carry a statusCode
                                            // instead of a reason, so callers can tell the two
                                            // kinds of entry apart by which field is present.
                                            for (UnfetchedProduct unfetched :
                                                    result.getUnfetchedProductList()) {
                                                JSObject missing = new JSObject();
                                                missing.put("productId", unfetched.getProductId());
                                                missing.put(
                                                        "statusCode", unfetched.getStatusCode());
                                                missingArray.put(missing);
                                            }
                                            JSObject ret = new JSObject();
                                            ret.put("products", productsArray);
                                            ret.put("unfetchedProducts", missingArray);
                                            call.resolve(ret);
                                        });
                    }

                    @Override
                    public void onError(@NonNull BillingResult result) {
                        call.reject(
                                "Google Play Billing unavailable: " + describe(result),
                                codeName(result));
                    }
                });
    }

    @PluginMethod
    public void purchaseProduct(final PluginCall call) {
        if (!billingEnabled()) {
            call.reject("Google Play billing is not enabled in this build", BILLING_DISABLED);
            return;
        }
        String productId = call.getString("productId");
        String orderId = call.getString("orderId");
        if (productId == null) {
            call.reject("Missing productId");
            return;
        }
        if (orderId == null) {
            call.reject("Missing orderId");
            return;
        }

        PluginCall staleCall = null;
        synchronized (this) {
            // A purchase started less than 600,000 ms ago blocks the new one. Example: started at
            // 1,000,000 and now 1,400,000 gives 400,000, which is rejected; at 1,700,000 the gap
            // is 700,000 and the old call is treated as stale.
            if (purchaseCallbackId != null
                    && SystemClock.elapsedRealtime() - purchaseStartedAt < STALE_PURCHASE_CALL_MS) {
                call.reject("Purchase not finished");
                return;
            }
            // Stale saved call: detach it under the lock, then reject it with TIMEOUT and release
            // it outside the lock.
            if (purchaseCallbackId != null) {
                staleCall = bridge.getSavedCall(purchaseCallbackId);
                purchaseCallbackId = null;
                purchaseProductId = null;
            }
        }
        if (staleCall != null) {
            staleCall.reject("Purchase timed out", "TIMEOUT");
            bridge.releaseCall(staleCall);
        }

        ProductDetails details;
        synchronized (this) {
            details = productDetailsById.get(productId);
        }
        // Details come only from an earlier successful getProducts; nothing is fetched here.
        if (details == null) {
            call.reject("Product not found");
            return;
        }

        Activity activity = getActivity();
        if (activity == null) {
            call.reject("Activity not available");
            return;
        }

        // A flow for exactly one product, built before connecting so a missing product or activity
        // fails without touching billing.
        final BillingFlowParams flowParams =
                BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(
                                List.of(
                                        BillingFlowParams.ProductDetailsParams.newBuilder()
                                                .setProductDetails(details)
                                                .build()))
                        .setObfuscatedAccountId(orderId)
                        .build();

        whenReady(
                new BillingTask() {
                    @Override
                    public void onReady() {
                        // launchBillingFlow expects the main thread.
                        activity.runOnUiThread(
                                () -> {
                                    // Checked again on the UI thread, because another purchase may
                                    // have claimed the slot between the first check and this
                                    // runnable.
                                    synchronized (InAppPurchasePlugin.this) {
                                        if (purchaseCallbackId != null) {
                                            call.reject("Purchase not finished");
                                            return;
                                        }
                                        // saveCall keeps the call alive after this method returns
                                        // so onPurchasesUpdated can settle it; each path that
                                        // later takes it also releases it.
                                        bridge.saveCall(call);
                                        purchaseCallbackId = call.getCallbackId();
                                        purchaseProductId = productId;
                                        purchaseStartedAt = SystemClock.elapsedRealtime();
                                    }
                                    // Launched outside the lock. On a non-OK launch result the
                                    // saved call is taken back and rejected here; takePurchaseCall
                                    // returns null if another path already took it.
                                    BillingResult result =
                                            client().launchBillingFlow(activity, flowParams);
                                    if (result.getResponseCode() != BillingResponseCode.OK) {
                                        PluginCall pending = takePurchaseCall();
                                        if (pending != null) {
                                            pending.reject(
                                                    "Failed to launch billing flow: "
                                                            + describe(result),
                                                    codeName(result));
                                            bridge.releaseCall(pending);
                                        }
                                    }
                                });
                    }

                    @Override
                    public void onError(@NonNull BillingResult result) {
                        // The connection failed before any call was saved, so the plugin call is
                        // rejected directly.
                        call.reject(
                                "Google Play Billing unavailable: " + describe(result),
                                codeName(result));
                    }
                });
    }

    @PluginMethod
    public void restorePurchases(final PluginCall call) {
        // With billing off, the call still resolves, with an empty purchases array instead of a
        // rejection.
        if (!billingEnabled()) {
            JSObject empty = new JSObject();
            empty.put("purchases", new JSArray());
            call.resolve(empty);
            return;
        }
        // Every owned INAPP purchase returned is mapped with toJS, in the order the store gives
        // them.
        queryOwnedPurchases(
                new OwnedPurchasesCallback() {
                    @Override
                    public void onResult(List<Purchase> purchases) {
                        JSArray out = new JSArray();
                        for (Purchase p : purchases) {
                            out.put(toJS(p));
                        }
                        JSObject ret = new JSObject();
                        ret.put("purchases", out);
                        call.resolve(ret);
                    }

                    @Override
                    public void onError(@NonNull BillingResult result) {
                        call.reject(
                                "Failed to query purchases: " + describe(result),
                                codeName(result));
                    }
                });
    }

    private interface OwnedPurchasesCallback {
        void onResult(List<Purchase> purchases);

        void onError(@NonNull BillingResult result);
    }

    /**
     * Queries owned INAPP purchases once the client is ready and hands the list or the failing
     * result to the callback; shared by restorePurchases and the ITEM_ALREADY_OWNED branch of
     * onPurchasesUpdated.
     */
    private void queryOwnedPurchases(OwnedPurchasesCallback callback) {
        whenReady(
                new BillingTask() {
                    @Override
                    public void onReady() {
                        QueryPurchasesParams params =
                                QueryPurchasesParams.newBuilder()
                                        .setProductType(BillingClient.ProductType.INAPP)
                                        .build();
                        client()
                                .queryPurchasesAsync(
                                        params,
                                        (result, purchases) -> {
                                            if (result.getResponseCode()
                                                    == BillingResponseCode.OK) {
                                                callback.onResult(purchases);
                                            } else {
                                                callback.onError(result);
                                            }
                                        });
                    }

                    @Override
                    public void onError(@NonNull BillingResult result) {
                        callback.onError(result);
                    }
                });
    }

    /**
     * Detaches the in-flight call under the lock so that only one of the competing paths settles
     * it; any later caller gets null.
     */
    private synchronized PluginCall takePurchaseCall() {
        if (purchaseCallbackId == null) {
            return null;
        }
        PluginCall c = bridge.getSavedCall(purchaseCallbackId);
        purchaseCallbackId = null;
        purchaseProductId = null;
        return c;
    }

    @Override
    public void onPurchasesUpdated(
            @NonNull BillingResult result, @Nullable List<Purchase> purchases) {
        // Every branch below settles the saved purchase call if one is still held and releases it
        // from the bridge.
        int code = result.getResponseCode();
        Log.d(TAG, "onPurchasesUpdated: " + code);

        // An OK code with a null or empty list is not handled here; it falls through to the final
        // branch and is reported as a failure carrying code OK.
        if (code == BillingResponseCode.OK && purchases != null && !purchases.isEmpty()) {
            // Snapshot taken under the lock, because takePurchaseCall may clear the field on
            // another thread.
            String wantedId;
            synchronized (this) {
                wantedId = purchaseProductId;
            }
            JSObject matched = null;
            for (Purchase purchase : purchases) {
                JSObject js = toJS(purchase);
                // Every purchase goes to the purchaseUpdated listener
                notifyListeners("purchaseUpdated", js, true);
                // Resolves with the last purchase that lists wantedId, or the first one when none
                // does or nothing is in flight. For [A, B] with wantedId B, matched becomes A and
                // then B.
                if (matched == null || (wantedId != null && purchase.getProducts().contains(wantedId))) {
                    matched = js;
                }
            }
            // When no call is pending, for example for a purchase finished outside
            // purchaseProduct, only the listeners above see the result.
            PluginCall pending = takePurchaseCall();
            if (pending != null) {
                pending.resolve(matched);
                bridge.releaseCall(pending);
            }
        } else if (code == BillingResponseCode.USER_CANCELED) {
            // Listeners get an empty object; only the pending call carries the USER_CANCELED code.
            notifyListeners("purchaseCancelled", new JSObject());
            PluginCall pending = takePurchaseCall();
            if (pending != null) {
                pending.reject("Purchase was canceled by user", "USER_CANCELED");
                bridge.releaseCall(pending);
            }
        } else if (code == BillingResponseCode.ITEM_ALREADY_OWNED) {
            // Re-query so the owned purchase shows up in the purchaseUpdated listener.
            PluginCall pending = takePurchaseCall();
            // The pending call was taken before this asynchronous query and is rejected at once;
            // the query only feeds purchaseUpdated listeners and never resolves the call.
            queryOwnedPurchases(
                    new OwnedPurchasesCallback() {
                        @Override
                        public void onResult(List<Purchase> purchases) {
                            for (Purchase purchase : purchases) {
                                notifyListeners("purchaseUpdated", toJS(purchase), true);
                            }
                        }

                        @Override
                        public void onError(@NonNull BillingResult result) {
                            Log.w(TAG, "Owned purchase lookup failed: " + describe(result));
                        }
                    });
            if (pending != null) {
                pending.reject(
                        "An earlier purchase of this item is still being processed",
                        "ITEM_ALREADY_OWNED");
                bridge.releaseCall(pending);
            }
        } else {
            // Every other code, including an OK with no purchases, is broadcast as purchaseError
            // with the numeric code and the debug message before the pending call is rejected.
            Log.e(TAG, "Purchase failed: " + describe(result));
            JSObject errorData = new JSObject();
            errorData.put("code", code);
            errorData.put("message", result.getDebugMessage());
            notifyListeners("purchaseError", errorData);
            PluginCall pending = takePurchaseCall();
            if (pending != null) {
                pending.reject("Purchase failed: " + describe(result), codeName(result));
                bridge.releaseCall(pending);
            }
        }
    }

    /**
     * Maps a Purchase to the JS shape shared by purchaseProduct results, restorePurchases and
     * purchaseUpdated events; any state other than purchased or pending becomes unspecified.
     */
    private static JSObject toJS(Purchase purchase) {
        JSObject out = new JSObject();
        switch (purchase.getPurchaseState()) {
            case Purchase.PurchaseState.PURCHASED:
                out.put("status", "purchased");
                break;
            case Purchase.PurchaseState.PENDING:
                out.put("status", "pending");
                break;
            default:
                out.put("status", "unspecified");
        }
        out.put("purchaseToken", purchase.getPurchaseToken());
        List<String> products = purchase.getProducts();
        // productId is the first listed product, or an empty string when the list is empty;
        // productIds carries all of them.
        out.put("productId", products.isEmpty() ? "" : products.get(0));
        out.put("productIds", new JSArray(products));
        String obfuscated =
                purchase.getAccountIdentifiers() != null
                        ? purchase.getAccountIdentifiers().getObfuscatedAccountId()
                        : null;
        out.put("orderId", obfuscated != null ? obfuscated : "");
        String orderId = purchase.getOrderId();
        out.put("transactionId", orderId != null ? orderId : "");
        out.put("purchaseTime", purchase.getPurchaseTime());
        out.put("quantity", purchase.getQuantity());
        out.put("acknowledged", purchase.isAcknowledged());
        // The raw purchase JSON from the store, passed through unchanged as the receipt.
        out.put("receipt", purchase.getOriginalJson());
        return out;
    }

    /**
     * Code name plus the debug message in parentheses when there is one; for example "ERROR
     * (message)", or just "NETWORK_ERROR" when the message is null or empty.
     */
    private static String describe(@NonNull BillingResult result) {
        String debug = result.getDebugMessage();
        return codeName(result) + (debug != null && !debug.isEmpty() ? " (" + debug + ")" : "");
    }

    /**
     * Readable name for a billing response code, also used as the rejection code; a code not
     * listed here, such as -3, becomes "BILLING_-3".
     */
    private static String codeName(@NonNull BillingResult result) {
        switch (result.getResponseCode()) {
            case BillingResponseCode.OK:
                return "OK";
            case BillingResponseCode.USER_CANCELED:
                return "USER_CANCELED";
            case BillingResponseCode.SERVICE_UNAVAILABLE:
                return "SERVICE_UNAVAILABLE";
            case BillingResponseCode.BILLING_UNAVAILABLE:
                return "BILLING_UNAVAILABLE";
            case BillingResponseCode.ITEM_UNAVAILABLE:
                return "ITEM_UNAVAILABLE";
            case BillingResponseCode.DEVELOPER_ERROR:
                return "DEVELOPER_ERROR";
            case BillingResponseCode.ERROR:
                return "ERROR";
            case BillingResponseCode.ITEM_ALREADY_OWNED:
                return "ITEM_ALREADY_OWNED";
            case BillingResponseCode.ITEM_NOT_OWNED:
                return "ITEM_NOT_OWNED";
            case BillingResponseCode.NETWORK_ERROR:
                return "NETWORK_ERROR";
            case BillingResponseCode.FEATURE_NOT_SUPPORTED:
                return "FEATURE_NOT_SUPPORTED";
            case BillingResponseCode.SERVICE_DISCONNECTED:
                return "SERVICE_DISCONNECTED";
            default:
                return "BILLING_" + result.getResponseCode();
        }
    }

    /**
     * Drops the client and resets both connection flags under the lock, then ends the connection
     * outside it; a later whenReady would build a new client and connect again.
     */
    @Override
    protected void handleOnDestroy() {
        BillingClient client;
        synchronized (this) {
            client = billingClient;
            billingClient = null;
            connectedOnce = false;
            connecting = false;
        }
        if (client != null) {
            client.endConnection();
        }
        super.handleOnDestroy();
    }
}
