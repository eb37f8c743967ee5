/*
 * Declares operations that a notification editing host provides: saving, requesting, reporting a
 * new package count, opening a package group's items, and adding, deleting and finding groups by
 * id.
 */
package se.melvaren.stc.android.notification.detail.edit

import se.melvaren.stc.android.net.model.PackageGroup

interface EditNotification {
    
    /**
     * Both flags default to false, so callers can omit them.
     */
    fun saveNotification(isBooking: Boolean = false, isUpdate: Boolean = false)
    fun requestNotification(source: RequestSource)
    fun packageCountUpdated(newSize: Int)
    fun onPackageItemsClicked(group: PackageGroup, currentPosition: Int, totalGroups: Int, isBooking: Boolean = false, isUpdate: Boolean = false)
    fun getDestinationContainer(): String
    fun addPackageGroup(group: PackageGroup)
    fun deletePackageGroup(group: PackageGroup)
    fun findPackageGroup(groups:List<PackageGroup>, groupId: String): PackageGroup?
    fun getContainer(): String
}
