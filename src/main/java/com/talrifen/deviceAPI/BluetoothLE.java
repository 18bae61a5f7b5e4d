/*
 * Bridges a plugin host to Bluetooth LE: execute checks permissions through
 * TalrifenPermissionManager, then executeBluetoothLE dispatches on the "method" string to
 * scanning, connection and GATT characteristic calls. init must run before any command, since it
 * creates the scanner and fetches the adapter service from the hosting activity. Scan results come
 * back through the BluetoothLEScanResultConsumer callbacks, which deduplicate devices by address
 * and forward JSON events through sendDeviceEvent under objectIdBLE. The ble_stoppedScannning
 * flag, set by scanStop, lets scanningStopped tell a user stop (reason 20) from a scan that ran to
 * its end (reason 11).
 */
package com.talrifen.deviceAPI;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.talrifen.TalrifenActivity;
import com.talrifen.permission.TalrifenPermissionManager;
import com.talrifen.plugin.TalrifenPlugin;
import com.talrifen.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.json.JSONException;
import org.json.JSONObject;

public class BluetoothLE extends TalrifenPlugin implements BluetoothLEScanResultConsumer {

	private static final String LOG_TAG = "BluetoothLE";
	private String objectIdBLE;
	/**
	 * Addresses already reported during the current scan; executeBluetoothLE clears it before a
	 * new scan starts.
	 */
	List<String> arDeviceAddress = new ArrayList<String>();
	/**
	 * Field initializers run right after super(strObjectId), so getManager() must already return a
	 * manager whose activity is set when this object is constructed.
	 */
	private Context mContext = getManager().getActivity();
	/**
	 * Scan duration in milliseconds, used when "duration" is missing, zero or not a number.
	 */
	private final static long SCAN_TIMEOUT = 2000L;
	private BluetoothLEAdapterService bluetooth_le_adapter_service;
	/**
	 * Written only by setScanState from the scanner callbacks; scanStart and scanStop ask
	 * ble_scanner.isScanning() instead.
	 */
	private boolean ble_scanning = false;
	private BluetoothLEScanner ble_scanner;
	/**
	 * Set by scanStop and read and reset by scanningStopped, so it affects only the next stop
	 * event.
	 */
	private boolean ble_stoppedScannning = false;
	private int device_count = 0;

	public BluetoothLE(String strObjectId) {
		super(strObjectId);
		objectIdBLE = strObjectId;
	}

	/**
	 * A call made during a running scan is ignored, so it neither restarts the scan nor extends
	 * its duration.
	 */
	public void scanStart(long gap, String services) {
		if (ble_scanner.isScanning() == false) {
			device_count = 0;
			startScanning(gap, services);
		}
	}

	/**
	 * The flag is set before stopScanning so that the scanningStopped callback this leads to
	 * reports reason 20 rather than 11.
	 */
	public void scanStop() {
		if (ble_scanner.isScanning() == true) {
			ble_stoppedScannning = true;
			ble_scanner.stopScanning();
			Log.d(LOG_TAG, "scanStop - stopped scanning by user");
		}
	}

	/**
	 * A failed or skipped request is only logged; this method sends no event to the caller.
	 */
	public void connect(String strPeripheralId) {
		if (bluetooth_le_adapter_service != null) {
			if (bluetooth_le_adapter_service
					.connect(strPeripheralId, objectIdBLE)) {
				Log.v(LOG_TAG, "connectBLE: REQ connect ");
			} else {
				Log.e(LOG_TAG, "connectBLE: failed to connect");
			}
		} else {
			Log.e(LOG_TAG, "connectBLE: bluetooth_le_adapter=null");
		}
	}

	/**
	 * There is no null check, so this needs init to have set the adapter service; an exception
	 * from disconnect is printed and swallowed.
	 */
	public void disconnect() {
		if (bluetooth_le_adapter_service.isConnected() == true) {
			try {
				bluetooth_le_adapter_service.disconnect();
			} catch (Exception ex) {
				ex.printStackTrace();

			}
		}
	}

