package com.brabetia.feelin.doh

/**
 * One place a TXT query may be sent.
 */
sealed interface Upstream {
    /** RFC 8484 POST of an "application/dns-message" query to [url]. */
    data class DoH(val url: String) : Upstream

    /**
     * A plain DNS server, queried on port 53. [tcp] selects DNS-over-TCP
     * instead of UDP.
     */
    data class Plain(val server: String, val tcp: Boolean) : Upstream
}
