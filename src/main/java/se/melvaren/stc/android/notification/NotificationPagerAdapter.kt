/*
 * Creates one NotificationFragment per metadata entry and passes that entry's date string under
 * the "date" argument. The page count follows the metadata list.
 */
package se.melvaren.stc.android.notification

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import se.melvaren.stc.android.notification.overview.NotificationFragment

class NotificationPagerAdapter(var metadata: List<NotificationMetadata>, fm: FragmentManager) : FragmentPagerAdapter(fm) {

  /**
   * position must be within metadata's bounds, or the list lookup throws.
   */
  override fun getItem(position: Int): Fragment {
    return NotificationFragment().apply {
      arguments = Bundle().apply {
        putString("date", metadata[position].date)
      }
    }
  }

  override fun getCount(): Int {
    return metadata.size
  }

}
