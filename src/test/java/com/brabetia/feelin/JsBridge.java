package com.brabetia.feelin;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;
import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;
import java.util.concurrent.atomic.AtomicInteger;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/**
 * Calls a plugin method exactly as native-bridge.js does on Android with the legacy/JS-interface
 * bridge: window.androidBridge.postMessage(JSON.stringify({callbackId, pluginId, methodName,
 * options})). Under Robolectric WebViewFeature.WEB_MESSAGE_LISTENER is unsupported, so
 * MessageHandler registers itself with webView.addJavascriptInterface(this, "androidBridge") and
 * answers through webView.evaluateJavascript("window.Capacitor.fromNative({...})"), which
 * ShadowWebView records.
 */
final class JsBridge {
    private static final AtomicInteger ids = new AtomicInteger(1000);
    private static final String PREFIX = "window.Capacitor.fromNative(";

    private JsBridge() {}

    /** Starts MainActivity as the host does; a device has a WebView package. */
    static ActivityController<MainActivity> startApp() {
        // Bridge.isMinimumWebViewInstalled() reads WebView.getCurrentWebViewPackage().versionName
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "135.0.7049.111";
        ShadowWebView.setCurrentWebViewPackage(webView);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Returns the object JS would receive in Capacitor.fromNative (success, data / error, ...). */
    static JSONObject call(Bridge bridge, String pluginId, String methodName, JSONObject options)
            throws Exception {
        WebView webView = bridge.getWebView();
        ShadowWebView shadow = shadowOf(webView);
        MessageHandler handler = (MessageHandler) shadow.getJavascriptInterface("androidBridge");
        String callbackId = String.valueOf(ids.incrementAndGet());
        JSONObject msg = new JSONObject();
        msg.put("callbackId", callbackId);
        msg.put("pluginId", pluginId);
        msg.put("methodName", methodName);
        msg.put("options", options);
        handler.postMessage(msg.toString());

        // The method runs on Capacitor's "CapacitorPlugins" HandlerThread; the answer is posted
        // to the (paused) main looper. Idle the main looper until our answer shows up.
        long deadline = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            String js = shadow.getLastEvaluatedJavascript();
            if (js != null && js.startsWith(PREFIX)) {
                JSONObject result = new JSONObject(js.substring(PREFIX.length(), js.length() - 1));
                if (callbackId.equals(result.optString("callbackId"))) {
                    return result;
                }
            }
            Thread.sleep(5);
        }
        throw new AssertionError("no answer for " + pluginId + "." + methodName);
    }
}
