/*
 * Feeds a view pager with one BottomSheetMetadataFragment per BottomSheetMetadata entry, and the
 * page count is the size of the list.
 */
package se.melvaren.stc.android.booking.bottomsheet

import android.os.Bundle

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

 class BookingBottomSheetAdapter(var metadata: List<BottomSheetMetadata>, var fm: FragmentManager) :
    FragmentStatePagerAdapter(fm) {


    /**
     * A new fragment is built on every call, and reference, supplier and items are passed to it as
     * string arguments under those same keys.
     */
    override fun getItem(position: Int): Fragment {
        val fragment = BottomSheetMetadataFragment()
        val bundle = Bundle()
        bundle.putString("reference", metadata[position].reference)
        bundle.putString("supplier", metadata[position].supplier)
        bundle.putString("items", metadata[position].items)
        fragment.arguments = bundle
        return fragment
    }

    override fun getCount(): Int {
        return metadata.size
    }
}
