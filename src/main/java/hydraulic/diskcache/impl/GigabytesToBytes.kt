/*
 * Converts a positive, possibly fractional command-line gigabyte count into bytes using 1024-based
 * units.
 */
package hydraulic.diskcache.impl

import picocli.CommandLine

class GigabytesToBytes : CommandLine.ITypeConverter<Long> {
    override fun convert(arg: String): Long {
        val d = arg.toDouble()
        require(d > 0.0)
        // 0.5 yields 536870912 bytes, and any fractional byte is dropped.
        return (d * 1024.0 * 1024.0 * 1024.0).toLong()
    }
}
