/*
 * Checks, through the JS bridge, that the InAppPurchase plugin answers its billing calls without a
 * store. Product lookup and purchase reject with code BILLING_DISABLED, while restore resolves
 * with an empty purchase list. Each test starts a fresh MainActivity in start and closes it in
 * stop, so no bridge state carries from one test to the next.
 */
package com.brabetia.feelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.getcapacitor.Bridge;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Billing is off in this build: nothing reaches Google Play. */
@RunWith(RobolectricTestRunner.class)
public class InAppPurchasePluginTest {
    private ActivityController<MainActivity> app;
    private Bridge bridge;

    @Before
    public void start() {
        app = JsBridge.startApp();
        bridge = app.get().getBridge();
    }

    @After
    public void stop() {
        app.close();
    }

    @Test
    public void getProductsRejectsBillingDisabled() throws Exception {
        JSONObject answer = JsBridge.call(bridge, "InAppPurchase", "getProducts",
                new JSONObject().put("productIds", new org.json.JSONArray().put("coins_100")));
        // A rejection comes back as success false, with its code under error, in the object
        // JsBridge.call takes from Capacitor.fromNative.
        assertFalse(answer.getBoolean("success"));
        assertEquals("BILLING_DISABLED", answer.getJSONObject("error").getString("code"));
    }

    @Test
    public void purchaseProductRejectsBillingDisabled() throws Exception {
        JSONObject answer = JsBridge.call(bridge, "InAppPurchase", "purchaseProduct",
                new JSONObject().put("productId", "coins_100"));
        assertFalse(answer.getBoolean("success"));
        assertEquals("BILLING_DISABLED", answer.getJSONObject("error").getString("code"));
    }

    @Test
    public void restorePurchasesResolvesEmpty() throws Exception {
        JSONObject answer = JsBridge.call(bridge, "InAppPurchase", "restorePurchases", new JSONObject());
        // Unlike the other two calls, restoring resolves rather than rejects, so callers get
        // success with zero purchases.
        assertTrue(answer.getBoolean("success"));
        assertEquals(0, answer.getJSONObject("data").getJSONArray("purchases").length());
    }
}
