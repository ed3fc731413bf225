/*
 * Draws a placeholder oval for the cluster character and tracks which model is selected. The saved
 * model id is resolved through ClusterLive2DModelStore.importedFile, and a null result means the
 * built-in model. Nothing is drawn until start sets running, and destroy stops all later drawing.
 */
package com.cynedex.carplay

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View
import java.io.File

/**
 * 仪表上的 Live2D 形象。模型取 [ClusterLive2DModelStore] 导入、设置里选中的那一个；
 * 没有时用内置模型。Live2D 渲染器不在本构建内，形象以一个纯色占位图形画出。
 */
class ClusterLive2DView(
    context: Context,
    private val log: (String) -> Unit,
) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xCCF2A7C3.toInt() }
    private var running = false

    // The imported model file; null means the built-in model.
    private var modelFile: File? = null

    init {
        reloadModel()
    }

    fun reloadModel() {
        val id = AirPlayPersistence.loadClusterLive2DModel(context)
        modelFile = ClusterLive2DModelStore.importedFile(context, id)
        // The log names the saved id only when an imported file was found; otherwise it names the
        // built-in model.
        log("仪表 Live2D 模型：${modelFile?.let { id } ?: "内置"}")
        invalidate()
    }

    fun start() {
        running = true
        invalidate()
    }

    fun destroy() {
        running = false
    }

    override fun onDraw(canvas: Canvas) {
        if (!running || width <= 0 || height <= 0) return
        canvas.drawOval(width * 0.2f, height * 0.1f, width * 0.8f, height * 0.95f, paint)
    }
}
