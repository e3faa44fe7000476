/*
 * Reads Google Play install referrer details for the web layer. getInstallReferer stores the
 * plugin call and opens a connection, and onInstallReferrerSetupFinished settles that stored call
 * with the referrer fields or with a rejection that depends on the response code. One call is held
 * at a time in savedCall, and each path that settles it sets it back to null. After a read the
 * connection is ended and the client dropped, so the next request builds a fresh client.
 */
package com.brabetia.feelin;

import android.os.RemoteException;
import android.util.Log;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerClient.InstallReferrerResponse;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "InstallReferrer")
public class InstallReferrerPlugin extends Plugin implements InstallReferrerStateListener {

    private static final String TAG = "InstallReferrerPlugin";
    /**
     * Set to null after a read or a disconnect; getInstallReferer rebuilds it when needed.
     */
    private InstallReferrerClient referrerClient;
    /**
     * The call waiting for the asynchronous setup result; null when none is pending.
     */
    private PluginCall savedCall;

    @Override
    public void load() {
        // Created early so getInstallReferer can usually connect right away. It is rebuilt there
        // if a disconnect or an ended connection cleared it.
        referrerClient = InstallReferrerClient.newBuilder(getContext()).build();
    }

    @PluginMethod
    public void getInstallReferer(PluginCall call) {
        // Stored before connecting because the answer arrives in onInstallReferrerSetupFinished,
        // not here.
        savedCall = call;

        if (referrerClient == null) {
            referrerClient = InstallReferrerClient.newBuilder(getContext()).build();
        }

        // A failure thrown while starting the connection rejects right away and clears savedCall,
        // so no callback is left waiting to settle it.
        try {
            referrerClient.startConnection(this);
        } catch (Exception e) {
            Log.e(TAG, "Error starting connection: " + e.getMessage());
            call.reject("Failed to connect to Play Store: " + e.getMessage());
            savedCall = null;
        }
    }

    @Override
    public void onInstallReferrerSetupFinished(int responseCode) {
        switch (responseCode) {
            case InstallReferrerResponse.OK:
                try {
                    // Throws RemoteException if the service call fails, which is handled below by
                    // rejecting and closing.
                    ReferrerDetails response = referrerClient.getInstallReferrer();

                    JSObject result = new JSObject();
                    result.put("installReferrer", response.getInstallReferrer());
                    // Both timestamps are in seconds, as the API names say, not milliseconds.
                    result.put("referrerClickTime", response.getReferrerClickTimestampSeconds());
                    result.put("appInstallTime", response.getInstallBeginTimestampSeconds());
                    result.put("instantExperienceLaunched", response.getGooglePlayInstantParam());

                    // If the installed library lacks getInstallVersion at runtime, the field is
                    // simply left out and the rest still resolves.
                    try {
                        result.put("installVersion", response.getInstallVersion());
                    } catch (NoSuchMethodError e) {
                        Log.d(TAG, "Some extended referrer info not available on this device");
                    }

                    if (savedCall != null) {
                        savedCall.resolve(result);
                        savedCall = null;
                    }

                    // The connection is ended once the details have been read.
                    closeConnection();

                } catch (RemoteException e) {
                    Log.e(TAG, "Error getting referrer details: " + e.getMessage());
                    if (savedCall != null) {
                        savedCall.reject("Failed to get referrer details: " + e.getMessage());
                        savedCall = null;
                    }
                    closeConnection();
                }
                break;

            // Unlike the OK branch, the failure branches only reject; they do not call
            // closeConnection.
            case InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                Log.e(TAG, "Install Referrer API not supported");
                if (savedCall != null) {
                    savedCall.reject("Install Referrer API not supported on this device");
                    savedCall = null;
                }
                break;

            case InstallReferrerResponse.SERVICE_UNAVAILABLE:
                Log.e(TAG, "Install Referrer service unavailable");
                if (savedCall != null) {
                    savedCall.reject("Install Referrer service unavailable");
                    savedCall = null;
                }
                break;

            default:
                Log.e(TAG, "Install Referrer setup failed with code: " + responseCode);
                if (savedCall != null) {
                    savedCall.reject("Install Referrer setup failed with code: " + responseCode);
                    savedCall = null;
                }
                break;
        }
    }

    @Override
    public void onInstallReferrerServiceDisconnected() {
        Log.d(TAG, "Install Referrer service disconnected");
        referrerClient = null;
    }

    /**
     * Ends the connection and drops the client; a second call does nothing because the client is
     * already null.
     */
    private void closeConnection() {
        if (referrerClient != null) {
            referrerClient.endConnection();
            // An ended client can't connect again; the next call builds a new one.
            referrerClient = null;
        }
    }

    @Override
    protected void handleOnDestroy() {
        closeConnection();
        super.handleOnDestroy();
    }
}
