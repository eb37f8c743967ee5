// Stands in for groupie (com.xwray.groupie, not served): the members the app calls. Groups of
// items flattened into a RecyclerView adapter; sections with a header, groups that expand and collapse.
package com.xwray.groupie

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

/** Told when a group's items change. */
interface GroupDataObserver {
    fun onChanged(group: Group)
}

/** Some items, in order. */
interface Group {
    val itemCount: Int
    fun getItem(position: Int): Item<*>
    fun registerGroupDataObserver(observer: GroupDataObserver)
}

open class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

/** One row: its layout, and how it binds into the view holder made from that layout. */
abstract class Item<VH : ViewHolder> : Group {
    private var observer: GroupDataObserver? = null

    abstract fun bind(viewHolder: VH, position: Int)
    abstract fun getLayout(): Int
    open fun getSpanSize(spanCount: Int, position: Int): Int = spanCount

    @Suppress("UNCHECKED_CAST")
    open fun createViewHolder(itemView: View): VH = ViewHolder(itemView) as VH

    override val itemCount: Int get() = 1
    override fun getItem(position: Int): Item<*> = this
    override fun registerGroupDataObserver(observer: GroupDataObserver) {
        this.observer = observer
    }
}

/** A group made of groups: its items are those of its shown children, in order. */
abstract class NestedGroup : Group, GroupDataObserver {
    private var observer: GroupDataObserver? = null

    protected abstract val shownChildren: List<Group>

    override val itemCount: Int get() = shownChildren.sumOf { it.itemCount }

    override fun getItem(position: Int): Item<*> {
        var index = position
        for (child in shownChildren) {
            if (index < child.itemCount) return child.getItem(index)
            index -= child.itemCount
        }
        throw IndexOutOfBoundsException("No item at $position of $itemCount")
    }

    override fun registerGroupDataObserver(observer: GroupDataObserver) {
        this.observer = observer
    }

    override fun onChanged(group: Group) {
        observer?.onChanged(this)
    }

    protected fun adopt(group: Group) {
        group.registerGroupDataObserver(this)
        onChanged(this)
    }
}

/** A header followed by its groups. */
open class Section(header: Group? = null) : NestedGroup() {
    private var header: Group? = null
    private val children = ArrayList<Group>()

    init {
        header?.let { setHeader(it) }
    }

    fun setHeader(header: Group) {
        this.header = header
        adopt(header)
    }

    fun add(group: Group) {
        children.add(group)
        adopt(group)
    }

    override val shownChildren: List<Group> get() = listOfNotNull(header) + children
}

/** A header item that folds its groups away; the header toggles it. */
interface ExpandableItem {
    fun setExpandableGroup(onToggleListener: ExpandableGroup)
}

open class ExpandableGroup(private val header: Group, isExpanded: Boolean = false) : NestedGroup() {
    private val children = ArrayList<Group>()

    var isExpanded = isExpanded
        private set

    init {
        (header as ExpandableItem).setExpandableGroup(this)
        adopt(header)
    }

    fun add(group: Group) {
        children.add(group)
        adopt(group)
    }

    fun onToggleExpanded() {
        isExpanded = !isExpanded
        onChanged(this)
    }

    override val shownChildren: List<Group> get() = if (isExpanded) listOf(header) + children else listOf(header)
}

/** The RecyclerView adapter over the items of its groups; the view type is the item's layout. */
open class GroupAdapter<VH : ViewHolder> : RecyclerView.Adapter<VH>(), GroupDataObserver {
    private val groups = ArrayList<Group>()
    private val itemsByLayout = HashMap<Int, Item<*>>()

    var spanCount = 1

    val spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
        override fun getSpanSize(position: Int): Int = getItem(position).getSpanSize(spanCount, position)
    }

    fun add(group: Group) {
        groups.add(group)
        group.registerGroupDataObserver(this)
        notifyDataSetChanged()
    }

    fun clear() {
        groups.clear()
        notifyDataSetChanged()
    }

    fun getItem(position: Int): Item<*> {
        var index = position
        for (group in groups) {
            if (index < group.itemCount) return group.getItem(index)
            index -= group.itemCount
        }
        throw IndexOutOfBoundsException("No item at $position of $itemCount")
    }

    override fun onChanged(group: Group) = notifyDataSetChanged()

    override fun getItemCount(): Int = groups.sumOf { it.itemCount }

    override fun getItemViewType(position: Int): Int = getItem(position).let {
        itemsByLayout[it.getLayout()] = it
        it.getLayout()
    }

    @Suppress("UNCHECKED_CAST")
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val view = LayoutInflater.from(parent.context).inflate(viewType, parent, false)
        return itemsByLayout.getValue(viewType).createViewHolder(view) as VH
    }

    @Suppress("UNCHECKED_CAST")
    override fun onBindViewHolder(holder: VH, position: Int) {
        (getItem(position) as Item<VH>).bind(holder, position)
    }
}
