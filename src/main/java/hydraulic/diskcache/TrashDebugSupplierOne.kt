/*
 * tinylog Supplier that returns a precomputed message string unchanged.
 */
package hydraulic.diskcache

import org.tinylog.Supplier

class TrashDebugSupplierOne(private val msg: String) : Supplier<String> {
    override fun get(): String {
        return msg
    }


}
