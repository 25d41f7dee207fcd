package velsanix.mobile.model.search

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import velsanix.mobile.utils.location.DistanceConverter

/**
 * A library holding copies of a title; the distance is not serialised.
 */
@Serializable
data class ItemAvailabilityLibrary(
    val name: String,
    @Transient val distanceFromUser: DistanceConverter? = null,
    val totalLibraryCopies: Int,
    val availableLibraryCopies: Int,
    val libraryCopies: List<AvailabilityCopy>
)
