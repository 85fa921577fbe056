/*
 * Runs a field-measurement screen that takes positions either from the phone's own location
 * service (TAG 2, after a three-second countdown) or from a Bluetooth module whose comma-separated
 * hex text arrives through a listener (TAG 1). getCompleteData reassembles that text into live
 * frames and stored blocks. getData and getBreakData decode these into GPS coordinates, convert
 * them to map coordinates and add them to list_latLng and R_latlng, which feed the drawn track and
 * the saved record. In phone mode the activity computes perimeter and area itself, while in module
 * mode it shows the module's values. A background timer ticks once a second after the countdown,
 * and the slide-to-unlock control ends the run and shows a result panel with continue, save and
 * cancel.
 */
package com.example.hyl_yihe_simple_version.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMap;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.CoordinateConverter;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.example.hyl_yihe_simple_version.R;
import com.example.hyl_yihe_simple_version.Tools.SaveObjectToSdTools;
import com.example.hyl_yihe_simple_version.Tools.SharePreferencesTools;
import com.example.hyl_yihe_simple_version.entity.PuMianData;
import com.example.hyl_yihe_simple_version.view.SlideUnlockView;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 平面测量页面
 *
 */

public class PumianActivity extends Activity implements View.OnClickListener,
		GeocodeSearch.OnGeocodeSearchListener, LocationSource {
	/**
	 * Unlocking, foceExit and the continue button swap which of these two panels is visible.
	 */
	private LinearLayout layout_one, layout_two;// 第一个、第二个布局
	private TextView time_one_tv, mianji_one_tv, speed_one_tv, zhouchang_one_tv, // 第一个布局里面的标题、内容
			time_tv,// 倒计时内容
			mianji_two_tv, mu_two_tv, zhouchang_two_tv, jiazhi_two_tv,// 第二个布局里面的标题、内容
			showGps_tv;// 信号格里面的卫星显示
	private TextView text_tv,omg_tv;
	private View continue_two, save_two, cancel_two, countdown_view,view;// 第二个布局里面的按钮、倒计时view
	private CheckedTextView checked_pm, checked_wx;// 平面-卫星切换按钮
	private Button repeat_btn;
	private PopupWindow window;// 弹出窗口
	private EditText popupwindow_et;// 弹出窗口中显示时间的文本
	private Button popupwindow_cancel, popupwindow_save;// 弹出窗口的取消、保存按钮

	/**
	 * getData's switch maps levels 0 to 4 to an image, and any other value leaves the current
	 * image. The level is also stored on pause and returned by connectSucc.
	 */
	private int signal;// 信号格
	private View signalView;// 信号格相关内容的总视图
	private ImageView signal_img;

	private ProgressDialog progressDialog;
	
	private Vibrator vibrator;// 手机震动
	private SlideUnlockView slideUnlockView;// 滑动解锁

	private AMap aMap;
	private MapView mapView;
	/**
	 * Stays true after the first phone fix has created the circle and marker; continue resets it
	 * so the next fix draws a new circle.
	 */
	boolean mFirstFix = false;// 是否第一次定位
	private Marker regeoMarker;
	private Circle mCircle;
	/**
	 * Set from either source in map coordinates; continue places the recreated marker on it.
	 */
	private LatLng mCurrentLatLng = null;// 当前实时位置

	private LatLonPoint latLonPoint;

	/**
	 * 1 means the normal map is shown, 0 the satellite map; each button only acts when the other
	 * type is active.
	 */
	private int mCurrentCheckedTextView = 1; // 当前选中的切换按钮

	private Polyline polyline;

	private LocationSource.OnLocationChangedListener mListener;
	public AMapLocationClient mLocationClient;
	public AMapLocationClientOption mLocationOption = null;

	private StringBuffer time;// 计时格式
	private int hour, minute, second;// 时分秒

	private long gpscount;// 卫星颗数
	private double HDOP;// HDOP值
	private double Electricity;// 电量
	private int battery;

	/**
	 * Taken only while still 0, from the first module frame or the first phone fix, and saved with
	 * the record.
	 */
	private double hight;// 田块高度
	private double sudu;// 模块测量速度
	private double mianji;// 面积总值
	private double zhouchang;// 周长总值
	/**
	 * 2 means phone location with countdown, 1 means the Bluetooth module; any other value,
	 * including the default 0, starts neither source.
	 */
	private int TAG;// 测量标识
	private int PagerIndex;// Viewpager当前页面位置
	/**
	 * An index of 0, 1 or 2 into the unit names in setData. pfm and yuan are read per index: the
	 * area divided by pfm gives the unit count, and that count times yuan gives the value shown.
	 */
	private int position;// 记录单位选中的是亩、公顷、英亩
	private float pfm;
	private float yuan;
	private int angle = 0;
	/**
	 * Longitude offsets in getmianji are multiplied by this, latitude offsets by 31, so both axes
	 * share the cosine correction of the start latitude.
	 */
	private double zero_cosdist;// 0点经度所在纬线对应球面距离

	/**
	 * Written on the main thread (by the handler, or in onCreate for TAG 1) and polled by the
	 * timer thread, so it is volatile.
	 */
	private volatile boolean countdownTimeOver = false;// 倒计时结束标志位
	/**
	 * The timer loop runs while this is true; unlock, foceExit and onDestroy clear it, and
	 * continue sets it again.
	 */
	private boolean startTime = true;// 开始计时标志位
	private Thread mTimeThread;// 正在走的计时线程

	private int CountdownTime = 3;// 倒计时的时间

	private List<LatLng> two_position;// 选中的经纬度
	/**
	 * Break-block points are inserted at index, while live points are appended at the end.
	 */
	private List<LatLng> list_latLng = new ArrayList<LatLng>();// 测量点经纬度集合
	/**
	 * While true, getCompleteData logs and drops live frames but still parses stored blocks;
	 * setData sets it on the final frame and continue clears it.
	 */
	private boolean isStopSave = false;// 模块数据暂停保存标志位
	/**
	 * True while text that began with "28,28," is collected in allBreakData until its "29,29,"
	 * marker arrives.
	 */
	private boolean isBreakData = false;// 模块传递过来的是否是断点类中的数据

	private float accuracy;// 当前定位精度
	private double current_lng, current_lat;// 当前经纬度
	private double old_lng, old_lat;// 上一个点经纬度
	private double origin_lng, origin_lat;// 原点经纬度
	/**
	 * SZ and SF hold positive and negative cross-product totals across calls, so the area grows
	 * one point at a time; S is their net size, and S1 and S2 are the per-call products.
	 */
	private double S1, S2, SF, SZ, S;
	/**
	 * pn holds four sign bits of the offsets; phase combines them into the sign of each cross
	 * product.
	 */
	int pn, phase, pn1, pn2;
	private double jd1, wd1, jd2, wd2;

	/**
	 * BluetoothDisconnect sets it to the track length, so blocks that arrive later are inserted at
	 * that point, ahead of live points appended after it.
	 */
	int index = 0;// 录入断点数据时的下标位置
	int i = 0;

	/**
	 * Created on the main thread, so both message kinds update views there: what 0 is a timer tick
	 * and what 1 is a countdown step.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@SuppressLint("HandlerLeak")
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				// Carries seconds into minutes and minutes into hours; for example, 00:59:59 plus
				// one tick gives 01:00:00. Hours have no upper limit.
				second++;
				if (second == 60) {
					second = 0;
					minute++;
					if (minute == 60) {
						minute = 0;
						hour++;
					}
				}
				time = new StringBuffer(); // 把数字转换为字符串
				if (hour < 10)
					time.append("0" + hour + ":");
				else
					time.append(hour + ":");
				if (minute < 10)
					time.append("0" + minute + ":");
				else
					time.append(minute + ":");
				if (second < 10)
					time.append("0" + second);
				else
					time.append(second);
				time_one_tv.setText(time);
				// The live readings refresh only on each tick, not when new data arrives, so they
				// can lag by up to a second.
				mianji_one_tv.setText(df.format(mianji));
				speed_one_tv.setText(df.format(sudu));
				zhouchang_one_tv.setText(df.format(zhouchang));
			} else if (msg.what == 1) {
				String time = (String) msg.obj;
				time_tv.setText(time);
				// This word is sent after the last number, so receiving it hides the overlay and
				// lets both the timer and phone-fix recording start.
				if (time.equals("开始")) {
					countdown_view.setVisibility(View.GONE);
					countdownTimeOver = true;
				}
			}
		}
	};

	private MainActivity mainActivity;// 蓝牙相关类

	private DecimalFormat df = new DecimalFormat("######0.00");

	private List<PuMianData.mLatLng> R_latlng = new ArrayList<PuMianData.mLatLng>();// 经纬度集合

	private List<String> Gps_latlng = new ArrayList<String>();// GPS原始经纬度集合

	private double[] latlng = new double[2];

	private boolean calculationSucc = false;

	private String myStartTime;// 获取预设的开始时间

	private StringBuffer allData = new StringBuffer();
	private StringBuffer allBreakData = new StringBuffer();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(LayoutParams.FLAG_KEEP_SCREEN_ON,
				LayoutParams.FLAG_KEEP_SCREEN_ON);// 保持屏幕不灭
		setContentView(R.layout.activity_pumian);

		// The mode and the pager index come from the launching intent; the index is stored in the
		// saved record.
		TAG = getIntent().getIntExtra("TAG", 0);
		PagerIndex = getIntent().getIntExtra("index", -1);
		angle = getIntent().getIntExtra("angle", -1);
		if (TAG == 2) {
			countdown_view = findViewById(R.id.countdown_view);
			time_tv = (TextView) findViewById(R.id.activity_countdown_start_text);
			countdown_view.setVisibility(View.VISIBLE);
			startCountdown();
		} else if (TAG == 1)
			countdownTimeOver = true;// 如果初始TAG=1的话，表示已连接蓝牙，此时倒计时的标志位取消倒计时效果

		// The unit and the price factors are loaded before init so setData can use them.
		position = SharePreferencesTools.GetUserDataPosition(this, "Data",
				"position");
		pfm = SharePreferencesTools.GetUserData(this, "Data", "pfm" + position);
		yuan = SharePreferencesTools.GetUserData(this, "Data",
				"yuan" + position);

		mapView = (MapView) findViewById(R.id.activity_pumian_mapView);
		// Must run before init, which obtains the map through mapView.getMap.
		mapView.onCreate(savedInstanceState);
		init();
	}

	/**
	 * Posts "3", "2" and "1" one second apart from a background thread, then "开始"; the handler
	 * updates the view text on the main thread.
	 */
	private void startCountdown() {
		new Thread(new Runnable() {
			public void run() {
				while (CountdownTime > 0) {
					Message message = handler.obtainMessage();
					message.what = 1;
					message.obj = CountdownTime + "";
					handler.sendMessage(message);
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					CountdownTime--;
				}
				// After the loop the counter is 0, so the final word is sent once and the counter
				// ends at -1.
				if (CountdownTime == 0) {
					Message message = handler.obtainMessage();
					message.what = 1;
					message.obj = "开始";
					handler.sendMessage(message);
					CountdownTime--;
				}

			}
		}).start();
	}

	/**
	 * 当前收到的数据(double类型)
	 * 
	 */
	private double getLatLng(long degree, long minute, long second1, long second2) {
		Log.i("getLatLng", degree + "," + minute + "," + second1 + "," + second2);
		// Builds thousandths of an arc-second and divides by 3,600,000. For example, 116, 30,
		// 1234, 56 gives 417600000 + 1800000 + 12340 + 5 = 419412345, which is about 116.50343.
		// second2/10 is integer division, so its last digit is dropped.
		double value = (degree * 3600 * 1000 + minute * 60 * 1000 + second1 * 10 + second2 / 10) / 1000.0 / 3600;
		Log.i("getLatLng", String.valueOf(value));
		return value;
	}

	/**
	 * 当没有断点的情况下，获取一组完整的数据
	 * 
	 * @param model
	 */
	private void getData(String model) {
		// Decodes one complete 35-field frame into position, area, perimeter, satellites, HDOP,
		// speed, height and voltage, then hands the position to getBaiduLatLng.
		Log.i("getData", model);

		String[] str = model.split(",");
		// Checked only after the marker has been removed at stop: fields 1 to 4 reading this value
		// mark the frame as the module's final result, which setData then shows.
		if (regeoMarker == null
				&& "FFFFFFFF".equals(str[1] + str[2] + str[3] + str[4])) {
			calculationSucc = true;
		}

		// Longitude comes from fields 5 to 9 and latitude from 10 to 14; both go into the shared
		// latlng array that getBaiduLatLng reads next.
		latlng[0] = getLatLng(MainActivity.hexToint(str[5]),
				MainActivity.hexToint(str[6]),
				MainActivity.hexToint(str[7] + str[8]),
				MainActivity.hexToint(str[9]));// 经度
		latlng[1] = getLatLng(MainActivity.hexToint(str[10]),
				MainActivity.hexToint(str[11]),
				MainActivity.hexToint(str[12] + str[13]),
				MainActivity.hexToint(str[14]));// 纬度
		// Area is used unscaled. Perimeter, height, HDOP and speed are divided by ten, and speed
		// is multiplied by 3.6 like the phone's speed.
		mianji = MainActivity.hexToint(str[15] + str[16] + str[17] + str[18]);// 面积
		zhouchang = MainActivity
				.hexToint(str[19] + str[20] + str[21] + str[22]) / 10.0;// 周长
		if (hight == 0)
			hight = MainActivity.hexToint(str[27] + str[28]) / 10.0;// 海拔高度
		gpscount = MainActivity.hexToint(str[23]);// 使用卫星颗数
		HDOP = MainActivity.hexToint(str[24]) / 10.0;// HDOP值
		sudu = MainActivity.hexToint(str[25] + str[26]) / 10.0 * 3.6;// 速度
		signal = MainActivity.getSignal(HDOP, gpscount);
		// The raw value divided by 10000 goes to getBatteryPercentage. The warning appears only
		// for 1 to 10 percent and is not cleared here.
		Electricity = MainActivity.hexToint(str[29] + str[30]) / 10000.0;// 电量
		battery = getBatteryPercentage(Electricity);
		if (battery <= 10 && (battery > 0)) {
			((TextView) findViewById(R.id.activity_pumian_tidianliang))
					.setText("电量低，\n模块当前电量为" + battery + "%");
		}

		Log.i("测量信号格", "信号为：" + signal);
		// Values outside 0 to 4 match no case and leave the current image.
		switch (signal) {
		case 0: // 异常
			signal_img.setImageBitmap(null);
			break;
		case 1: // 弱
			signal_img.setImageResource(R.drawable.signal1);
			break;
		case 2: // 一般
			signal_img.setImageResource(R.drawable.signal2);
			break;
		case 3: // 良好
			signal_img.setImageResource(R.drawable.signal3);
			break;
		case 4: // 强
			signal_img.setImageResource(R.drawable.signal4);
			break;
		}

		// 更新底部的卫星显示数据
		showGps_tv.setText("卫星颗数 ：" + gpscount);

		// Every frame moves the position, but getBaiduLatLng decides whether it joins the track.
		getBaiduLatLng();
	}

	/**
	 * 放弃测量，退出时发送
	 */
	private void foceExit() {
		// Ends a module run the same way as unlocking, but also redraws the track, sends the pause
		// command and opens the save window with the low-battery prompt.
		layout_one.setVisibility(View.GONE);
		layout_two.setVisibility(View.VISIBLE);
		startTime = false;// 将计时的标志位改变
		setData();// 设置第二个布局中面积、亩等文本信息的值以及单位
		if (list_latLng.size() > 0) {
			addLine();
			two_position = new ArrayList<LatLng>();
			two_position.add(list_latLng.get(list_latLng.size() - 1));// 添加最后一个点
			two_position.add(list_latLng.get(0));// 虚线连接第一个点
			PolylineOptions polylineOptions = new PolylineOptions().width(5)
					.color(0xAAFF0000).addAll(two_position);
			aMap.addPolyline(polylineOptions);// 添加连接线
		}
		mainActivity.Write("MSS_PAUSE");// 发送暂停命令
		isStopSave = true;// 暂停保存
		showPopupWindow(1);

	}

	/**
	 * 值为数字，通过把电压值转换成对应电量
	 * 
	 * @param electricity
	 * @return
	 */
	private int getBatteryPercentage(double electricity) {
		// Linear mapping: 4.2 gives 100 and 3.48 gives 10. Values below 3.4 give negative numbers,
		// which the low-battery check excludes.
		return (int) ((electricity - 3.4) / 0.008);
	}

	/**
	 * 蓝牙收到的都是半截数据，需要拼接成完整的一组数据
	 * 
	 * @param model
	 */
	private void getCompleteData(String model) {
		// Every byte arrives as a three-character "XX," item, so a 35-field frame is 105
		// characters. Live frames build up in allData and stored blocks in allBreakData.
		// isBreakData routes each fragment, and leftover text after a marker is fed back through
		// recursion.
		Log.i("进入方法的数据为：", model);
		if (isBreakData) {
			Log.e("getCompleteData", "firstData:" + model);
			allBreakData.append(model);
			Log.e("getCompleteData", "allBreakData:" + allBreakData);
			// Nothing is parsed until the end marker appears; until then the fragments only
			// accumulate.
			int firstIndex = allBreakData.toString().indexOf("29,29,");
			Log.e("getCompleteData", "indexOf:" + firstIndex);
			if (firstIndex != -1) {
				// The block keeps both markers, so its length is 12 + 30 × n for n points of ten
				// fields. For example, 42 is one point and 252 is eight; lengths up to eight
				// points are accepted.
				String substring = allBreakData.substring(0, firstIndex + 6);
				int len = substring.length();
				Log.e("getCompleteData", "len:" + len);
				Log.e("getCompleteData", "当前substring为一组完整的断点数据:" + (len == 252
						|| len == 222 || len == 192 || len == 162 || len == 132
						|| len == 102 || len == 72 || len == 42));
				if (len == 252 || len == 222 || len == 192 || len == 162
						|| len == 132 || len == 102 || len == 72 || len == 42) {
					Log.e("测试", "A-1");
					// Block points are parsed on this (the UI) thread, and the text after the end
					// marker is fed back in as a fresh packet.
					runOnUiThread(new dataThread(substring));
					Log.e("测试", "A-2");
					String substring1 = allBreakData.substring(firstIndex + 6);
					Log.e("测试", "A-3");
					allBreakData = new StringBuffer();
					Log.e("测试", "A-4");
					isBreakData = false;
					Log.e("测试", "A-5");
					getCompleteData(substring1);
					Log.e("测试", "A-6");

				} else {
					// A block of any other length is dropped, and whatever followed its end marker
					// is fed back in as a fresh packet.
					Log.i("不完整数据，舍去", "~~~~" + substring);
					isBreakData = false;
					String substring1 = allBreakData.substring(firstIndex + 6);
					allBreakData = new StringBuffer();
					getCompleteData(substring1);
				}
			}
		} else {
			// A fragment that opens a block switches to block mode and is processed again there.
			if (model.startsWith("28,28,")) {
				isBreakData = true;
				Log.i("测试", "B");
				getCompleteData(model);
			} else {
				// While paused or finished, live frames are discarded without buffering.
				if (isStopSave) {
					Log.i("暂停保存的数据", model);
				} else {
					Log.e("进行当前数据解析：", model);
					// With no partial frame pending, the fragment is examined on its own.
					if (allData.length() == 0) {
						String[] split = model.split(",");
						// A full frame has exactly 35 fields, begins with 23 and ends with two
						// 40s; split drops the empty item after the trailing comma.
						if (split.length == 35) {
							if (split[0].equals("23")
									&& split[33].equals("40")
									&& split[34].equals("40")) {
								getData(model);
							} else {
								// 标号·2
								int indexOf = model.indexOf("40,40,");
								// A 35-field fragment that is not a frame is skipped up to the
								// first tail marker, and only a frame or block start after it is
								// kept.
								Log.e("PuMain_getCompleteData", "标号·2,");
								if (indexOf != -1) {
									String substring1 = model.substring(indexOf
											+ 6);
									if (substring1.startsWith("23,")) {
										// 标号·2.1
										Log.e("PuMain_getCompleteData",
												"标号·2.1");
										allData.append(substring1);
									} else if (substring1
											.startsWith("28,28,")) {
										// 标号·2.2
										Log.e("PuMain_getCompleteData",
												"标号·2.2");
										isBreakData = true;
										Log.i("测试", "C");
										getCompleteData(substring1);
									}
								}
							}
						} else {
							// A short fragment starting with 23 opens a frame to be completed by
							// later fragments; any other start resyncs at the next tail marker.
							if (split.length < 35) {
								if (split[0].equals("23")) {
									// 标号·3
									Log.e("PuMain_getCompleteData", "标号·3");
									allData.append(model);
								} else {
									if (split[0].equals("28")) {
										isBreakData = true;
										Log.i("测试", "D");
										getCompleteData(model);
									} else {
										// 标号·4
										Log.e("PuMain_getCompleteData",
												"标号·4");
										int start = model.indexOf("40,40,");
										if (start != -1) {
											// 标号·4.1
											Log.e("PuMain_getCompleteData",
													"标号·4.1");
											String substring = model
													.substring(start + 6);
											if (substring.startsWith("23,")) {
												allData.append(substring);
											} else if (substring
													.startsWith("28,28,")) {
												isBreakData = true;
												Log.i("测试", "E");
												getCompleteData(substring);
											}
										}
									}
								}
							} else {
								// The first 105 characters are decoded as a frame without checking
								// its tail, and the rest is fed back.
								if (split.length > 35) {
									if (split[0].equals("23")) {
										Log.e("PuMain_getCompleteData", "标号·5");
										getData(model.substring(0, 105));
										Log.i("测试", "F");
										getCompleteData(model.substring(105));
									} else {
										if (split[0].equals("28")
												&& split[1].equals("28")) {
											isBreakData = true;
											Log.i("测试", "G");
											getCompleteData(model);
										} else {
											Log.e("PuMain_getCompleteData",
													"标号·6");
											int indexOf = model
													.indexOf("40,40,");
											if (indexOf != -1) {
												String substring = model
														.substring(indexOf + 6);
												if (substring
														.startsWith("23,")) {
													Log.e("PuMain_getCompleteData",
															"标号·6.1");
													allData.append(substring);
												} else if (substring
														.startsWith("28,28,")) {
													Log.e("PuMain_getCompleteData",
															"标号·6.2");
													isBreakData = true;
													Log.i("测试", "H");
													getCompleteData(substring);
												}
											}
										}
									}
								}
							}
						}
					} else {
						// Continues a pending frame. The marked byte sequence is removed wherever
						// it appears, so it never counts as frame fields.
						allData.append(model);
						if (allData.toString().contains("4F,4B,0D,0A,")) {
							String cleaned = allData.toString().replace(
									"4F,4B,0D,0A,", "");
							allData = new StringBuffer();
							allData.append(cleaned);
						}
						// Counts fields of the whole buffer to tell whether the frame is complete,
						// still short or overrun.
						String[] split = allData.toString().split(",");
						if (split.length == 35) {
							if (split[0].equals("23")
									&& split[33].equals("40")
									&& split[34].equals("40")) {
								Log.e("PuMain_getCompleteData", "标号·7.1");
								getData(allData + "");
								allData = new StringBuffer();
							} else {
								Log.e("PuMain_getCompleteData", "标号·7.2,"
										+ split[0] + "," + split[34]);
								int indexOf = allData.indexOf("40,40,");
								if (indexOf != -1) {
									String afterTail = allData.substring(indexOf + 6);
									if (afterTail.startsWith("23,")) {
										Log.e("PuMain_getCompleteData",
												"标号·7.3");
										allData = new StringBuffer();
										allData.append(afterTail);
									} else {
										if (afterTail.startsWith("28,28,")) {
											Log.e("PuMain_getCompleteData",
													"标号·7.4");
											allData = new StringBuffer();
											isBreakData = true;
											Log.i("测试", "I");
											getCompleteData(afterTail);
										}
									}
								}
							}
						} else if (split.length < 35) {
							// If a block starts inside a short buffer, the text before it stays as
							// the pending frame and the block part is processed in block mode.
							if (allData.toString().contains("28,28,")) {
								// 标号·8
								int indexOf = allData.indexOf("28,28,");
								String breakPart = allData.substring(indexOf);
								CharSequence beforeBreak = allData.subSequence(0,
										indexOf);
								allData = new StringBuffer();
								allData.append(beforeBreak);
								isBreakData = true;
								getCompleteData(breakPart);
								Log.e("PuMain_getCompleteData", "标号·8");
							}
						} else if (split.length > 35) {
							// 标号·8.1
							Log.e("PuMain_getCompleteData", "标号·8.1");
							// The first 105 characters form one frame, and the remainder is
							// processed again, in block mode if it contains a start marker.
							String frame = allData.substring(0, 105);
							String rest = allData.substring(105);
							getData(frame);
							allData = new StringBuffer();
							if (rest.indexOf("28,28,") != -1) {
								isBreakData = true;
							}
							Log.i("测试", "J");
							getCompleteData(rest);
						}
					}
				}
			}
		}
	}

	/**
	 * 一次性收到的多段断点数据，去除头尾标识后拆分成单段数据
	 * 
	 * @param model
	 */
	private void getBreakData(String model) {
		// Removes every marker, so several joined blocks are read as one run of points. Every 30
		// characters, or ten fields, form one point, and a trailing partial point is dropped by
		// the integer division.
		model = model.replace("28,28,", "");// 去除头标识
		model = model.replace("29,29,", "");// 去除尾标识
		Log.i("getBreakData", model + "去除头尾标识");

		String[] split = model.split(",");
		int count = split.length / 10;
		for (int i = 0; i < count; i++) {
			// Point i covers characters 30 × i to 30 × (i + 1); for example, point 1 spans 30 to
			// 60.
			String substring = model.substring(i * 10 * 3, (i + 1) * 10 * 3);
			String[] fields = substring.split(",");
			// 经度
			latlng[0] = getLatLng(MainActivity.hexToint(fields[0]),
					MainActivity.hexToint(fields[1]),
					MainActivity.hexToint(fields[2] + fields[3]),
					MainActivity.hexToint(fields[4]));
			// 纬度
			latlng[1] = getLatLng(MainActivity.hexToint(fields[5]),
					MainActivity.hexToint(fields[6]),
					MainActivity.hexToint(fields[7] + fields[8]),
					MainActivity.hexToint(fields[9]));

			// 转换高德地图经纬度
			CoordinateConverter converter = new CoordinateConverter(this);
			// Module coordinates are GPS and must be converted before drawing or comparing with
			// live points.
			converter.from(CoordinateConverter.CoordType.GPS);
			LatLng sourceLatLng = new LatLng(latlng[1], latlng[0]);
			converter.coord(sourceLatLng);
			LatLng desLatLng = converter.convert();
			PuMianData.mLatLng mlatLng = new PuMianData.mLatLng(desLatLng.latitude,
					desLatLng.longitude);
			// Inserts at index instead of appending, so each stored point lands after the previous
			// one and before any later live points.
			R_latlng.add(index, mlatLng);
			list_latLng.add(index, desLatLng);
			index++;
		}
	}

	/**
	 * 当前的数据，将经纬度转换成高德坐标系后保存到集合中
	 */
	private void getBaiduLatLng() {
		// 赋值，并转换成高德地图的经纬度
		CoordinateConverter converter = new CoordinateConverter(this);
		// Converts the shared latlng array (longitude first) into map coordinates.
		converter.from(CoordinateConverter.CoordType.GPS);
		LatLng sourceLatLng = new LatLng(latlng[1], latlng[0]);
		converter.coord(sourceLatLng);
		mCurrentLatLng = converter.convert();
		PuMianData.mLatLng m = new PuMianData.mLatLng(mCurrentLatLng.latitude,
				mCurrentLatLng.longitude);

		// With no marker (after stop), the position is not recorded and only setData is refreshed,
		// which eventually shows the final result.
		if (regeoMarker == null) {
			setData();
		} else {
			regeoMarker.setPosition(mCurrentLatLng);
			// 将数据放入经纬度集合中
			R_latlng.add(m);
			list_latLng.add(mCurrentLatLng);
			aMap.animateCamera(CameraUpdateFactory
					.changeLatLng(mCurrentLatLng));
			addLine();// 实时跟随绘制线段
		}
	}

	@SuppressLint("SimpleDateFormat")
	private void init() {
		// The formatted start time is stored with the record and prefilled as the job name.
		Date date = new Date();
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		myStartTime = format.format(date);
		vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);// 获取系统震动服务
		slideUnlockView = (SlideUnlockView) findViewById(R.id.slideUnlockView);
		slideUnlockView.setOnUnLockListener(new SlideUnlockView.OnUnLockListener() {
			@Override
			public void setUnLocked(boolean unLock) {
				// Stopping closes the shape visually with a segment from the last point to the
				// first, but that segment is not added to list_latLng.
				if (unLock) {
					vibrator.vibrate(100);// 震动100ms
					slideUnlockView.reset();
					layout_one.setVisibility(View.GONE);
					layout_two.setVisibility(View.VISIBLE);
					startTime = false;
					if (list_latLng.size() > 0) {
						two_position = new ArrayList<LatLng>();
						two_position.add(list_latLng.get(list_latLng.size() - 1));// 添加最后一个点
						two_position.add(list_latLng.get(0));// 虚线连接第一个点
						PolylineOptions polylineOptions = new PolylineOptions()
								.width(5).color(0xAAFF0000).addAll(two_position);
						aMap.addPolyline(polylineOptions);// 添加连接线
					}

					// Phone mode stops fixes and computes results locally. Module mode only sends
					// the pause command, and its results arrive in later frames.
					if (TAG == 2) {// 当前使用手机定位
						mLocationClient.stopLocation();// 停止定位
						// The circle, if a fix has drawn one, is removed and cleared here. Continue
						// resets mFirstFix so that the next fix creates a new one.
						if (mCircle != null)
							mCircle.remove();// 将圆圈移除
						mCircle = null;// 清空圆圈对象
						setData();// 设置第二个布局中面积、亩等文本信息的值以及单位
					} else if (TAG == 1) {
						mainActivity.Write("MSS_PAUSE");// 发送暂停命令
					}

					// Clearing the marker is what makes getData and setData treat later frames as
					// final-result candidates.
					if (regeoMarker != null) {
						regeoMarker.remove();
						regeoMarker = null;
					}

				}
			}
		});

		layout_one = (LinearLayout) findViewById(R.id.activity_pumian_linear_one);// 第一个布局
		layout_two = (LinearLayout) findViewById(R.id.activity_pumian_linear_two);// 第二个布局
		signalView = findViewById(R.id.activity_pumian_signal);// 信号格相关内容的总视图
		signal_img = (ImageView) findViewById(R.id.activity_pumian_signal_img);// 信号格
		showGps_tv = (TextView) findViewById(R.id.activity_pumian_show_gps);// 字符串：信号
																			// -
																			// 卫星颗数
		mianji_one_tv = (TextView) findViewById(R.id.activity_pumian_mianji_one);// 第一个布局-面积
																					// 数据内容
		time_one_tv = (TextView) findViewById(R.id.activity_pumian_time_one);// 第一个布局-计时器数据内容
		speed_one_tv = (TextView) findViewById(R.id.activity_pumian_speed_one);// 第一个布局-速度数据内容
		zhouchang_one_tv = (TextView) findViewById(R.id.activity_pumian_zhouchang_one);// 第一个布局-周长数据内容
		mianji_two_tv = (TextView) findViewById(R.id.activity_pumian_mianji_two);// 第二个布局-面积
																					// 数据内容
		mu_two_tv = (TextView) findViewById(R.id.activity_pumian_mu_two);// 第二个布局-亩
																			// 数据内容
		zhouchang_two_tv = (TextView) findViewById(R.id.activity_pumian_zhouchang_two);// 第二个布局-周长
																						// 数据内容
		jiazhi_two_tv = (TextView) findViewById(R.id.activity_pumian_jiazhi_two);// 第二个布局-价值
																					// 数据内容
		continue_two = findViewById(R.id.activity_pumian_continue_two);
		save_two = findViewById(R.id.activity_pumian_save_two);
		cancel_two = findViewById(R.id.activity_pumian_cancel_two);
		continue_two.setOnClickListener(this);
		save_two.setOnClickListener(this);
		cancel_two.setOnClickListener(this);

		checked_pm = (CheckedTextView) findViewById(R.id.activity_pumian_pingmian);// 平面-卫星切换按钮
		checked_wx = (CheckedTextView) findViewById(R.id.activity_pumian_weixing);// 平面-卫星切换按钮
		checked_pm.setOnClickListener(this);// 设置平面-卫星切换按钮监听
		checked_wx.setOnClickListener(this);// 设置平面-卫星切换按钮监听

		view = findViewById(R.id.include_relative);
		omg_tv = (TextView) findViewById(R.id.include_omg_tv);
		text_tv = (TextView) findViewById(R.id.include_text_tv);
		repeat_btn = (Button) findViewById(R.id.include_repeat);
		text_tv.getPaint().setFakeBoldText(true);
		repeat_btn.getPaint().setFakeBoldText(true);

		if (aMap == null) {
			aMap = mapView.getMap();
			aMap.getUiSettings().setScaleControlsEnabled(true);// 比例尺
		}
		geocoderSearch = new GeocodeSearch(this);
		geocoderSearch.setOnGeocodeSearchListener(this);

		// Started at once, but it only ticks after countdownTimeOver is set.
		mTimeThread = new Thread(new timeThread());
		mTimeThread.start();

		// In phone mode the map calls activate, which starts location updates; in module mode a
		// fixed marker is created and Bluetooth data drives it.
		if (TAG == 2) {
			aMap.setLocationSource(this);// 设置定位监听
			aMap.setMyLocationEnabled(true);// 设置为true表示显示定位层并可触发定位，false表示隐藏定位层并不可触发定位，默认是false
		} else if (TAG == 1) {

			aMap.moveCamera(CameraUpdateFactory.zoomTo(17));
			Bitmap bMap = BitmapFactory.decodeResource(this.getResources(),
					R.drawable.location_point);
			BitmapDescriptor des = BitmapDescriptorFactory.fromBitmap(bMap);
			regeoMarker = aMap.addMarker(new MarkerOptions()
					.anchor(0.5f, 0.5f).icon(des));

			view = findViewById(R.id.include_relative);
			omg_tv = (TextView) findViewById(R.id.include_omg_tv);
			text_tv = (TextView) findViewById(R.id.include_text_tv);
			repeat_btn = (Button) findViewById(R.id.include_repeat);
			text_tv.getPaint().setFakeBoldText(true);
			repeat_btn.getPaint().setFakeBoldText(true);

			signalView.setVisibility(View.VISIBLE);
			// The listener routes module data to getCompleteData and reports disconnects and
			// reconnects.
			mainActivity = new MainActivity();
			mainActivity.setMyChangeListener(new myDataChangeListener());

		}

	}

	/**
	 * 实时跟随绘制线段
	 */
	protected void addLine() {
		// Removes the previous track line before drawing, so the map keeps a single track polyline
		// built from all points.
		Log.i("addLine", "进入了线段绘制功能");
		// 根据集合绘制连接线
		if (list_latLng.size() > 0) {
			if (polyline != null)
				polyline.remove();
			PolylineOptions polylineOptions = new PolylineOptions()
					.addAll(list_latLng).width(8).color(Color.argb(255, 1, 1, 1));
			polyline = aMap.addPolyline(polylineOptions);// 添加连接线
		}
	}

	/**
	 * 设置第二个布局中面积、亩等文本信息的值以及单位
	 */
	protected void setData() {
		// Units: for example, an area of 666.67 with pfm 666.67 and yuan 1000 shows 1.00 of the
		// unit and a value of 1000.00. A pfm of 0 gives infinity or NaN instead of an exception.
		String unit = "";
		if (position == 0)
			unit = "亩";
		else if (position == 1)
			unit = "公顷";
		else if (position == 2)
			unit = "英亩";
		if (TAG == 2) {// 当前使用手机定位
			mianji_two_tv.setText(df.format(mianji) + "(平方米)");
			zhouchang_two_tv.setText(df.format(zhouchang));
			mu_two_tv.setText(df.format(mianji / pfm) + unit);
			jiazhi_two_tv.setText(df.format(mianji / pfm * yuan));
		} else if (TAG == 1) {// 当前连接了蓝牙
			// Runs only once after stop: the first final frame sets isStopSave, which blocks both
			// this branch and further frames.
			if (regeoMarker == null && !isStopSave) {
				if (calculationSucc) {
					isStopSave = true;

					mianji_two_tv.setText(df.format(mianji) + "(平方米)");
					mu_two_tv.setText(df.format(mianji / pfm) + unit);
					zhouchang_two_tv.setText(df.format(zhouchang));
					jiazhi_two_tv.setText(df.format(mianji / pfm * yuan));
				} else {
					mianji_two_tv.setText("最终计算中...");
					mu_two_tv.setText("最终计算中...");
					jiazhi_two_tv.setText("最终计算中...");
					zhouchang_two_tv.setText("最终计算中...");
				}
			}
		}
	}

	/**
	 * 测量周长值
	 * 
	 * @return
	 */
	private double measureZhouChang() {
		// Returns only the length of the newest segment; the caller adds it up, so the perimeter
		// follows the open path without the closing edge.
		Log.e("PumianActivity", "进入了计算周长方法");
		Log.e("PumianActivity", "集合长度" + list_latLng.size());
		double distance = 0;
		if (list_latLng.size() >= 2) {
			Log.e("PumianActivity", "开始计算周长");
			distance = AMapUtils.calculateLineDistance(
					list_latLng.get(list_latLng.size() - 2),
					list_latLng.get(list_latLng.size() - 1));
		}
		return distance;
	}

	@Override
	public void activate(LocationSource.OnLocationChangedListener listener) {
		// Called by the map once setLocationSource and setMyLocationEnabled are set. A client
		// already present is reused and not restarted here.
		mListener = listener;
		if (mLocationClient == null) {
			mLocationClient = new AMapLocationClient(this);
			mLocationOption = new AMapLocationClientOption();
			mLocationClient.setLocationListener(mLocationListener);
			// 高精度定位模式
			mLocationOption
					.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
			mLocationClient.setLocationOption(mLocationOption);
			mLocationClient.startLocation();
		}
	}

	/**
	 * Each successful fix moves the circle and marker, and after the countdown it also grows the
	 * track, perimeter and area.
	 */
	AMapLocationListener mLocationListener = new AMapLocationListener() {
		
		@Override
		public void onLocationChanged(AMapLocation amapLocation) {
			Log.i("MainActivity", "onLocationChanged");
			if (amapLocation != null) {
				if (amapLocation != null && amapLocation.getErrorCode() == 0) {
					mCurrentLatLng = new LatLng(amapLocation.getLatitude(),
							amapLocation.getLongitude());
					// The first fix (or the first one after continue) also fixes zero_cosdist at
					// that latitude for the rest of the area calculation.
					if (mFirstFix == false) {
						mFirstFix = true;
						addCircle(mCurrentLatLng, amapLocation.getAccuracy());// 添加定位精度圆
						addMarker(mCurrentLatLng);// 添加定位图标
						hight = amapLocation.getAltitude();
						zero_cosdist = Math.cos((mCurrentLatLng.latitude * 3.1415926) / 180) * 31;
						aMap.animateCamera(CameraUpdateFactory
								.changeLatLng(mCurrentLatLng));// 定位到当前中心点
					} else {
						mCircle.setCenter(mCurrentLatLng);
						mCircle.setRadius(amapLocation.getAccuracy());
						regeoMarker.setPosition(mCurrentLatLng);
					}
					if (countdownTimeOver) {
						list_latLng.add(mCurrentLatLng);// 将集合中添加该点
						R_latlng.add(new PuMianData.mLatLng(mCurrentLatLng.latitude,
								mCurrentLatLng.longitude));
						zhouchang += measureZhouChang();// 周长总值
						// getmianji returns twice the polygon area, so it is halved here. It must
						// run once per added point, because it adds only the newest edge.
						mianji = getmianji()/2;
						Log.i("getmianji", "取到面积值为：" + mianji);
						addLine();// 实时跟随绘制线段
						sudu = amapLocation.getSpeed() * 3.6;// 速度
						accuracy = amapLocation.getAccuracy();
						// mFirst zooms to level 17 only on the first recorded point; later points
						// just pan.
						if (!mFirst) {
							aMap.animateCamera(CameraUpdateFactory
									.newLatLngZoom(mCurrentLatLng, 17));// 定位到当前中心点
							mFirst = true;
						} else {
							aMap.moveCamera(CameraUpdateFactory
									.changeLatLng(mCurrentLatLng));// 定位到当前中心点
						}
						aMap.getCameraPosition();
						showGps_tv.setText("定位精度 ：" + accuracy);
					}
				} else {
					Toast.makeText(PumianActivity.this, "定位失败，请检查设置", Toast.LENGTH_SHORT).show();
				}
			}
		}
	};
	boolean mFirst;

	@Override
	public void deactivate() {
		// Releases the location client, so a later activate creates a new one.
		Log.i("MainActivity", "deactivate");
		mListener = null;
		if (mLocationClient != null) {
			mLocationClient.stopLocation();
			mLocationClient.onDestroy();
		}
		mLocationClient = null;
	}

	/**
	 * The radius is the fix accuracy and is updated on each later fix.
	 */
	private void addCircle(LatLng latlng, double radius) {
		CircleOptions options = new CircleOptions();
		options.strokeWidth(1f);
		options.fillColor(Color.argb(10, 0, 0, 180));
		options.strokeColor(Color.argb(180, 3, 145, 255));
		options.center(latlng);
		options.radius(radius);
		mCircle = aMap.addCircle(options);
	}

	/**
	 * Returns early if a marker exists, so continue's recreated marker is kept.
	 */
	private void addMarker(LatLng latlng) {
		if (regeoMarker != null) {
			return;
		}
		Bitmap bMap = BitmapFactory.decodeResource(this.getResources(),
				R.drawable.location_point);
		BitmapDescriptor des = BitmapDescriptorFactory.fromBitmap(bMap);
		MarkerOptions options = new MarkerOptions();
		options.icon(des);
		options.anchor(0.5f, 0.5f);
		options.position(latlng);
		regeoMarker = aMap.addMarker(options);
	}

	private GeocodeSearch geocoderSearch;

	@SuppressLint("ShowToast")
	@Override
	public void onClick(View v) {
		// Map-type buttons, the three result buttons and the two popup buttons all share this
		// handler.
		switch (v.getId()) {
		case R.id.activity_pumian_weixing:
			if (mCurrentCheckedTextView == 1) {
				checked_pm.toggle();
				checked_wx.toggle();
				aMap.setMapType(AMap.MAP_TYPE_SATELLITE);
				mCurrentCheckedTextView = 0;
			}

			break;
		case R.id.activity_pumian_pingmian:
			if (mCurrentCheckedTextView == 0) {
				checked_pm.toggle();
				checked_wx.toggle();
				aMap.setMapType(AMap.MAP_TYPE_NORMAL);
				mCurrentCheckedTextView = 1;
			}
			break;
		case R.id.activity_pumian_continue_two:
			layout_one.setVisibility(View.VISIBLE);
			layout_two.setVisibility(View.GONE);

			// Set before the delayed thread start so that the new timer loop runs. The old thread,
			// if still in its last sleep, sees it set again and keeps running, and then no new one
			// starts.
			startTime = true;
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					Toast.makeText(PumianActivity.this, "测量已恢复",
							Toast.LENGTH_SHORT).show();
					// If the old timer thread is still running, it picked up startTime and is
					// reused.
					if (!mTimeThread.isAlive()) {
						mTimeThread = new Thread(new timeThread());
						mTimeThread.start();
					}
				}
			}, 1000);

			// Phone mode restarts fixes and lets the next fix recreate the circle. Module mode
			// sends the same command and waits for a new final frame.
			if (TAG == 2) {// 当前使用手机定位
				mLocationClient.startLocation();
				mCircle = null;
				mFirstFix = false;
			} else if (TAG == 1) {
				mainActivity.Write("MSS_PAUSE");// 发送恢复命令
				isStopSave = false;// 恢复保存
				calculationSucc = false;// 等待新的最终数据
			}

			if (regeoMarker == null) {
				Bitmap bMap = BitmapFactory.decodeResource(this.getResources(),
						R.drawable.location_point);
				BitmapDescriptor des = BitmapDescriptorFactory.fromBitmap(bMap);
				regeoMarker = aMap.addMarker(new MarkerOptions()
						.anchor(0.5f, 0.5f).icon(des));
			}
			// Uses the last known position, which is null if no position ever arrived.
			regeoMarker.setPosition(mCurrentLatLng);

			break;
		case R.id.activity_pumian_save_two:
			showPopupWindow(0);
			break;
		case R.id.activity_pumian_cancel_two:
			finish();

			break;
		case R.id.pop_window_cancel:
			window.dismiss();
			break;
		case R.id.pop_window_save:
			// The entered text is both the record's job name and the name it is saved under.
			String string = popupwindow_et.getText().toString();
			if (string == null || string.length() == 0) {
				Toast.makeText(this, "请输入作业名称", Toast.LENGTH_SHORT).show();
			} else {
				progressDialog = ProgressDialog.show(this, "数据保存中...", "请稍后");
				window.dismiss();
				// The record holds the start time, last speed, area, perimeter, all converted
				// points, the pager index and the height.
				PuMianData pumiandata = new PuMianData(myStartTime, sudu,
						mianji, zhouchang, R_latlng, PagerIndex, hight, string);
				SaveObjectToSdTools<PuMianData> save_sd = new SaveObjectToSdTools<PuMianData>();
				boolean succ = save_sd.WriteObjectToLocal(PumianActivity.this,
						string, pumiandata);
				if (succ) {
					Toast.makeText(PumianActivity.this, "数据保存成功",
							Toast.LENGTH_SHORT).show();
				} else
					Toast.makeText(PumianActivity.this, "数据保存失败",
							Toast.LENGTH_SHORT).show();
				// The screen closes whether saving succeeded or not.
				finish();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 保存数据时弹出的dialog
	 * 
	 * @param tag
	 */
	@SuppressLint("InflateParams")
	private void showPopupWindow(int tag) {
		// tag 1 turns the window into the low-battery notice; tag 0 shows only the name field with
		// save and cancel.
		View popupwindow = LayoutInflater.from(PumianActivity.this).inflate(
				R.layout.activity_pumian_pop_window, null);
		if (tag == 1) {
			((TextView) (popupwindow.findViewById(R.id.pop_window_title)))
					.setText("提示");
			TextView tv = (TextView) (popupwindow
					.findViewById(R.id.pop_window_prompt));
			tv.setText("易盒电量过低，测量提前结束");
			tv.setVisibility(View.VISIBLE);
		}
		popupwindow_et = (EditText) popupwindow
				.findViewById(R.id.pop_window_et);
		popupwindow_cancel = (Button) popupwindow
				.findViewById(R.id.pop_window_cancel);
		popupwindow_save = (Button) popupwindow
				.findViewById(R.id.pop_window_save);

		popupwindow_et.setText(myStartTime);

		popupwindow_cancel.setOnClickListener(this);
		popupwindow_save.setOnClickListener(this);

		window = new PopupWindow(popupwindow, 800,
				LayoutParams.WRAP_CONTENT, true);
		window.showAtLocation(popupwindow, Gravity.CENTER, 0, -100);
		window.setFocusable(true);
		Bitmap bitmap = null;
		window.setBackgroundDrawable(new BitmapDrawable(getResources(), bitmap));
	}

	/**
	 * 面积计算
	 * 
	 * @return
	 */
	private double getmianji() {
		// Adds one fan triangle from the first point to the last two points, using the signed
		// cross product of their offsets and keeping signs in bit flags. For example, with offsets
		// (10,0) and (10,10) all signs are non-negative, S1 = 100, S2 = 0, SZ grows by 100, and
		// the caller halves this to 50.
		Log.i("getmianji", "进入到向量面积测量方法");
		// With two or fewer points there is no triangle yet, and SZ and SF stay unchanged.
		if (list_latLng.size() > 2) {

			// Degrees times 3600 gives arc-seconds, and all offsets are measured from the first
			// point.
			current_lng = list_latLng.get(list_latLng.size() - 1).longitude * 3600;
			current_lat = list_latLng.get(list_latLng.size() - 1).latitude * 3600;
			old_lng = list_latLng.get(list_latLng.size() - 2).longitude * 3600;
			old_lat = list_latLng.get(list_latLng.size() - 2).latitude * 3600;
			origin_lng = list_latLng.get(0).longitude * 3600;
			origin_lat = list_latLng.get(0).latitude * 3600;

			// Bits 0 and 2 mark the previous and current points as west of the origin; bits 1 and
			// 3 mark them as south of it.
			if (old_lng >= origin_lng) {
				jd1 = (sub(old_lng, origin_lng)) * zero_cosdist;
				pn = 0x00;
			} else {
				jd1 = sub(origin_lng, old_lng) * zero_cosdist;
				pn = 0x01;
			}
			if (old_lat >= origin_lat) {
				wd1 = sub(old_lat, origin_lat) * 31;
				pn &= 0xFD;
			} else {
				wd1 = sub(origin_lat, old_lat) * 31;
				pn |= 0x02;
			}
			if (current_lng >= origin_lng) {
				jd2 = sub(current_lng, origin_lng) * zero_cosdist;
				pn &= 0xFB;
			} else {
				jd2 = sub(origin_lng, current_lng) * zero_cosdist;
				pn |= 0x04;
			}
			if (current_lat >= origin_lat) {
				wd2 = sub(current_lat, origin_lat) * 31;
				pn &= 0xF7;
			} else {
				wd2 = sub(origin_lat, current_lat) * 31;
				pn |= 0x08;
			}

			Log.i("getmianji", "当前点的经纬度"
					+ String.valueOf(list_latLng.get(list_latLng.size() - 1)));
			Log.i("getmianji", "上一个点的经纬度"
					+ String.valueOf(list_latLng.get(list_latLng.size() - 2)));
			Log.i("getmianji", "原点的经纬度" + String.valueOf(list_latLng.get(0)));

			Log.i("getmianji", "zero_cosdist值为" + zero_cosdist);
			Log.i("getmianji", "计算出jd1 = " + jd1);
			Log.i("getmianji", "计算出wd1 = " + wd1);
			Log.i("getmianji", "计算出jd2 = " + jd2);
			Log.i("getmianji", "计算出wd2 = " + wd2);

			// Bit 0 of phase is set when the previous longitude and the current latitude have
			// opposite signs, which makes the product S1 negative.
			if ((pn & 1) != 0) {
				pn1 = 1;
			} else {
				pn1 = 0;
			}
			if ((pn & 8) != 0) {
				pn2 = 1;
			} else {
				pn2 = 0;
			}
			if (pn1 == pn2)
				phase = 0;
			else
				phase = 1;

			// Bit 1 is set when the previous latitude and the current longitude differ in sign,
			// which makes S2 (subtracted) effectively positive.
			if ((pn & 2) != 0)
				pn1 = 1;
			else
				pn1 = 0;
			if ((pn & 4) != 0)
				pn2 = 1;
			else
				pn2 = 0;

			if (pn1 == pn2)
				phase &= 0xFD;
			else
				phase |= 0x02;

			S1 = jd1 * wd2;
			S2 = jd2 * wd1;
			Log.i("getmianji", "计算出S1 = " + S1);
			Log.i("getmianji", "计算出S2 = " + S2);

			// Each case adds S1 − S2 with its true signs restored, into SZ when positive and into
			// SF when negative.
			switch (phase) {
			case 0: {
				if (S1 >= S2)
					SZ += S1 - S2;
				else
					SF += S2 - S1;
			}
				break;

			case 1: {
				SF += S1 + S2;
			}
				break;
			case 2: {
				SZ += S1 + S2;
			}
				break;
			case 3: {
				if (S1 >= S2)
					SF += S1 - S2;
				else
					SZ += S2 - S1;
			}
				break;
			default:
				break;
			}

			Log.i("getmianji", "计算出SF = " + SF);
			Log.i("getmianji", "计算出SZ = " + SZ);
			// Nets the totals into one side, so S is always the magnitude of the running signed
			// sum, whichever way the path turns.
			if (SZ >= SF) {
				S = SZ - SF;
				SZ = S;
				SF = 0;
			} else {
				S = SF - SZ;
				SF = S;
				SZ = 0;
			}
			Log.i("getmianji", "计算出S = " + S);
			return S;
		} else
			return 0;
	}

	/**
	 * 相减，精度不丢失
	 * 
	 * @param v1
	 * @param v2
	 * @return
	 */
	public static double sub(Double v1, Double v2) {
		// Uses each double's shortest decimal string, so the difference is exact in decimal before
		// rounding back to a double.
		BigDecimal b1 = new BigDecimal(v1.toString());
		BigDecimal b2 = new BigDecimal(v2.toString());
		return b1.subtract(b2).doubleValue();
	}

	@Override
	public void onBackPressed() {
		// Back does nothing except show this message, so the run can only end through the result
		// panel.
		Toast.makeText(this, "数据未保存，不能退出", Toast.LENGTH_SHORT).show();
	}

	@Override
	protected void onPause() {
		// In module mode it passes the signal level to MainActivity and repeats the pause command
		// if measurement is paused.
		Log.w("PumianActivity", "onPause");
		if (TAG == 1) {
			Log.i("PumianActivity", "连接了蓝牙，当前信号为：" + signal);
			MainActivity.GPS_signal = signal;
			if (isStopSave) {
				Log.e("PumianActivitys", "onPause发送了暂停命令");
				mainActivity.Write("MSS_PAUSE");
			}
		}
		mapView.onPause();
		super.onPause();
	}

	@Override
	protected void onRestart() {
		// Repeats the pause command when returning, so a paused module stays paused.
		if (TAG == 1) {
			if (isStopSave) {
				Log.e("PumianActivitys", "onRestart发送了暂停命令");
				mainActivity.Write("MSS_PAUSE");
			}
		}
		Log.w("PumianActivity", "onRestart");
		super.onRestart();
	}

	@Override
	protected void onStop() {
		Log.w("PumianActivity", "onStop");
		super.onStop();
	}

	@Override
	protected void onResume() {
		Log.w("PumianActivity", "onResume");
		mapView.onResume();
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// In module mode it detaches the listener and sends the end command; clearing startTime
		// lets the timer loop finish.
		Log.w("PumianActivity", "onDestroy");
		if (mLocationClient != null) {
			mLocationClient.onDestroy();
		}
		if (TAG == 1) {
			mainActivity.setMyChangeListener(null);
			mainActivity.Write("MSEND");// 发送结束命令
		}
		mapView.onDestroy();

		startTime = false;

		if (progressDialog!=null) {
			progressDialog.dismiss();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}

	@Override
	public void onGeocodeSearched(GeocodeResult result, int rCode) {

	}

	@Override
	public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
		// Applies only when the code is 1000 and an address is present; it then moves to
		// latLonPoint and adds it to the track.
		if (rCode == 1000) {
			if (result != null && result.getRegeocodeAddress() != null
					&& result.getRegeocodeAddress().getFormatAddress() != null) {
				LatLng latLng = new LatLng(latLonPoint.getLatitude(),
						latLonPoint.getLongitude());
				aMap.animateCamera(CameraUpdateFactory.changeLatLng(latLng));
				regeoMarker.setPosition(latLng);
				list_latLng.add(latLng);
				addLine();// 实时跟随绘制线段
			}
		}
	}

	/**
	 * Despite its name it is a plain Runnable, run by runOnUiThread, that parses one block through
	 * getBreakData.
	 */
	class dataThread implements Runnable {
		private String data;

		public dataThread(String data) {
			this.data = data;
		}

		@Override
		public void run() {
			getBreakData(data);
		}
	}

	/**
	 * Polls in a loop while startTime is true, and while the countdown is unfinished it loops
	 * without sleeping.
	 */
	class timeThread implements Runnable {
		@Override
		public void run() {
			while (startTime) {
				if (countdownTimeOver) {
					try {
						Thread.sleep(1000);
						Message message = handler.obtainMessage();
						message.what = 0;
						handler.sendMessage(message);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Receives module events; data is read from the static MainActivity.firstData, not passed in.
	 */
	class myDataChangeListener implements MainActivity.DataChangeListener {

		@Override
		public void DataHaveChange() {// 收到新的数据
			// Each new fragment goes through getCompleteData.
			getCompleteData(MainActivity.firstData);
		}

		@Override
		public void BluetoothDisconnect() {
			// The retry button reconnects to the address stored in preferences.
			view.setVisibility(View.VISIBLE);// 显示蓝牙断开连接的提示框
			index = list_latLng.size();// 处理经纬度时，重新记录录入断点数据时，下标点位置
			repeat_btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					view.setVisibility(View.GONE);
					Toast.makeText(PumianActivity.this, "正在连接易盒",
							Toast.LENGTH_SHORT).show();
					String Address = SharePreferencesTools
							.GetBluetoothDeviceAddress(PumianActivity.this,
									"Device", "BluetoothAddress");
					Log.i("获取到的蓝牙地址", Address);
					mainActivity.Connect(Address);
				}
			});
		}

		@Override
		public int connectSucc() {
			// Hides the disconnect prompt and reports the last known signal level.
			Log.i("testBlueDisconnect", "PumianActivity接收到重连回调");
			view.setVisibility(View.GONE);// 关闭蓝牙断开连接的提示框
			Toast.makeText(PumianActivity.this, "蓝牙重连成功", Toast.LENGTH_SHORT)
					.show();
			return signal;
		}

	}

}
