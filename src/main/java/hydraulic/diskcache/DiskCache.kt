package hydraulic.diskcache

import java.nio.file.Path
import java.time.Duration
import java.util.concurrent.TimeoutException
import java.util.function.Function

/**
 * A disk-based cache that stores values indexed by key on the filesystem.
 */
interface DiskCache : AutoCloseable {
    /**
     * Opens the disk cache.
     *
     * @param timeout The maximum time to wait for the cache to open.
     * @return The local disk cache instance.
     */
    @Throws(TimeoutException::class, CacheNoLongerFitsException::class)
    fun open(timeout: Duration): LocalDiskCache

    /**
     * Opens the disk cache with a default timeout of 5 seconds.
     *
     * @return The local disk cache instance.
     */
    fun open(): LocalDiskCache = open(Duration.ofSeconds(5))

    /**
     * Whether the disk cache is currently open.
     */
    val opened: Boolean

    /**
     * Closes the disk cache.
     */
    override fun close()

    /**
     * Cleans the disk cache according to its limits and configuration.
     */
    fun clean()

    /**
     * Looks up a key in the disk cache.
     *
     * @param key The key to look up.
     * @return The opened entry, or null if not found.
     */
    fun lookup(key: String): OpenedEntry?

    /**
     * Edits an entry in the disk cache.
     *
     * @param key The key to edit.
     * @param reset Whether to reset the entry if it already exists.
     * @param block The block to execute for editing.
     * @return The opened entry.
     */
    fun edit(key: String, reset: Boolean, block: Function<Path, EntryComputationResult>): OpenedEntry

    /**
     * Edits an entry in the disk cache without resetting it if it exists.
     *
     * @param key The key to edit.
     * @param block The block to execute for editing.
     * @return The opened entry.
     */
    fun edit(key: String, block: Function<Path, EntryComputationResult>): OpenedEntry = edit(key, false, block)

    /**
     * Gets or computes an entry in the disk cache.
     *
     * @param key The key to get.
     * @param rerun Whether to rerun the block if the entry already exists.
     * @param block The block to execute for computing the entry.
     * @return The opened entry.
     */
    fun get(key: String, rerun: Boolean, block: Function<Path, EntryComputationResult>): OpenedEntry

    /**
     * Gets or computes an entry in the disk cache without forcing rerun.
     *
     * @param key The key to get.
     * @param block The block to execute for computing the entry.
     * @return The opened entry.
     */
    fun get(key: String, block: Function<Path, EntryComputationResult>): OpenedEntry = get(key, false, block)

    /**
     * Checks if a key exists in the disk cache.
     *
     * @param key The key to check.
     * @return True if the key exists, false otherwise.
     */
    fun has(key: String): Boolean

    /**
     * Represents an opened entry in the disk cache.
     */
    interface OpenedEntry : AutoCloseable {
        /**
         * The directory path of the entry.
         */
        val directory: Path

        /**
         * The hashed key of the entry.
         */
        val hashedKey: String

        /**
         * The size of the entry in bytes.
         */
        val sizeInBytes: Long
    }

    /**
     * Gets the size of a cached entry.
     *
     * @param key The key for the entry.
     * @return The size in bytes, or null if not found.
     */
    fun size(key: String): Long?

    /**
     * Exception thrown when the cache no longer fits within its size limits.
     */
    class CacheNoLongerFitsException(
        minRequired: Long,
        maxAllowed: Long,
        currentTotalSize: Long,
        usableSpace: Long,
    ) : Exception(
        "The disk cache is exceeding its size limits: " +
                    "configured to require at least ${SizeInBytes(minRequired)} free on disk (have ${SizeInBytes(usableSpace)}) " +
                    "and the cache is not allowed to get larger than ${SizeInBytes(maxAllowed)} (is currently ${SizeInBytes(currentTotalSize)})."
    )

    /**
     * Information about a cached entry.
     *
     * @property key The key of the entry.
     * @property hashedKey The hashed key of the entry.
     * @property totalSize The total size of the entry in bytes.
     * @property timeTakenToBuildSeconds The time taken to build the entry in seconds, or null if not available.
     * @property entryCost The cost of the entry.
     * @property timeSinceLastUsage The duration since the last usage of the entry.
     * @property path The path of the entry.
     */
    data class CacheEntryInfo(
        val key: String,
        val hashedKey: String,
        val totalSize: Long,
        val timeTakenToBuildSeconds: Double?,
        val entryCost: Double,
        val timeSinceLastUsage: Duration,
        val path: Path,
    )

    /**
     * Result of entry computation.
     *
     * @property costMultiplier An optional multiplier for the entry cost.
     */
    data class EntryComputationResult(
        val costMultiplier: Double? = null
    )
}
