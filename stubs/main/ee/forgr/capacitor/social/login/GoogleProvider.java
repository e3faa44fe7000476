// Stand-in for the Capacitor social-login library's Google provider (see README, "Stand-ins"):
// only the request-code range that MainActivity forwards.
package ee.forgr.capacitor.social.login;

public final class GoogleProvider {
    public static final int REQUEST_AUTHORIZE_GOOGLE_MIN = 10000;
    public static final int REQUEST_AUTHORIZE_GOOGLE_MAX = 10100;

    private GoogleProvider() {}
}
