/*
 * Loads the container tree once, keeps the subtree rooted at the home container, and drives the
 * picker screen only by posting ContainerTreeSelectionMessage values to the UI. A single instance
 * is cached in the companion and reused across activity instances until destroy clears it.
 * initializeTree fetches through ContainerRepo and then serves later calls from rootContainer. The
 * navigation map records containers the user has opened, so getContainer can resolve ids back to
 * objects.
 */
package se.melvaren.stc.android.notification

import androidx.annotation.StringRes
import io.reactivex.Observable
import se.melvaren.stc.android.R
import se.melvaren.stc.android.base.BasePresenter
import se.melvaren.stc.android.config.Error
import se.melvaren.stc.android.config.RxBus
import se.melvaren.stc.android.config.SharedPrefManager
import se.melvaren.stc.android.config.applySchedulers
import se.melvaren.stc.android.config.applyTokenRefreshForUser
import se.melvaren.stc.android.config.type
import se.melvaren.stc.android.database.STCDatabase
import se.melvaren.stc.android.net.StcAPI
import se.melvaren.stc.android.net.model.Container

class ContainerTreeSelectionPresenter private constructor(bus: RxBus,
                                                          private val api: StcAPI,
                                                          private val spManager: SharedPrefManager,
                                                          private val parentContainerId: String,
                                                          private val database: STCDatabase) : BasePresenter<ContainerTreeSelectionMessage>(bus) {


  companion object {
    private var cachedPresenter: ContainerTreeSelectionPresenter? = null

    /**
     * Constructor arguments are used only when no instance is cached. Later calls get the existing
     * presenter with its original home id.
     */
    fun getInstance(bus: RxBus, stcAPI: StcAPI, spManager: SharedPrefManager, parentContainerId: String, database: STCDatabase): ContainerTreeSelectionPresenter {
      val presenter = cachedPresenter ?: ContainerTreeSelectionPresenter(bus, stcAPI, spManager, parentContainerId, database)
      if (cachedPresenter == null) cachedPresenter = presenter
      return presenter
    }
  }

  private var rootContainer: Container? = null
  private val navigation = mutableMapOf<String, Container>()

  /**
   * True while a fetch is in flight, so repeated initializeTree calls do not start a second
   * request.
   */
  private var isRequesting = false

  fun initializeTree() {
    // The loader is shown even when returning early below; the pending request's callbacks hide
    // it.
    sendMessageToUI(ContainerTreeSelectionMessage(ContainerTreeSelectionMessage.SHOW_LOADER))
    if (isRequesting) return

    // A cached root skips the network entirely and just reopens the top level.
    rootContainer?.apply {
      sendMessageToUI(ContainerTreeSelectionMessage(ContainerTreeSelectionMessage.HIDE_LOADER))
      navigateToContainer(this)
      return
    }

    isRequesting = true
    // A tree lacking the home container becomes an error tagged NO_ROOT, so the error branch can
    // tell it apart from load failures.
    ContainerRepo.getInstance(api, spManager, database).getContainers().flatMap {
      findContainerById(parentContainerId, it)?.let { container -> Observable.just(container) }
        ?: Observable.error(IllegalStateException("NO_ROOT"))
    }.applyTokenRefreshForUser(api, spManager).applySchedulers().subscribe({
      rootContainer = it
      // Clearing drops entries from any earlier tree before the new root is recorded.
      navigation.clear()
      navigation[it.containerId] = it
      sendMessageToUI(ContainerTreeSelectionMessage(ContainerTreeSelectionMessage.HIDE_LOADER))
      navigateToContainer(it)
      isRequesting = false
    }, {
      isRequesting = false
      sendMessageToUI(ContainerTreeSelectionMessage(ContainerTreeSelectionMessage.HIDE_LOADER))
      // If the home container is missing, show a toast and close the screen. Any other error shows
      // Retry and maps the failure to a message or a login redirect.
      if (it is IllegalStateException && it.message == "NO_ROOT") {
        showToast(R.string.unable_to_find_parent_container)
        sendMessageToUI(ContainerTreeSelectionMessage(ContainerTreeSelectionMessage.CANCELLED))
      } else {
        sendMessageToUI(ContainerTreeSelectionMessage(ContainerTreeSelectionMessage.LOAD_FAILED))
        handleError(type(it))
      }
    })
  }

  private fun notifyLoginRequired() {
    spManager.clear()
    sendMessageToUI(ContainerTreeSelectionMessage(ContainerTreeSelectionMessage.GO_TO_LOGIN))
  }

  private fun handleError(error: Error) {
    when (error) {
      Error.NETWORK_ERROR -> showToast(R.string.network_error)
      // Unauthorized or invalid credentials clear shared preferences and send the user to login;
      // other errors only show a toast.
      Error.UNAUTHORIZED, Error.INVALID_CREDENTIALS -> notifyLoginRequired()
      else -> showToast(R.string.something_went_wrong)
    }
  }

  /**
   * Depth-first, pre-order search returning the first match. For root A with children B (holding
   * C) and D, searching for D visits A, B, C, then D.
   */
  private fun findContainerById(containerId: String, root: Container): Container? {
    if (root.containerId == containerId) return root
    root.children.forEach {
      val container = findContainerById(containerId, it)
      if (container != null) return container
    }
    return null
  }

  private fun showToast(@StringRes string: Int) {
    // -3 is the base message type for showing a toast
    sendMessageToUI(ContainerTreeSelectionMessage(-3, string))
  }

  /**
   * Null for any id not opened since the last clear.
   */
  fun getContainer(containerId: String) = navigation[containerId]

  fun navigateToContainer(container: Container) {
    navigation[container.containerId] = container
    sendMessageToUI(ContainerTreeSelectionMessage(container.containerId))
  }

  fun onContainerSelected(container: Container) {
    sendMessageToUI(ContainerTreeSelectionMessage(container))
  }

  fun cancel() {
    sendMessageToUI(ContainerTreeSelectionMessage(ContainerTreeSelectionMessage.CANCELLED))
  }

  fun reset() {
    // rootContainer is kept, so the activity's follow-up initializeTree rebuilds the screen
    // without refetching.
    navigation.clear()
    sendMessageToUI(ContainerTreeSelectionMessage(ContainerTreeSelectionMessage.RESET))
  }

  override fun destroy() {
    // Dropping the cache makes the next getInstance build a fresh presenter with new arguments.
    cachedPresenter = null
  }

}
