/*
 * Singleton transform that renders a stack trace element via toString, usable with joinToString.
 */
package hydraulic.diskcache

internal object StackTraceLineFormatter : (StackTraceElement) -> CharSequence {

    override fun invoke(line: StackTraceElement) = line.toString()


}
