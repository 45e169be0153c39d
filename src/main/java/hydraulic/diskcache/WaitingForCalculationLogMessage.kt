/*
 * Lazily builds a line saying this thread is waiting on another's calculation.
 */
package hydraulic.diskcache

internal class WaitingForCalculationLogMessage(private val info: LocalDiskCache.DerivedKeyInfo) :
    () -> String {

    override fun invoke(): String = "Waiting for another thread to calculate ${info.hashedKey}"

}
