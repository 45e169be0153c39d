/*
 * Command-line program built on picocli that opens a LocalDiskCache in a given directory, with
 * optional size and free-space limits, and gets each listed key. Missing keys are built by writing
 * a small text file. For each key it prints whether it was built or found, where, and its size. It
 * then cleans the cache and prints which keys remain.
 */
package hydraulic.diskcache

import hydraulic.diskcache.impl.GigabytesToBytes
import picocli.CommandLine
import picocli.CommandLine.Command
import picocli.CommandLine.Option
import picocli.CommandLine.Parameters
import java.nio.file.Path
import java.util.concurrent.Callable
import kotlin.io.path.writeText
import kotlin.system.exitProcess

/**
 * The README's example: gets each key from a cache in the given directory, building the missing ones.
 */
@Command(name = "example", mixinStandardHelpOptions = true)
class Example : Callable<Int> {
    @Parameters(index = "0", description = ["The cache directory."])
    lateinit var directory: Path

    @Parameters(index = "1..*", arity = "1..*", description = ["The keys to get."])
    lateinit var keys: List<String>

    @Option(names = ["--max-size"], converter = [GigabytesToBytes::class], description = ["Cache size limit in GB."])
    var maxSize = Long.MAX_VALUE

    @Option(names = ["--min-free"], converter = [GigabytesToBytes::class], description = ["Free disk space floor in GB."])
    var minFree = 0L

    override fun call(): Int {
        // use closes the cache, releasing its lock, even when a get throws.
        LocalDiskCache(directory, LocalDiskCache.Configuration(maxSize, minFree)).open().use { cache ->
            for (key in keys) {
                // Set only inside the block, which runs on a miss, so it tells a build from a hit.
                var built = false
                cache.get(key) { dir ->
                    built = true
                    dir.resolve("value.txt").writeText("Value of $key\n")
                    DiskCache.EntryComputationResult()
                }.use { println("$key: ${if (built) "built" else "found"} in ${it.directory} (${SizeInBytes(it.sizeInBytes)})") }
            }
            // Each get already cleaned after building; this call reports through has which keys
            // survived.
            cache.clean()
            println("Still cached: ${keys.filter(cache::has).joinToString()}")
        }
        return 0
    }
}

/**
 * The process exits with picocli's code: 0 from call, or nonzero for bad arguments.
 */
fun main(args: Array<String>): Unit = exitProcess(CommandLine(Example()).execute(*args))
