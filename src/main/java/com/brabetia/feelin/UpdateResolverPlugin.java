/*
 * Exposes three Capacitor plugin methods to JavaScript under the name UpdateResolver, and each
 * accepts data only if one of the built-in public keys verifies its signature. getUpdateChannel
 * and getMinimumVersion pass a record name and verifyRecord to
 * ResolverKt.resolveAvailableTextRecord, and resolveRecord turns the asynchronous outcome into a
 * resolve or reject. validateSignature instead checks a string passed in directly. The
 * IntegrityChecker list is built lazily from TRUSTED_PUBLIC_KEYS once and shared by all calls, and
 * a publicKey sent from JavaScript is only logged, never used.
 */
package com.brabetia.feelin;

import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.brabetia.feelin.crypto.IntegrityChecker;
import com.brabetia.feelin.doh.ResolverKt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@CapacitorPlugin(name = "UpdateResolver")
public class UpdateResolverPlugin extends Plugin {
    private static final String TAG = "UpdateResolver";
    /**
     * Each entry is a PEM string that IntegrityChecker's parser reads after stripping the header,
     * the footer and all whitespace.
     */
    static final String[] TRUSTED_PUBLIC_KEYS = {
        "-----BEGIN PUBLIC KEY-----\nMIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAsfcRCXsF1qZLfaA+CsaJ\nZPcJSMfE4E/lllVhfWYhn0wZ7yBQpvCSGLIg2NIWbAui7DniB/FQQfJ/Cu1zVdcz\nfXgI5BaNOxFV3W123HmQXp9+pxTquNQA2V1SrNBJ8hCgySqvQlwmnLkefjeZm8t5\n07W+xM3YZgDZk4hvIRB589hm6r4QCuAvO6d5dObACZIlve/hgZT0FpGGUSMbzmjD\n7k8QET364I4QAAeZJSwCsEYOXiOU7HXHEHQisOt1AU8NH+fnDB6G74kzwHPhlqsG\nffCGxat95ALBZU1lewDjX47Qm2lSAmtWTPTekIiRA5tE+AD3wp7IwRl0XEu8XMkj\nhwIDAQAB\n-----END PUBLIC KEY-----\n"
    };
    private static final String MINIMUM_VERSION_RECORD = "update-records.example";
    /**
     * Filled by trustedCheckers on first use and null until then.
     */
    private static List<IntegrityChecker> checkers;

    /**
     * Synchronized on the class so that concurrent first calls build the list only once. A key
     * that fails to parse is logged and skipped, so the list can be empty, and then every record
     * is rejected.
     */
    private static synchronized List<IntegrityChecker> trustedCheckers() {
        if (checkers == null) {
            ArrayList<IntegrityChecker> loadedCheckers = new ArrayList<>();
            for (String publicKey : TRUSTED_PUBLIC_KEYS) {
                try {
                    loadedCheckers.add(new IntegrityChecker(publicKey));
                } catch (IntegrityChecker.IntegrityException error) {
                    Log.e(TAG, "Invalid trusted public key", error);
                }
            }
            checkers = Collections.unmodifiableList(loadedCheckers);
        }
        return checkers;
    }

    /**
     * Tries each checker in key order and returns the first decoded payload whose signature
     * verifies, or null if none does. Nothing is thrown here, because validate reports its errors
     * inside the result.
     */
    static String verifyRecord(String signedData) {
        for (IntegrityChecker checker : trustedCheckers()) {
            IntegrityChecker.ValidationResult result = checker.validate(signedData);
            if (result.isValid && result.originalData != null && result.error == null) {
                return result.originalData;
            }
        }
        return null;
    }

    private static void ignoreSuppliedKey(PluginCall call) {
        if (call.getString("publicKey") != null) {
            Log.w(TAG, "Ignoring publicKey supplied by JavaScript; only built-in keys are trusted");
        }
    }

    @PluginMethod
    public void getUpdateChannel(PluginCall call) {
        ignoreSuppliedKey(call);
        String domain = call.getString("domain");
        if (domain == null) {
            call.reject("Domain is required");
            return;
        }

        resolveRecord(call, domain, "Failed to resolve update channel", "No valid update channel found");
    }

    @PluginMethod
    public void validateSignature(PluginCall call) {
        ignoreSuppliedKey(call);
        String signedData = call.getString("data");

        if (signedData == null) {
            call.reject("Data is required");
            return;
        }

        String payload = verifyRecord(signedData);
        JSObject result = new JSObject();
        // A failed check still resolves the call, with valid set to false and an error text; only
        // missing data rejects it.
        result.put("valid", payload != null);
        result.put("payload", payload == null ? "" : payload);
        result.put("error", payload == null ? "Signature verification failed" : "");
        call.resolve(result);
    }

    @PluginMethod
    public void getMinimumVersion(PluginCall call) {
        ignoreSuppliedKey(call);
        // The record name is fixed, so this method reads no domain argument.
        resolveRecord(
            call,
            MINIMUM_VERSION_RECORD,
            "Failed to get minimum version",
            "No valid minimum version found"
        );
    }

    private void resolveRecord(
        PluginCall call,
        String domain,
        String failurePrefix,
        String emptyMessage
    ) {
        // The catch covers exceptions thrown while the lookup is being started, and later failures
        // arrive as error in the callback. Each path ends in exactly one resolve or reject.
        try {
            ResolverKt.resolveAvailableTextRecord(
                domain,
                UpdateResolverPlugin::verifyRecord
            ).whenComplete((payload, error) -> {
                if (error != null) {
                    call.reject(failurePrefix + ": " + error.getMessage());
                    return;
                }
                // A null payload with no error means that no record passed verifyRecord.
                if (payload == null) {
                    call.reject(emptyMessage);
                    return;
                }
                JSObject result = new JSObject();
                result.put("payload", payload);
                call.resolve(result);
            });
        } catch (Exception e) {
            call.reject(failurePrefix + ": " + e.getMessage());
        }
    }

}
