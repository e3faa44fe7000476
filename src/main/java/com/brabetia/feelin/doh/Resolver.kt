/*
 * Sends one TXT query to one upstream and returns the decoded record strings. queryTxt sends DoH
 * upstreams to an OkHttp POST that a cancellable coroutine awaits, and plain upstreams to blocking
 * UDP or TCP socket code on the IO dispatcher. Each path encodes with DnsWire.encodeTxtQuery,
 * decodes with DnsWire.parse and passes the result through checked. checked rejects a nonzero
 * rcode and, on the socket paths, a mismatched ID. UDP answers with TC set are asked again over
 * TCP, and failures surface as IOException or the parser's IllegalArgumentException.
 */
package com.brabetia.feelin.doh

import java.io.DataInputStream
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.security.SecureRandom
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

// Timeouts and delays in milliseconds.
const val PER_QUERY_TIMEOUT_MS = 3_000L
const val FIRST_STAGE_STAGGER_MS = 300L
const val OVERALL_DEADLINE_MS = 10_000L

// The JVM system property feelin.doh.url, when set, replaces the stages below by that DoH resolver.
val DEFAULT_STAGES: List<List<Upstream>> = System.getProperty("feelin.doh.url")?.let { listOf(listOf(Upstream.DoH(it))) } ?: listOf(
    // Stage 1: DoH.
    listOf(Upstream.DoH("https://doh.pub/dns-query"),
           Upstream.DoH("https://dns.alidns.com/dns-query"),
           Upstream.DoH("https://doh.360.cn/dns-query")),
    // Stage 2: plain resolvers over UDP.
    listOf(Upstream.Plain("", false), Upstream.Plain("", false)),
    // Stage 3: public DoH and plain resolvers over TCP and UDP.
    listOf(Upstream.DoH("https://dns.cloudflare.com/dns-query"),
           Upstream.Plain("", tcp = true),
           Upstream.Plain("8.8.8.8", tcp = true),
           Upstream.Plain("9.9.9.10", tcp = false),
           Upstream.Plain("", false))
)

/**
 * Built on first use, with the connect, read and whole-call timeouts all equal to
 * PER_QUERY_TIMEOUT_MS, so one DoH call is bounded by 3 seconds.
 */
private val dohClient: OkHttpClient by lazy {
    OkHttpClient.Builder()
        .connectTimeout(PER_QUERY_TIMEOUT_MS, TimeUnit.MILLISECONDS)
        .readTimeout(PER_QUERY_TIMEOUT_MS, TimeUnit.MILLISECONDS)
        .callTimeout(PER_QUERY_TIMEOUT_MS, TimeUnit.MILLISECONDS)
        .build()
}

private val DNS_MESSAGE = "application/dns-message".toMediaType()
private val random = SecureRandom()

fun cleanTxt(raw: String): String = raw.replace("\"", "").replace(Regex(""), "")

suspend fun queryTxt(upstream: Upstream, name: String): List<String> =
    when (upstream) {
        is Upstream.DoH -> queryDoH(upstream.url, name)
        is Upstream.Plain -> runInterruptible(Dispatchers.IO) {
            // runInterruptible runs the blocking socket work on the IO dispatcher and interrupts
            // that thread if the coroutine is cancelled.
            if (upstream.tcp) queryTcp(upstream.server, name) else queryUdp(upstream.server, name)
        }
    }

private suspend fun queryDoH(url: String, name: String): List<String> {
    val request = Request.Builder()
        .url(url)
        .header("Accept", DNS_MESSAGE.toString())
        .post(DnsWire.encodeTxtQuery(name, 0, edns = false).toRequestBody(DNS_MESSAGE))
        .build()
    val call = dohClient.newCall(request)
    // The query carries ID 0 and expectedId is null, so only the rcode is checked, since each HTTP
    // response belongs to its own call.
    return checked(DnsWire.parse(call.await()), expectedId = null)
}

