/*
 * Lazily builds the summary logged before trashing entries, with one line per planned deletion
 * formatted by TrashedEntryLineFormatter. A header gives the collected total and the relevant
 * configured limit. collectedSize is a Ref, so the total shown is its value at logging time.
 */
package hydraulic.diskcache

import hydraulic.kotlin.utils.text.joinToLines
import java.nio.file.Path
import java.util.LinkedList
import kotlin.jvm.internal.Ref

internal class TrashPlanLogMessage(
    private val toDelete: LinkedList<Triple<Pair<Path, LocalDiskCache.EntryMetadata?>, Long, String>>,
    private val reason: LocalDiskCache.SizeStatus,
    private val collectedSize: Ref.LongRef,
    private val cache: LocalDiskCache
) :
    () -> String {
    override fun invoke(): String {
        val summaryString = toDelete.joinToLines(transform = TrashedEntryLineFormatter(cache))
        // Every status other than CACHE_TOO_BIG gets the free-disk-space wording against
        // minFreeDiskSpace, so any new SizeStatus value lands in that branch.
        return if (reason == LocalDiskCache.SizeStatus.CACHE_TOO_BIG)
            "Clearing ${SizeInBytes(collectedSize.element)} of cached task output to shrink cache below limit (${SizeInBytes(cache.configuration.maxSize)}):\n$summaryString"
        else
            "Clearing ${SizeInBytes(collectedSize.element)} of cached task output to increase available disk space above limit (${SizeInBytes(cache.configuration.minFreeDiskSpace)}):\n$summaryString"
    }

}
