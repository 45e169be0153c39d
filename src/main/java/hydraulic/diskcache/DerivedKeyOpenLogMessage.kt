/*
 * Lazily formats a log line for an opened cache entry from a caller-supplied type label, the
 * hashed key, the key's first line and the entry directory.
 */
package hydraulic.diskcache

import java.nio.file.Path

internal class DerivedKeyOpenLogMessage(
    private val typeForLog: String,
    private val info: LocalDiskCache.DerivedKeyInfo,
    private val dir: Path
) :
    () -> String {

    override fun invoke(): String =
        "✔︎ Cache $typeForLog: ${info.hashedKey} [${info.keyFirstLine}] >> $dir"


}
