package com.brabetia.feelin.doh

import java.util.concurrent.CancellationException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.future.future
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * [resolve] は stage を順に試し、各 stage 内のアップストリームを並列に叩き、
 * 最初に検証 ([validate]) を通った TXT が得られたら stage ごとの早期返却を行う。
 * 長時間ない場合 (各クエリ timeout + 全体タイムアウト) は null を返す。
 *
 * セッション内同時実行で同じ name を問い合わせる場合は重複リクエストを
 * 抑制する (シングルフライト相当)。
 */
class TxtResolver(
    private val stages: List<List<Upstream>> = DEFAULT_STAGES,
    private val perQueryTimeoutMs: Long = PER_QUERY_TIMEOUT_MS,
    private val overallDeadlineMs: Long = OVERALL_DEADLINE_MS,
    /**
     * stage 1 内の upstream を [firstStageStaggerMs] × index 遅延で順次発射する。
     * 先頭は即時発射、以降は遅延発射。
     * stage 2 以降では即時発射する。
     */
    private val firstStageStaggerMs: Long = FIRST_STAGE_STAGGER_MS,
    private val query: suspend (Upstream, String) -> List<String> = ::queryTxt,
) {
    companion object {
        /** アプリ全体で共有するインスタンス */
        @JvmStatic
        val shared: TxtResolver by lazy { TxtResolver() }
    }

    /** CompletableFuture 版。同一 name は単一フライトに集約 */
    fun resolveAsync(name: String, validate: (String) -> String?): CompletableFuture<String?> =
        // Each caller awaits the flight in its own future, so cancelling one leaves the flight running.
        resolveShared(name, validate).let { flight -> scope.future { flight.await() } }

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val inFlight = ConcurrentHashMap<String, Deferred<String?>>()

    private fun resolveShared(name: String, validate: (String) -> String?): Deferred<String?> {
        // Case-insensitive key, so names differing only in case share one flight.
        val key = name.lowercase()
        inFlight[key]?.let { return it }
        val d = scope.async { resolve(name, validate) }
        // Two callers can miss the lookup at once; only the first put wins, so the losing deferred
        // is cancelled and the stored one is shared.
        val prev = inFlight.putIfAbsent(key, d)
        if (prev != null) {
            d.cancel()
            return prev
        }
        // Two-argument remove drops the entry only if it still maps to this deferred, leaving any
        // newer flight for the key in place.
        d.invokeOnCompletion { inFlight.remove(key, d) }
        return d
    }

    suspend fun resolve(name: String, validate: (String) -> String?): String? =
        withTimeoutOrNull(overallDeadlineMs) {
            for ((stageIdx, stage) in stages.withIndex()) {
                val stagger = if (stageIdx == 0) firstStageStaggerMs else 0L
                raceStage(stage, name, validate, stagger)?.let { return@withTimeoutOrNull it }
            }
            null
        }

    /**
     * [stage] 内の upstream を並列に走り、最初に合格した TXT を返す (全員失敗なら null)。
     * [staggerMs] 指定時は2番目以降の upstream を (staggerMs × index) 遅延発射し、
     * 先行 upstream が先に合格すれば後続は発射されない。
     */
    private suspend fun raceStage(
        stage: List<Upstream>,
        name: String,
        validate: (String) -> String?,
        staggerMs: Long,
    ): String? = coroutineScope {
        val winner = CompletableDeferred<String?>()
        val jobs = stage.mapIndexed { index, ups ->
            launch {
                // With 300 ms stagger, index 2 starts at 600 ms.
                if (index > 0 && staggerMs > 0) delay(staggerMs * index)
                val records = withTimeoutOrNull(perQueryTimeoutMs) {
                    try {
                        query(ups, name)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Throwable) {
                        null
                    }
                } ?: return@launch
                for (r in records) {
                    // A validator that throws counts as a rejection of that record.
                    val ok = runCatching { validate(cleanTxt(r)) }.getOrNull()
                    if (ok != null) {
                        winner.complete(ok)
                        break
                    }
                }
            }
        }
        // 全員失敗の場合は null で inner await を解放
        launch {
            jobs.joinAll()
            // complete is a no-op if an upstream already won.
            winner.complete(null)
        }
        val result = winner.await()
        // Stops remaining queries and the join watcher; otherwise coroutineScope would wait for
        // slower upstreams.
        coroutineContext.cancelChildren()
        result
    }
}
