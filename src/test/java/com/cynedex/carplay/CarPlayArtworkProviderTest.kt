/*
 * Publishes five bytes through CarPlayArtworkStore and reads them back through the registered
 * CarPlayArtworkProvider. It checks that the URI opens for reading only, and that a path climbing
 * out with .. is refused as not found.
 */
package com.cynedex.carplay

import com.cynedex.carplay.media.CarPlayArtwork
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.FileNotFoundException

@RunWith(RobolectricTestRunner::class)
class CarPlayArtworkProviderTest {
    @Test
    fun publishedArtworkReadsBackThroughItsContentUriOnly() {
        val context = RuntimeEnvironment.getApplication()
        // The provider is set up under the store's authority so that the published URI resolves to
        // it.
        Robolectric.setupContentProvider(CarPlayArtworkProvider::class.java, CarPlayArtworkStore.authority(context))
        val bytes = byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 1, 2, 3)

        val uri = CarPlayArtworkStore.publish(context, CarPlayArtwork(1, bytes))!!

        assertArrayEquals(bytes, context.contentResolver.openInputStream(uri)!!.use { it.readBytes() })
        assertThrows(SecurityException::class.java) { context.contentResolver.openOutputStream(uri) }
        assertThrows(FileNotFoundException::class.java) {
            context.contentResolver.openInputStream(uri.buildUpon().path("../shared_prefs/x.xml").build())
        }
    }
}
