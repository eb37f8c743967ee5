/*
 * Carries presenter events to RouteDetailPaginatedActivity as a type code from the companion
 * constants, with a payload for two of the types. The payload constructors fix the type and the
 * setters are private, so packageGroups travels only with PACKAGE_GROUPS_LOADED and
 * dialogDescriptor only with ERROR_DIALOG.
 */
package se.melvaren.stc.android.route.detail.pagination

import se.melvaren.stc.android.base.BaseMessage
import se.melvaren.stc.android.base.DialogDescriptor
import se.melvaren.stc.android.route.detail.PackageGroupUIModel

/**
 * Types: 1 show loader, 2 hide loader, 3 loading failed, 4 hide content, 5 package groups loaded,
 * 6 go to login, 7 error dialog.
 */
class RouteDetailPaginatedMessage : BaseMessage {

    var packageGroups: List<PackageGroupUIModel>? = null
        private set
    var dialogDescriptor: DialogDescriptor? = null
        private set

    constructor(type: Int) : super(type)

    constructor(type: Int, resId: Int) : super(type, resId)

    constructor(packageGroups: List<PackageGroupUIModel>) : super(PACKAGE_GROUPS_LOADED) {
        this.packageGroups = packageGroups
    }

    constructor(dialogDescriptor: DialogDescriptor) : super(ERROR_DIALOG) {
        this.dialogDescriptor = dialogDescriptor
    }

    companion object {
        const val SHOW_LOADER = 1
        const val HIDE_LOADER = 2
        const val LOADING_FAILED = 3
        const val HIDE_CONTENT = 4
        const val PACKAGE_GROUPS_LOADED = 5
        const val GO_TO_LOGIN = 6
        const val ERROR_DIALOG = 7
    }
}
