package hydraulic.kotlin.utils.text

/**
 * Joins the elements with line breaks, each rendered through [transform].
 */
fun <T> Iterable<T>.joinToLines(transform: ((T) -> CharSequence)? = null): String =
    joinToString("\n", transform = transform)
