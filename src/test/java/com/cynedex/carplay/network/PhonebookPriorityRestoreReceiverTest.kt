/*
 * Checks that PhonebookPriorityRestoreReceiver, on a broadcast carrying lease_token, puts back the
 * PBAP client priority stored in the rfcomm-phonebook-lease preferences. It does so only when the
 * token matches the stored one, and then drops the token. A fake BluetoothProfile, set as the
 * adapter's proxy, records the priority, and the test waits for the receiver's restore thread
 * before each check.
 */
package com.cynedex.carplay.network

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PhonebookPriorityRestoreReceiverTest {
    /** The phone's PBAP client profile; the lease reaches its priority calls by reflection. */
    class PbapClient(var level: Int) : BluetoothProfile {
        fun getPriority(device: BluetoothDevice) = level
        /**
         * Stores the new value and reports success, so the test can read level afterwards.
         */
        fun setPriority(device: BluetoothDevice, priority: Int): Boolean { level = priority; return true }
        override fun getConnectedDevices() = emptyList<BluetoothDevice>()
        override fun getDevicesMatchingConnectionStates(states: IntArray) = emptyList<BluetoothDevice>()
        override fun getConnectionState(device: BluetoothDevice) = BluetoothProfile.STATE_DISCONNECTED
        override fun onServiceConnected(service: IBinder?) {}
        override fun onServiceDisconnected() {}
        override fun getAdapter(): BluetoothAdapter? = null
    }

    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun theAlarmRestoresThePriorityTheLeaseSetAside() {
        val adapter = context.getSystemService(BluetoothManager::class.java)!!.adapter
        shadowOf(adapter).setEnabled(true)
        val proxy = PbapClient(0)
        // Registered on the shadow adapter under profile id 17, so the receiver's proxy lookup
        // returns the fake.
        shadowOf(adapter).setProfileProxy(17, proxy)
        // The marker PhonebookBootstrapLease commits before it lowers the priority from 100 (a real
        // lease needs a vendor RFCOMM stack, which InstalledRfcommStack finds only on the head unit).
        val lease = context.getSharedPreferences("rfcomm-phonebook-lease", Context.MODE_PRIVATE)
        // commit writes synchronously, so the stored lease is in place before any broadcast.
        lease.edit().putString("token", "t2").putString("address", "00:11:22:33:44:55")
            .putInt("priority", 100).commit()

        // sendBroadcast only queues the intent; idling the main looper runs the receiver. The test
        // then joins each thread named rfcomm-phonebook-restore for up to 5 s, so its work is done
        // before the asserts.
        fun fire(token: String) {
            context.sendBroadcast(Intent(context, PhonebookPriorityRestoreReceiver::class.java)
                .putExtra("lease_token", token))
            shadowOf(Looper.getMainLooper()).idle()
            Thread.getAllStackTraces().keys.filter { it.name == "rfcomm-phonebook-restore" }
                .forEach { it.join(5_000) }
        }
        fire("t1") // an alarm of an older lease
        // A mismatched token leaves the priority where it was.
        assertEquals(0, proxy.level)

        fire("t2")
        assertEquals(100, proxy.level)
        assertFalse(lease.contains("token"))
    }
}
