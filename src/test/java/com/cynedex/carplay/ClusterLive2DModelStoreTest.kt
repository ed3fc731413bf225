/*
 * Tests ClusterLive2DModelStore.importZip with a small Cubism-style model: a model3.json that
 * refers to a .moc3 file and a PNG texture by paths relative to its own folder. A valid archive is
 * unpacked under filesDir/live2d-models, and the returned id leads back to the model and its
 * texture. An archive with an entry that climbs out of its folder is refused with an IOException
 * and leaves no folder behind.
 */
package com.cynedex.carplay

import android.graphics.Bitmap
import android.net.Uri
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ClusterLive2DModelStoreTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun importedModelIsFoundAgainAndAZipLeavingItsFolderIsRefused() {
        // A real 4×4 PNG, so the texture is a valid image file.
        val texture = ByteArrayOutputStream().also {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        val model = """{"FileReferences":{"Moc":"hiyori.moc3","Textures":["tex/0.png"]}}""".toByteArray()
        val id = ClusterLive2DModelStore.importZip(
            context,
            zip("hiyori/hiyori.model3.json" to model, "hiyori/hiyori.moc3" to byteArrayOf(1), "hiyori/tex/0.png" to texture),
        )
        // The id is a path: the part before the first '/' names the import's folder, and the rest
        // is the model's path inside the archive.
        assertTrue(id, id.endsWith("/hiyori/hiyori.model3.json"))
        // The stored model file has the same length as the bytes zipped, so it was written
        // unchanged.
        assertEquals(model.size.toLong(), ClusterLive2DModelStore.importedFile(context, id)?.length())
        assertNotNull(ClusterLive2DModelStore.importedFile(context, id.substringBefore('/') + "/hiyori/tex/0.png"))

        val refused = runCatching {
            // The "../m.moc3" entry would land outside the import folder.
            ClusterLive2DModelStore.importZip(context, zip("m/m.json" to model, "../m.moc3" to byteArrayOf(1)))
        }.exceptionOrNull()
        assertEquals("ZIP 包含不安全路径", (refused as IOException).message)
        // Only the first model is kept; the refused one leaves no staging folder behind.
        assertEquals(1, File(context.filesDir, "live2d-models").list()!!.size)
    }

    /**
     * Writes the entries into a temporary zip in the cache directory and returns a file Uri to it,
     * as a picked document would supply.
     */
    private fun zip(vararg entries: Pair<String, ByteArray>): Uri {
        val file = File.createTempFile("model", ".zip", context.cacheDir)
        ZipOutputStream(file.outputStream()).use { out ->
            entries.forEach { (name, data) -> out.putNextEntry(ZipEntry(name)); out.write(data) }
        }
        return Uri.fromFile(file)
    }
}
