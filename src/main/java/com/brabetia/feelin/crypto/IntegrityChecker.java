/*
 * Verifies strings of the form payload.rootHmac.derivedSecretHmac.signature against one RSA public
 * key and returns the Base64URL-decoded payload when the check passes. The constructor parses the
 * PEM key once. validate then hashes the first three parts with SHA-256, checks an RSASSA-PSS
 * signature over that digest, and decodes the payload through normalizeBase64 only after the
 * signature passes. Outcomes come back as ValidationResult values rather than exceptions, so
 * callers inspect isValid, originalData and error.
 */
package com.brabetia.feelin.crypto;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.security.spec.X509EncodedKeySpec;

public class IntegrityChecker {

    private final PublicKey publicKey;

    public static class IntegrityException extends Exception {
        public IntegrityException(String message) {
            super(message);
        }

        public IntegrityException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * Created only through success, which carries data and no error, or failure, which carries an
     * error and null data.
     */
    public static class ValidationResult {
        public final boolean isValid;
        public final String originalData;
        public final Exception error;

        private ValidationResult(boolean isValid, String originalData, Exception error) {
            this.isValid = isValid;
            this.originalData = originalData;
            this.error = error;
        }

        static ValidationResult success(String data) {
            return new ValidationResult(true, data, null);
        }

        static ValidationResult failure(Exception error) {
            return new ValidationResult(false, null, error);
        }
    }


    public IntegrityChecker(String publicKeyPEM) throws IntegrityException {
        this.publicKey = parsePublicKey(publicKeyPEM);
    }

    // Helper to convert the PEM string to a PublicKey object.
    private static PublicKey parsePublicKey(String pemString) throws IntegrityException {
        try {
            String key = pemString
                    .replace("-----BEGIN PUBLIC KEY-----", "")
                    .replace("-----END PUBLIC KEY-----", "")
                    .replaceAll("\\s", "");

            // Base64.DEFAULT expects the standard alphabet. Any decoding, key-spec or key-factory
            // failure is wrapped as IntegrityException, so the constructor throws only that one
            // checked exception.
            byte[] encoded = Base64.decode(key, Base64.DEFAULT);
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(encoded);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            return keyFactory.generatePublic(keySpec);
        } catch (Exception e) {
            throw new IntegrityException("Failed to create public key from PEM string.", e);
        }
    }

    // Validates a string of four dot-separated parts; the last one is the hex-encoded signature.
    public ValidationResult validate(String combinedString) {
        // combinedString must be non-null, because split runs outside the try. String.split drops
        // trailing empty parts, so "a.b.c." yields three parts and fails here.
        String[] parts = combinedString.split("\\.");
        if (parts.length != 4) {
            return ValidationResult.failure(new IntegrityException("Invalid signed data format: expected 4 parts separated by dots."));
        }

        try {
            String payload = parts[0];
            String rootHmac = parts[1];
            String derivedSecretHmac = parts[2];
            String signatureHex = parts[3];

            // 1. Calculate the hash of the three validation parts.
            String partsToHash = payload + "." + rootHmac + "." + derivedSecretHmac;
            byte[] partsHash = MessageDigest.getInstance("SHA-256").digest(partsToHash.getBytes(StandardCharsets.UTF_8));

            // 2. Decode the hex signature into bytes.
            byte[] signatureBytes = hexStringToByteArray(signatureHex);
            if (signatureBytes == null) {
                return ValidationResult.failure(new IntegrityException("Invalid signature format: not a valid hex string."));
            }

            // 3. Verify the RSASSA-PSS signature against the *hash* of the parts.
            Signature sig = Signature.getInstance("SHA256withRSA/PSS");
            // Uses SHA-256 for both the message digest and MGF1, a 32-byte salt and trailer field
            // 1; a signature made with any other parameters will not verify.
            sig.setParameter(new PSSParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, 32, 1));
            sig.initVerify(this.publicKey);
            // Only the 32-byte digest is fed in, so the signer must have signed that digest, which
            // the PSS engine hashes a second time.
            sig.update(partsHash);

            if (sig.verify(signatureBytes)) {
                // 4. If signature is valid, decode the payload from Base64URL to get the original data.
                byte[] decodedPayload = Base64.decode(normalizeBase64(payload), Base64.DEFAULT);
                return ValidationResult.success(new String(decodedPayload, StandardCharsets.UTF_8));
            }

            return ValidationResult.failure(new IntegrityException("Signature verification failed."));

        } catch (Exception e) {
            // Any exception inside the try becomes a failure result instead of propagating,
            // including a payload that fails Base64 decoding after a valid signature.
            return ValidationResult.failure(new IntegrityException("An error occurred during validation.", e));
        }
    }


    /**
     * Converts Base64URL text to standard Base64 by stripping whitespace, mapping '-' to '+' and
     * '_' to '/', dropping trailing '=' and padding again. For example, "YQ" has length 2 and gets
     * "==", and "YWI" has length 3 and gets "="; remainders 0 and 1 are returned unpadded.
     */
    public static String normalizeBase64(String input) {
        String normalized = input
            .replaceAll("\\s", "")
            .replace('-', '+')
            .replace('_', '/');

        int end = normalized.length();
        while (end > 0 && normalized.charAt(end - 1) == '=') {
            end--;
        }
        normalized = normalized.substring(0, end);

        switch (normalized.length() % 4) {
            case 2:
                return normalized + "==";
            case 3:
                return normalized + "=";
            default:
                return normalized;
        }
    }

    // Helper to convert a hex string to a byte array.
    public static byte[] hexStringToByteArray(String s) {
        // Returns null for an empty or odd-length string or for any non-hex character; otherwise
        // each pair becomes one byte. For example, "0aFf" gives 0x0A, then high 15 shifted left by
        // 4 plus low 15 is 255, which is stored as -1.
        int len = s.length();
        if (len == 0 || len % 2 != 0) return null;
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            int high = Character.digit(s.charAt(i), 16);
            int low = Character.digit(s.charAt(i + 1), 16);
            if (high < 0 || low < 0) return null; // Invalid character
            data[i / 2] = (byte) ((high << 4) + low);
        }
        return data;
    }
}
