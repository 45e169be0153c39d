/*
 * Lazily formats progress for a space-freeing loop; the first pass names the size-status reason,
 * and later passes say too little space was freed.
 */
package hydraulic.diskcache

import kotlin.jvm.internal.Ref

internal class FreeSpaceProgressLogMessage(
    private val iterationCount: Ref.IntRef,
    private val needToFree: Long,
    private val reason: LocalDiskCache.SizeStatus
) :
    () -> String {
    /**
     * The Ref counter is read at logging time, so 0 or 1 gives the first-pass wording and 2 or
     * more gives the retry wording.
     */
    override fun invoke() =
        if (iterationCount.element > 1) "Didn't free up enough space (probably hard links or something else is filling disk);" +
                " still need to free ${SizeInBytes(needToFree)}, trying again."
        else "$reason: Need to free ${SizeInBytes(needToFree)}, attempting to free up disk space."

}
