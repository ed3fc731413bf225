/*
 * IOException with a fixed message asking the user to turn the experimental 5 GHz Wi-Fi Direct fix
 * off and on again.
 */
package com.cynedex.carplay.network

import java.io.IOException

internal class P2pInstallationBlockedException : IOException(
    "上次 P2P 修复安装未完成或结果未确认，请关闭“5 GHz Wi-Fi Direct 修复（实验性）”后再手动开启",
)
