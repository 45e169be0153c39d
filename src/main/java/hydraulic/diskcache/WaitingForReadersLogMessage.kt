/*
 * Formats a wait message for a key's readers; a null count prints as "null".
 */
package hydraulic.diskcache

internal class WaitingForReadersLogMessage(private val count: Int?, private val key: String) :
    () -> String {

    override fun invoke(): String = "Waiting for $count readers to close cache entry: $key"

}
