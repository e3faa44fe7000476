/*
 * Tests DnsWire's TXT query encoding and response parsing against hand-built byte arrays. header
 * and question hold the expected query for the name a.bc with id 0x1234. response builds a reply
 * to that same question, so parsing can be checked for id, rcode, the truncation flag and the TXT
 * texts. A list of malformed packets must each throw IllegalArgumentException.
 */
package com.brabetia.feelin.doh

import java.io.ByteArrayOutputStream
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

class DnsWireTest {

    /**
     * Each int is cut to its low byte, so 0xBE becomes -66.
     */
    private fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }

    /**
     * Id 0x1234, flags 0x0100 for recursion desired, one question, and zero answer and authority
     * counts. The additional count is appended separately because it depends on EDNS.
     */
    private val header = bytes(0x12, 0x34, 0x01, 0x00, 0, 1, 0, 0, 0, 0)
    /**
     * Labels of length 1 "a" and 2 "bc", the root byte 0, then type 16 (TXT) and class 1 (IN).
     */
    private val question = bytes(1, 'a'.code, 2, 'b'.code, 'c'.code, 0, 0, 16, 0, 1)

    @Test
    fun encodesTxtQueryWithAndWithoutEdns() {
        // A trailing dot in the name gives the same bytes as none.
        assertArrayEquals(header + bytes(0, 0) + question, DnsWire.encodeTxtQuery("a.bc.", 0x1234, edns = false))
        // OPT pseudo-record: root name 0, type 41, UDP size 0x04D0 = 1232, then zero extended
        // rcode, version, flags and RDATA length.
        val opt = bytes(0, 0, 41, 0x04, 0xD0, 0, 0, 0, 0, 0, 0)
        // Id 0x11234 is written as 0x1234, so only its low 16 bits count.
        assertArrayEquals(header + bytes(0, 1) + question + opt, DnsWire.encodeTxtQuery("a.bc", 0x11234, edns = true))
    }

    @Test
    fun rejectsBadLabels() {
        // An empty label between dots and a 64-byte label, one over the 63-byte limit, must both
        // throw.
        for (name in listOf("a..bc", "x".repeat(64) + ".example")) {
            try {
                DnsWire.encodeTxtQuery(name, 1, edns = false)
                fail("accepted $name")
            } catch (expected: IllegalArgumentException) {
            }
        }
    }

    /** A response to [question]: records of (type, rdata), the first named by a pointer, the others in full. */
    private fun response(flags: Int, vararg records: Pair<Int, ByteArray>): ByteArray {
        val out = ByteArrayOutputStream()
        // Id 0xBEEF, the given flags, one question, records.size answers and no authority or
        // additional records. The answer count's high byte is 0, so this holds for fewer than 256
        // records.
        out.write(bytes(0xBE, 0xEF, flags shr 8, flags and 0xFF, 0, 1, 0, records.size, 0, 0, 0, 0))
        out.write(question)
        records.forEachIndexed { i, (type, rdata) ->
            out.write(if (i == 0) bytes(0xC0, 12) else bytes(1, 'a'.code, 2, 'b'.code, 'c'.code, 0))
            // Class IN, TTL 60, then the two-byte RDATA length.
            out.write(bytes(0, type, 0, 1, 0, 0, 0, 60, rdata.size shr 8, rdata.size and 0xFF))
            out.write(rdata)
        }
        return out.toByteArray()
    }

    private fun strings(vararg texts: String) =
        texts.fold(ByteArray(0)) { acc, s -> acc + bytes(s.length) + s.toByteArray() }

    @Test
    fun parsesTxtRecordsAcrossStringsAndSkipsOtherTypes() {
        // Flags 0x8183 set the response bit, RD, RA and rcode 3. The A record in between must be
        // skipped, and each TXT record's strings are joined, so the empty second string adds
        // nothing.
        val parsed = DnsWire.parse(response(0x8183,
            16 to strings("first-", "half"),
            1 to bytes(127, 0, 0, 1),
            16 to strings("second", ""),
        ))
        assertEquals(0xBEEF, parsed.id)
        assertEquals(3, parsed.rcode)
        assertFalse(parsed.truncated)
        assertEquals(listOf("first-half", "second"), parsed.txt)
        // 0x8380 adds the TC bit 0x0200 to a reply with no records.
        assertTrue(DnsWire.parse(response(0x8380)).truncated)
    }

    @Test
    fun truncatedOrHostilePacketsThrow() {
        val good = response(0x8180, 16 to strings("text"))
        // Each packet breaks one bound: a header under 12 bytes, RDATA longer than what is left, a
        // character-string longer than its RDATA, a label byte whose top bits are 01, and a
        // question of 400 bytes of value 1, which reads as 200 one-byte labels.
        val hostile = listOf(
            good.copyOf(5),                                   // header cut short
            good.copyOf(good.size - 2),                        // RDATA past the end
            response(0x8180, 16 to bytes(9, 'x'.code)),        // string past its RDATA
            response(0x8180).also { it[12] = 0x40 },           // unknown label type
            header + bytes(0, 0) + ByteArray(400) { 1 },       // name of 200 labels
        )
        // Each case must fail with IllegalArgumentException; any other exception type fails the
        // test as well.
        for ((i, packet) in hostile.withIndex()) {
            try {
                DnsWire.parse(packet)
                fail("parsed hostile packet $i")
            } catch (expected: IllegalArgumentException) {
            }
        }
    }
}
