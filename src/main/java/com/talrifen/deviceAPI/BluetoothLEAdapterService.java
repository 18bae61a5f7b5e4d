/*
 * Keeps one GATT connection at a time and turns its callbacks into Handler messages for the
 * activity. connect() closes any earlier connection, records the objectId that later messages
 * carry and opens the link; discovery, reads, writes and the notification switches then act on the
 * same gatt field. Results come back through gattCallback, which reports them with send() or
 * log(); nothing reaches the activity until setActivityHandler has been called. Descriptor writes
 * go through descriptorQueue one at a time, because Android's GATT client handles one request at a
 * time, and onDescriptorWrite starts the next one. Unbinding closes the connection.
 */
package com.talrifen.deviceAPI;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Bound service that holds the GATT connection of the BluetoothLE object. It reports to the
 * handler the activity sets, with the message numbers TalrifenActivity handles: 1 connected,
 * 2 disconnected, 3 services discovered, 4 value read, 5 value written, 7 log text, 8 subscribed
 * value arrived. Each message carries the object id of the BluetoothLE object ("OBJECTID") and the
 * value where there is one ("VALUE").
 */
public class BluetoothLEAdapterService extends Service {

	private static final int MESSAGE_CONNECTED = 1;
	private static final int MESSAGE_DISCONNECTED = 2;
	private static final int MESSAGE_SERVICES_DISCOVERED = 3;
	private static final int MESSAGE_READ = 4;
	private static final int MESSAGE_WRITE = 5;
	private static final int MESSAGE_LOG = 7;
	private static final int MESSAGE_DATA_AVAILABLE = 8;

	/** Client Characteristic Configuration descriptor, which switches notifications on and off. */
	private static final UUID CCC_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	private final IBinder binder = new LocalBinder();
	/**
	 * While this is null, send() and log() drop every message silently.
	 */
	private Handler activityHandler;
	private BluetoothGatt gatt;
	/**
	 * Set by connect and discoverServices, so every message carries the id of the BluetoothLE
	 * object that called either one last.
	 */
	private String objectId;
	private boolean connected = false;
	/**
	 * True once any enable found a notifying characteristic. Cleared on disconnect, on close, or
	 * by a disable that found one.
	 */
	private boolean txNotification = false;
	/** Descriptor writes waiting their turn; the head is the one in progress. */
	private final List<BluetoothGattDescriptor> descriptorQueue = new ArrayList<BluetoothGattDescriptor>();

	public class LocalBinder extends Binder {
		public BluetoothLEAdapterService getService() {
			return BluetoothLEAdapterService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		close();
		return super.onUnbind(intent);
	}

	public void setActivityHandler(Handler handler) {
		this.activityHandler = handler;
	}

	/**
	 * A message without a value, such as message 1, has no "VALUE" key at all. Message.obtain with
	 * the handler sets the target, so sendToTarget posts to the handler's thread.
	 */
	private void send(int what, byte[] value) {
		if (activityHandler == null) return;
		Message msg = Message.obtain(activityHandler, what);
		Bundle data = new Bundle();
		data.putString("OBJECTID", objectId);
		if (value != null) data.putByteArray("VALUE", value);
		msg.setData(data);
		msg.sendToTarget();
	}

	/**
	 * Log messages carry only "TEXT" and no OBJECTID.
	 */
	private void log(String text) {
		if (activityHandler == null) return;
		Message msg = Message.obtain(activityHandler, MESSAGE_LOG);
		Bundle data = new Bundle();
		data.putString("TEXT", text);
		msg.setData(data);
		msg.sendToTarget();
	}

