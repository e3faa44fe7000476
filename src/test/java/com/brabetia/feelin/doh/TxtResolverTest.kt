/*
 * Tests TxtResolver with a fake query function instead of network lookups. Each upstream is a
 * Plain server name; the function adds it to asked and returns canned TXT texts, throws or delays.
 * The tests check four things: stages run in order and stop at the first record validate accepts,
 * and a failing or hanging upstream doesn't hold up the others in its stage. The overall deadline
 * ends the search with null, and concurrent calls for one name share a single query.
 */
package com.brabetia.feelin.doh

import java.io.IOException
import java.util.Collections
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class TxtResolverTest {
    /**
     * Synchronized because the upstreams of one stage can be queried concurrently.
     */
    private val asked: MutableList<String> = Collections.synchronizedList(ArrayList())

    /** Accepts records that start with "ok:"; any other throws or is rejected. */
    private val validate: (String) -> String? = { record ->
        check(!record.startsWith("throw")) { "bad record" }
        if (record.startsWith("ok:")) record.removePrefix("ok:") else null
    }

    /**
     * The per-query timeout of 1000 ms and the 50 ms first-stage stagger are fixed; tests vary
     * only the overall deadline.
     */
    private fun resolver(stages: List<List<Upstream>>, overallDeadlineMs: Long = 10_000L, answer: suspend (String) -> List<String>) =
        TxtResolver(stages, perQueryTimeoutMs = 1_000L, overallDeadlineMs = overallDeadlineMs, firstStageStaggerMs = 50L) { upstream, _ ->
            val server = (upstream as Upstream.Plain).server
            asked.add(server)
            answer(server)
        }

    private fun up(vararg servers: String) = servers.map { Upstream.Plain(it, tcp = false) }

    @Test
    fun stagesRunInOrderAndTheFirstRecordThatValidatesWins() = runBlocking {
        // Server a has nothing valid, so stage two runs. In b the throwing record is skipped and
        // the quoted "ok:first" is accepted once its quotes are stripped, ahead of ok:second, so c
        // is never asked.
        val answers = mapOf(
            "a" to listOf("throw", "nope"),
            "b" to listOf("throw", "\"ok:first\"", "ok:second"),
            "c" to listOf("ok:third"),
        )
        val found = resolver(listOf(up("a"), up("b"), up("c"))) { answers.getValue(it) }.resolve("x.example", validate)
        assertEquals("first", found)
        assertEquals(listOf("a", "b"), asked)
    }

    @Test
    fun aFailingOrSlowUpstreamDoesNotBlockTheOthers() = runBlocking {
        // The hang lasts 60 s, so finishing under 1 s shows the resolver returns as soon as one
        // answer validates, without waiting on the hang.
        val started = System.nanoTime()
        val found = resolver(listOf(up("fails", "hangs", "answers"))) {
            when (it) {
                "fails" -> throw IOException("refused")
                "hangs" -> { delay(60_000); emptyList() }
                else -> listOf("ok:answer")
            }
        }.resolve("x.example", validate)
        assertEquals("answer", found)
        assertTrue(TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - started) < 1_000)
    }

    @Test
    fun theOverallDeadlineGivesNull() = runBlocking {
        val started = System.nanoTime()
        // Every query hangs, so stage one ends at the 1000 ms per-query timeout and stage two
        // starts. The 1500 ms deadline falls during stage two, so c is never asked and null comes
        // back well before 2500 ms.
        val found = resolver(listOf(up("a"), up("b"), up("c")), overallDeadlineMs = 1_500L) {
            delay(60_000); emptyList()
        }.resolve("x.example", validate)
        assertNull(found)
        assertEquals(listOf("a", "b"), asked)
        assertTrue(TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - started) < 2_500)
    }

    @Test
    fun concurrentCallsForOneNameShareOneFlight() {
        val release = CompletableDeferred<Unit>()
        val queries = AtomicInteger()
        val txt = resolver(listOf(up("a"))) { queries.incrementAndGet(); release.await(); listOf("ok:shared") }
        // Names that differ only in case count as one name and so join one flight.
        val first = txt.resolveAsync("Shared.Example", validate)
        val second = txt.resolveAsync("shared.example", validate)
        // One caller giving up must not cancel the flight that the others wait on.
        txt.resolveAsync("SHARED.example", validate).cancel(true)
        release.complete(Unit)
        assertEquals("shared", first.get(5, TimeUnit.SECONDS))
        assertEquals("shared", second.get(5, TimeUnit.SECONDS))
        // One query served all three callers. After it completes, a new call queries again, so a
        // finished flight's result is not reused.
        assertEquals(1, queries.get())
        val later = txt.resolveAsync("shared.example", validate)
        assertEquals("shared", later.get(5, TimeUnit.SECONDS))
        assertEquals(2, queries.get())
    }
}
