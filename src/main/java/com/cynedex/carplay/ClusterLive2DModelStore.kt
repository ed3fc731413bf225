/*
 * Imports a user-chosen ZIP of a Live2D model into app storage, then resolves and adapts its files
 * when they are loaded. importZip streams entries into a staging directory under count and size
 * limits and picks a model JSON that validateModel and requireAsset accept. It then downsamples
 * oversized textures, renames the staging directory to a random UUID name and returns
 * "uuid/relative/model.json". importedFile maps such a path back to a File under the same root,
 * and compatibleAsset patches physics JSON streams as they are read. isSafePath is the shared
 * filter for ZIP entry names, stored paths and model references.
 */
package com.cynedex.carplay

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.UUID
import java.util.zip.ZipInputStream

object ClusterLive2DModelStore {
    /**
     * Counts every entry, including directories and skipped file types.
     */
    private const val MAX_ENTRIES = 500
    /**
     * Counted from bytes actually read, so sizes declared in the ZIP headers play no part.
     */
    private const val MAX_ARCHIVE_BYTES = 100L * 1024L * 1024L
    private const val MAX_FILE_BYTES = 40L * 1024L * 1024L
    private const val MAX_TEXTURE_EDGE = 4096
    /**
     * Equals 4096 × 4096, so a texture at the maximum edge on both sides still fits.
     */
    private const val MAX_TEXTURE_PIXELS = 16L * 1024L * 1024L

    private val allowedSuffixes = listOf(
        ".json", ".moc", ".moc3", ".png", ".jpg", ".jpeg", ".mtn", ".wav", ".mp3"
    )

    /**
     * Throws IOException on any failure; on any exception the staging directory is removed before
     * the error is rethrown.
     */
    fun importZip(context: Context, uri: Uri): String {
        val rootDir = File(context.filesDir, "live2d-models").apply { mkdirs() }
        val targetDir = File(rootDir, UUID.randomUUID().toString())
        // Extract into a hidden staging directory first; it is renamed only once the model checks out.
        val stagingDir = File(rootDir, ".${targetDir.name}").apply { mkdirs() }
        var totalBytes = 0L
        var entryCount = 0
        try {
            context.contentResolver.openInputStream(uri)?.use { input ->
            ZipInputStream(input).use { zip ->
                while (true) {
                    val entry = zip.nextEntry ?: break
                    entryCount++
                    if (entryCount > MAX_ENTRIES) throw IOException("模型文件数量超过限制")
                    // Backslash separators are normalized so that they are checked by isSafePath
                    // and recreated as directories.
                    val name = entry.name.replace('\\', '/')
                    val normalizedDirectoryName =
                        if (entry.isDirectory || name.endsWith("/")) name.removeSuffix("/") else name
                    if (!isSafePath(normalizedDirectoryName)) throw IOException("ZIP 包含不安全路径")
                    if (entry.isDirectory || name.endsWith("/")) {
                        zip.closeEntry()
                        continue
                    }
                    val lower = name.lowercase()
                    // Entries with other extensions are skipped silently.
                    if (allowedSuffixes.any(lower::endsWith)) {
                        val output = File(stagingDir, name)
                        val root = stagingDir.canonicalPath + File.separator
                        // A second check on the resolved path: anything that canonicalizes outside
                        // stagingDir is refused.
                        if (!output.canonicalPath.startsWith(root)) throw IOException("ZIP 包含越界文件")
                        output.parentFile?.mkdirs()
                        output.outputStream().use { out ->
                            val buffer = ByteArray(16384)
                            var fileBytes = 0L
                            while (true) {
                                val read = zip.read(buffer)
                                if (read < 0) break
                                fileBytes += read
                                totalBytes += read
                                // Limits are checked before the write, so the chunk that crosses a
                                // limit is never written; a file of 40 MiB plus one byte fails on
                                // its last read.
                                if (fileBytes > MAX_FILE_BYTES || totalBytes > MAX_ARCHIVE_BYTES) {
                                    throw IOException("模型 ZIP 超过大小限制")
                                }
                                out.write(buffer, 0, read)
                            }
                        }
                    }
                    zip.closeEntry()
                }
            }
            } ?: throw IOException("无法读取所选文件")

        // The first parseable JSON whose moc and textures all exist is taken as the model file.
        val modelJson = stagingDir
            .walkTopDown()
            .filter { it.isFile && it.name.endsWith(".json", ignoreCase = true) }
            .mapNotNull { candidate ->
                runCatching {
                    // JSON files that fail to parse become null and are dropped, and walkTopDown
                    // order decides which model wins when several qualify.
                    candidate to JSONObject(candidate.readText())
                }.getOrNull()
            }
            .firstOrNull { (candidate, json) ->
                runCatching { validateModel(candidate, json) }.isSuccess
            } ?: throw IOException("未找到完整的 Live2D 模型 JSON、moc 和贴图")

        // Runs after validation, so every texture is known to exist, and before the rename, so a
        // failure still discards staging.
        optimizeTextures(modelJson.first, modelJson.second)
        if (!stagingDir.renameTo(targetDir)) throw IOException("保存模型失败")
        // Path relative to the models root, for example "<uuid>/haru/haru.model3.json", in the
        // form importedFile accepts.
        return targetDir.name + "/" + modelJson.first.relativeTo(stagingDir).invariantSeparatorsPath
        } catch (error: Exception) {
            stagingDir.deleteRecursively()
            throw error
        }
    }

