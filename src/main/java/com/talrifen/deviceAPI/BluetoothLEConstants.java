package com.talrifen.deviceAPI;

/**
 * "reason" values of the BluetoothLE object's events. BluetoothLE itself sends the literal ones of
 * the same scheme (10 scan started, 11 scan finished, 12 scan result, 20 scan stopped by the user,
 * 50 discovery requested, 60 subscribed, 70 unsubscribed); these are sent by TalrifenActivity for
 * the messages of BluetoothLEAdapterService.
 */
public class BluetoothLEConstants {
	public static final int REASON_CONNECTED = 30;
	public static final int REASON_DISCONNECTED = 40;
	public static final int REASON_DISCOVER_SERVICE_FOUND = 51;
	public static final int REASON_SUBSCRIBE_VALUE_ARRAIVAL = 61;
	public static final int REASON_WRITE_CHARACTERISTIC_VALUE = 80;
	public static final int REASON_READ_CHARACTERISTIC_VALUE = 90;
}
