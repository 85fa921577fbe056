package com.example.hyl_yihe_simple_version;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.EditText;

import com.example.hyl_yihe_simple_version.service.BluetoothLeService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

/**
 * The GPS module at the other end of the Bluetooth LE link, played through Robolectric's Bluetooth
 * shadows: it offers the serial service, takes the app's commands and sends frames as notifications.
 */
public class FakeModule {
	public static final String OK = "4F,4B,0D,0A,";
	private static final UUID SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
	private static final UUID CHARACTERISTIC = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
	private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	private final String address;
	private final BluetoothGatt gatt;
	private final BluetoothGattCharacteristic characteristic;
	private final BluetoothGattCallback app;
	private final StringBuilder written = new StringBuilder();

	/**
	 * The host's part, before an activity starts: Bluetooth LE on, and the app's service bound as
	 * Android binds it (Robolectric hands out no binder by itself).
	 */
	public static void hostWithBluetooth() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, BluetoothLeService.class),
				Robolectric.setupService(BluetoothLeService.class).onBind(new Intent()));
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
	}

	/**
	 * Taps the main screen's connection area, then a button of the 连接请求 popup (连接新设备 or
	 * 连接上次设备); returns the newest popup's view.
	 */
	public static View connectionRequest(Activity main, int button) {
		main.findViewById(R.id.activity_main_open_layout).performClick();
		Screens.popup(main).findViewById(button).performClick();
		return Screens.popup(main);
	}

	/** Links the module as a user does: 连接请求 → 连接新设备, the address typed, 确定; then answers. */
	public static FakeModule connect(Activity main, String address) {
		View dialog = connectionRequest(main, R.id.prompt_view_continue);
		((EditText) dialog.findViewById(R.id.connect_view_et)).setText(address);
		dialog.findViewById(R.id.connect_view_sure).performClick();
		return answer(address);
	}

	/** Answers the app's newest GATT connection to address and completes the link. */
	public static FakeModule answer(String address) {
		return new FakeModule(address);
	}

	private FakeModule(String address) {
		this.address = address;
		List<BluetoothGatt> gatts = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)).getBluetoothGatts();
		if (gatts.isEmpty()) {
			throw new AssertionError("the app made no connection to " + address);
		}
		gatt = gatts.get(gatts.size() - 1);
		characteristic = new BluetoothGattCharacteristic(CHARACTERISTIC,
				BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
				BluetoothGattCharacteristic.PERMISSION_WRITE);
		characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
		BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		service.addCharacteristic(characteristic);
		shadowOf(gatt).addDiscoverableService(service);
		app = shadowOf(gatt).getGattCallback();
		shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
			@Override
			public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
				app.onConnectionStateChange(g, status, newState);
			}

			@Override
			public void onServicesDiscovered(BluetoothGatt g, int status) {
				app.onServicesDiscovered(g, status);
			}

			@Override
			public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
				app.onDescriptorWrite(g, d, status);
			}

			@Override
			public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
				written.append(new String(c.getValue()));
				app.onCharacteristicWrite(g, c, status);
			}
		});
		shadowOf(gatt).notifyConnection(address);
		ShadowLooper.idleMainLooper();
	}

	/** Sends bytes written as hex pairs, each followed by a comma ("24,01,...,"), as one notification. */
	public void send(String hex) {
		String[] pairs = hex.split(",");
		byte[] bytes = new byte[pairs.length];
		for (int i = 0; i < pairs.length; i++) {
			bytes[i] = (byte) Integer.parseInt(pairs[i], 16);
		}
		characteristic.setValue(bytes);
		app.onCharacteristicChanged(gatt, characteristic);
		ShadowLooper.idleMainLooper();
	}

	/** Sends bytes as the module does, in notifications of 20. */
	public void sendInNotifications(String hex) {
		for (int from = 0; from < hex.length(); from += 60) {
			send(hex.substring(from, Math.min(from + 60, hex.length())));
		}
	}

	/** Answers the app's next commands with OK, times times. */
	public void sendOk(int times) {
		for (int i = 0; i < times; i++) {
			send(OK);
		}
	}

	/** The commands the app has written so far, without their line ends. */
	public List<String> commands() {
		List<String> commands = new ArrayList<String>(Arrays.asList(written.toString().split("\r\n")));
		commands.remove("");
		return commands;
	}

	/** The link drops. */
	public void drop() {
		shadowOf(gatt).notifyDisconnection(address);
		ShadowLooper.idleMainLooper();
	}
}
