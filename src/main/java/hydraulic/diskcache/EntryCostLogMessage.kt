/*
 * Lazily formats a debug line showing an entry's cost inputs: age, build time, and size times a
 * multiplier.
 */
package hydraulic.diskcache

import java.nio.file.Path
import kotlin.jvm.internal.Ref

internal class EntryCostLogMessage(
    private val entry: Path,
    private val age: Double,
    private val buildTime: Double,
    private val size: Ref.DoubleRef,
    private val multiplier: Double,
    private val cost: Ref.DoubleRef
) :
    () -> String {

    /**
     * Size and cost are Ref holders read here, so the line shows their values at logging time
     * rather than at construction.
     */
    override fun invoke(): String = "entry: ${entry.fileName} age: ${age}s buildTime: ${buildTime}s" +
            " size: ${size.element}MB * $multiplier -> computed cost is ${cost.element}"

}
