/*
 * Boots MainActivity under Robolectric through JsBridge.startApp and checks three things. The
 * bridge must be up with every listed plugin registered. The window must run edge to edge, with
 * the navigation bar hidden and hidden again when focus returns or the activity resumes.
 * onActivityResult must forward to SocialLogin only the request codes inside GoogleProvider's
 * authorization range, which the last test reads back from what SocialLogin logs under its tag.
 */
package com.brabetia.feelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import com.getcapacitor.Bridge;
import ee.forgr.capacitor.social.login.GoogleProvider;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void mainActivityBootsBridgeWithAllPlugins() {
        try (ActivityController<MainActivity> controller = JsBridge.startApp()) {
            MainActivity activity = controller.get();
            assertTrue(activity.getLifecycle().getCurrentState().isAtLeast(androidx.lifecycle.Lifecycle.State.RESUMED));
            Bridge bridge = activity.getBridge();
            assertNotNull("bridge", bridge);
            // Looks up each plugin by its registered name; a missing registration yields null and
            // fails with that name as the message.
            for (String name : new String[] {"UpdateResolver", "InAppPurchase", "InstallReferrer", "GoogleStore", "AppsFlyer", "AppShare", "SocialLogin"}) {
                assertNotNull(name, bridge.getPlugin(name));
            }
        }
    }

    @Test
    public void fullScreenHidesNavigationBarAndComesBackAfterBarsShow() {
        try (ActivityController<MainActivity> controller = JsBridge.startApp()) {
            Window window = controller.get().getWindow();
            WindowInsetsController insets = window.getInsetsController();
            assertFalse("edge to edge", window.decorFitsSystemWindows());
            // Hidden bars may come back by a swipe and show only briefly, as
            // BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE sets.
            assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, insets.getSystemBarsBehavior());
            assertFalse(navigationBarVisible(insets));

            // Showing the bar by hand stands in for a user swipe; regaining focus must hide it
            // again.
            insets.show(WindowInsets.Type.navigationBars());
            assertTrue(navigationBarVisible(insets));
            controller.get().onWindowFocusChanged(true);
            assertFalse("hidden again on focus", navigationBarVisible(insets));

            insets.show(WindowInsets.Type.navigationBars());
            // A pause and resume cycle is a second path that must hide the bar again.
            controller.pause().resume();
            assertFalse("hidden again on resume", navigationBarVisible(insets));
        }
    }

    private static boolean navigationBarVisible(WindowInsetsController insets) {
        // Reads the requested visibility rather than what is drawn: the navigationBars bit in the
        // types the controller was asked to show.
        return (insets.getRequestedVisibleTypes() & WindowInsets.Type.navigationBars()) != 0;
    }

    @Test
    public void onlyGoogleAuthorizeResultsReachSocialLogin() {
        // Echoes log lines to stdout during the test; the finally block resets the stream so later
        // tests log as before.
        ShadowLog.stream = System.out;
        try (ActivityController<MainActivity> controller = JsBridge.startApp()) {
            MainActivity activity = controller.get();
            Intent data = new Intent("sign-in-result");
            // The codes are one below and at the range's lower end, then one below and at its
            // upper end. With MIN 10000 and MAX 10100 only 10000 and 10099 are expected, so MIN is
            // inclusive and MAX exclusive.
            int[] codes = {
                GoogleProvider.REQUEST_AUTHORIZE_GOOGLE_MIN - 1,
                GoogleProvider.REQUEST_AUTHORIZE_GOOGLE_MIN,
                GoogleProvider.REQUEST_AUTHORIZE_GOOGLE_MAX - 1,
                GoogleProvider.REQUEST_AUTHORIZE_GOOGLE_MAX,
            };
            for (int code : codes) {
                activity.onActivityResult(code, android.app.Activity.RESULT_OK, data);
            }
            List<String> received = ShadowLog.getLogsForTag("SocialLogin").stream()
                    .map(log -> log.msg)
                    .collect(Collectors.toList());
            // The log must hold exactly the two in-range calls in order, which also rules out a
            // duplicate forward.
            assertEquals(List.of(
                    "handleGoogleLoginIntent requestCode=" + codes[1] + " intent=" + data,
                    "handleGoogleLoginIntent requestCode=" + codes[2] + " intent=" + data), received);
        } finally {
            ShadowLog.stream = null;
        }
    }
}
