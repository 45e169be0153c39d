/*
 * Singleton function returning a fixed message that the disk cache is closed.
 */
package hydraulic.diskcache

internal object CacheClosedLogMessage : () -> String {
    override fun invoke(): String = "Disk cache is closed."
}
