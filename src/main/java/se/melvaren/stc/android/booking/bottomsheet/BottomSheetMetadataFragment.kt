/*
 * Shows a booking's reference, supplier and items in a bottom sheet page. The three values arrive
 * as string fragment arguments under the companion keys, are read in onViewCreated once the layout
 * is inflated, and are written into three TextViews, each prefixed with ": ".
 */
package se.melvaren.stc.android.booking.bottomsheet

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import se.melvaren.stc.android.R

class BottomSheetMetadataFragment : Fragment() {

    /**
     * Argument keys the creator must fill in the fragment's Bundle.
     */
    companion object {
        const val REFERENCE = "reference"
        const val SUPPLIER = "supplier"
        const val ITEMS = "items"
    }

    lateinit var reference: String
    lateinit var supplier: String
    lateinit var items: String

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_bottom_sheet_metadata, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Each missing key throws IllegalArgumentException, so the view fails unless all three
        // arguments are present.
        supplier = arguments?.getString(SUPPLIER) ?: throw IllegalArgumentException("Date is required")
        items = arguments?.getString(ITEMS) ?: throw IllegalArgumentException("Date is required")
        reference = arguments?.getString(REFERENCE) ?: throw IllegalArgumentException("Date is required")
        setLayout()
    }

    private fun setLayout() {
        setItemData(supplier, reference, items)
    }

    /**
     * requireView throws unless the view exists, so callers may use this only between
     * onViewCreated and onDestroyView; reference "R1" shows as ": R1".
     */
    fun setItemData(supplier: String, reference: String, items: String) {
        requireView().findViewById<TextView>(R.id.tvReferenceNo).text = ": ${reference}"
        requireView().findViewById<TextView>(R.id.tvSupplier).text = ": ${supplier}"
        requireView().findViewById<TextView>(R.id.tvItems).text = ": ${items}"
    }

}
