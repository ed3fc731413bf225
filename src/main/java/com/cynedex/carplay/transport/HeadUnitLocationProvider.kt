package com.cynedex.carplay.transport

import android.content.Context
import android.location.LocationListener
import android.location.LocationManager
import android.location.OnNmeaMessageListener
import android.os.Handler
import android.os.Looper

/**
 * The head unit's own GNSS as the iAP2 location source: the NMEA sentences LocationManager
 * reports while GPS updates run. Each read returns the newest sentence of each kind received
 * since the previous read.
 */
internal class HeadUnitLocationProvider(context: Context) : Iap2LocationProvider {
    private val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val sentences = LinkedHashMap<String, String>()
    private val nmeaListener = OnNmeaMessageListener { message, _ ->
        val sentence = message.trim()
        synchronized(sentences) { sentences[sentence.substringBefore(',')] = sentence }
    }

    // NMEA flows only while the GNSS engine runs, so GPS updates are requested and ignored.
    private val locationListener = LocationListener { }

    override fun latestNmea(): String = synchronized(sentences) {
        sentences.values.joinToString("\r\n").also { sentences.clear() }
    }

    override fun start(): Boolean = try {
        val looper = Looper.getMainLooper()
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1_000L, 0f, locationListener, looper)
        locationManager.addNmeaListener(nmeaListener, Handler(looper))
    } catch (e: SecurityException) {
        false
    } catch (e: IllegalArgumentException) {
        // No GPS provider on this unit.
        false
    }

    override fun stop() {
        locationManager.removeNmeaListener(nmeaListener)
        locationManager.removeUpdates(locationListener)
        synchronized(sentences) { sentences.clear() }
    }
}
