/*
 * Runs one timed BLE scan at a time. startScanning builds one ScanFilter per comma-separated
 * service UUID, tells the consumer the scan started, starts the system scan with a callback that
 * forwards each result, and posts stopper to end the scan after the given time. stopScanning,
 * called by stopper or earlier by the caller, cancels the pending stopper, stops the system scan
 * and tells the consumer.
 */
package com.talrifen.deviceAPI;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;

import java.util.ArrayList;
import java.util.List;

/**
 * Scans for Bluetooth LE devices for a given time, optionally only for devices that advertise one
 * of the given service UUIDs (separated by commas), and hands each result to the consumer.
 */
public class BluetoothLEScanner {

	private final Context context;
	/**
	 * Bound to the main looper, so stopper runs on the main thread whichever thread started the
	 * scan.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private BluetoothLeScanner scanner;
	private BluetoothLEScanResultConsumer consumer;
	private boolean scanning = false;

	private final ScanCallback callback = new ScanCallback() {
		@Override
		public void onScanResult(int callbackType, ScanResult result) {
			if (consumer != null) {
				consumer.candidateBleDevice(result.getDevice(),
						result.getScanRecord() == null ? null : result.getScanRecord().getBytes(), result.getRssi());
			}
		}
	};

	private final Runnable stopper = new Runnable() {
		@Override
		public void run() {
			stopScanning();
		}
	};

	public BluetoothLEScanner(Context context) {
		this.context = context;
	}

	public boolean isScanning() {
		return scanning;
	}

	public void startScanning(BluetoothLEScanResultConsumer consumer, long milliseconds, String servicesUuid) {
		// A call made while scanning is ignored, including its consumer and its time.
		if (scanning) return;
		BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
		scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
		// With no adapter or LE scanner, for example when Bluetooth is off, this returns without
		// telling the consumer anything.
		if (scanner == null) return;

		List<ScanFilter> filters = new ArrayList<ScanFilter>();
		if (servicesUuid != null) {
			// "a, ,b" gives two filters because blank pieces are skipped. A malformed UUID throws
			// here, before scanning is set.
			for (String uuid : servicesUuid.split(",")) {
				if (uuid.trim().length() > 0) {
					filters.add(new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString(uuid.trim())).build());
				}
			}
		}

		this.consumer = consumer;
		scanning = true;
		consumer.scanningStarted();
		// no filter at all when no service is named (an empty list would let nothing through on some scanners)
		scanner.startScan(filters.isEmpty() ? null : filters, new ScanSettings.Builder().build(), callback);
		handler.postDelayed(stopper, milliseconds);
	}

	public void stopScanning() {
		if (!scanning) return;
		// Without this, a stop at 2 s followed by a new 10 s scan at 3 s would let the old stopper
		// end the new scan early.
		handler.removeCallbacks(stopper);
		scanning = false;
		scanner.stopScan(callback);
		if (consumer != null) {
			consumer.scanningStopped();
		}
	}
}
