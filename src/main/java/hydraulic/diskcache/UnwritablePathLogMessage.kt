/*
 * Lazily formats a warning that a path could not be made writable before trashing.
 */
package hydraulic.diskcache

import java.nio.file.Path

internal class UnwritablePathLogMessage(private val path: Path) :
    () -> String {

    override fun invoke(): String =
        "Unable to make path '$path' writable. This could have been caused by file corruption. Trying to trash dirs anyway."

}
