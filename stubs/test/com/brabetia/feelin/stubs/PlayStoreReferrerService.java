// Stand-in for the Play Store's install-referrer service (GetInstallReferrerService in package
// com.android.vending), which com.android.installreferrer binds; a device here has no Play Store.
// It answers the install details it was given in the bundle the library reads. install() is the
// host's part under Robolectric: the Play Store at a version the library accepts, with its service
// bound to this binder.
package com.brabetia.feelin.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPackageManager;

public class PlayStoreReferrerService extends IGetInstallReferrerService.Stub {
    private final Bundle details = new Bundle();

    public PlayStoreReferrerService(
            String referrer, long clickSeconds, long installBeginSeconds, boolean instant, String installVersion) {
        details.putString("install_referrer", referrer);
        details.putLong("referrer_click_timestamp_seconds", clickSeconds);
        details.putLong("install_begin_timestamp_seconds", installBeginSeconds);
        details.putBoolean("google_play_instant", instant);
        details.putString("install_version", installVersion);
    }

    /** The library asks with its package_name; the answer is that app's install details. */
    @Override
    public Bundle c(Bundle request) {
        return new Bundle(details);
    }

    /** Installs the Play Store with this service on Robolectric's device. */
    public void install(Application app) {
        ComponentName service = new ComponentName(
                "com.android.vending", "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
        PackageInfo store = new PackageInfo();
        store.packageName = service.getPackageName();
        store.versionCode = 80837300;
        ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
        packageManager.installPackage(store);
        packageManager.addServiceIfNotPresent(service);
        packageManager.addIntentFilterForService(
                service, new IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"));
        ShadowApplication host = shadowOf(app);
        host.setComponentNameAndServiceForBindService(service, this);
        // As on a device: unbindService does not report a disconnect.
        host.setUnbindServiceCallsOnServiceDisconnected(false);
    }
}
