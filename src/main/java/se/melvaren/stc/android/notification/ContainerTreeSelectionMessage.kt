/*
 * Bus message from the container-tree presenter to its activity: an integer type code, plus a
 * container id or a Container depending on which constructor built it.
 */
package se.melvaren.stc.android.notification

import se.melvaren.stc.android.base.BaseMessage
import se.melvaren.stc.android.net.model.Container

class ContainerTreeSelectionMessage : BaseMessage {

  constructor(type: Int) : super(type)
  constructor(type: Int, resId: Int) : super(type, resId)
  /**
   * The id and container constructors fix the type, so payload and code always match.
   */
  constructor(containerId: String) : super(NAVIGATE_TO_CONTAINER) {
    this.containerId = containerId
  }
  constructor(container: Container) : super(CONTAINER_SELECTED) {
    this.container = container
  }

  var containerId: String? = null
    private set

  var container: Container? = null
    private set

  /**
   * Type codes matched by the activity's handleMessage; the presenter also sends -3 for toasts,
   * which is outside this set.
   */
  companion object {
    const val SHOW_LOADER = 1
    const val LOAD_FAILED = 2
    const val NAVIGATE_TO_CONTAINER = 3
    const val HIDE_LOADER = 4
    const val GO_TO_LOGIN = 5
    const val RESET = 6
    const val CONTAINER_SELECTED = 7
    const val CANCELLED = 8
  }

}
