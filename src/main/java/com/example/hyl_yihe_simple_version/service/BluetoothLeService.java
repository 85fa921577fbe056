package com.example.hyl_yihe_simple_version.service;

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
import android.os.IBinder;
import android.util.Log;

import java.util.LinkedList;
import java.util.UUID;

/**
 * 
 * @包名 com.example.hyl_yihe_simple_version.service
 * @描述 :低功耗蓝牙服务，连接易盒的串口特征值，收发数据并以广播通知界面
 */
public class BluetoothLeService extends Service {
	private final static String TAG = "BluetoothLeService";

	private final static String ACTION_GATT_CONNECTED = "com.example.bluetooth.le.ACTION_GATT_CONNECTED";
	private final static String ACTION_GATT_RECONNECT = "com.example.bluetooth.le.ACTION_GATT_RECONNECT";
	private final static String ACTION_GATT_DISCONNECTED = "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED";
	private final static String ACTION_GATT_SERVICES_DISCOVERED = "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
	private final static String ACTION_DATA_AVAILABLE = "com.example.bluetooth.le.ACTION_DATA_AVAILABLE";
	private final static String EXTRA_DATA = "com.example.bluetooth.le.EXTRA_DATA";

	// 蓝牙串口模块的服务与特征值，以及通知开关描述符
	private final static UUID SERIAL_SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
	private final static UUID SERIAL_CHARACTERISTIC = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
	private final static UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	private final static int PACKET_SIZE = 20;

	public BluetoothAdapter mBluetoothAdapter;
	// 已可用的连接断开后为true，再次连接成功时发重连广播（由界面清除）
	public volatile boolean isDisconnect = false;

	private volatile BluetoothGatt mBluetoothGatt;
	private volatile BluetoothGattCharacteristic mCharacteristic;
	// 待发送的数据包，上一包写完后再发下一包
	private final LinkedList<byte[]> mPackets = new LinkedList<byte[]>();
	private boolean isWriting = false;
	private final IBinder mBinder = new LocalBinder();

	public class LocalBinder extends Binder {
		public BluetoothLeService getService() {
			return BluetoothLeService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			if (gatt != mBluetoothGatt) {
				return;
			}
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				Log.i(TAG, "Connected, discovering services: " + gatt.discoverServices());
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				Log.i(TAG, "Disconnected, status " + status);
				if (mCharacteristic != null) {
					isDisconnect = true;
				}
				mCharacteristic = null;
				clearPackets();
				broadcastUpdate(ACTION_GATT_DISCONNECTED);
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			if (gatt != mBluetoothGatt || status != BluetoothGatt.GATT_SUCCESS) {
				Log.w(TAG, "onServicesDiscovered status " + status);
				return;
			}
			BluetoothGattService service = gatt.getService(SERIAL_SERVICE);
			BluetoothGattCharacteristic characteristic = service == null ? null
					: service.getCharacteristic(SERIAL_CHARACTERISTIC);
			broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
			if (characteristic == null) {
				Log.e(TAG, "Serial characteristic not found");
				gatt.disconnect();
				return;
			}
			gatt.setCharacteristicNotification(characteristic, true);
			BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CONFIG);
			if (descriptor != null
					&& descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
					&& gatt.writeDescriptor(descriptor)) {
				return; // 描述符写完后（onDescriptorWrite）再通知连接成功
			}
			linkReady(characteristic);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			if (gatt == mBluetoothGatt && mCharacteristic == null
					&& CLIENT_CONFIG.equals(descriptor.getUuid())) {
				linkReady(descriptor.getCharacteristic());
			}
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			synchronized (mPackets) {
				isWriting = false;
			}
			writeNextPacket();
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			broadcastData(characteristic.getValue());
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
			broadcastData(value);
		}
	};

	// 串口特征值可用：此时写入才能到达模块，所以在这里才发连接（或重连）广播
	private void linkReady(BluetoothGattCharacteristic characteristic) {
		mCharacteristic = characteristic;
		broadcastUpdate(isDisconnect ? ACTION_GATT_RECONNECT : ACTION_GATT_CONNECTED);
	}

	private void broadcastUpdate(String action) {
		sendBroadcast(new Intent(action));
	}

	private void broadcastData(byte[] data) {
		if (data == null) {
			return;
		}
		Intent intent = new Intent(ACTION_DATA_AVAILABLE);
		intent.putExtra(EXTRA_DATA, data);
		sendBroadcast(intent);
	}

	public boolean initialize() {
		BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = manager == null ? null : manager.getAdapter();
		if (mBluetoothAdapter == null) {
			Log.e(TAG, "Unable to obtain a BluetoothAdapter");
			return false;
		}
		return true;
	}

	public boolean connect(String address) {
		if (mBluetoothAdapter == null || address == null
				|| !BluetoothAdapter.checkBluetoothAddress(address)) {
			Log.w(TAG, "BluetoothAdapter not initialized or bad address: " + address);
			return false;
		}
		close(); // 每次连接都重新建立GATT客户端
		BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
		mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
		Log.d(TAG, "Trying to create a new connection to " + address);
		return mBluetoothGatt != null;
	}

	/**
	 * 发送数据，超过20字节时分包发送
	 */
	public void WriteValue(String strValue) {
		if (mBluetoothGatt == null || mCharacteristic == null || strValue == null) {
			Log.w(TAG, "Not connected, dropped: " + strValue);
			return;
		}
		byte[] bytes = strValue.getBytes();
		synchronized (mPackets) {
			for (int i = 0; i < bytes.length; i += PACKET_SIZE) {
				byte[] packet = new byte[Math.min(PACKET_SIZE, bytes.length - i)];
				System.arraycopy(bytes, i, packet, 0, packet.length);
				mPackets.add(packet);
			}
		}
		writeNextPacket();
	}

	private void writeNextPacket() {
		BluetoothGatt gatt = mBluetoothGatt;
		BluetoothGattCharacteristic characteristic = mCharacteristic;
		byte[] packet;
		synchronized (mPackets) {
			if (isWriting || mPackets.isEmpty() || gatt == null || characteristic == null) {
				return;
			}
			packet = mPackets.poll();
			isWriting = true;
		}
		characteristic.setValue(packet);
		if (!gatt.writeCharacteristic(characteristic)) {
			Log.e(TAG, "writeCharacteristic failed");
			clearPackets();
		}
	}

	private void clearPackets() {
		synchronized (mPackets) {
			mPackets.clear();
			isWriting = false;
		}
	}

	public void close() {
		if (mBluetoothGatt != null) {
			mBluetoothGatt.close();
			mBluetoothGatt = null;
		}
		mCharacteristic = null;
		clearPackets();
	}
}
