/*
 * Tests the InstallReferrer plugin's getInstallReferer call against a stubbed Play Store referrer
 * service installed into the Robolectric application. One test registers the service with fixed
 * details and checks that every field comes back unchanged on two calls in a row. The other checks
 * both rejection messages, first with no service registered and then with a service whose bind
 * action is declared unbindable. Both tests drive the plugin through JsBridge.call on a freshly
 * started MainActivity.
 */
package com.brabetia.feelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.brabetia.feelin.stubs.PlayStoreReferrerService;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class InstallReferrerPluginTest {

    @Test
    public void getInstallRefererAnswersThePlayStoreDetailsOnEveryCall() throws Exception {
        // The click time is 1_700_000_000 and the install time is 60 later, so a swap of the two
        // fields would show up in the asserts.
        new PlayStoreReferrerService("utm_source=campaign&utm_medium=cpc", 1_700_000_000L, 1_700_000_060L, true, "2.3.0")
                .install(RuntimeEnvironment.getApplication());
        try (ActivityController<MainActivity> app = JsBridge.startApp()) {
            // The second pass checks that a repeated call still gets the full details and not only
            // the first one.
            for (int i = 0; i < 2; i++) {
                JSONObject answer = JsBridge.call(app.get().getBridge(), "InstallReferrer", "getInstallReferer", new JSONObject());
                assertTrue("call " + i + ": " + answer, answer.getBoolean("success"));
                JSONObject data = answer.getJSONObject("data");
                assertEquals("utm_source=campaign&utm_medium=cpc", data.getString("installReferrer"));
                assertEquals(1_700_000_000L, data.getLong("referrerClickTime"));
                assertEquals(1_700_000_060L, data.getLong("appInstallTime"));
                assertTrue(data.getBoolean("instantExperienceLaunched"));
                assertEquals("2.3.0", data.getString("installVersion"));
            }
        }
    }

    @Test
    public void getInstallRefererRejectsWithoutPlayStoreOrItsService() throws Exception {
        try (ActivityController<MainActivity> app = JsBridge.startApp()) {
            assertEquals("Install Referrer API not supported on this device", rejection(app));

            // This service is installed after the first rejection and changes the message, which
            // shows the lookup happens on each call. Marking its bind action unbindable then gives
            // the service-unavailable message.
            new PlayStoreReferrerService("", 0, 0, false, "").install(RuntimeEnvironment.getApplication());
            shadowOf(RuntimeEnvironment.getApplication())
                    .declareActionUnbindable("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE");
            assertEquals("Install Referrer service unavailable", rejection(app));
        }
    }

    /**
     * Makes one call, asserts it failed and returns its error message for comparison.
     */
    private static String rejection(ActivityController<MainActivity> app) throws Exception {
        JSONObject answer = JsBridge.call(app.get().getBridge(), "InstallReferrer", "getInstallReferer", new JSONObject());
        assertFalse(answer.getBoolean("success"));
        return answer.getJSONObject("error").getString("message");
    }
}
