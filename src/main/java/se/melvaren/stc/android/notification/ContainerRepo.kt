/*
 * Builds a container tree from local database rows each time the Observable from getContainers is
 * subscribed, and keeps the resulting root in rootContainer. Each row becomes a Container with its
 * booking types. The first container whose parent is absent from the list is taken as root, and
 * populateTree links children beneath it by parent id. One shared instance lives in the companion
 * until destroy clears it.
 */
package se.melvaren.stc.android.notification

import io.reactivex.Observable
import se.melvaren.stc.android.config.SharedPrefManager
import se.melvaren.stc.android.database.STCDatabase
import se.melvaren.stc.android.net.StcAPI
import se.melvaren.stc.android.net.model.Container

/**
 * Holds the local container objects cache
 */
class ContainerRepo private constructor(
	private val api: StcAPI,
	private val spManager: SharedPrefManager,
	private val database: STCDatabase
) {

	companion object {
		private var sharedInstance: ContainerRepo? = null

		/**
		 * Only the first call after creation or destroy uses the given dependencies; later calls
		 * return the existing instance and ignore their arguments.
		 */
		fun getInstance(api: StcAPI, spManager: SharedPrefManager, database: STCDatabase): ContainerRepo {
			var repository = sharedInstance
			if (repository == null) {
				ContainerRepo(api = api, spManager = spManager, database = database)
					.also {
						repository = it
						sharedInstance = it
					}
			}
			// repository is non-null here, either read from sharedInstance or assigned inside
			// also.
			return repository as ContainerRepo
		}

		fun destroy() {
			sharedInstance = null
		}
	}

	private var rootContainer: Container? = null

	fun getContainers(): Observable<Container> {
		rootContainer?.let { Observable.just(it) }

		return Observable.defer { Observable.just(spManager.userToken) }
			.flatMap { token ->
				val containers = database.containerDAO()!!.all!!.map {
					Container(
						it.containerId!!,
						it.containerType!!,
						it.parentContainerID,
						it.description!!,
						database.availableBookingTypeDAO()!!.getBookingTypesByContainerId(containerId = it.containerId!!)
					).apply {
						children = arrayListOf()
					}
				}

				if (containers.isNotEmpty()) {
					// the root is the first container whose parent is not in the list
					val commonAncestor: Container? = containers.firstOrNull { container ->
						containers.firstOrNull { it.containerId == container.parentContainerID } == null
					}
					if (commonAncestor != null) {
						populateTree(commonAncestor, containers)

						rootContainer = commonAncestor

						//now a tree is built and one common ancestor (root) is found
						Observable.just(commonAncestor)
					} else {
						Observable.error(IllegalStateException("No root found in response"))
					}
				} else {
					// An empty container table yields an error rather than an empty stream.
					Observable.error(IllegalStateException("No response"))
				}
			}
	}

	/**
	 * Resets the node's children, then attaches each container whose parent id equals the node's
	 * id and recurses into it depth-first in list order.
	 */
	private fun populateTree(root: Container, containers: List<Container>) {
		root.children = ArrayList()
		containers.filter { it.parentContainerID == root.containerId }.forEach {
			(root.children as ArrayList<Container>).add(it)
			populateTree(it, containers)
		}
	}
}
