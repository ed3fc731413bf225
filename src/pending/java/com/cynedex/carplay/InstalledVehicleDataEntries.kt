/*
 * Lists the vehicle data entries in this build: a single JSON profile entry whose profile the
 * caller supplies lazily.
 */
package com.cynedex.carplay

import com.cynedex.carplay.vehicle.profile.VehicleProfile
import com.cynedex.carplay.vehicle.source.VehicleDataEntry

/** Vehicle data entries linked into this build. */
object InstalledVehicleDataEntries {
    const val AVAILABLE = false
    fun all(jsonProfile: () -> VehicleProfile): List<VehicleDataEntry> =
        listOf(JsonProfileVehicleDataEntry(jsonProfile))
}
