/*
 * IOException with a fixed message asking the user to disconnect an existing Wi-Fi Direct
 * connection before starting.
 */
package com.cynedex.carplay.network

import java.io.IOException

internal class P2pResetRequiredException : IOException("已有其他 Wi-Fi Direct 连接，请先断开后再启动 CarPlay")
