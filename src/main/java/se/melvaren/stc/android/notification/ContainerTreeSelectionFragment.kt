/*
 * Shows one level of the container tree as a list with search, confirm and cancel. The activity
 * creates it through newInstance, which stores the level's id and the parent id in its arguments.
 * onViewCreated reads them, gets the presenter and looks the container up, asking the presenter to
 * reset if the container is gone. The adapter gets presenter.navigateToContainer as its callback,
 * and confirm hands the adapter's selection to presenter.onContainerSelected. Search replaces the
 * shown children with matches from a flat list of every descendant.
 */
package se.melvaren.stc.android.notification

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import se.melvaren.stc.android.App
import se.melvaren.stc.android.R
import se.melvaren.stc.android.actor.GridDividerDecoration
import se.melvaren.stc.android.config.ServiceLocator
import se.melvaren.stc.android.config.afterTextChanged
import se.melvaren.stc.android.net.model.Container

class ContainerTreeSelectionFragment : Fragment() {

    private lateinit var containerId: String
    private lateinit var parentContainerId: String
    private var isAll: Boolean = false

    private lateinit var container: Container
    private lateinit var adapter: ContainerSelectionAdapter
    /**
     * This holds every descendant of container and is filled once by flattenContainers, so search
     * covers deeper levels than the list shows.
     */
    private val flattenedContainers = mutableListOf<Container>()
    private lateinit var presenter: ContainerTreeSelectionPresenter

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_container_tree_selection, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Missing arguments fail at once with IllegalStateException instead of leaving the
        // lateinit fields unset.
        containerId = arguments?.getString(CONTAINER_ID) ?: throw IllegalStateException("Container ID is required")
        parentContainerId = arguments?.getString(PARENT_CONTAINER_ID) ?: throw IllegalStateException("Parent Container ID is required")
        // The line above already proved that arguments is non-null, and isAll defaults to false.
        isAll = arguments?.getBoolean(IS_ALL, false)!!

        val serviceLocator = ServiceLocator.getInstance(context!!)
        presenter = ContainerTreeSelectionPresenter.getInstance(
            serviceLocator.bus,
            serviceLocator.api,
            serviceLocator.spManager,
            parentContainerId,
            serviceLocator.database!!
        )

        val container = presenter.getContainer(containerId)
        if (container != null) {
            this.container = container
            setupLayout()
        } else {
            // The level can no longer be found, so instead of building an empty list the presenter
            // is asked to reset.
            presenter.reset()
        }
    }

    private fun setupLayout() {
        view!!.findViewById<Button>(R.id.tvCancel).setOnClickListener { presenter.cancel() }

        adapter = ContainerSelectionAdapter(presenter::navigateToContainer, isAll)
        adapter.containers = container.children
        flattenContainers(container.children)

        view!!.findViewById<RecyclerView>(R.id.rvItems).layoutManager = LinearLayoutManager(context)
        val drawable = ContextCompat.getDrawable(context!!, R.drawable.light_divider)!!
        view!!.findViewById<RecyclerView>(R.id.rvItems).addItemDecoration(GridDividerDecoration(drawable))
        view!!.findViewById<RecyclerView>(R.id.rvItems).adapter = adapter

        // Searching matches against every level of the tree
        view!!.findViewById<EditText>(R.id.etSearch).afterTextChanged {
            // Each edit replaces the adapter's list and scrolls to the top, since the old position
            // may lie past the end of a shorter result.
            adapter.containers = filter(it, flattenedContainers)
            view!!.findViewById<RecyclerView>(R.id.rvItems).scrollToPosition(0)
        }

        view!!.findViewById<Button>(R.id.btnConfirm).setOnClickListener {
            // With nothing selected, no call reaches the presenter and a short toast asks the user
            // to choose.
            adapter.selectedContainer?.let { presenter.onContainerSelected(it) }
                ?: Toast.makeText(context!!, R.string.must_select_container, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Each level's children are added before recursing into each child. Example: children A and B,
     * with A holding A1 and B holding B1, yield the order A, B, A1, B1.
     */
    private fun flattenContainers(children: List<Container>) {
        flattenedContainers.addAll(children)
        children.forEach { flattenContainers(it.children) }
    }

    private fun filter(tempQuery: String, options: List<Container>): List<Container> {
        // Leading and trailing characters up to and including space are dropped, then case is
        // folded with the default locale. Example: "  Lab " becomes "lab", which matches "Main
        // Lab".
        val query = tempQuery.trim { it <= ' ' }.toLowerCase()

        return when {
            // An empty or blank query restores only this level's direct children, not the
            // flattened list.
            query.isEmpty() -> container.children
            else -> options.filter { it.description.toLowerCase().contains(query) }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The fragment is handed to the app's ref watcher once destroyed, so it is reported if it
        // is still referenced later.
        App.getRefWatcher(context!!).watch(this)
    }

    companion object {
        private const val CONTAINER_ID = "container_id"
        private const val PARENT_CONTAINER_ID = "parent_container_id"
        private const val IS_ALL = "is_all"

        /**
         * The argument keys are private to this fragment; they match the activity's extra names
         * but are separate constants.
         */
        fun newInstance(containerId: String, parentContainerId: String, isAll: Boolean): ContainerTreeSelectionFragment {
            return ContainerTreeSelectionFragment().apply {
                arguments = Bundle().also {
                    it.putString(CONTAINER_ID, containerId)
                    it.putString(PARENT_CONTAINER_ID, parentContainerId)
                    it.putBoolean(IS_ALL, isAll)
                }
            }
        }
    }
}
