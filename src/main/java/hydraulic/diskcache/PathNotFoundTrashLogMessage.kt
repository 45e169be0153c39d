/*
 * Formats the message of a NoSuchFileException raised while trashing, which is logged rather than
 * treated as a failure.
 */
package hydraulic.diskcache

import java.nio.file.NoSuchFileException

internal class PathNotFoundTrashLogMessage(private val e: NoSuchFileException) :
    () -> String {

    override fun invoke(): String =
        "Path not found whilst trashing (probably already trashed in parallel): ${e.message}"

}
