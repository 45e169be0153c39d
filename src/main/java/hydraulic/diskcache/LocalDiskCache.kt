/*
 * Keeps caller-built directories on disk by string key, guarding its in-memory state with one lock
 * and condition and guarding the directory against other caches with a file lock taken in open.
 * Calls to get and edit first wait while another thread builds the same key. They then mark the
 * key in building and run the caller's block on the entry directory outside the lock. Last, they
 * write the metadata file that makes the entry count as stored, and register a reader. Entries
 * with open readers or a running build are skipped by clean, which trashes other entries until the
 * size limit and free-space floor hold. It runs on open and after any build that leaves a limit
 * broken.
 */
package hydraulic.diskcache

import org.tinylog.kotlin.Logger
import java.nio.channels.FileChannel
import java.nio.channels.FileLock
import java.nio.channels.OverlappingFileLockException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import java.nio.file.StandardOpenOption.CREATE
import java.nio.file.StandardOpenOption.WRITE
import java.nio.file.attribute.FileTime
import java.security.MessageDigest
import java.time.Duration
import java.time.Instant
import java.util.HexFormat
import java.util.LinkedList
import java.util.Properties
import java.util.concurrent.TimeoutException
import java.util.concurrent.locks.ReentrantLock
import java.util.function.Function
import kotlin.concurrent.withLock
import kotlin.io.path.createDirectories
import kotlin.io.path.exists
import kotlin.io.path.isDirectory
import kotlin.io.path.moveTo
import kotlin.io.path.name
import kotlin.jvm.internal.Ref

/**
 * A [DiskCache] kept in [directory]: one sub-directory per entry, named by the hash of its key, holding the
 * entry's files and its metadata file. A lock file in [directory] keeps other caches, in this process or
 * another, out while this one is open.
 */
