/*
 * Formats the opened key set as a comma-separated log line.
 */
package hydraulic.diskcache

internal class OpenedKeysLogMessage(private val openedKeys: Set<String>) :
    () -> String {

    override fun invoke(): String = "Opened keys: ${openedKeys.joinToString()}"

}
