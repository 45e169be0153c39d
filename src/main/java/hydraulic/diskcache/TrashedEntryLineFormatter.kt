/*
 * Formats one planned deletion (path, optional metadata, size and access-time label) as a bullet
 * line for the trash summary.
 */
package hydraulic.diskcache

import java.nio.file.Path
import java.util.Date

internal class TrashedEntryLineFormatter(
    private val cache: LocalDiskCache
) :
    (Triple<Pair<Path, LocalDiskCache.EntryMetadata?>, Long, String>) -> String {

    override fun invoke(triple: Triple<Pair<Path, LocalDiskCache.EntryMetadata?>, Long, String>): String {
        val (pathAndMetadata, size, accessTimeString) = triple
        val (path, metadata) = pathAndMetadata
        // The last access time is queried from the cache when the line is formatted, not taken
        // from the triple. A null metadata or a null build time both produce "no build time info".
        return "• ${path.fileName} $accessTimeString [${SizeInBytes(size)}] last access @ ${Date(cache.getLastAccessTime(path).toEpochMilli())}" +
                (if (metadata?.timeTakenToBuildSeconds != null) ", took ${metadata.timeTakenToBuildSeconds}s to build" else ", no build time info")
    }
}
