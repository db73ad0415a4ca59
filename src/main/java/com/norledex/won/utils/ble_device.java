/*
 * Holds a Bluetooth device with its address string, and makes two instances equal, with equal
 * hashes, exactly when their ble_address strings match, so collections treat entries with one
 * address as duplicates.
 */
package com.norledex.won.utils;

import android.bluetooth.BluetoothDevice;

public class ble_device {
    public BluetoothDevice device;
    public String ble_address;
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof ble_device) {
            // A null ble_address throws NullPointerException here and in hashCode.
            if (ble_address.equals(((ble_device) obj).ble_address)) {
                return true;
            }
        } else {
            return super.equals(obj);
        }
        return false;
    }
    @Override
    public int hashCode() {
        return ble_address.hashCode();
    }
}
