/*
 * tinylog Supplier handing back the stored message string as is.
 */
package hydraulic.diskcache

import org.tinylog.Supplier

class TrashDebugSupplierTwo(private val msg: String) : Supplier<String> {
    override fun get(): String {
        return msg
    }


}
