/*
 * Plain JVM tests of IntegrityChecker's parsing helpers. validate must give a fixed message for
 * records that are not exactly four dot-separated parts, and a different error for an empty inner
 * part. hexStringToByteArray decodes either case and returns null on empty, odd-length or non-hex
 * input. normalizeBase64 turns base64url into padded standard base64 and drops whitespace.
 */
package com.brabetia.feelin.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import java.security.KeyPairGenerator;
import java.util.Base64;
import org.junit.Test;

public class IntegrityCheckerTest {
    private static final String PART_COUNT = "Invalid signed data format: expected 4 parts separated by dots.";

    @Test
    public void validateNeedsExactlyFourParts() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // 1024 bits keeps key generation fast; the key only needs to load as a public key.
        generator.initialize(1024);
        IntegrityChecker checker = new IntegrityChecker("-----BEGIN PUBLIC KEY-----\n"
                + Base64.getMimeEncoder().encodeToString(generator.generateKeyPair().getPublic().getEncoded())
                + "\n-----END PUBLIC KEY-----\n");
        // "a.b.c." counts as three parts, not four with an empty last one, and five parts are too
        // many; both get the part-count message.
        for (String record : new String[] {"a.b.c.", "a.b.c.d.e"}) {
            IntegrityChecker.ValidationResult result = checker.validate(record);
            assertFalse(result.isValid);
            assertEquals(record, PART_COUNT, result.error.getMessage());
        }
        // Four parts with an empty second one pass the count, so the failure has to come from a
        // later step.
        IntegrityChecker.ValidationResult emptyPart = checker.validate("a..b.c0ffee");
        assertFalse(emptyPart.isValid);
        assertNotEquals(PART_COUNT, emptyPart.error.getMessage());
    }

    @Test
    public void hexDecodesBothCasesAndRejectsTheRest() {
        // The input mixes cases, and -1 is 0xFF as a signed byte.
        assertArrayEquals(new byte[] {0x7f, -1, 0, (byte) 0xab}, IntegrityChecker.hexStringToByteArray("7fFF00aB"));
        // The empty string yields null rather than an empty array; "abc" has odd length; "0g" has
        // a non-hex digit.
        for (String bad : new String[] {"", "abc", "0g"}) {
            assertNull(bad, IntegrityChecker.hexStringToByteArray(bad));
        }
    }

    @Test
    public void normalizeBase64TurnsBase64UrlIntoPaddedBase64() {
        // Padding grows the length to a multiple of four: three characters get one '=', two get
        // two, and input that is already padded is unchanged.
        assertEquals("YWI=", IntegrityChecker.normalizeBase64("YWI"));
        assertEquals("YQ==", IntegrityChecker.normalizeBase64("YQ"));
        assertEquals("YQ==", IntegrityChecker.normalizeBase64("YQ=="));
        // Whitespace anywhere is dropped, '-' becomes '+' and '_' becomes '/'; four characters
        // remain, so no padding is added.
        assertEquals("a+b/", IntegrityChecker.normalizeBase64(" a-\nb_ "));
    }
}
