// Stand-in for the Capacitor social-login library's plugin (see README, "Stand-ins"): it signs
// nobody in and only logs the Google authorization result that MainActivity forwards.
package ee.forgr.capacitor.social.login;

import android.content.Intent;
import android.util.Log;
import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "SocialLogin")
public class SocialLoginPlugin extends Plugin {
    public void handleGoogleLoginIntent(int requestCode, Intent intent) {
        Log.i("SocialLogin", "handleGoogleLoginIntent requestCode=" + requestCode + " intent=" + intent);
    }
}