class LocalDiskCache(
    val directory: Path,
    val configuration: Configuration = Configuration(),
    val layout: Layout = Layout(),
) : DiskCache {
    /** Limits in bytes: the cache's own size, and the free space it leaves on its disk. */
    data class Configuration(val maxSize: Long = Long.MAX_VALUE, val minFreeDiskSpace: Long = 0)

    /**
     * Names of the metadata file inside each entry, and of the files an older layout kept it in: inside the
     * entry, or beside the entry's directory with the entry's name and [olderCacheFileSuffix].
     */
    data class Layout(
        val metadataFileName: String = ".metadata.properties",
        val olderEntryFileName: String = ".metadata",
        val olderCacheFileSuffix: String = ".metadata",
    )

    /**
     * hashedKey is the 64-character hex SHA-256 of the key's UTF-8 bytes, so any key, however long
     * or odd, names one fixed-length entry directory; an empty key still has a first line, the
     * empty string, so first() does not throw.
     */
    class DerivedKeyInfo(val key: String) {
        val hashedKey: String = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(key.toByteArray()))
        val keyFirstLine: String = key.lineSequence().first()
    }

    /**
     * A field is null when its property is missing from the metadata file or is not a number.
     */
    data class EntryMetadata(val key: String?, val timeTakenToBuildSeconds: Double?, val costMultiplier: Double?)

    /**
     * sizeStatus tests the cache size before the free space, so when both limits are broken
     * CACHE_TOO_BIG is reported.
     */
    enum class SizeStatus { OK, CACHE_TOO_BIG, DISK_TOO_FULL }

    /**
     * Guards readers, building and fileLock; changed is signalled whenever a build ends or an
     * opened entry closes, waking threads that wait on either.
     */
    private val lock = ReentrantLock()
    private val changed = lock.newCondition()
    /**
     * Count of opened entries per hashed key; a key is removed when its count would reach zero, so
     * a key present here has at least one open reader.
     */
    private val readers = HashMap<String, Int>()
    /**
     * Hashed keys whose block is running; other gets and edits of the same key wait, and clean
     * leaves them alone.
     */
    private val building = HashSet<String>()
    /**
     * Non-null only between a successful open and close; closing its channel releases the lock on
     * the .lock file.
     */
    private var fileLock: FileLock? = null

    override val opened: Boolean get() = fileLock != null

    @Throws(TimeoutException::class, DiskCache.CacheNoLongerFitsException::class)
    override fun open(timeout: Duration): LocalDiskCache {
        directory.createDirectories()
        val channel = FileChannel.open(directory.resolve(".lock"), CREATE, WRITE)
        val deadline = System.nanoTime() + timeout.toNanos()
        while (fileLock == null) {
            fileLock = try { channel.tryLock() } catch (e: OverlappingFileLockException) { null }
            if (fileLock == null && System.nanoTime() > deadline) {
                channel.close()
                throw TimeoutException("Disk cache $directory is locked by another cache")
            }
            if (fileLock == null) Thread.sleep(50)
        }
        // The metadata beside the entry is moved in first and the one inside second, both
        // replacing the target, so if both older files exist the inside one wins.
        for (entry in entries()) {
            val cacheFile = directory.resolve(entry.name + layout.olderCacheFileSuffix)
            if (cacheFile.exists()) {
                Logger.info(CacheFileConversionLogMessage(cacheFile, this))
                cacheFile.moveTo(entry.resolve(layout.metadataFileName), true)
            }
            val entryFile = entry.resolve(layout.olderEntryFileName)
            if (entryFile.exists()) {
                Logger.info(EntryFileConversionLogMessage(entryFile, this))
                entryFile.moveTo(entry.resolve(layout.metadataFileName), true)
            }
        }
        val size = currentSize()
        Logger.info(OpenCacheSizeLogMessage(size))
        // One clean is tried; if the limits still fail, close releases the lock before the
        // exception reports both limits, the size left and the usable space.
        if (sizeStatus(size) != SizeStatus.OK) {
            clean()
            val sizeAfterClean = currentSize()
            if (sizeStatus(sizeAfterClean) != SizeStatus.OK) {
                close()
                throw DiskCache.CacheNoLongerFitsException(
                    configuration.minFreeDiskSpace, configuration.maxSize, sizeAfterClean, usableSpace()
                )
            }
        }
        return this
    }

    /**
     * A second call finds fileLock null and only logs; open entries and running builds are not
     * waited for.
     */
    override fun close() {
        lock.withLock {
            fileLock?.channel()?.close()
            fileLock = null
        }
        Logger.info(CacheClosedLogMessage)
    }

    /**
     * Under the lock, this waits out any build of the key and returns a hit without running block.
     * A rerun first waits until the key has no readers, because their directory is about to go,
     * and then marks the key in building before the lock is released, so concurrent callers wait
     * instead of building too. The block itself runs outside the lock, with reset set.
     */
    override fun get(key: String, rerun: Boolean, block: Function<Path, DiskCache.EntryComputationResult>): DiskCache.OpenedEntry {
        val info = DerivedKeyInfo(key)
        val dir = directory.resolve(info.hashedKey)
        lock.withLock {
            awaitCalculation(info)
            if (!rerun && isStored(dir)) return openEntry(info, dir, "hit")
            while (rerun && (readers[info.hashedKey] ?: 0) > 0) {
                Logger.info(WaitingForReadersLogMessage(readers[info.hashedKey], key))
                changed.await()
            }
            if (rerun && dir.exists()) {
                Logger.info(ForcedMissMoveLogMessage(info.hashedKey))
                // Renaming to a dot-prefixed name frees the key's directory at once and hides the
                // old files from entries(), so they are neither counted nor evicted while deleted;
                // the nanoTime suffix keeps two reruns of a key from colliding.
                trash(dir.moveTo(directory.resolve(".trash-${info.hashedKey}-${System.nanoTime()}")))
            }
            building += info.hashedKey
        }
        Logger.info(CacheMissLogMessage(info))
        return build(info, dir, true, block)
    }

    /**
     * Unlike get, there is no hit check: the block runs whether or not the entry is stored, and it
     * sees the entry's old files unless reset is true.
     */
    override fun edit(key: String, reset: Boolean, block: Function<Path, DiskCache.EntryComputationResult>): DiskCache.OpenedEntry {
        val info = DerivedKeyInfo(key)
        lock.withLock {
            awaitCalculation(info)
            building += info.hashedKey
        }
        return build(info, directory.resolve(info.hashedKey), reset, block)
    }

    override fun lookup(key: String): DiskCache.OpenedEntry? = lock.withLock {
        checkOpen()
        val info = DerivedKeyInfo(key)
        val dir = directory.resolve(info.hashedKey)
        if (isStored(dir)) openEntry(info, dir, "lookup") else null
    }

    /**
     * has and size read the file system without the lock, so they report the state at that moment
     * and may be outdated by a concurrent build or clean.
     */
    override fun has(key: String): Boolean {
        checkOpen()
        return isStored(directory.resolve(DerivedKeyInfo(key).hashedKey))
    }

    override fun size(key: String): Long? {
        checkOpen()
        val dir = directory.resolve(DerivedKeyInfo(key).hashedKey)
        return if (isStored(dir)) sizeOf(dir) else null
    }

    /**
     * Repeats until the limits hold or nothing can be evicted. Each round re-measures, because
     * deleting counted bytes need not raise usable space by as much. needToFree is the larger of
     * the size excess and the free-space shortfall. Example: maxSize 3500, size 4200,
     * minFreeDiskSpace 0 and ample usable space give max(700, negative) = 700.
     */
    override fun clean(): Unit = lock.withLock {
        checkOpen()
        val iterationCount = Ref.IntRef()
        while (true) {
            val size = currentSize()
            val reason = sizeStatus(size)
            if (reason == SizeStatus.OK) return
            iterationCount.element++
            val needToFree = maxOf(size - configuration.maxSize, configuration.minFreeDiskSpace - usableSpace())
            Logger.info(FreeSpaceProgressLogMessage(iterationCount, needToFree, reason))
            val openedKeys = readers.keys + building
            Logger.info(OpenedKeysLogMessage(openedKeys))
            // Entries with readers or a running build are skipped; the rest are ordered by the
            // EvictionOrderByCostDescending comparator applied to each entry's CacheEntryInfo.
            val candidates = entries().filter { it.name !in openedKeys }
                .map { entryInfo(it) }
                .sortedWith(compareBy(EvictionOrderByCostDescending()) { it.first })
            val toDelete = LinkedList<Triple<Pair<Path, EntryMetadata?>, Long, String>>()
            val collectedSize = Ref.LongRef()
            for ((info, metadata) in candidates) {
                // The check comes before adding, so collecting stops right after the entry that
                // reaches needToFree: with 700 needed and entries of over 1000 bytes, one entry is
                // trashed.
                if (collectedSize.element >= needToFree) break
                toDelete += Triple(Pair(info.path, metadata), info.totalSize, "unused for ${info.timeSinceLastUsage}")
                collectedSize.element += info.totalSize
            }
            // When every entry is open or building, this returns with the limits still broken.
            if (toDelete.isEmpty()) return
            Logger.info(TrashPlanLogMessage(toDelete, reason, collectedSize, this))
            for (triple in toDelete) trash(triple.first.first)
            Logger.info(CacheSizeChangeLogMessage(-collectedSize.element))
        }
    }

    /** When the entry in [path] was last used: the time its metadata file was last touched. */
    fun getLastAccessTime(path: Path): Instant = Files.getLastModifiedTime(
        path.resolve(layout.metadataFileName).takeIf { it.exists() } ?: path
    ).toInstant()

    /**
     * Throws IllegalStateException with CacheClosedLogMessage's text; get and edit reach it
     * through awaitCalculation, and lookup, has, size and clean call it directly.
     */
    private fun checkOpen() = check(opened, CacheClosedLogMessage)

    /** An entry is stored once its metadata file is written, which a build does last. */
    private fun isStored(dir: Path) = dir.resolve(layout.metadataFileName).exists()

    /**
     * The caller holds lock; await releases it while waiting. The loop re-checks because signalAll
     * also wakes waiters when another key's build ends or any entry closes.
     */
    private fun awaitCalculation(info: DerivedKeyInfo) {
        checkOpen()
        if (info.hashedKey !in building) return
        Logger.info(WaitingForCalculationLogMessage(info))
        while (info.hashedKey in building) changed.await()
        Logger.info(CalculationFinishedLogMessage(info))
    }

    /** Runs [block] on the entry's directory, stores its metadata and opens it; the key is in [building]. */
    private fun build(
        info: DerivedKeyInfo,
        dir: Path,
        reset: Boolean,
        block: Function<Path, DiskCache.EntryComputationResult>
    ): DiskCache.OpenedEntry {
        // sizeBefore is taken before a reset so the logged change is the net one. A throwing block
        // gets its whole directory trashed, old files included for an edit without reset, and the
        // exception goes on to the caller. Metadata is written last, so the entry counts as stored
        // only once block and write both finish.
        val entry = try {
            val sizeBefore = sizeOf(dir)
            if (reset && dir.exists()) trash(dir)
            dir.createDirectories()
            val start = System.nanoTime()
            val result = try {
                block.apply(dir)
            } catch (e: Throwable) {
                trash(dir)
                throw e
            }
            // Nanoseconds to seconds: 1,500,000,000 ns gives 1.5.
            val elapsedSecs = (System.nanoTime() - start) / 1e9
            val properties = Properties()
            properties["key"] = info.key
            properties["timeTakenToBuildSeconds"] = elapsedSecs.toString()
            // Without a multiplier the property is left out, readMetadata yields null, and
            // entryInfo uses 1.0.
            result.costMultiplier?.let { properties["costMultiplier"] = it.toString() }
            Files.newBufferedWriter(dir.resolve(layout.metadataFileName)).use { properties.store(it, null) }
            Logger.info(BuildEntryLogMessage(info.hashedKey, elapsedSecs, dir))
            Logger.info(CacheSizeChangeLogMessage(sizeOf(dir) - sizeBefore))
            // The reader is registered before the finally clears building, so waiting callers and
            // the clean below never see the new entry unopened.
            lock.withLock { openEntry(info, dir, "build") }
        } finally {
            lock.withLock {
                building -= info.hashedKey
                changed.signalAll()
            }
        }
        // Runs after the lock is released; the entry just opened is skipped as a reader.
        if (sizeStatus() != SizeStatus.OK) clean()
        return entry
    }

    /** Registers a reader of the entry, which its close() ends, and marks the entry as used now. */
    private fun openEntry(info: DerivedKeyInfo, dir: Path, typeForLog: String): DiskCache.OpenedEntry {
        readers.merge(info.hashedKey, 1, Int::plus)
        // Touching the metadata file records this use, which getLastAccessTime reads as the
        // entry's age for eviction.
        Files.setLastModifiedTime(dir.resolve(layout.metadataFileName), FileTime.from(Instant.now()))
        Logger.info(DerivedKeyOpenLogMessage(typeForLog, info, dir))
        return object : DiskCache.OpenedEntry {
            // Makes a repeated close count once against readers.
            private var closed = false
            override val directory = dir
            override val hashedKey = info.hashedKey
            // Recomputed on each read by walking the directory.
            override val sizeInBytes get() = sizeOf(dir)

            override fun close() = lock.withLock {
                // Drops the key when its last reader closes; signalAll wakes reruns waiting for
                // readers.
                if (!closed) readers.computeIfPresent(hashedKey) { _, n -> if (n > 1) n - 1 else null }
                closed = true
                changed.signalAll()
            }
        }
    }

    /** The entries' directories; what the cache keeps for itself starts with a dot. */
    private fun entries(): List<Path> =
        DirectoryEntryStreams(directory).iterator().asSequence().filter { it.isDirectory() && !it.name.startsWith(".") }.toList()

    /**
     * Null when the entry has no metadata file yet, as during a build or after a failed one.
     */
    private fun readMetadata(entry: Path): EntryMetadata? {
        val file = entry.resolve(layout.metadataFileName)
        if (!file.exists()) return null
        val properties = Properties()
        Files.newBufferedReader(file).use { properties.load(it) }
        return EntryMetadata(
            properties.getProperty("key"),
            properties.getProperty("timeTakenToBuildSeconds")?.toDoubleOrNull(),
            properties.getProperty("costMultiplier")?.toDoubleOrNull()
        )
    }

    /** Costs more the older, bigger and more costly by its multiplier an entry is, and less the longer it took to build. */
    private fun entryInfo(entry: Path): Pair<DiskCache.CacheEntryInfo, EntryMetadata?> {
        val metadata = readMetadata(entry)
        val totalSize = sizeOf(entry)
        val timeSinceLastUsage = Duration.between(getLastAccessTime(entry), Instant.now())
        // Seconds since last use, from milliseconds.
        val age = timeSinceLastUsage.toMillis() / 1000.0
        val buildTime = metadata?.timeTakenToBuildSeconds ?: 0.0
        val multiplier = metadata?.costMultiplier ?: 1.0
        val size = Ref.DoubleRef().apply { element = totalSize / 1024.0 / 1024.0 }
        // Example: unused for 99 s, 2 MiB, multiplier 1, built in 1 s gives (99 + 1) × 2 × 1 / (1
        // + 1) = 100; the +1 terms keep a fresh or instantly built entry from costing zero or
        // dividing by zero.
        val cost = Ref.DoubleRef().apply { element = (age + 1.0) * size.element * multiplier / (buildTime + 1.0) }
        Logger.debug(EntryCostLogMessage(entry, age, buildTime, size, multiplier, cost))
        // An entry without metadata gets an empty key.
        val info = DiskCache.CacheEntryInfo(
            metadata?.key ?: "", entry.name, totalSize, metadata?.timeTakenToBuildSeconds, cost.element, timeSinceLastUsage, entry
        )
        return Pair(info, metadata)
    }

    /** Makes the files under [path] writable, then deletes them; a path already gone is only logged. */
    private fun trash(path: Path) {
        // The stack trace is formatted only if the debug supplier is called.
        Logger.debug(TrashDebugSupplierOne("Trashing $path from:\n" +
                Thread.currentThread().stackTrace.joinToString("\n", transform = StackTraceLineFormatter))::get)
        try {
            // All paths are collected first; making each writable lets read-only files and
            // directories be removed, and deleting in reverse of the walk's pre-order removes
            // children before their parents. Only NoSuchFileException is caught; other I/O errors
            // reach the caller.
            val paths = Files.walk(path).use { it.toList() }
            for (p in paths) if (!p.toFile().setWritable(true)) Logger.warn(UnwritablePathLogMessage(p))
            for (p in paths.asReversed()) Files.delete(p)
        } catch (e: NoSuchFileException) {
            Logger.debug(PathNotFoundTrashLogMessage(e))
        }
    }

    /** Bytes in the regular files under [path], leaving out files with more than one hard link. */
    private fun sizeOf(path: Path): Long = if (!path.exists()) 0 else Files.walk(path).use { files ->
        files.filter { Files.isRegularFile(it, LinkOption.NOFOLLOW_LINKS) && linkCount(it) <= 1 }.mapToLong { Files.size(it) }.sum()
    }

    /**
     * Where the unix attribute view is unavailable the read fails and the count defaults to 1, so
     * every regular file is counted there.
     */
    private fun linkCount(file: Path): Int =
        runCatching { Files.getAttribute(file, "unix:nlink", LinkOption.NOFOLLOW_LINKS) as Int }.getOrDefault(1)

    /**
     * Sums only entry directories, leaving out .lock and trash directories.
     */
    private fun currentSize(): Long = entries().sumOf { sizeOf(it) }

    private fun usableSpace(): Long = Files.getFileStore(directory).usableSpace

    private fun sizeStatus(size: Long = currentSize()): SizeStatus {
        val usableSpace = usableSpace()
        return when {
            size > configuration.maxSize -> SizeStatus.CACHE_TOO_BIG
            usableSpace < configuration.minFreeDiskSpace -> SizeStatus.DISK_TOO_FULL.also {
                Logger.info(LowFreeDiskSpaceLogMessage(usableSpace, this))
            }
            else -> SizeStatus.OK
        }
    }
}
