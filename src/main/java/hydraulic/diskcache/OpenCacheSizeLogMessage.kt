/*
 * Formats the cache's current size in bytes into a readable log line.
 */
package hydraulic.diskcache

internal class OpenCacheSizeLogMessage(private val currentSizeInBytes: Long) :
    () -> String {

    override fun invoke(): String =
        "Disk cache is using ${SizeInBytes(currentSizeInBytes)}."

}
