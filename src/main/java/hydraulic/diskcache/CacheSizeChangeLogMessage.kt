/*
 * Formats a log line giving the cache size change, rendered through SizeInBytes.
 */
package hydraulic.diskcache

internal class CacheSizeChangeLogMessage(private val delta: Long) :
    () -> String {

    override fun invoke(): String =
        "Disk cache changed in size (excluding hard links) by ${SizeInBytes(delta)}"

}