private fun queryUdp(server: String, name: String): List<String> {
    val id = random.nextInt(65536)
    // EDNS advertises a 1232-byte payload so a UDP answer need not stop at 512 bytes, and the
    // 4096-byte buffer below holds more than that.
    val query = DnsWire.encodeTxtQuery(name, id, edns = true)
    val response = DatagramSocket().use { socket ->
        socket.soTimeout = PER_QUERY_TIMEOUT_MS.toInt()
        val address = InetAddress.getByName(server)
        socket.send(DatagramPacket(query, query.size, address, 53))
        val buffer = ByteArray(4096)
        val deadline = System.currentTimeMillis() + PER_QUERY_TIMEOUT_MS
        var response: DnsWire.Response? = null
        while (response == null) {
            // Each receive waits only for the time left before one shared deadline, so stray
            // datagrams cannot stretch the wait past 3 seconds; a socket timeout throws
            // SocketTimeoutException, which is an IOException.
            val remaining = deadline - System.currentTimeMillis()
            if (remaining <= 0) throw IOException("DNS over UDP timed out")
            socket.soTimeout = remaining.toInt()
            val packet = DatagramPacket(buffer, buffer.size)
            socket.receive(packet)
            // Wrong-source, unparsable or wrong-ID datagrams are ignored
            // rather than failing the whole query.
            if (packet.address != address) continue
            val parsed = try {
                // copyOf trims the reused buffer to this datagram's length, so bytes left from an
                // earlier, longer packet are not parsed.
                DnsWire.parse(buffer.copyOf(packet.length))
            } catch (e: IllegalArgumentException) {
                continue
            }
            // A parsed reply with another ID leaves response null, and the loop keeps waiting.
            if (parsed.id == id) response = parsed
        }
        response
    }
    // TC=1 means the answer was truncated: retry over TCP instead of
    // returning a truncated TXT set.
    if (response.truncated) return queryTcp(server, name)
    // The loop already kept only a matching ID, so the check that matters here is rcode 0.
    return checked(response, expectedId = id)
}

private fun queryTcp(server: String, name: String): List<String> {
    val id = random.nextInt(65536)
    val query = DnsWire.encodeTxtQuery(name, id, edns = false)
    Socket().use { socket ->
        socket.soTimeout = PER_QUERY_TIMEOUT_MS.toInt()
        socket.connect(InetSocketAddress(server, 53), PER_QUERY_TIMEOUT_MS.toInt())
        val out = socket.getOutputStream()
        // DNS over TCP prefixes each message with a two-byte big-endian length, so a 40-byte query
        // goes out as 0x00 0x28 followed by the query.
        out.write(byteArrayOf((query.size shr 8).toByte(), query.size.toByte()) + query)
        out.flush()
        val input = DataInputStream(socket.getInputStream())
        // readUnsignedShort reads the reply's length prefix (0 to 65535), and readFully blocks
        // until that many bytes arrive or throws EOFException if the stream ends first.
        val payload = ByteArray(input.readUnsignedShort())
        input.readFully(payload)
        return checked(DnsWire.parse(payload), expectedId = id)
    }
}

/**
 * Returns the TXT strings only for a NOERROR reply; an empty answer section yields an empty list,
 * not an error.
 */
private fun checked(response: DnsWire.Response, expectedId: Int?): List<String> {
    if (expectedId != null && response.id != expectedId) {
        throw IOException("DNS response id mismatch")
    }
    if (response.rcode != 0) throw IOException("DNS rcode ${response.rcode}")
    return response.txt
}

/** Suspends until [this] completes; a cancelled coroutine cancels the call. */
private suspend fun Call.await(): ByteArray = suspendCancellableCoroutine { cont ->
    cont.invokeOnCancellation { cancel() }
    // The callback resumes the coroutine once per outcome, either with the body bytes or with the
    // failure.
    enqueue(object : Callback {
        override fun onFailure(call: Call, e: IOException) {
            cont.resumeWithException(e)
        }

        override fun onResponse(call: Call, response: Response) {
            response.use {
                if (!it.isSuccessful) {
                    // A non-2xx status fails with an IOException whose message is only the status
                    // code, for example "503".
                    cont.resumeWithException(IOException(it.code.toString()))
                    return
                }
                try {
                    // A missing body becomes an empty array, which DnsWire.parse rejects as a
                    // truncated message.
                    cont.resume(it.body?.bytes() ?: ByteArray(0))
                } catch (e: IOException) {
                    cont.resumeWithException(e)
                }
            }
        }
    })
}

/** Resolves the TXT record for [name] with the shared resolver, applying [transform]. */
fun resolveAvailableTextRecord(
    name: String,
    transform: (String) -> String
): CompletableFuture<String?> =
    TxtResolver.shared.resolveAsync(name, transform)
