package com.brabetia.feelin.doh

import java.io.ByteArrayOutputStream

/**
 * Minimal RFC 1035 DNS wire codec for the single question this library ever
 * asks: type TXT (and nothing else), in class IN.
 *
 * The parser only extracts text (TXT) records and a few header fields; other
 * record types are skipped. Every array access is bounds-checked and the label
 * count of a name is capped, so a hostile or corrupted packet makes a parse
 * throw an [IllegalArgumentException].
 */
object DnsWire {

    const val TYPE_TXT = 16
    private const val CLASS_IN = 1
    private const val TYPE_OPT = 41

    /** EDNS UDP payload size advertised. */
    const val EDNS_UDP_PAYLOAD = 1232

    /** Parsed response. [txt] holds one entry per TXT record, its strings concatenated. */
    class Response(val id: Int, val truncated: Boolean, val rcode: Int, val txt: List<String>)

    /**
     * Builds a query for [name] with type TXT.
     * @param edns append an EDNS0 OPT pseudo-record so UDP responses may exceed
     *   512 bytes.
     */
    fun encodeTxtQuery(name: String, id: Int, edns: Boolean): ByteArray {
        val out = ByteArrayOutputStream()
        writeShort(out, id and 0xFFFF)
        writeShort(out, 0x0100) // flags: standard query, RD=1
        writeShort(out, 1)      // QDCOUNT
        writeShort(out, 0)      // ANCOUNT
        writeShort(out, 0)      // NSCOUNT
        writeShort(out, if (edns) 1 else 0) // ARCOUNT
        // QNAME: length-prefixed labels; a malformed name throws IllegalArgumentException.
        name.trimEnd('.').split('.').forEach { label ->
            val bytes = label.toByteArray(Charsets.US_ASCII)
            require(bytes.isNotEmpty() && bytes.size <= 63) { "Invalid DNS label in $name" }
            out.write(bytes.size)
            out.write(bytes)
        }
        out.write(0) // root label ends the name
        writeShort(out, TYPE_TXT)
        writeShort(out, CLASS_IN)
        if (edns) {
            out.write(0)                        // OPT: root name
            writeShort(out, TYPE_OPT)
            writeShort(out, EDNS_UDP_PAYLOAD)   // CLASS = UDP payload size
            writeShort(out, 0)                  // TTL: ext-rcode, version
            writeShort(out, 0)                  // TTL: flags
            writeShort(out, 0)                  // RDLENGTH
        }
        return out.toByteArray()
    }

    private fun writeShort(out: ByteArrayOutputStream, v: Int) {
        out.write((v shr 8) and 0xFF)
        out.write(v and 0xFF)
    }

    fun parse(message: ByteArray): Response {
        val r = Reader(message)
        val id = r.u16()
        val flags = r.u16()
        val qd = r.u16()
        val an = r.u16()
        r.u16()
        r.u16()
        repeat(qd) {
            r.skipName()
            r.skip(4) // QTYPE + QCLASS
        }
        val txt = ArrayList<String>()
        repeat(an) {
            r.skipName()
            val type = r.u16()
            r.u16() // CLASS
            r.skip(4) // TTL
            val rdLen = r.u16()
            val rdEnd = r.position + rdLen
            require(rdEnd <= message.size) { "RDATA past end of message" }
            if (type == TYPE_TXT) {
                val sb = StringBuilder()
                while (r.position < rdEnd) {
                    val len = r.u8()
                    require(r.position + len <= rdEnd) { "TXT string past RDATA" }
                    sb.append(String(message, r.position, len, Charsets.UTF_8))
                    r.skip(len)
                }
                txt.add(sb.toString())
            }
            r.position = rdEnd // realign to the end of each record
        }
        return Response(id, flags and 0x0200 != 0, flags and 0x000F, txt)
    }

    private class Reader(private val data: ByteArray) {
        var position = 0

        fun u8(): Int {
            require(position < data.size) { "Truncated DNS message" }
            return data[position++].toInt() and 0xFF
        }

        fun u16(): Int {
            val hi = u8()
            val lo = u8()
            return (hi shl 8) or lo
        }

        fun skip(count: Int) {
            require(count >= 0 && position + count <= data.size) { "Truncated DNS message" }
            position += count
        }

        /**
         * Skips an encoded name: labels up to the terminating zero, or a
         * compression pointer. Pointers are not followed, since only the
         * cursor position after the name is needed.
         */
        fun skipName() {
            var jumps = 0
            while (true) {
                val len = u8()
                when {
                    len == 0 -> return
                    len and 0xC0 == 0xC0 -> {
                        u8() // second pointer byte
                        return
                    }
                    len and 0xC0 == 0x00 -> skip(len)
                    else -> throw IllegalArgumentException("Unsupported label type")
                }
                require(++jumps <= 128) { "Name too long" }
            }
        }
    }
}
