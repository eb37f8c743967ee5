/*
 * Message passed from the supplier presenter to the screen, with a type code and an optional
 * payload. Each constructor fixes the type: a supplier list gives DATA_LOADED, an id with name
 * gives SUPPLIER_SELECTED. The private setters keep the payload read-only outside.
 */
package se.melvaren.stc.android.notification.detail

import se.melvaren.stc.android.base.BaseMessage
import se.melvaren.stc.android.net.model.Supplier

class SupplierSelectionMessage : BaseMessage {
    var suppliers: List<Supplier>? = null
        private set
    var supplierId: String? = null
        private set
    var supplierName: String? = null
        private set

    constructor(type: Int) : super(type)

    constructor(type: Int, resId: Int) : super(
        type,
        resId
    )

    constructor(suppliers: List<Supplier>) : super(DATA_LOADED) {
        this.suppliers = suppliers
    }

    constructor(supplierId: String?, supplierName: String) : super(SUPPLIER_SELECTED) {
        this.supplierId = supplierId
        this.supplierName = supplierName
    }

    companion object {
        /**
         * The screen switches on these numbers, so each must stay distinct.
         */
        const val SHOW_LOADER = 1
        const val HIDE_LOADER = 2
        const val GO_TO_LOGIN = 3
        const val DATA_LOADED = 4
        const val SUPPLIER_SELECTED = 5
    }
}
