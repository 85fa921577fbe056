/*
 * Base activity that binds to BluetoothLeService and passes its GATT broadcasts to a callback
 * supplied by a subclass. A subclass calls init first: it stores the callback, binds the service
 * and registers the receiver. The service reference is static, so all instances share it. It is
 * set on bind and cleared on service disconnect and in onDestroy. Connect, Write and OpenBluetooth
 * dereference it, so they work only after onServiceConnected. Received bytes become uppercase
 * comma-separated hex before they reach GetData.
 */
package com.example.hyl_yihe_simple_version.activity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.widget.Toast;

import com.example.hyl_yihe_simple_version.service.BluetoothLeService;

/**
 * 
 * @包名 com.example.hyl_yihe_simple_version.activity
 * @描述 :用于蓝牙连接、发送、接收的基类
 */
public class BluetoothBaseActivity extends FragmentActivity {
	protected final static String TAG = "BluetoothBaseActivity";
	/**
	 * Null until init runs; the receiver checks it before every callback.
	 */
	private BluetoothCallBack mCallBack;
	protected static BluetoothLeService mBluetoothLeService;
	private boolean isRight = true;
	public interface BluetoothCallBack {
		public void DisConnect();

		public void ConSucc();
		public void Reconnect();

		public void GetData(String mystr);
	}

	/**
	 * @MethodName init
	 * @Description 初始化蓝牙服务
	 * @param InitCallBack
	 */
	protected void init(BluetoothCallBack InitCallBack) {
		// The callback is stored before registering, so broadcasts that arrive right after
		// registration can reach it.
		this.mCallBack = InitCallBack;

		Intent gattServiceIntent = new Intent(BluetoothBaseActivity.this,
				BluetoothLeService.class);

		boolean bindFlag = bindService(gattServiceIntent, connection,
				BIND_AUTO_CREATE);

		Log.d(TAG, "Try to bindService=" + bindFlag);
		// onDestroy unregisters and unbinds without checking, so init must have run before the
		// activity is destroyed.
		registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());

	}

	protected void Connect(String address) {
		if(isRight) {
			// Needs the service to be bound already, because mBluetoothLeService is dereferenced
			// directly.
			mBluetoothLeService.connect(address);
		}
	}

	/**
	 * @MethodName Write
	 * @Description 发送信息
	 * @param msg
	 */
	protected void Write(String msg) {
		Log.i("Test~~~", "mBluetoothLeService是否为空："+(mBluetoothLeService==null));
		Log.i("Test~~~", "发送了："+msg);
		// CRLF is appended, so Write("AT") sends "AT\r\n".
		mBluetoothLeService.WriteValue(msg + "\r\n");// 记得这里有加上换行
	}

	/**
	 * @MethodName OpenBluetooth
	 * @Description 打开蓝牙
	 */
	protected void OpenBluetooth() {
		if (!mBluetoothLeService.mBluetoothAdapter.isEnabled()) {
			Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivity(intent);
		}
	}

	/**
	 * 进行蓝牙的连接
	 */
	private final ServiceConnection connection = new ServiceConnection() {

		public void onServiceConnected(ComponentName componentName,
				IBinder service) {
			mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
			// If the service cannot initialize, this activity finishes instead of running without
			// Bluetooth.
			if (!mBluetoothLeService.initialize()) {
				Log.e(TAG, "Unable to initialize Bluetooth");
				finish();
			}

		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// 断开连接
            Toast.makeText(getApplicationContext(), "onServiceDisconnected", Toast.LENGTH_SHORT).show();
			// Clears the shared reference, so later Connect or Write calls find null until the
			// service is bound again.
			mBluetoothLeService = null;

		}

	};

	/**
	 * Converts the first len bytes; len must not exceed src.length. For example, {0x0A, 0xFF} with
	 * len 2 gives "0A,FF,", with a trailing comma.
	 */
	public static String bytesToHexString(byte[] src, int len) {
		String hex = "";
		StringBuilder sb = new StringBuilder("");

		for (int n = 0; n < len; n++) {
			hex = Integer.toHexString(src[n] & 0xFF);
			hex = (hex.length() == 1) ? "0" + hex : hex;

			sb.append(hex.toUpperCase()).append(",");
		}

		return sb.toString();
	}

	/**
	 * 收到从蓝牙传回的数据
	 * 
	 */

	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {

		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
				// 当设备连接成功时:
				if (mCallBack != null) {
					mCallBack.ConSucc();

				}
			} else if ("com.example.bluetooth.le.ACTION_GATT_RECONNECT"
					.equals(action)) {
				// 当设备重连时:
				mBluetoothLeService.isDisconnect = false;
				if (mCallBack != null) {
					mCallBack.Reconnect();

				}

			} else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED"
					.equals(action)) {
				// 当设备断开连接时
				if (mCallBack != null) {
					mCallBack.DisConnect();

				}
			} else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED"
					.equals(action)) {
				// 发现服务时不做处理
			} else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE"
					.equals(action)) {
				// 当收到数据时:
				byte[] data = intent
						.getByteArrayExtra("com.example.bluetooth.le.EXTRA_DATA");

				// A broadcast without data is ignored.
				if (data != null) {
					String mystr = bytesToHexString(data, data.length);
					Log.i("Test~~~", mystr);

					if (mCallBack != null) {
						mCallBack.GetData(mystr);

					}
				}

			}
		}
	};

	private static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
		intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_RECONNECT");
		intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
		intentFilter
				.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
		intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
		intentFilter.addAction(BluetoothDevice.ACTION_UUID);
		return intentFilter;
	}

	protected void onDestroy() {
		super.onDestroy();
		// Unregisters before unbinding, then closes the service and clears the static reference
		// shared by other instances.
		unregisterReceiver(mGattUpdateReceiver);
		unbindService(connection);

		// 跳出所有活动时也应该将mBluetoothLeService设置为空
		if (mBluetoothLeService != null) {

			mBluetoothLeService.close();
			mBluetoothLeService = null;

		}
		Log.d(TAG, "onDestroymBluetoothLeService是否为空："+(mBluetoothLeService==null));
		Log.d(TAG, "We are in destroy");
	}
}