	private void writeCharacteristic(JSONObject paramObject) {
		// This check only logs; with a null service the later call throws NullPointerException,
		// which the generic catch logs.
		if (bluetooth_le_adapter_service == null) {
			android.util.Log.e("talrifen BluetoothLE", "++ ="
					+ bluetooth_le_adapter_service + " / resetting service_init()");
		}

		try {
			JSONObject params = paramObject.getJSONObject("params");
			String service_uuid = params.getString("service_uuid");
			String characteristic_uuid = params.getString("characteristic_uuid");
			String value = params.getString("value");
			String valuetype = params.getString("valuetype");
			byte[] bValue = new byte[0];
			// "string" sends UTF-8 bytes, "integer" parses a counted list, and any other valuetype
			// writes an empty array.
			if (valuetype.equals("string")) {
				bValue = value.getBytes("UTF-8");

			} else {
				if (valuetype.equals("integer")) {
					// first token is the byte count, followed by the byte values
					StringTokenizer st = new StringTokenizer(value, ":,");
					// Example: "3:10,20,255" splits on ':' and ',' into 3, 10, 20, 255, giving
					// bytes 10, 20 and (byte)255 = -1. Too few tokens throw
					// NoSuchElementException, caught below, and nothing is written; extra tokens
					// are ignored.
					int token_count = Integer.parseInt(st.nextToken());
					bValue = new byte[token_count];
					for (int i = 0; i < token_count; i++) {
						bValue[i] = (byte) Integer.parseInt(st.nextToken());
					}
				}
			}
			bluetooth_le_adapter_service.writeCharacteristic(service_uuid,
					characteristic_uuid, bValue);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			android.util.Log.e("talrifen BluetoothLE", "Error : " + e);
		}
	}

	private void readCharacteristic(JSONObject paramObject) {
		if (bluetooth_le_adapter_service == null) {
			android.util.Log.e("talrifen BluetoothLE", "++ ="
					+ bluetooth_le_adapter_service + " / resetting service_init()");
		}

		try {
			JSONObject params = paramObject.getJSONObject("params");
			String service_uuid = params.getString("service_uuid");
			String characteristic_uuid = params.getString("characteristic_uuid");
			bluetooth_le_adapter_service.readCharacteristic(service_uuid,
					characteristic_uuid);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			android.util.Log.e("talrifen BluetoothLE", "Error : " + e);
		}
	}

	private void subscribe(JSONObject paramObject) {
		if (bluetooth_le_adapter_service == null) {
			android.util.Log.e("talrifen BluetoothLE", "++ ="
					+ bluetooth_le_adapter_service + " / resetting service_init()");
		}

		try {
			JSONObject params = paramObject.getJSONObject("params");
			String service_uuid = params.getString("service_uuid");
			// The reason 60 event is sent as soon as this call returns, without checking its
			// result.
			bluetooth_le_adapter_service.enableTXNotification(service_uuid);
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("eventid", "onsuccess");
			jsonObject.put("reason", 60);
			String eventString = jsonObject.toString();
			getApplication().sendDeviceEvent(objectIdBLE, "_onsuccess",
					eventString);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			android.util.Log.e("talrifen BluetoothLE", "Error : " + e);
		}
	}

	private void unsubscribe(JSONObject paramObject) {
		if (bluetooth_le_adapter_service == null) {
			android.util.Log.e("talrifen BluetoothLE", "++ ="
					+ bluetooth_le_adapter_service + " / resetting service_init()");
		}

		try {
			JSONObject params = paramObject.getJSONObject("params");
			String service_uuid = params.getString("service_uuid");
			// As in subscribe, the reason 70 event does not depend on the result of the call.
			bluetooth_le_adapter_service.disableTXNotification(service_uuid);
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("eventid", "onsuccess");
			jsonObject.put("reason", 70);
			String eventString = jsonObject.toString();
			getApplication().sendDeviceEvent(objectIdBLE, "_onsuccess",
					eventString);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			android.util.Log.e("talrifen BluetoothLE", "Error : " + e);
		}
	}

	@Override
	public void init(JSONObject paramObject) {
		ble_scanner = new BluetoothLEScanner(mContext);
		// The cast requires the hosting activity to be a TalrifenActivity. ble_scanner and the
		// adapter service are set only here, so scanStart, scanStop and disconnect depend on init
		// having run first.
		bluetooth_le_adapter_service = ((TalrifenActivity) mContext).getBluetoothLEadapterService();
	}

	private void play(String strSoundUriPath, String strOption) {
	}

	@Override
	public void execute(String strMethodName, JSONObject paramObject) {
		// The manager is a shared instance, so setClazz must come right before hasPermissions.
		// Without permissions the command does not run here; it runs later in onPermissionGranted
		// with the object it receives.
		TalrifenPermissionManager permissionManager = TalrifenPermissionManager.getInstance();
		permissionManager.setClazz(getClass());
		if(!permissionManager.hasPermissions()) {
			permissionManager.permissionrunUiThread();
		} else {
			executeBluetoothLE(paramObject);
		}
	}

