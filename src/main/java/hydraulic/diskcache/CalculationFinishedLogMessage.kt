/*
 * Lazily builds a line saying another thread finished computing the given key's entry.
 */
package hydraulic.diskcache

internal class CalculationFinishedLogMessage(private val info: LocalDiskCache.DerivedKeyInfo) :
    () -> String {

    override fun invoke(): String = "Another thread has finished calculating ${info.hashedKey}, proceeding"

}
