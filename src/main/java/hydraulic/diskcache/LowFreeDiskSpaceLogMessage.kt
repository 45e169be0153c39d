/*
 * Lazily formats a warning comparing usable disk space with the configured minFreeDiskSpace
 * threshold, both shown through SizeInBytes.
 */
package hydraulic.diskcache

internal class LowFreeDiskSpaceLogMessage(private val usableSpace: Long, private val cache: LocalDiskCache) :
    () -> String {

    override fun invoke(): String =
        "Free disk space (${SizeInBytes(usableSpace)}) is lower than the configured threshold (${SizeInBytes(cache.configuration.minFreeDiskSpace)}), cleaning the cache…"
}
