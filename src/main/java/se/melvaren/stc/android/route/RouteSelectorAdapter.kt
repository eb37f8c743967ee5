/*
 * A RecyclerView adapter that lists routes, each row with a checkbox, and lets the user select one
 * route at a time. The selection is stored only as an index into `routes`. Replacing `routes` runs
 * a DiffUtil pass and then moves the index to wherever the previously selected route now sits,
 * matched by `blcRouteId`. Row clicks update the index and then report the chosen route to
 * `listener`.
 */
package se.melvaren.stc.android.route

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import java.util.Locale
import se.melvaren.stc.android.R
import se.melvaren.stc.android.net.model.Route

class RouteSelectorAdapter(listener: RouteSelectionListener) :
    RecyclerView.Adapter<RouteSelectorAdapter.RouteVH>() {

    var listener = listener
    private var currentSelection = -1
        set(value) {
            // Keep the old index so both the old and the new row rebind; setting the same index
            // twice still redraws that row.
            val previous = field
            field = value
            // Redraw both the previously and the newly checked rows
            if (previous >= 0 && previous < routes.size) {
                notifyItemChanged(previous)
            }
            if (field >= 0) {
                notifyItemChanged(field)
            }
        }

    var routes: List<Route> = emptyList()
        set(value) {
            // Capture the selected route before `field` changes, because `selectedRoute` is
            // computed from the current `routes` and index.
            val previousRoute = selectedRoute
            val diff = DiffUtil.calculateDiff(RouteSelectorAdapter.Diff(field, value))
            field = value
            diff.dispatchUpdatesTo(this)
            // Selection follows the route's id, not its position; e.g. the selected id moves from
            // index 2 to index 0 and the index becomes 0, or becomes -1 via `indexOfFirst` when
            // that id is gone.
            currentSelection = previousRoute?.let { p ->
                field.indexOfFirst { it.blcRouteId == p.blcRouteId }
            } ?: -1
        }
    /**
     * The backing field is never read; the getter derives the route from the index and returns
     * null when the index is -1 or out of range.
     */
    var selectedRoute: Route? = null
        get() = if (currentSelection > -1 && currentSelection < routes.size) {
            routes[currentSelection]
        } else {
            null
        }

    inner class RouteVH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val check: CheckBox = itemView.findViewById(R.id.check)
        val tvDriver: TextView = itemView.findViewById(R.id.tvDriver)
        val tvRoute: TextView = itemView.findViewById(R.id.tvRoute)
        val tvPlate: TextView = itemView.findViewById(R.id.tvPlate)

        init {
            itemView.setOnClickListener {
                val index = adapterPosition
                // Positions can be `NO_POSITION` while the row is being removed or laid out, so
                // such clicks are dropped.
                if (index != RecyclerView.NO_POSITION) {
                    // Set the index before notifying the listener so the checkbox redraw is queued
                    // before any listener work.
                    currentSelection = index
                    listener.routeSelected(routes[index])
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RouteVH {
        val inflater = LayoutInflater.from(parent.context)
        return RouteVH(
            inflater.inflate(
                R.layout.list_item_route_selection,
                parent,
                false
            )
        )
    }

    override fun getItemCount(): Int = routes.size

    override fun onBindViewHolder(holder: RouteVH, position: Int) {
        val selected = position == currentSelection
        holder.check.isChecked = selected
        val route = routes[position]
        holder.tvRoute.text =
            "${route.reference}, ${route.routeDate.toString("dd MMM yyyy", Locale.ENGLISH)}"
        holder.tvDriver.text = route.driverUserFullName
        holder.tvPlate.text = route.vehicleDescription
        val code = route.statusDescription

        // Only these two status strings get a special background; any other value, including null,
        // uses the default selector.
        if (code == "DELIVERY_COMPLETE") {
            holder.itemView.setBackgroundResource(R.drawable.bg_dark_green_list_item)
        } else if (code == "DELIVERY_PARTIAL") {
            holder.itemView.setBackgroundResource(R.drawable.bg_dark_yellow_list_item)
        } else {
            holder.itemView.setBackgroundResource(R.drawable.bg_recipient_selector_list_item)
        }
    }

    class Diff(
        private val oldList: List<Route>,
        private val newList: List<Route>
    ) : DiffUtil.Callback() {
        override fun getOldListSize(): Int = oldList.size

        override fun getNewListSize(): Int = newList.size

        /**
         * Rows are the same item when their `blcRouteId` matches, so a reordered route is moved
         * rather than removed and reinserted.
         */
        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            return oldList[oldItemPosition].blcRouteId == newList[newItemPosition].blcRouteId
        }

        /**
         * Compares only the five fields shown in a row; a change in any other field does not
         * rebind the row.
         */
        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            val oldR = oldList[oldItemPosition]
            val newR = newList[newItemPosition]

            if (oldR.driverUserFullName != newR.driverUserFullName) return false
            if (oldR.vehicleDescription != newR.vehicleDescription) return false
            if (oldR.reference != newR.reference) return false
            if (oldR.statusDescription != newR.statusDescription) return false
            return oldR.routeDate == newR.routeDate
        }
    }

    interface RouteSelectionListener {
        fun routeSelected(route: Route)
    }
}
