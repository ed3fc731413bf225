/*
 * Once the Wi-Fi Direct request succeeds, group info is polled every 200 ms for up to about 4
 * seconds. When no group is reported, the channel is closed and the activity reconnects. At the
 * deadline, the channel is closed and the user is told the group is still in use.
 */
package com.cynedex.carplay

import android.net.wifi.p2p.WifiP2pGroup
import android.net.wifi.p2p.WifiP2pManager
import android.os.SystemClock

internal class ResetWirelessGroupActionListener(
    private val manager: WifiP2pManager,
    private val channel: WifiP2pManager.Channel,
    private val activity: DiPlayActivity
    ) : WifiP2pManager.ActionListener {
    override fun onSuccess() {
        // The elapsed-time clock is monotonic, so wall-clock changes cannot shorten or stretch the
        // 4 s wait.
        val deadline = SystemClock.elapsedRealtime() + 4_000
        manager.requestGroupInfo(channel) {
            // Poll until the group is gone or the deadline has passed.
            fun poll(group: WifiP2pGroup?) {
                if (group == null) {
                    channel.close()
                    // The channel is closed either way; the reconnect is skipped only when the
                    // activity is finishing or destroyed.
                    if (!activity.isFinishing && !activity.isDestroyed) {
                        activity.connect(true)
                    }
                    return
                }
                if (SystemClock.elapsedRealtime() >= deadline) {
                    channel.close()
                    activity.toast("Wi-Fi Direct 仍被占用。请关闭其他投屏应用后重试。")
                    return
                }
                // poll is passed back as the callback, so the loop repeats until one of the two
                // exits, and each exit closes the channel.
                activity.handler.postDelayed({
                    manager.requestGroupInfo(channel, ::poll)
                }, 200)
            }

            poll(it)
        }
    }
    override fun onFailure(reason: Int) {
        channel.close()
        activity.toast("无法重置 Wi-Fi Direct。请关闭其他投屏应用后重试。")
    }
}
