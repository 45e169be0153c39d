/*
 * Lazily formats a cache-miss line from the derived key's hash and first line.
 */
package hydraulic.diskcache

internal class CacheMissLogMessage(private val info: LocalDiskCache.DerivedKeyInfo) :
    () -> String {

    override fun invoke(): String = "✖︎ Cache miss for ${info.hashedKey} [${info.keyFirstLine}]"

}
