/*
 * Offers vehicle data read from Android Car properties through a JSON profile as a selectable
 * entry. canProvide matches features against the profile's carplay keys. create builds a profile
 * engine from the request's context, config and diagnostic sink. It wraps that engine in a source
 * that uses the same elapsed-realtime clock.
 */
package com.cynedex.carplay

import android.os.Build
import android.os.SystemClock
import com.cynedex.carplay.vehicle.AndroidCarPropertyBackend
import com.cynedex.carplay.vehicle.VehicleDataFeature
import com.cynedex.carplay.vehicle.profile.VehicleProfile
import com.cynedex.carplay.vehicle.profile.VehicleProfileEngine
import com.cynedex.carplay.vehicle.source.VehicleDataEntry
import com.cynedex.carplay.vehicle.source.VehicleDataSource
import com.cynedex.carplay.vehicle.source.VehicleDataSourceRequest

class JsonProfileVehicleDataEntry(
    private val profile: () -> VehicleProfile,
) : VehicleDataEntry {
    override val id = "json-profile"
    override val displayName = "JSON profile (Android Car properties)"

    /**
     * Features not from the vehicle are always accepted. Vehicle features need a matching carplay
     * key, and a profile lambda that throws or has no carplay keys counts as unable.
     */
    override fun canProvide(feature: VehicleDataFeature) =
        !feature.fromVehicle ||
            runCatching(profile).getOrNull()?.carplay?.keys?.any { it.feature == feature } == true

    /**
     * Unlike canProvide, this calls profile() directly, so its exception reaches the caller, and
     * the profile is read once for each source created.
     */
    override fun create(request: VehicleDataSourceRequest): VehicleDataSource = JsonProfileVehicleDataSource(
        VehicleProfileEngine(
            backend = AndroidCarPropertyBackend(request.context),
            profile = profile(),
            config = request.config,
            nowMillis = SystemClock::elapsedRealtime,
            sdkInt = Build.VERSION.SDK_INT,
            packageInstalled = packageInstalled(request.context.packageManager),
            diagnostic = request.diagnostic,
        ),
        nowMillis = SystemClock::elapsedRealtime,
    )
}
