/*
 * Shows a plain list of containers handed in by a fragment and returns the tapped one to that
 * fragment. openForResult packs the day key and the containers into the intent. onCreate reads the
 * containers back and binds each description to a one-line row. A row tap calls select, which
 * echoes the same key, adds the chosen containerId as the result and closes. The back arrow only
 * finishes, so the caller gets no result intent.
 */
package se.melvaren.stc.android.notification.overview

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import se.melvaren.stc.android.R
import se.melvaren.stc.android.net.model.Container

/** Picks the container whose notifications the overview shows; answers "key" (the day) and "container" (its id). */
class NotificationContainerSelectionActivity : AppCompatActivity() {

    companion object {
        private const val KEY = "key"
        private const val CONTAINERS = "containers"
        /**
         * CONTAINER is public so the caller can read the chosen id from the result intent, while
         * KEY is private and is read back under its literal value.
         */
        const val CONTAINER = "container"

        fun openForResult(fragment: Fragment, requestCode: Int, key: String, containers: ArrayList<Container>) {
            val intent = Intent(fragment.activity, NotificationContainerSelectionActivity::class.java)
            intent.putExtra(KEY, key)
            intent.putParcelableArrayListExtra(CONTAINERS, containers)
            // The result comes back to the fragment's onActivityResult under the given
            // requestCode.
            fragment.startActivityForResult(intent, requestCode)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notification_container_selection)
        findViewById<ImageView>(R.id.ivBack).setOnClickListener { finish() }

        // A missing extra gives an empty list, so the screen shows no rows instead of failing.
        val containers: List<Container> = intent.getParcelableArrayListExtra(CONTAINERS) ?: emptyList()
        findViewById<RecyclerView>(R.id.rvItems).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
                override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(
                    LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_1, parent, false)) {}

                override fun getItemCount() = containers.size

                override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                    (holder.itemView as TextView).text = containers[position].description
                    // The listener captures position at bind time; the list is a local value that
                    // never changes after onCreate, so the index stays valid.
                    holder.itemView.setOnClickListener { select(containers[position]) }
                }
            }
        }
    }

    private fun select(container: Container) {
        // The key is copied unchanged from the incoming intent, so the caller can tell which day
        // the chosen container belongs to.
        setResult(Activity.RESULT_OK, Intent().putExtra(KEY, intent.getStringExtra(KEY)).putExtra(CONTAINER, container.containerId))
        finish()
    }
}
