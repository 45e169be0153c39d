/*
 * Lazily formats a log line about converting an older entry file into the layout's metadata file
 * name, which is read when the message is produced.
 */
package hydraulic.diskcache

import java.nio.file.Path

internal class EntryFileConversionLogMessage(private val path: Path, private val cache: LocalDiskCache) :
    () -> String {

    override fun invoke(): String =
        "Older cache entry file $path being converted into ${cache.layout.metadataFileName}"

}
