/*
 * Hosts a drill-down picker over the container tree below a given parent and returns the chosen
 * container to the caller as an activity result. A caller starts it through openForResult, and
 * onCreate reads the parent id that getPresenter needs. The presenter is built from ServiceLocator
 * services, and handleMessage reacts to numbered message types. These show or hide progress and
 * retry, stack a fragment per tree level, reset the stack, go to login, or finish with the chosen
 * container's id and description.
 */
package se.melvaren.stc.android.notification

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ProgressBar

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

import se.melvaren.stc.android.R
import se.melvaren.stc.android.authentication.accesskey.AccessKeyActivity
import se.melvaren.stc.android.base.BaseActivity
import se.melvaren.stc.android.config.ServiceLocator
import se.melvaren.stc.android.net.model.Container

class ContainerTreeSelectionActivity : BaseActivity<ContainerTreeSelectionPresenter>() {

    private lateinit var parentContainerId: String

    /**
     * A presenter is fetched through getInstance on every call, so parentContainerId must already
     * be set; calling this before onCreate reads the extra throws
     * UninitializedPropertyAccessException.
     */
    override fun getPresenter(): ContainerTreeSelectionPresenter {
        val serviceLocator = ServiceLocator.getInstance(this)
        return ContainerTreeSelectionPresenter.getInstance(
            serviceLocator.bus,
            serviceLocator.api,
            serviceLocator.spManager,
            parentContainerId,
            serviceLocator.database!!
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The extra is required, and a missing one throws NullPointerException here.
        parentContainerId = intent.getStringExtra(PARENT_CONTAINER_ID)!!

        setContentView(R.layout.activity_container_tree_selection)

        setupLayout()

        // After recreation the fragment manager restores the shown levels itself, so the tree is
        // loaded only when the container is still empty.
        if (supportFragmentManager.findFragmentById(R.id.fragmentContainer) == null) {
            getPresenter().initializeTree()
        }
    }

    private fun setupLayout() {
        findViewById<Button>(R.id.btnRetry).setOnClickListener {
            findViewById<Button>(R.id.btnRetry).visibility = View.GONE
            getPresenter().initializeTree()
        }
    }

    private fun gotoLogin() {
        finishAffinity()
        startActivity(Intent(this, AccessKeyActivity::class.java))
    }

    private fun reset() {
        // Every back-stack entry is popped before the tree is loaded again.
        supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        getPresenter().initializeTree()
    }

    private fun navigate(containerId: String) {
        val transaction = supportFragmentManager.beginTransaction()
        val fragment = ContainerTreeSelectionFragment.newInstance(containerId, parentContainerId, false)
        // With no fragment yet this is the top level; when one exists, the new level goes on the
        // back stack so Back returns to the level above.
        val addToBackStack = supportFragmentManager.findFragmentById(R.id.fragmentContainer) == null
        transaction.add(R.id.fragmentContainer, fragment)
        // The first fragment is not put on the back stack
        if (!addToBackStack) transaction.addToBackStack(null)
        transaction.commit()
    }

    private fun containerSelected(container: Container) {
        val result = Intent()
        result.putExtra(CONTAINER_ID, container.containerId)
        result.putExtra(CONTAINER_NAME, container.description)
        setResult(Activity.RESULT_OK, result)
        finish()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Passing zero for both resources turns off the transition animation; finish does the
        // same.
        overridePendingTransition(0, 0)
    }

    override fun finish() {
        super.finish()
        overridePendingTransition(0, 0)
    }

    override fun handleMessage(message: Any) {
        // Other message classes, and messages the base class already handled, are ignored.
        if (message is ContainerTreeSelectionMessage && !handleBaseMessage(message)) {
            when (message.type) {
                1 -> findViewById<ProgressBar>(R.id.progress).visibility = View.VISIBLE
                4 -> findViewById<ProgressBar>(R.id.progress).visibility = View.GONE
                2 -> findViewById<Button>(R.id.btnRetry).visibility = View.VISIBLE
                5 -> gotoLogin()
                6 -> reset()
                8 -> finish()
                3 -> message.containerId?.let { navigate(it) }
                7 -> message.container?.let { containerSelected(it) }
            }
        }
    }

    companion object {
        const val PARENT_CONTAINER_ID = "parent_container_id"
        const val CONTAINER_ID = "container_id"
        const val CONTAINER_NAME = "container_name"

        /**
         * The chosen container returns to this fragment's onActivityResult under the CONTAINER_ID
         * and CONTAINER_NAME extras.
         */
        fun openForResult(fragment: Fragment, requestCode: Int, parentContainerId: String) {
            val intent = Intent(fragment.activity, ContainerTreeSelectionActivity::class.java)
            intent.putExtra(PARENT_CONTAINER_ID, parentContainerId)
            fragment.startActivityForResult(intent, requestCode)
        }
    }
}
