package se.melvaren.stc.android.route.detail

import se.melvaren.stc.android.base.BaseMessage
import se.melvaren.stc.android.base.DialogDescriptor

/**
 * Types: 1 show loader, 2 hide loader, 3 go to login, 4 detail loaded, 5 error dialog,
 * 6 open recipients, 7 recipient text, 8 open signature, 9 delivered dialog, 10 open comments,
 * 11 comments text, 12 phone permission dialog, 13 add photos, 15 clean up photos,
 * 16 start delivery (photos dir), 17 storage permission dialog, 18 no delivery dialog.
 */
class RouteDetailMessage : BaseMessage {

    var actorDetail: ActorDetailUIModel? = null
        private set
    var dialogDescriptor: DialogDescriptor? = null
        private set
    var data: String? = null
        private set
    var data2: String? = null
        private set
    var comments: HashMap<String, String>? = null
        private set

    constructor(type: Int) : super(type)

    constructor(type: Int, resId: Int) : super(type, resId)

    constructor(type: Int, data: String?) : super(type) {
        this.data = data
    }

    constructor(data: String, data2: String?, type: Int) : super(type) {
        this.data = data
        this.data2 = data2
    }

    constructor(type: Int, dialogDescriptor: DialogDescriptor) : super(type) {
        this.dialogDescriptor = dialogDescriptor
    }

    constructor(actorDetail: ActorDetailUIModel) : super(4) {
        this.actorDetail = actorDetail
    }

    constructor(comments: HashMap<String, String>) : super(10) {
        this.comments = comments
    }
}
