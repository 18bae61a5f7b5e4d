/*
 * Runs the BluetoothLE plugin end to end under Robolectric. The test makes the engine's device
 * calls through MainScreen.device and uses awaitEngine to wait for each SendDeviceEvent that comes
 * back, matched by instance name, event name, reason number and payload text. Shadow adapter,
 * scanner, device and GATT objects take the place of the radio, and the test fires their callbacks
 * by hand. The steps run in one order, scan, connect, discover, read, write, subscribe, notify and
 * disconnect, because the later steps act on the connection and services the earlier ones set up.
 */
package com.calnovia.mfcm;

import static com.calnovia.mfcm.MainScreen.device;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Looper;

import com.calnovia.mfcm.activity.TalrifenActivityExt;

import java.time.Duration;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;

/** BluetoothLE scans, connects and discovers through BluetoothLEScanner and BluetoothLEAdapterService. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothLETest {

	private static final String ADDRESS = "00:11:22:33:AA:BB";
	private static final UUID SERVICE = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
	private static final UUID TEMPERATURE = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");

	@Test
	public void aScanFindsTheDeviceWhichIsThenConnectedDiscoveredReadAndWritten() throws Exception {
		TalrifenActivityExt screen = MainScreen.open().get();
		BluetoothAdapter adapter = ((BluetoothManager) screen.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		// The plugin sees Bluetooth as on only once the shadow adapter is enabled.
		shadowOf(adapter).setEnabled(true);
		MainScreen engine = new MainScreen();

		// a peripheral advertises
		BluetoothDevice peripheral = ShadowBluetoothDevice.newInstance(ADDRESS);
		shadowOf(peripheral).setName("Thermometer");
		// The result has no scan record and an RSSI of -60; the name set above is what
		// _onscanresult must carry.
		shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(peripheral, null, -60, System.nanoTime()));

		device(screen, "ble", "BluetoothLE", "constructor", "{}");
		// An empty service_uuid and a 3000 ms duration, the same span by which the looper is
		// advanced below.
		device(screen, "ble", "BluetoothLE", "scanStart", "{\"service_uuid\":\"\",\"duration\":\"3000\"}");
		// The scan proceeds only after the permission request this call raises is granted.
		assertTrue(MainScreen.answerPermissions(screen, true));
		// The reason is matched with escaped quotes because the event's JSON arrives as a string
		// inside the call text.
		assertNotNull(engine.awaitEngine("SendDeviceEvent", "\"ble\"", "_onsuccess", "\\\"reason\\\":10"));
		assertNotNull(engine.awaitEngine("SendDeviceEvent", "\"ble\"", "_onscanresult", "Thermometer", ADDRESS));
		// the scan stops itself after its duration
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
		// The main looper's clock was advanced by the scan's 3000 ms, which runs the plugin's
		// delayed stop and its reason 11 event.
		assertNotNull(engine.awaitEngine("SendDeviceEvent", "\"ble\"", "_onsuccess", "\\\"reason\\\":11"));

		device(screen, "ble", "BluetoothLE", "connect", "{\"device_address\":\"" + ADDRESS + "\"}");
		BluetoothDevice remote = adapter.getRemoteDevice(ADDRESS);
		// Polls up to 300 times, 10 ms apart (about three seconds), until the plugin has opened a
		// GATT client to the device.
		for (int i = 0; i < 300 && shadowOf(remote).getBluetoothGatts().isEmpty(); i++) Thread.sleep(10);
		BluetoothGatt gatt = shadowOf(remote).getBluetoothGatts().get(0);
		BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		BluetoothGattCharacteristic temperature = new BluetoothGattCharacteristic(TEMPERATURE, BluetoothGattCharacteristic.PROPERTY_NOTIFY
				| BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
		temperature.setValue("21.5");
		service.addCharacteristic(temperature);
		// The service must be in place before discovery, because the shadow answers discovery from
		// addDiscoverableService.
		shadowOf(gatt).addDiscoverableService(service);
		// Drives the plugin's connection callback as if the link had come up.
		shadowOf(gatt).notifyConnection(ADDRESS);
		assertNotNull(engine.awaitEngine("SendDeviceEvent", "\"ble\"", "_onsuccess", "\\\"reason\\\":30"));
		assertTrue(screen.getBluetoothLEadapterService().isConnected());

		device(screen, "ble", "BluetoothLE", "discoverServices", "{}");
		// The event lists the service UUID in upper case.
		assertNotNull(engine.awaitEngine("SendDeviceEvent", "\"ble\"", "_onsuccess", "\\\"reason\\\":51", SERVICE.toString().toUpperCase()));
		String characteristic = "\"service_uuid\":\"" + SERVICE + "\",\"characteristic_uuid\":\"" + TEMPERATURE + "\"";
		device(screen, "ble", "BluetoothLE", "readCharacteristic", "{" + characteristic + "}");
		assertNotNull(engine.awaitEngine("SendDeviceEvent", "\"ble\"", "_onsuccess", "\\\"reason\\\":90", "21.5"));
		device(screen, "ble", "BluetoothLE", "writeCharacteristic", "{" + characteristic + ",\"value\":\"3:1,2,255\",\"valuetype\":\"integer\"}");
		assertNotNull(engine.awaitEngine("SendDeviceEvent", "\"ble\"", "_onsuccess", "\\\"reason\\\":80"));
		// 255 does not fit a signed byte, so it is written as -1.
		assertArrayEquals(new byte[] {1, 2, -1}, shadowOf(gatt).getLatestWrittenBytes());
		device(screen, "ble", "BluetoothLE", "subscribe", "{\"service_uuid\":\"" + SERVICE + "\"}");
		assertNotNull(engine.awaitEngine("SendDeviceEvent", "\"ble\"", "_onsuccess", "\\\"reason\\\":60"));
		assertTrue(screen.getBluetoothLEadapterService().isEnabledTXNotification());
		// the peripheral notifies a new value
		temperature.setValue("22.0");
		// Calls the plugin's own GATT callback with the changed characteristic, the way a
		// notification from the peripheral would.
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, temperature);
		assertNotNull(engine.awaitEngine("SendDeviceEvent", "\"ble\"", "_onsubscriberesult", "\\\"reason\\\":61", "22.0"));

		device(screen, "ble", "BluetoothLE", "disconnect", "{}");
		// Waits up to about three seconds for the plugin's disconnect to reach the shadow GATT
		// before reporting the disconnection back.
		for (int i = 0; i < 300 && shadowOf(gatt).isConnected(); i++) Thread.sleep(10);
		shadowOf(gatt).notifyDisconnection(ADDRESS);
		assertNotNull(engine.awaitEngine("SendDeviceEvent", "\"ble\"", "_onsuccess", "\\\"reason\\\":40"));
		assertEquals(false, screen.getBluetoothLEadapterService().isConnected());
	}
}
