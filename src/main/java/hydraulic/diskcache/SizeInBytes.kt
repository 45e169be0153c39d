/*
 * Renders a byte count in binary units, choosing the largest unit the count exceeds.
 */
package hydraulic.diskcache

@JvmInline
value class SizeInBytes(val size: Long) {
    override fun toString(): String {
        return when {
            size > 1024 * 1024 * 1024 ->
                "%.1f GB".format(size.toDouble() / 1024.0 / 1024.0 / 1024.0)

            size > 1024 * 1024 ->
                "%.2f MB".format(size.toDouble() / 1024.0 / 1024.0)

            // Comparisons are strict, so 1024 prints "1024 bytes" while 1536 prints "1.50 KB".
            size > 1024 ->
                "%.2f KB".format(size.toDouble() / 1024.0)

            else -> "$size bytes"
        }
    }
}
