/*
 * Lazily formats a line about moving an existing entry aside for a forced miss.
 */
package hydraulic.diskcache

internal class ForcedMissMoveLogMessage(private val hashedKey: String) :
    () -> String {

    override fun invoke(): String =
        "Moving pre-existing entry out of the way due to a forced miss: $hashedKey"

}
