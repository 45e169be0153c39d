/*
 * Maps a path to a stream of its directory entries, skipping .DS_Store files, and gives an empty
 * stream for anything that is not a directory.
 */
package hydraulic.diskcache

import hydraulic.utils.concurrency.safeParallelStream
import java.nio.file.Files
import java.nio.file.Path
import java.util.stream.Stream
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name

internal object DirectoryEntryStreams : (Path) -> Stream<out Path> {
    /**
     * The full listing is read into a list and filtered before safeParallelStream is applied to
     * it.
     */
    override fun invoke(p: Path): Stream<out Path> =
        if (Files.isDirectory(p)) p.listDirectoryEntries()
            .filter { it.name != ".DS_Store" }
            .safeParallelStream()
        else Stream.empty()
}
