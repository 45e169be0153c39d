/*
 * JUnit tests of LocalDiskCache, each opening a cache on a fresh temporary directory. They cover
 * the directory lock, hits and reruns, two threads sharing one build, failing blocks, edit and
 * reset, lookup and size, use after close, eviction order, failing open limits, older metadata
 * layouts and the example's argument checks. The write helper builds an entry holding one file
 * padded to a given length, with an optional cost multiplier.
 */
package hydraulic.diskcache

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import picocli.CommandLine
import java.nio.file.Path
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicInteger
import kotlin.io.path.exists
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.moveTo
import kotlin.io.path.readText
import kotlin.io.path.writeText

class LocalDiskCacheTest {
    @TempDir
    lateinit var dir: Path

    private fun cache(config: LocalDiskCache.Configuration = LocalDiskCache.Configuration()) =
        LocalDiskCache(dir, config).open()

    /**
     * ASCII text padded to bytes characters makes file f exactly bytes long.
     */
    private fun write(text: String, bytes: Int = text.length, multiplier: Double? = null) =
        java.util.function.Function<Path, DiskCache.EntryComputationResult> {
            it.resolve("f").writeText(text.padEnd(bytes))
            DiskCache.EntryComputationResult(multiplier)
        }

    @Test
    fun `a second cache on a locked directory times out until the first closes`() {
        val first = cache()
        assertTrue(first.opened)
        // Same JVM, so tryLock throws OverlappingFileLockException, retried until the 200 ms
        // timeout.
        assertThrows(TimeoutException::class.java) { LocalDiskCache(dir).open(Duration.ofMillis(200)) }
        first.close()
        assertFalse(first.opened)
        cache().close()
    }

    @Test
    fun `get builds once, then hits, and rerun rebuilds`() = cache().use { cache ->
        val runs = AtomicInteger()
        val block = java.util.function.Function<Path, DiskCache.EntryComputationResult> {
            it.resolve("f").writeText("run ${runs.incrementAndGet()}")
            DiskCache.EntryComputationResult()
        }
        cache.get("k", block).use { assertEquals("run 1", it.directory.resolve("f").readText()) }
        cache.get("k", block).use { assertEquals("run 1", it.directory.resolve("f").readText()) }
        cache.get("k", true, block).use { assertEquals("run 2", it.directory.resolve("f").readText()) }
        assertEquals(2, runs.get())
    }

    @Test
    fun `two threads getting one missing key run the block once`() = cache().use { cache ->
        val runs = AtomicInteger()
        // The latch makes the second get start while the first block sleeps, so it waits on
        // building and then hits the stored entry.
        val started = CountDownLatch(1)
        val pool = Executors.newFixedThreadPool(2)
        val block = java.util.function.Function<Path, DiskCache.EntryComputationResult> {
            runs.incrementAndGet()
            started.countDown()
            Thread.sleep(300)
            it.resolve("f").writeText("x")
            DiskCache.EntryComputationResult()
        }
        val first = pool.submit<String> { cache.get("k", block).use { it.hashedKey } }
        started.await()
        val second = pool.submit<String> { cache.get("k", block).use { it.directory.resolve("f").readText() } }
        first.get()
        assertEquals("x", second.get())
        assertEquals(1, runs.get())
        pool.shutdown()
    }

    @Test
    fun `a throwing block leaves no entry and reaches the caller`() = cache().use { cache ->
        assertThrows(IllegalStateException::class.java) { cache.get("k") { it.resolve("f").writeText("x"); error("boom") } }
        assertFalse(cache.has("k"))
        assertEquals(listOf(".lock"), dir.listDirectoryEntries().map { it.fileName.toString() })
    }

    @Test
    fun `edit keeps the entry's files unless reset`() = cache().use { cache ->
        cache.edit("k", write("a")).close()
        cache.edit("k") { assertTrue(it.resolve("f").exists()); DiskCache.EntryComputationResult() }.close()
        // With reset, the old directory is trashed before the block runs.
        cache.edit("k", true) { assertFalse(it.resolve("f").exists()); DiskCache.EntryComputationResult() }.close()
    }

    @Test
    fun `lookup, has and size see only stored entries`() = cache().use { cache ->
        assertNull(cache.lookup("k"))
        assertFalse(cache.has("k"))
        assertNull(cache.size("k"))
        val built = cache.get("k", write("x", 1000))
        cache.lookup("k")!!.use {
            assertEquals(built.hashedKey, it.hashedKey)
            assertEquals(built.directory, it.directory)
            assertEquals(cache.size("k"), it.sizeInBytes)
        }
        assertTrue(cache.has("k"))
        // Over 1000 because the metadata file is counted along with f.
        assertTrue(cache.size("k")!! > 1000)
    }

    @Test
    fun `a closed cache refuses calls`() {
        val cache = cache()
        cache.close()
        val e = assertThrows(IllegalStateException::class.java) { cache.has("k") }
        assertEquals(CacheClosedLogMessage(), e.message)
    }

    @Test
    fun `eviction trashes the costliest entries first and keeps open ones`() =
        cache(LocalDiskCache.Configuration(maxSize = 3500)).use { cache ->
            cache.get("cheap", write("a", 1000, 1.0)).close()
            cache.get("costly", write("b", 1000, 10.0)).close()
            val open = cache.get("open", write("c", 1000, 100.0))
            cache.get("new", write("d", 1000)).close()
            assertEquals(listOf(true, false, true, true), listOf("cheap", "costly", "open", "new").map(cache::has))
            open.close()
        }

    @Test
    fun `open throws when the limits cannot be met even by an emptied cache`() {
        cache().use { it.get("k", write("x")).close() }
        assertThrows(DiskCache.CacheNoLongerFitsException::class.java) {
            // No disk can leave Long.MAX_VALUE bytes free, so open's clean trashes every entry and
            // still throws, leaving only .lock.
            cache(LocalDiskCache.Configuration(minFreeDiskSpace = Long.MAX_VALUE))
        }
        assertEquals(listOf(".lock"), dir.listDirectoryEntries().map { it.fileName.toString() })
    }

    @Test
    fun `open converts older metadata files`() {
        val layout = LocalDiskCache.Layout()
        val (beside, inside) = cache().use { cache -> listOf("beside", "inside").map { cache.get(it, write(it)).use { e -> e.directory } } }
        // Moves one metadata file beside its entry and the other into the older name inside, as an
        // older layout kept them.
        beside.resolve(layout.metadataFileName).moveTo(dir.resolve(beside.fileName.toString() + layout.olderCacheFileSuffix))
        inside.resolve(layout.metadataFileName).moveTo(inside.resolve(layout.olderEntryFileName))
        cache().use { cache ->
            assertTrue(cache.has("beside") && cache.has("inside"))
            // A block that throws shows the entry is a hit after conversion.
            cache.get("beside") { error("not a hit") }.close()
        }
    }

    @Test
    fun `the example refuses sizes that are not positive numbers`() {
        for (value in listOf("0", "-1", "abc"))
            // picocli returns 2 when a parameter is rejected.
            assertEquals(2, CommandLine(Example()).execute(dir.toString(), "--max-size", value, "k"))
    }
}
