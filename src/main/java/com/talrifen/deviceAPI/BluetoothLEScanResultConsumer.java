package com.talrifen.deviceAPI;

import android.bluetooth.BluetoothDevice;

/**
 * Receives what a BluetoothLEScanner finds while it scans.
 */
public interface BluetoothLEScanResultConsumer {

	public void candidateBleDevice(BluetoothDevice device, byte[] scanRecord, int rssi);

	public void scanningStarted();

	public void scanningStopped();
}
