/*
 * Tests the UpdateResolver plugin's record checks and DNS lookups end to end. A local DoH server
 * starts once per class, and its URL goes into the feelin.doh.url system property before any test
 * runs. Before each test, a fresh RSA key is swapped into the plugin's first trusted public key
 * slot, its static checkers are cleared by reflection and the app starts. After each test, the key
 * is restored and the checkers are cleared again. Records are signed here in the plugin's
 * four-part format, and tamper swaps their payload for the rejection cases.
 */
package com.brabetia.feelin;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brabetia.feelin.stubs.DohServer;
import com.getcapacitor.Bridge;
import java.lang.reflect.Field;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.util.Base64;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The records' key pair is made here; its public half is trusted for the test's length only. */
@RunWith(RobolectricTestRunner.class)
public class UpdateResolverPluginTest {
    /**
     * Static initialisation sets the property when the class loads, before the first app start
     * reads it.
     */
    private static final DohServer dns = startDns();

    private static DohServer startDns() {
        try {
            DohServer server = new DohServer();
            // Points the plugin's lookups at this server's /dns-query URL.
            System.setProperty("feelin.doh.url", server.url());
            return server;
        } catch (java.io.IOException e) {
            // A failure to bind a loopback port aborts class loading instead of leaving the field
            // null.
            throw new IllegalStateException(e);
        }
    }

    private String trustedKey;
    private KeyPair keys;
    private ActivityController<MainActivity> app;
    private Bridge bridge;

    @Before
    public void trustTestKeyAndStart() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keys = generator.generateKeyPair();
        // Saves the first entry so restoreKeyAndStop can put it back. The array is shared static
        // state, so without the restore the test key would remain for later test classes.
        trustedKey = UpdateResolverPlugin.TRUSTED_PUBLIC_KEYS[0];
        // Wraps the X.509 encoding of the public key in PEM armour; the MIME encoder breaks lines
        // at 76 characters.
        UpdateResolverPlugin.TRUSTED_PUBLIC_KEYS[0] = "-----BEGIN PUBLIC KEY-----\n"
                + Base64.getMimeEncoder().encodeToString(keys.getPublic().getEncoded())
                + "\n-----END PUBLIC KEY-----\n";
        // Nulls the plugin's static checkers field before the app starts, so nothing built under
        // an earlier key carries into this test.
        clearCheckers();
        app = JsBridge.startApp();
        bridge = app.get().getBridge();
    }

    @After
    public void restoreKeyAndStop() throws Exception {
        // Closes the activity first, then restores the key and clears the checkers so later code
        // sees the plugin's own key.
        app.close();
        UpdateResolverPlugin.TRUSTED_PUBLIC_KEYS[0] = trustedKey;
        clearCheckers();
    }

    private static void clearCheckers() throws Exception {
        Field checkers = UpdateResolverPlugin.class.getDeclaredField("checkers");
        checkers.setAccessible(true);
        // Passing null as the target works only because checkers is a static field.
        checkers.set(null, null);
    }

    /** payload.rootHmac.derivedSecretHmac.signature, signed as the record's publisher does. */
    private String sign(String payload) throws Exception {
        // The first part is the payload as unpadded base64url, joined by dots to two fixed text
        // parts; the signature covers the whole three-part string.
        String parts = Base64.getUrlEncoder().withoutPadding().encodeToString(payload.getBytes(UTF_8))
                + ".root-hmac.derived-secret-hmac";
        Signature signature = Signature.getInstance("SHA256withRSA/PSS");
        // PSS with SHA-256, MGF1 over SHA-256, a 32-byte salt and trailer field 1.
        signature.setParameter(new PSSParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, 32, 1));
        signature.initSign(keys.getPrivate());
        // The signer is fed the SHA-256 digest of the three parts rather than the parts
        // themselves, so SHA256withRSA/PSS hashes that digest once more. Verification passes only
        // if the verifier hashes the same way.
        signature.update(MessageDigest.getInstance("SHA-256").digest(parts.getBytes(UTF_8)));
        StringBuilder hex = new StringBuilder();
        // The signature goes out as lowercase hex, two digits per byte: a 2048-bit key gives 256
        // bytes, so 512 characters.
        for (byte b : signature.sign()) {
            hex.append(String.format("%02x", b));
        }
        return parts + "." + hex;
    }

    private static String tamper(String record) {
        // Keeps everything from the first dot on and replaces the payload part with another
        // base64url string, so the signature no longer matches.
        return "eyJ0YW1wZXJlZCI6dHJ1ZX0" + record.substring(record.indexOf('.'));
    }

    private JSONObject call(String method, JSONObject options) throws Exception {
        return JsBridge.call(bridge, "UpdateResolver", method, options);
    }

    @Test
    public void validateSignatureAcceptsOnlyTrustedRecords() throws Exception {
        String record = sign("{\"channel\":\"beta\"}");
        JSONObject valid = call("validateSignature", new JSONObject().put("data", record)).getJSONObject("data");
        assertTrue(valid.getBoolean("valid"));
        // The payload comes back decoded, and a valid record carries an empty error string.
        assertEquals("{\"channel\":\"beta\"}", valid.getString("payload"));
        assertEquals("", valid.getString("error"));

        JSONObject tampered = call("validateSignature", new JSONObject().put("data", tamper(record))).getJSONObject("data");
        assertFalse(tampered.getBoolean("valid"));
        assertEquals("", tampered.getString("payload"));
        assertEquals("Signature verification failed", tampered.getString("error"));

        // Without data the call rejects outright instead of resolving with valid false.
        JSONObject missing = call("validateSignature", new JSONObject());
        assertFalse(missing.getBoolean("success"));
        assertEquals("Data is required", missing.getJSONObject("error").getString("message"));
    }

    @Test
    public void getUpdateChannelAnswersTheFirstRecordThatVerifies() throws Exception {
        String record = sign("{\"channel\":\"stable\"}");
        // The name answers the tampered copy first and the good one second, so the lookup must
        // skip a record that fails verification.
        dns.put("channel.example", tamper(record), record);
        JSONObject found = call("getUpdateChannel", new JSONObject().put("domain", "channel.example"));
        assertEquals("{\"channel\":\"stable\"}", found.getJSONObject("data").getString("payload"));

        // Neither record verifies here: one is tampered and the other has no dots at all, so the
        // lookup rejects.
        dns.put("forged.example", tamper(record), "not-a-record");
        JSONObject forged = call("getUpdateChannel", new JSONObject().put("domain", "forged.example"));
        assertFalse(forged.getBoolean("success"));
        assertEquals("No valid update channel found", forged.getJSONObject("error").getString("message"));

        JSONObject missing = call("getUpdateChannel", new JSONObject());
        assertEquals("Domain is required", missing.getJSONObject("error").getString("message"));
    }

    @Test
    public void getMinimumVersionReadsUpdateRecords() throws Exception {
        // getMinimumVersion gets no domain option yet finds this record, so it looks up
        // update-records.example on its own.
        dns.put("update-records.example", sign("{\"minimumVersion\":\"3.1.0\"}"));
        JSONObject found = call("getMinimumVersion", new JSONObject());
        assertEquals("{\"minimumVersion\":\"3.1.0\"}", found.getJSONObject("data").getString("payload"));
    }
}
