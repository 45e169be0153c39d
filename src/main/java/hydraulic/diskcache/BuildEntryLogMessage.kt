/*
 * Lazily formats a log line giving the hashed key, the seconds a cache build took and the entry's
 * directory.
 */
package hydraulic.diskcache

import java.nio.file.Path

internal class BuildEntryLogMessage(
    private val hashedKey: String,
    private val elapsedSecs: Double,
    private val cacheDirectory: Path
) :
    () -> String {

    override fun invoke(): String =
        "✔︎ Cache build for $hashedKey took $elapsedSecs seconds: $cacheDirectory"

}
