/*
 * Keeps one actor detail view model in memory so that code holding the shared instance can read it
 * back later. populateActorDetail flattens an Actor's first access entry and all its package
 * groups into an ActorDetailUIModel and stores it, replacing any earlier one. getActorDetail hands
 * it back only when both route id and actor id match, and clear drops it. One instance is shared
 * through getInstance, so the stored model stays until it is cleared or replaced.
 */
package se.melvaren.stc.android.route.detail

import java.util.Locale

import org.joda.time.DateTime

import se.melvaren.stc.android.net.model.Actor

class ActorTransfer private constructor() {

    /**
     * Holds at most one model; each successful populate call overwrites it.
     */
    private var actorDetail: ActorDetailUIModel? = null

    /**
     * Returns null when nothing is stored or either id differs, e.g. a model stored for route "A"
     * and actor "1" is not returned for route "A" and actor "2".
     */
    fun getActorDetail(routeId: String, actorId: String) = actorDetail?.run {
        if (this.routeId == routeId && this.actorId == actorId) {
            this
        } else null
    }

    fun clear() {
        actorDetail = null
    }

    fun populateActorDetail(
        routeId: String,
        routeReference: String,
        routeDate: DateTime,
        containerDescription: String?,
        countRgbColourCode: String?,
        actor: Actor,
        showDetails: Boolean,
        isReopened: Boolean = false
    ) {
        // Only the first access entry is read; an empty accessList throws
        // IndexOutOfBoundsException.
        val unloadingAreaId = actor.accessList[0].unloadingAreaID
        val unloadingMethod = actor.accessList[0].unloadingArea
        // Wraps the company in brackets, e.g. "North" becomes "(North)"; a null company stays
        // null.
        val origin = actor.accessList[0].recipientCompany?.let { "(${it})" }
        // Needs a first schedule with a first definition whose validFrom and validTo are non-null,
        // otherwise this throws.
        val start = actor.accessList[0].schedules[0].scheduleDefinitions[0].validFrom!!
        val end = actor.accessList[0].schedules[0].scheduleDefinitions[0].validTo!!
        // Shows only hours and minutes, e.g. "07:00 - 09:30".
        val time = "${start.toString("HH:mm", Locale.ENGLISH)} - ${end.toString("HH:mm", Locale.ENGLISH)}"
        // Reference, a comma, then day, English short month name and four-digit year.
        val deliveryDate = "$routeReference, ${routeDate.toString("dd MMM yyyy", Locale.ENGLISH)}"
        val requirements = emptyList<String>()
        val hasTruck = requirements.contains("TRUCK")
        val hasCrane = requirements.contains("CRANE")
        val hasManpower = requirements.contains("MANPOWER")
        val hasForklift = requirements.contains("FORKLIFT")
        val hasTool = requirements.contains("TOOLS")
        val localContact = actor.accessList[0].recipientName
        val contactPhone = actor.accessList[0].recipientPhone
        val deliveryGroups = mutableListOf<PackageGroupUIModel>()
        // Counts items over all groups, while packageCount below counts per group.
        var totalPackageCount = 0
        actor.packageGroups.forEach {
            var packageCount = 0
            val items = mutableListOf<PackageItemUIModel>()
            // Each item bumps both counters by one and is created already selected (last argument
            // true).
            it.packageItems.forEach { packageItem ->
                totalPackageCount ++
                packageCount ++
                items.add(PackageItemUIModel(packageItem.packageItemID, packageItem.description, packageItem.trackingReference, packageItem.type, true))
            }
            // Counts go in as strings, e.g. a group with 3 items gets "3"; every group gets the
            // same colour code passed to this call.
            deliveryGroups.add(PackageGroupUIModel(it.reference, it.orderNo, it.supplierName, items, packageCount.toString(), countRgbColourCode))
        }
        // The unloadingAreaId!! throws on a null id before the assignment, so in that case the
        // previously stored model is kept.
        actorDetail = ActorDetailUIModel(
            routeId,
            actor.actorID,
            unloadingAreaId!!,
            deliveryDate,
            time,
            origin,
            unloadingMethod,
            hasTruck,
            hasCrane,
            hasManpower,
            hasForklift,
            hasTool,
            deliveryGroups,
            totalPackageCount.toString(),
            localContact,
            contactPhone,
            containerDescription,
            countRgbColourCode,
            isReopened,
            showDetails)
    }

    companion object {

        private var shared: ActorTransfer? = null

        /**
         * Creates the instance on the first call and returns that same one on every later call.
         */
        fun getInstance(): ActorTransfer {
            var instance = shared
            if (instance==null) {
                instance = ActorTransfer()
                shared = instance
            }
            return instance
        }

    }

}
