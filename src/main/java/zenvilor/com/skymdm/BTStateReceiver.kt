/*
 * Handles Bluetooth bond-state and ACL-connected broadcasts, but only while the app is device
 * owner. A device that is now bonded, or a connecting device that is bonded or not bonded, goes to
 * removeBondIfNecessary. That method checks the device's major class against a fixed list. On a
 * match it drops the bond by reflection, and for a new connection with no bond it calls
 * Util.setBluetoothEnabled. Any exception along that path is logged, not thrown.
 */
package zenvilor.com.skymdm

import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import zenvilor.com.skymdm.common.Util

class BTStateReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        val action = intent?.action
        if (action == null || action.isEmpty()) return
        // The device-owner check uses appContext from the companion object, not the context passed
        // to onReceive.
        if (!Util.isDeviceOwner(appContext)) {
            // check if DeviceOwner is set
            return
        }
        Util.getlogger().info(TAG,"onReceiveB: ${Util.getCurrentUserInfo()}, $action")

        if (BluetoothDevice.ACTION_BOND_STATE_CHANGED == action) {
            val bondState = intent.getIntExtra(
                BluetoothDevice.EXTRA_BOND_STATE,
                BluetoothDevice.BOND_NONE
            )
            // A broadcast without a device extra is dropped with no log entry.
            val device =
                intent.getParcelableExtra<BluetoothDevice>(
                        BluetoothDevice.EXTRA_DEVICE
                ) ?: return
            Util.getlogger().info(TAG,"onReceiveB: bounding state: ${bondState}, major class: ${device.bluetoothClass.majorDeviceClass}, name: ${device.name}")
            if (bondState == BluetoothDevice.BOND_BONDED) {
                removeBondIfNecessary(device, action)
            }
        } else if (BluetoothDevice.ACTION_ACL_CONNECTED == action) {
            val device =
                    intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
                            ?: return
            Util.getlogger().info(TAG, "onReceiveB: $action, bounding state: ${device.bondState}, major class: ${device.bluetoothClass.majorDeviceClass}, name: ${device.name}")
            // BOND_BONDING is skipped, while BOND_NONE still goes on so that an unbonded
            // connection can be handled below.
            if (device.bondState == BluetoothDevice.BOND_BONDED || device.bondState == BluetoothDevice.BOND_NONE) {
                removeBondIfNecessary(device, action)
            }
        }
    }

    fun removeBondIfNecessary(device: BluetoothDevice, intentAction: String) {
        try {
            val majorClass: Int = device.bluetoothClass.majorDeviceClass

            if ("256,1536,768,512,2048,1792".isEmpty()) {
                return
            }
            // The comma list is parsed to integers each call; a major class of 1024, for instance,
            // is not in it, so the method returns and the bond stays.
            val deviceClasses = "256,1536,768,512,2048,1792".split(",").map { it.toInt() }
            if (!deviceClasses.contains(majorClass)) {
                return
            }

            Util.getlogger().info(TAG, "onReceiveB: remove boond: ${device.name}")
            //移除蓝牙配对
            if (device.bondState == BluetoothDevice.BOND_BONDED) {
                // removeBond is found by name on the device's runtime class; if lookup or
                // invocation fails, the catch below logs it.
                val removeBond = device.javaClass.getMethod("removeBond")
                removeBond.invoke(device)
            }

            // A connected device that is no longer bonded is cut off via the Bluetooth state
            if (intentAction == BluetoothDevice.ACTION_ACL_CONNECTED
                && device.bondState == BluetoothDevice.BOND_NONE) {
                Util.getlogger().info(TAG,"onReceiveB: unboond connection found: ${device.name}")
                Util.setBluetoothEnabled(-1)
            }
        } catch (e: Exception) {
            Util.getlogger().error(TAG, "Removing bond failed. ${e.message}")
        }
    }

    companion object {
        /**
         * Both values are set once, when the companion object is first initialised.
         */
        private val TAG = MyApplication.TAG + "BTStateReceiver-->{}"
        private val appContext = MyApplication.applicationContext()
    }
}