	private void executeBluetoothLE(JSONObject paramObject) {
		Log.d(LOG_TAG, "execute paramObject:"+paramObject.toString());
		try {
			String method = paramObject.getString("method");
			if (method.equals("scanStart")) {
				// Emptied when a new scan starts so that each scan reports each device once, even
				// if an earlier scan already reported it.
				if (ble_scanner.isScanning() == false) {
					arDeviceAddress.clear();
				}
				long gap = 0L;
				String services = "";
				// service_uuid is read before duration, so a missing service_uuid leaves gap at 0
				// and the default applies. Example: service_uuid "abc" with duration "x" keeps
				// services "abc", gap stays 0 and becomes 2000.
				try {
					JSONObject params = paramObject.getJSONObject("params");
					services = params.getString("service_uuid");
					gap = Integer.parseInt(params.getString("duration"));
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
				if (gap == 0L) {
					gap = SCAN_TIMEOUT;
				}
				scanStart(gap, services);
			} else if (method.equals("scanStop")) {
				scanStop();
			} else if (method.equals("connect")) {
				// A missing device_address reaches connect as the empty string.
				String strPeripheralId = "";
				try {
					JSONObject params = paramObject.getJSONObject("params");
					strPeripheralId = params.getString("device_address");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				connect(strPeripheralId);
			} else if (method.equals("disconnect")) {
				disconnect();
			} else if (method.equals("discoverServices")) {
				// There is no null check here, and the reason 50 event follows the call without
				// checking its result.
				bluetooth_le_adapter_service.discoverServices(objectIdBLE);
				try {
					JSONObject jsonObject = new JSONObject();
					jsonObject.put("eventid", "onsuccess");
					jsonObject.put("reason", 50);
					String eventString = jsonObject.toString();
					getApplication().sendDeviceEvent(objectIdBLE, "_onsuccess",
							eventString);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else if (method.equals("writeCharacteristic")) {
				writeCharacteristic(paramObject);
			} else if (method.equals("readCharacteristic")) {
				readCharacteristic(paramObject);
			} else if (method.equals("subscribe")) {
				subscribe(paramObject);
			} else if (method.equals("unsubscribe")) {
				unsubscribe(paramObject);
			}
		} catch (JSONException e1) {

			e1.printStackTrace();
		}
	}

	@Override
	public void onPermissionGranted(JSONObject paramObject) {
		executeBluetoothLE(paramObject);
	}

	@Override
	public void release(JSONObject paramObject) {

	}

	@Override
	public void candidateBleDevice(BluetoothDevice device, byte[] scanRecord, int rssi) {
		String deviceName = device.getName();
		String deviceAddress = device.getAddress();
		// Devices without a name are skipped even when they have an address, and may be reported
		// later in the same scan if a later result has a name.
		if (deviceName != null && deviceAddress != null) {
			boolean newDevice = !arDeviceAddress.contains(deviceAddress);
			if(newDevice)
			{
				arDeviceAddress.add(deviceAddress);
				try {
					JSONObject jsonObject = new JSONObject();
					jsonObject.put("eventid", "onscanresult");
					jsonObject.put("reason", 12);
					jsonObject.put("devicename", deviceName);
					jsonObject.put("deviceaddress", deviceAddress);
					String eventString = jsonObject.toString();
					getApplication().sendDeviceEvent(objectIdBLE,
							"_onscanresult", eventString);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public void scanningStarted() {
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("eventid", "onsuccess");
			jsonObject.put("reason", 10);
			String eventString = jsonObject.toString();
			getApplication().sendDeviceEvent(objectIdBLE, "_onsuccess",
					eventString);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The start event is sent before the state is updated.
		setScanState(true);
	}

	@Override
	public void scanningStopped() {
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("eventid", "onsuccess");
			// Reading and resetting the flag here means a scan that times out after an earlier
			// user stop still reports 11.
			if (ble_stoppedScannning == true) {
				jsonObject.put("reason", 20);
				ble_stoppedScannning = false;
				Log.d(LOG_TAG,
						"ble_stoppedScannning == true) // true : stopped scanning by user");
			} else {
				jsonObject.put("reason", 11);
				Log.d(LOG_TAG,
						"ble_stoppedScannning == true) // false : finished scanning by blescanner");
			}
			String eventString = jsonObject.toString();
			getApplication().sendDeviceEvent(objectIdBLE, "_onsuccess",
					eventString);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		setScanState(false);
	}

	private void startScanning(long milliseconds, String services_uuid) {
		// Passing this as the consumer routes candidateBleDevice, scanningStarted and
		// scanningStopped back to this object.
		ble_scanner.startScanning(this, milliseconds, services_uuid);
	}

	private void setScanState(boolean newState) {
		ble_scanning = newState;
	}
}