	/**
	 * The callbacks may run on a different thread from the callers, which is why descriptorQueue
	 * is locked and results are handed over through the Handler.
	 */
	private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
			// Status is not checked and intermediate states are ignored, so a failed connection
			// attempt shows up as message 2.
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				connected = true;
				send(MESSAGE_CONNECTED, null);
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				connected = false;
				txNotification = false;
				// Pending writes can't finish once the link is down. A leftover head entry would
				// also block later notification switches, which start a write only when the queue
				// was empty.
				synchronized (descriptorQueue) {
					descriptorQueue.clear();
				}
				send(MESSAGE_DISCONNECTED, null);
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt g, int status) {
			// On failure the activity gets only log text, never message 3.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				send(MESSAGE_SERVICES_DISCOVERED, null);
			} else {
				log("onServicesDiscovered status " + status);
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				send(MESSAGE_READ, characteristic.getValue());
			} else {
				log("onCharacteristicRead status " + status);
			}
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				// The value sent back is the one setValue stored before the write.
				send(MESSAGE_WRITE, characteristic.getValue());
			} else {
				log("onCharacteristicWrite status " + status);
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
			send(MESSAGE_DATA_AVAILABLE, characteristic.getValue());
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
			// A failed write is logged but the queue still advances, so one bad descriptor doesn't
			// stall the others.
			if (status != BluetoothGatt.GATT_SUCCESS) {
				log("onDescriptorWrite status " + status);
			}
			synchronized (descriptorQueue) {
				// The queue may have been cleared by close or a disconnect while this write was
				// pending.
				if (!descriptorQueue.isEmpty()) descriptorQueue.remove(0);
				writeNextDescriptor();
			}
		}
	};

	/** Starts connecting to the device; the result comes as message 1 or 2 for objectId. */
	public boolean connect(String address, String objectId) {
		// The address is checked before close(), so a bad address leaves the current connection in
		// place.
		BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
		if (adapter == null || address == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
			log("connect: no adapter or bad address " + address);
			return false;
		}
		// Drops the previous gatt, its flags and its queued writes before the new attempt.
		close();
		this.objectId = objectId;
		BluetoothDevice device = adapter.getRemoteDevice(address);
		gatt = device.connectGatt(this, false, gattCallback);
		// True only means the attempt started; the outcome arrives later as message 1 or 2.
		return gatt != null;
	}

	public boolean isConnected() {
		return connected;
	}

	/**
	 * Only asks the link to drop: gatt stays set until close(), and the callback later reports
	 * STATE_DISCONNECTED and clears the flags and the queue.
	 */
	public void disconnect() {
		if (gatt != null) {
			gatt.disconnect();
		}
	}

	/**
	 * Resets the state directly instead of waiting for a disconnect callback.
	 */
	private void close() {
		if (gatt != null) {
			gatt.close();
			gatt = null;
		}
		connected = false;
		txNotification = false;
		synchronized (descriptorQueue) {
			descriptorQueue.clear();
		}
	}

	/** Starts the write at the head of the queue; drops entries the stack refuses. Call holding descriptorQueue. */
	private void writeNextDescriptor() {
		// Ends with either one accepted write pending or an empty queue. For example, with [A, B]
		// where A is refused: A is logged and removed, then B is tried.
		while (gatt != null && !descriptorQueue.isEmpty()) {
			if (gatt.writeDescriptor(descriptorQueue.get(0))) return;
			log("writeDescriptor refused " + descriptorQueue.get(0).getCharacteristic().getUuid());
			descriptorQueue.remove(0);
		}
	}

	/**
	 * Sets objectId even when there is no gatt. The result comes as message 3.
	 */
	public void discoverServices(String objectId) {
		this.objectId = objectId;
		if (gatt != null) {
			gatt.discoverServices();
		}
	}

	public List<BluetoothGattService> getSupportedGattServices() {
		// Returns an empty list, not null, when there is no connection.
		return gatt == null ? new ArrayList<BluetoothGattService>() : gatt.getServices();
	}

	/**
	 * Null when there is no gatt, service or characteristic. A malformed UUID string makes
	 * UUID.fromString throw IllegalArgumentException.
	 */
	private BluetoothGattCharacteristic characteristic(String serviceUuid, String characteristicUuid) {
		if (gatt == null) return null;
		BluetoothGattService service = gatt.getService(UUID.fromString(serviceUuid));
		return service == null ? null : service.getCharacteristic(UUID.fromString(characteristicUuid));
	}

	public void writeCharacteristic(String serviceUuid, String characteristicUuid, byte[] value) {
		BluetoothGattCharacteristic characteristic = characteristic(serviceUuid, characteristicUuid);
		if (characteristic == null) {
			log("writeCharacteristic: not found " + serviceUuid + "/" + characteristicUuid);
			return;
		}
		characteristic.setValue(value);
		gatt.writeCharacteristic(characteristic);
	}

	public void readCharacteristic(String serviceUuid, String characteristicUuid) {
		BluetoothGattCharacteristic characteristic = characteristic(serviceUuid, characteristicUuid);
		if (characteristic == null) {
			log("readCharacteristic: not found " + serviceUuid + "/" + characteristicUuid);
			return;
		}
		// The value arrives later as message 4.
		gatt.readCharacteristic(characteristic);
	}

	/** Switches notification on for the characteristics of the service that notify. */
	public void enableTXNotification(String serviceUuid) {
		// The OR keeps the flag set: enabling service A (one notifying characteristic) sets it,
		// and enabling service B (none) leaves it true.
		txNotification = setNotification(serviceUuid, true) || txNotification;
	}

	public void disableTXNotification(String serviceUuid) {
		// The flag covers all services together, so disabling one service clears it even while
		// another still notifies.
		if (setNotification(serviceUuid, false)) {
			txNotification = false;
		}
	}

	public boolean isEnabledTXNotification() {
		return txNotification;
	}

	/**
	 * Returns true when any characteristic has PROPERTY_NOTIFY, even if it has no CCC descriptor
	 * or its write is refused later.
	 */
	private boolean setNotification(String serviceUuid, boolean enable) {
		if (gatt == null) return false;
		BluetoothGattService service = gatt.getService(UUID.fromString(serviceUuid));
		if (service == null) {
			log("notification: service not found " + serviceUuid);
			return false;
		}
		boolean found = false;
		for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
			if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0) continue;
			found = true;
			// This only switches local delivery on or off; the CCC descriptor write is what tells
			// the device.
			gatt.setCharacteristicNotification(characteristic, enable);
			BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CCC_DESCRIPTOR);
			if (descriptor != null) {
				descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
				synchronized (descriptorQueue) {
					descriptorQueue.add(descriptor);
					// A size of 1 means nothing was pending, so the write starts now; otherwise
					// onDescriptorWrite reaches this entry in turn.
					if (descriptorQueue.size() == 1) writeNextDescriptor();
				}
			}
		}
		return found;
	}
}
