/*
 * Hosts the Capacitor bridge, registers the app's local plugins, forwards Google sign-in activity
 * results to the SocialLogin plugin, and keeps the navigation bar hidden with content drawn edge
 * to edge. Fullscreen is applied in onCreate, again in a posted main-thread pass, on resume and
 * whenever the window regains focus.
 */
package com.brabetia.feelin;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Window;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginHandle;

import ee.forgr.capacitor.social.login.GoogleProvider;
import ee.forgr.capacitor.social.login.ModifiedMainActivityForSocialLoginPlugin;
import ee.forgr.capacitor.social.login.SocialLoginPlugin;

public class MainActivity extends BridgeActivity implements ModifiedMainActivityForSocialLoginPlugin {
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request codes in the half-open range [REQUEST_AUTHORIZE_GOOGLE_MIN,
        // REQUEST_AUTHORIZE_GOOGLE_MAX) are forwarded; all others get only the superclass handling
        // above.
        if (requestCode >= GoogleProvider.REQUEST_AUTHORIZE_GOOGLE_MIN && requestCode < GoogleProvider.REQUEST_AUTHORIZE_GOOGLE_MAX) {
            PluginHandle pluginHandle = getBridge().getPlugin("SocialLogin");
            // If the plugin isn't registered or isn't the expected class, the result is logged and
            // dropped.
            if (pluginHandle == null) {
                Log.i("Google Activity Result", "SocialLogin login handle is null");
                return;
            }
            Plugin plugin = pluginHandle.getInstance();
            if (!(plugin instanceof SocialLoginPlugin)) {
                Log.i("Google Activity Result", "SocialLogin plugin instance is not SocialLoginPlugin");
                return;
            }
            ((SocialLoginPlugin) plugin).handleGoogleLoginIntent(requestCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Plugins are registered before super.onCreate, because Capacitor builds the bridge with
        // its plugin list there.
        registerPlugin(GoogleStorePlugin.class);
        registerPlugin(InAppPurchasePlugin.class);
        registerPlugin(InstallReferrerPlugin.class);
        registerPlugin(AppsFlyerPlugin.class);
        registerPlugin(UpdateResolverPlugin.class);
        registerPlugin(AppSharePlugin.class);
        super.onCreate(savedInstanceState);
        enableFullscreen();
        // Applied again on a later main-looper turn, so it also takes effect once the window and
        // decor set up in onCreate are in place.
        new Handler(Looper.getMainLooper()).post(this::enableFullscreen);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-apply in onResume because the system restores system bar visibility on resume/focus
        enableFullscreen();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            enableFullscreen();
        }
    }

    private void enableFullscreen() {
        Window window = getWindow();

        // Content draws behind the system bars, so the web layer has to handle any insets itself.
        WindowCompat.setDecorFitsSystemWindows(window, false);
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(window, window.getDecorView());

        // Hidden bars can be shown briefly by a swipe and then hide again, without changing this
        // setting.
        controller.setSystemBarsBehavior(
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        );
        // Only the navigation bar is hidden; the status bar stays visible.
        controller.hide(WindowInsetsCompat.Type.navigationBars());
    }

    /**
     * Required by the social login interface this activity implements; the body is intentionally
     * empty.
     */
    @Override
    public void IHaveModifiedTheMainActivityForTheUseWithSocialLoginPlugin() {

    }
}
