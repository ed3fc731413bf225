/*
 * Adapts a VehicleProfileEngine to the data-source, status-provider and speed-source interfaces by
 * forwarding each call unchanged to the engine. It also builds a readable diagnostics report. The
 * report walks every signal state the engine holds and pairs the raw sample last observed with the
 * value the engine currently publishes. The injected clock is used only to give the ages of those
 * samples.
 */
package com.cynedex.carplay

import com.cynedex.carplay.transport.VehicleSpeedReading
import com.cynedex.carplay.transport.VehicleSpeedSource
import com.cynedex.carplay.transport.VehicleStatusProvider
import com.cynedex.carplay.transport.VehicleStatusSnapshot
import com.cynedex.carplay.vehicle.profile.VehicleProfileEngine
import com.cynedex.carplay.vehicle.source.VehicleDataSource

/** 基于 profile 引擎的车辆数据源，所有调用都转交给引擎。 */
class JsonProfileVehicleDataSource(
    private val engine: VehicleProfileEngine,
    private val now: () -> Long,
) : VehicleDataSource, VehicleStatusProvider, VehicleSpeedSource {
    override fun start() = engine.start()

    /**
     * Builds a multi-line report: header lines for profile, service availability, catalog size and
     * match result, then one block per signal state, each separated by a blank line. When the
     * availability or match reason is null, the header prints "connected" or "matched".
     */
    override fun diagnostics(): String {
        val out = StringBuilder()
        out.append("Profile: ").append(engine.profile.name)
        out.append("\nService: ").append(engine.availabilityReason ?: "connected")
        out.append("\nCatalog: ").append(engine.catalog.properties.size).append(" app-visible configurations")
        engine.catalog.error?.let { out.append(" · ").append(it) }
        out.append("\nProfile match: ").append(engine.matchReason() ?: "matched")
        for (state in engine.states.values) {
            val spec = state.signal
            val raw = state.raw
            val published = engine.current(spec.id)
            out.append("\n\n").append(spec.name).append(" [").append(spec.id).append("]")
            spec.target?.let { out.append(" → ").append(it.label) }
            // Property and area ids are printed as unsigned hex so a negative Int id shows no
            // minus sign; for example, -1 prints as ffffffff.
            out.append("\n0x").append(spec.key.propertyId.toUInt().toString(16)).append(" area 0x")
            out.append(spec.key.areaId.toUInt().toString(16)).append(" ").append(spec.type)
            spec.index?.let { out.append("[").append(it).append("]") }
            if (spec.note.isNotEmpty()) out.append("\nNote: ").append(spec.note)
            // When no raw sample exists, "—" is printed for both the value and the status.
            out.append("\nRaw: ").append(raw?.value?.let(::rawText) ?: "—").append(" status ").append(raw?.status ?: "—")
            raw?.let {
                // A single clock read serves both ages, so they are measured from the same
                // instant. eventAge prints "unknown" when the sample has no event time, and the
                // "ms" suffix is still appended.
                val observedNow = now()
                out.append(" observedAge=").append(observedNow - it.observedMillis).append("ms")
                out.append(" eventAge=").append(it.eventMillis?.let { observedNow - it } ?: "unknown").append("ms")
            }
            out.append("\nConverted: ").append(VehicleDiagnosticText.converted(spec, raw?.value, published))
            VehicleDiagnosticText.transform(spec, raw?.value)?.let { out.append(it) }
            out.append("\nState: ").append(published.reason ?: "AVAILABLE")
        }
        return out.toString()
    }

    /**
     * Arrays are listed element by element because their default toString gives only a type and
     * hash.
     */
    private fun rawText(value: Any): String = when (value) {
        is Array<*> -> value.contentToString()
        is IntArray -> value.contentToString()
        is LongArray -> value.contentToString()
        is FloatArray -> value.contentToString()
        is ByteArray -> value.contentToString()
        else -> value.toString()
    }

    /**
     * The remaining members pass straight through to the engine.
     */
    override fun onSubscriptionChanged(active: Boolean) = engine.onSubscriptionChanged(active)
    override fun awaitSnapshot(timeoutMillis: Long): VehicleStatusSnapshot = engine.awaitSnapshot(timeoutMillis)
    override fun snapshot(): VehicleStatusSnapshot = engine.snapshot()
    override fun awaitSpeed(timeoutMillis: Long): VehicleSpeedReading? = engine.awaitSpeed(timeoutMillis)
    override fun latestSpeed(): VehicleSpeedReading? = engine.latestSpeed()
    override fun requestSpeed(enabled: Boolean) = engine.requestSpeed(enabled)
    override fun close() = engine.close()
}