    /**
     * Returns null for unsafe paths, targets outside the root, non-files, or when canonicalPath
     * throws.
     */
    fun importedFile(context: Context, relativePath: String): File? {
        if (!isSafePath(relativePath)) return null
        val rootDir = File(context.filesDir, "live2d-models")
        val target = File(rootDir, relativePath)
        return runCatching {
            // The appended separator stops a sibling such as "live2d-models-x" from matching the
            // prefix.
            if (target.canonicalPath.startsWith(rootDir.canonicalPath + File.separator) && target.isFile) {
                target
            } else {
                null
            }
        }.getOrNull()
    }

    /**
     * Other assets are returned unchanged and unclosed; physics files are read fully and closed
     * here.
     */
    fun compatibleAsset(name: String, source: InputStream): InputStream {
        if (!name.endsWith(".physics3.json", ignoreCase = true)) return source
        val bytes = source.use(InputStream::readBytes)
        // Physics files without a positive Meta.Fps get a default of 30.
        val modified = runCatching {
            val json = JSONObject(bytes.toString(Charsets.UTF_8))
            val meta = json.optJSONObject("Meta") ?: return@runCatching null
            // A missing Fps reads as 0.0 and is replaced; a JSON without Meta is left as it is.
            if (meta.optDouble("Fps", 0.0) > 0.0) return@runCatching null
            meta.put("Fps", 30)
            json.toString().toByteArray(Charsets.UTF_8)
        }.getOrNull()
        // If parsing fails, the original bytes are served.
        return ByteArrayInputStream(modified ?: bytes)
    }

    /**
     * Rejects absolute paths, anything containing ':', and empty, "." or ".." segments; "a//b" and
     * "a/../b" both return false.
     */
    fun isSafePath(path: String): Boolean {
        if (path.isBlank() || path.startsWith('/') || path.contains(':')) return false
        return path.split('/').none { it.isBlank() || it == "." || it == ".." }
    }

    /**
     * Texture paths are resolved against the model JSON's directory, from FileReferences.Textures
     * or the lowercase "textures" array.
     */
    private fun optimizeTextures(modelFile: File, json: JSONObject) {
        val refs = json.optJSONObject("FileReferences")
        val textures = refs?.optJSONArray("Textures")
            ?: json.optJSONArray("textures")
            ?: return
        for (index in 0 until textures.length()) {
            val relative = textures.getString(index)
            val target = File(modelFile.parentFile, relative)
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            // A bounds-only decode reads the dimensions without allocating pixel memory.
            BitmapFactory.decodeFile(target.path, bounds)
            val width = bounds.outWidth
            val height = bounds.outHeight
            if (width <= 0 || height <= 0) throw IOException("无法读取模型贴图：$relative")

            // Double the sample size until the decoded texture fits the edge and pixel limits.
            var sample = 1
            // Ceiling division matches the decoded size. A 5000×3000 texture stops at sample 2
            // (2500×1500), and 8192×8192 stops at sample 2 because 4096×4096 is not above the
            // pixel limit.
            while (
                (width + sample - 1L) / sample > MAX_TEXTURE_EDGE ||
                (height + sample - 1L) / sample > MAX_TEXTURE_EDGE ||
                ((width + sample - 1L) / sample * ((height + sample - 1L) / sample)) >
                MAX_TEXTURE_PIXELS
            ) {
                sample *= 2
            }
            // Textures already within the limits are left byte-for-byte untouched.
            if (sample == 1) continue

            val options = BitmapFactory.Options().apply { inSampleSize = sample }
            val bitmap = BitmapFactory.decodeFile(target.path, options)
                ?: throw IOException("无法缩小模型贴图：$relative")
            // Created beside the target, so the later rename stays within one directory.
            val temporary = File.createTempFile("live2d-texture-", ".tmp", target.parentFile)
            try {
                // Anything not ending in .png, such as .jpg or .jpeg, is re-encoded as JPEG at
                // quality 90.
                val format = if (relative.endsWith(".png", ignoreCase = true)) {
                    Bitmap.CompressFormat.PNG
                } else {
                    Bitmap.CompressFormat.JPEG
                }
                val saved = temporary.outputStream().use { bitmap.compress(format, 90, it) }
                if (!saved || temporary.length() > MAX_FILE_BYTES) {
                    throw IOException("模型贴图处理失败：$relative")
                }
                // If the rename fails after the delete, the texture is gone, but the exception
                // makes importZip discard the whole staging directory.
                if (!target.delete() || !temporary.renameTo(target)) {
                    throw IOException("无法替换超大贴图：$relative")
                }
            } finally {
                bitmap.recycle()
                // After a successful rename this delete has nothing to remove.
                temporary.delete()
            }
        }
    }

    /**
     * Signals failure by throwing, which the caller turns into a boolean with runCatching.
     */
    private fun validateModel(file: File, json: JSONObject) {
        val refs = json.optJSONObject("FileReferences")
        // optString yields "" when FileReferences.Moc is absent, so a blank value falls back to
        // the lowercase "model" key.
        val moc = refs?.optString("Moc").takeUnless { it.isNullOrBlank() } ?: json.optString("model")
        val textures = refs?.optJSONArray("Textures") ?: json.optJSONArray("textures")
        if (moc.isBlank() || textures == null || textures.length() == 0) {
            throw IOException("模型资源不完整")
        }
        requireAsset(file, moc)
        for (index in 0 until textures.length()) requireAsset(file, textures.getString(index))
    }

    private fun requireAsset(file: File, name: String) {
        if (!isSafePath(name)) throw IOException("模型引用了不安全路径")
        val target = File(file.parentFile, name)
        // Every reference must resolve to an existing file inside the model JSON's own directory.
        if (!target.canonicalPath.startsWith(file.parentFile!!.canonicalPath + File.separator) ||
            !target.isFile
        ) {
            throw IOException("模型缺少资源：$name")
        }
    }
}
