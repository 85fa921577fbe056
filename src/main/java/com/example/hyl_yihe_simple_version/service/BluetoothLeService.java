/*
 * Bound service that runs one GATT connection to a BLE serial module. connect replaces any old
 * client. The callback then discovers services and enables notifications on the serial
 * characteristic, and only once the descriptor write completes does it store mCharacteristic and
 * broadcast connected or reconnect. WriteValue splits strings into 20-byte packets in mPackets,
 * and writeNextPacket sends one at a time, the next after each onCharacteristicWrite.
 * Notifications are rebroadcast as ACTION_DATA_AVAILABLE with the raw bytes, and disconnects clear
 * the queue. initialize must succeed before connect.
 */
package com.example.hyl_yihe_simple_version.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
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

	// 蓝牙串口模块的服务与特征值，以及打开通知的描述符
	private final static UUID SERIAL_SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
	private final static UUID SERIAL_CHARACTERISTIC = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
	private final static UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	/**
	 * One write payload at the default ATT MTU of 23 bytes, which leaves 20 bytes of data.
	 */
	private final static int PACKET_SIZE = 20;

	public BluetoothAdapter mBluetoothAdapter;
	// 可用的连接断开后为true，再次连接上时发重连广播（由界面清除）
	public volatile boolean isDisconnect = false;

	private volatile BluetoothGatt mBluetoothGatt;
	private volatile BluetoothGattCharacteristic mCharacteristic;
	// 待写的数据包，上一包写完（onCharacteristicWrite）才能写下一包
	private final LinkedList<byte[]> mPackets = new LinkedList<byte[]>();
	/**
	 * Guarded by the mPackets lock. It is true while a packet write awaits onCharacteristicWrite.
	 */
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
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				gatt.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				Log.i(TAG, "Disconnected, status " + status);
				// Only a connection that had finished setup sets isDisconnect. A first attempt
				// that fails still reports CONNECTED later.
				if (mCharacteristic != null) {
					isDisconnect = true;
				}
				// With mCharacteristic null, WriteValue drops new data until the next setup
				// finishes.
				mCharacteristic = null;
				clearPackets();
				sendBroadcast(new Intent("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED"));
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			BluetoothGattService service = gatt.getService(SERIAL_SERVICE);
			BluetoothGattCharacteristic characteristic = service == null ? null
					: service.getCharacteristic(SERIAL_CHARACTERISTIC);
			BluetoothGattDescriptor descriptor = characteristic == null ? null
					: characteristic.getDescriptor(CLIENT_CONFIG);
			// A missing service, characteristic or descriptor all lead to disconnect, which comes
			// back as STATE_DISCONNECTED.
			if (descriptor == null) {
				Log.e(TAG, "Serial characteristic not found, status " + status);
				gatt.disconnect();
				return;
			}
			// 描述符写完（onDescriptorWrite）后模块才会发通知、收数据
			gatt.setCharacteristicNotification(characteristic, true);
			descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			gatt.writeDescriptor(descriptor);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			// Setting the characteristic here means writes begin only after notifications are set
			// up. The write status is not consulted.
			mCharacteristic = descriptor.getCharacteristic();
			sendBroadcast(new Intent(isDisconnect ? "com.example.bluetooth.le.ACTION_GATT_RECONNECT"
					: "com.example.bluetooth.le.ACTION_GATT_CONNECTED"));
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			synchronized (mPackets) {
				// The queue advances whatever the status, so a failed packet is not resent.
				isWriting = false;
			}
			writeNextPacket();
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			Intent intent = new Intent("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
			intent.putExtra("com.example.bluetooth.le.EXTRA_DATA", characteristic.getValue());
			sendBroadcast(intent);
		}
	};

	public boolean initialize() {
		BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = manager == null ? null : manager.getAdapter();
		return mBluetoothAdapter != null;
	}

	public boolean connect(String address) {
		close(); // 每次连接都重新建立GATT客户端
		// Needs initialize() to have set mBluetoothAdapter. With autoConnect false, this makes a
		// direct connection attempt.
		mBluetoothGatt = mBluetoothAdapter.getRemoteDevice(address).connectGatt(this, false, mGattCallback);
		return mBluetoothGatt != null;
	}

	/**
	 * 发送数据，超过20字节时分包发送
	 */
	public void WriteValue(String strValue) {
		if (mCharacteristic == null) {
			Log.w(TAG, "Not connected, dropped: " + strValue);
			return;
		}
		// Uses the platform default charset. For example, 45 bytes become packets of 20, 20 and 5;
		// an empty string queues nothing.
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
		// The volatile fields are copied once, so a concurrent close cannot null them between the
		// check and the write.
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
		// If the stack refuses the write, the rest of the queue is dropped and isWriting is reset,
		// so a later WriteValue can send again.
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
		// Clearing these also stops any queued packets; a new connect must finish setup before
		// writing resumes.
		mCharacteristic = null;
		clearPackets();
	}
}
