/*
 * Main screen of a land-area measuring app that pairs over Bluetooth LE with an external GPS
 * module. It hosts seven measurement pages in a ViewPager with a matching tab strip, plus a
 * sliding side menu and popups for connecting, entering registration codes and setting unit
 * prices. Module output arrives through the Bluetooth callback as comma-separated hex text;
 * getCompleteData reassembles it into 25-field frames and openGps decodes them into battery and
 * signal indicators. When no module is connected, the phone's own GPS status listener drives the
 * same indicators. The start button checks the trial flag, connection state, GPS fix, inputs and a
 * stored MD5-based code before writing a command to the module and opening the countdown screen.
 */
package com.example.hyl_yihe_simple_version.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.example.hyl_yihe_simple_version.R;
import com.example.hyl_yihe_simple_version.Tools.SharePreferencesTools;
import com.example.hyl_yihe_simple_version.Tools.UpdateManager;
import com.example.hyl_yihe_simple_version.adapter.PagerFrgAdapter;
import com.example.hyl_yihe_simple_version.frg.ChangKuanFrg;
import com.example.hyl_yihe_simple_version.frg.DingDianFrg;
import com.example.hyl_yihe_simple_version.frg.JiZaiCKFrg;
import com.example.hyl_yihe_simple_version.frg.JiZaiPMFrg;
import com.example.hyl_yihe_simple_version.frg.PoDiFrg;
import com.example.hyl_yihe_simple_version.frg.PuMianFrg;
import com.example.hyl_yihe_simple_version.frg.ShanDiFrg;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.karics.library.zxing.android.CaptureActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Bluetooth plumbing such as init, Connect, Write and mBluetoothLeService is inherited from the
 * base class; this class supplies the callback and all screen logic.
 */
@SuppressLint({ "DefaultLocale", "InflateParams" })
public class MainActivity extends BluetoothBaseActivity implements
		View.OnClickListener, ViewPager.OnPageChangeListener {
	// 二维码相关
	private final static int REQUEST_CODE_SCAN = 0;
	// Extra key under which the scanner returns its decoded text, read in onActivityResult;
	// REQUEST_CODE_SCAN tags both scanner launches.
	private final static String DECODED_CONTENT_KEY = "codedContent";

	protected static final String TAG = "MainActivity";
	public static final int Version = 103;
	public static final int FLAG_SUCC = 1; // 成功
	public static final int FLAG_FAIL = 2; // 失败
	// FLAG_CLOSEGPS is used twice: as a value compared with field 1 of a module frame in openGps,
	// and as the Handler message code that makes the idle timer write CLOSEGPS. FLAG_DISCONNECT is
	// compared with that same frame field.
	public static final int FLAG_DISCONNECT = 3;
	public static final int FLAG_CLOSEGPS = 5;

	private FragmentManager manager;
	private ImageView toggle_img;
	private TextView title_tv;
	private SlidingMenu slidingMenu;
	private View slidingView;
	private View historyView;
	private View offlineView;
	private View shopView;
	private View aboutView;
	private View helpView;
	private View updateView;

	private View scroll_lin;
	private HorizontalScrollView mScrollView; // 主界面滚动条
	// title_str, mCtv_id, mCtv and fragment_list share one index order, so index i is page i, tab
	// i and title i. Adding a page means extending all four together, and also the switch in
	// onClick.
	private String[] title_str = new String[] { "普通面积测量", "长宽面积测量",
			"机载普面测量", "机载定宽测量", "定点面积测量", "坡地面积测量", "山地面积测量" };
	private CheckedTextView[] mCtv = new CheckedTextView[7];
	private int mCtv_id[] = { R.id.activity_main_pumian,
			R.id.activity_main_changkuan, R.id.activity_main_jizai_pumian,
			R.id.activity_main_jizai_changkuan, R.id.activity_main_dingdian,
			R.id.activity_main_podi, R.id.activity_main_shandi };
	// Index of the selected page, kept in step with the ViewPager by onPageSelected; the start
	// button switches on it to pick the measurement type.
	private int mCurrent = 0;
	// Every tab is set to this width, so four tabs fill the screen, and SmoothScrollTo scrolls in
	// whole multiples of it.
	private int mScreen; // 屏幕宽的四分之一

	private int battery; // 显示的电池百分比
	// Module voltage in volts, decoded from frame fields 20 and 21 in openGps.
	private double Electricity; // 模块电池电压
	// Set from the listener's connectSucc after a disconnect, and read in onRestart to redraw the
	// icon when the user returns from another screen.
	public static int GPS_signal; // 要保存的信号强度
	// Last level computed by getSignal: 1 is the best (four bars) and 4 the worst (one bar).
	private static int GPS_Signal = 0; // 显示的信号强度
	// Gates the module-based measurements on the start button. showSignal sets it; DisConnect and
	// the idle-timer message clear it.
	private boolean have_GPS = false; // 是否有GPS信号
	private TextView tv_gps, tv_lianjie;
	private ImageView img_gps;
	private View batteryView; // 电池显示控件
	private TextView battery_tv;

	private View open_view;
	private ImageView set_btn;
	private ImageView arraw_left, arraw_rigt;
	private ImageView start_button; // 底部的一键按钮

	// 各测量页面的坡度和机载宽度输入框
	private EditText PoDu_et1;
	private EditText PoDu_et2;
	private EditText PoDu_et3;
	private EditText PoDu_et4;
	private EditText JiZaiPM_et;
	private EditText JiZaiDK_et;

	private Intent intent;
	// DisConnect sets 3 here. onRestart, onStop and case 0 of the start button act only on 1 or 2,
	// and the other start cases only on 1.
	private int mCurrentStae = 2; // 当前蓝牙的连接状态（1为已连接，默认2为未连接）
	// Cleared while a screen started from here is in front. While it is false, GetData only
	// forwards to the listener without parsing, and ConSucc skips the MSEND write.
	private boolean isCurrentPage = true; // 是否停留在当前页面
	private ViewPager viewPager;
	private PagerFrgAdapter mAdapter;
	private List<Fragment> fragment_list;

	private PopupWindow mPopupWindow;
	private View contentView; // 蓝牙连接状态弹出框
	private TextView window_title;
	private TextView window_message;
	private Button connect_btn;
	private Button continue_btn;
	
	// Shared by showConnectView and showSettingView; each call replaces it, so the dismiss and
	// back handlers act on the latest popup.
	private PopupWindow window;
	View view;
	// Input of the latest connect popup; onActivityResult writes scanned text into it, so it must
	// point at the popup that launched the scanner.
	EditText et;
	private String lastDeviceAddress; // 上次连接设备地址
	// Computed once in onCreate from the trial check. ConSucc sets it true on the first connection
	// that persists the unlock.
	private static boolean canUse;
	// When true, the next GetData asks the listener for connectSucc, stores the returned level in
	// GPS_signal and clears the flag.
	private static boolean isDisconnect = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// Evaluated before any view exists, so the start button gate is ready as soon as it can be
		// tapped.
		canUse = canUse();
		initSlidingMenu();
		initMainView();
		isOpen();
		// Registered last because every callback method writes to tv_lianjie, tv_gps or img_gps,
		// which initMainView looks up; a callback before that would hit null fields.
		init(callback); // 初始化蓝牙回调
	}

	private void initMainView() {
		// lm must be assigned before getGps, which registers the phone GPS status listener on it.
		lm = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
		initLocClient();
		getGps();
		title_tv = (TextView) findViewById(R.id.activity_main_tv);
		toggle_img = (ImageView) findViewById(R.id.activity_main_toggle);
		toggle_img.setOnClickListener(this);
		scroll_lin = findViewById(R.id.activity_main_lin);
		set_screenbar();
		mScrollView = (HorizontalScrollView) findViewById(R.id.activity_main_scrollview);
		for (int i = 0; i < mCtv.length; i++) {
			mCtv[i] = (CheckedTextView) findViewById(mCtv_id[i]);
			mCtv[i].setWidth(mScreen);
			// The tab click only asks the ViewPager to change page. onPageSelected then updates
			// mCurrent, checked states and titles, so both tap and swipe follow one path.
			mCtv[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Tapping the tab already selected does nothing.
					if (v != mCtv[mCurrent]) {
						for (int i = 0; i < mCtv.length; i++) {
							if (mCtv[i] == v) {
								viewPager.setCurrentItem(i);
								break;
							}
						}
					}
				}
			});
		}

		viewPager = (ViewPager) findViewById(R.id.activity_main_viewpager);
		// Fills fragment_list, which the adapter built on the next lines needs; calling it after
		// the adapter would hand it a null list.
		initData();
		manager = getSupportFragmentManager();
		mAdapter = new PagerFrgAdapter(manager, fragment_list);
		viewPager.setAdapter(mAdapter);
		// Page 0 is selected before the page listener is attached, so the initial selection does
		// not toggle any tab.
		viewPager.setCurrentItem(mCurrent);
		viewPager.setOnPageChangeListener(this);
		arraw_left = (ImageView) findViewById(R.id.activity_main_arraw_left);
		arraw_rigt = (ImageView) findViewById(R.id.activity_main_arraw_right);
		// The screen starts on page 0, so only the right arrow shows.
		arraw_left.setVisibility(View.GONE);
		arraw_left.setOnClickListener(this);
		arraw_rigt.setOnClickListener(this);
		start_button = (ImageView) findViewById(R.id.activity_main_start_button);
		start_button.setOnClickListener(this);
		set_btn = (ImageView) findViewById(R.id.activity_main_set);
		set_btn.setOnClickListener(this);
		open_view = findViewById(R.id.activity_main_open_layout);
		open_view.setOnClickListener(this);
		tv_gps = (TextView) findViewById(R.id.activity_main_gps);
		img_gps = (ImageView) findViewById(R.id.activity_main_gps_img);
		tv_lianjie = (TextView) findViewById(R.id.activity_main_lianjie);
		batteryView = findViewById(R.id.activity_main_battery_linear);
		battery_tv = (TextView) findViewById(R.id.activity_main_battery_tv);

		// One prompt popup reused by showDialogs; its title, message and both button handlers are
		// rewritten on every show.
		mPopupWindow = new PopupWindow(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		contentView = LayoutInflater.from(this).inflate(
				R.layout.activity_main_prompt_view, null);
		mPopupWindow.setContentView(contentView);
		window_title = (TextView) contentView.findViewById(R.id.prompt_view_title);
		window_message = (TextView) contentView.findViewById(R.id.prompt_view_message);
		connect_btn = (Button) contentView.findViewById(R.id.prompt_view_connect);
		continue_btn = (Button) contentView.findViewById(R.id.prompt_view_continue);
		mPopupWindow.setFocusable(true);
		Bitmap bitmap = null;
		mPopupWindow.setBackgroundDrawable(new BitmapDrawable(getResources(), bitmap));
	}

	private void initSlidingMenu() {
		slidingMenu = new SlidingMenu(this);
		slidingMenu.setMode(SlidingMenu.LEFT); // 设置左滑菜单
		DisplayMetrics dpMetrics = new DisplayMetrics();
		getWindow().getWindowManager().getDefaultDisplay()
				.getMetrics(dpMetrics);
		int screenWidth = dpMetrics.widthPixels; // 屏幕宽度
		// Example: a 1080 px wide screen leaves 1080 * 2 / 7 = 308 px of the main content visible
		// while the menu is open.
		slidingMenu.setBehindOffset(screenWidth * 2 / 7);
		slidingMenu.setFadeDegree(0.7f); // 淡入渐变区间
		slidingMenu.setOffsetFadeDegree(0.3f);
		slidingMenu.attachToActivity(this, SlidingMenu.SLIDING_WINDOW); // 获取当前activity，设置滑动菜单出现的方式
		// Dragging opens the menu only from the screen edge, so horizontal swipes elsewhere still
		// reach the ViewPager.
		slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN); // 设置触摸屏幕的模式
		slidingMenu.setMenu(R.layout.activity_sliding);
		slidingMenu.setFadeEnabled(true);
		slidingView = slidingMenu.getMenu();
		historyView = slidingView.findViewById(R.id.activity_sliding_history);
		offlineView = slidingView.findViewById(R.id.activity_sliding_offline);
		shopView = slidingView.findViewById(R.id.activity_sliding_shop);
		aboutView = slidingView.findViewById(R.id.activity_sliding_about);
		helpView = slidingView.findViewById(R.id.activity_sliding_help);
		updateView = slidingView.findViewById(R.id.activity_sliding_update);
		// All six menu items are routed to onClick, which tells them apart by view id.
		historyView.setOnClickListener(this);
		offlineView.setOnClickListener(this);
		aboutView.setOnClickListener(this);
		helpView.setOnClickListener(this);
		shopView.setOnClickListener(this);
		updateView.setOnClickListener(this);
	}

	// 接受回调数据（oncreate中设置接口）
	BluetoothBaseActivity.BluetoothCallBack callback = new BluetoothBaseActivity.BluetoothCallBack() {
		@Override
		public void GetData(String data) {
			// Static, so other screens can read the latest raw chunk when their DataHaveChange
			// runs.
			firstData = data;
			Log.i(TAG, "获取数据为" + firstData);
			if (myChangeListener != null) {
				myChangeListener.DataHaveChange(); // 处理数据变化的复杂逻辑
				// After a disconnect, the listener reports the signal level it restored; that
				// level is kept for onRestart.
				if (isDisconnect) {
					GPS_signal = myChangeListener.connectSucc();
					isDisconnect = false;
				}
			}
			// This screen parses frames itself only while it is in front; otherwise the listener's
			// owner handles the data.
			if (isCurrentPage) {
				getCompleteData(firstData);
			}
		}

		@Override
		public void DisConnect() {
			if (myChangeListener != null) {
				myChangeListener.BluetoothDisconnect();
			}
			// GPS_flag -1 makes the open layout offer the connect dialog again. Clearing have_GPS
			// blocks module measurements until a new frame shows a fix.
			tv_lianjie.setText("连接失败");
			tv_gps.setText("GPS");
			img_gps.setImageBitmap(null);
			have_GPS = false;
			GPS_flag = -1;
			Log.e("FLAG_DISCONNECT", "............");
			mCurrentStae = 3;
		}

		@Override
		public void ConSucc() { // 连接成功后的处理
			// The phone sources are stopped only on the first connection, because listener is
			// nulled afterwards. From then on the module is the sole source for the signal icon.
			if (listener != null) {
				Log.e("Test", "第一次连接蓝牙，关闭了卫星监听");
				lm.removeGpsStatusListener(listener);
				mLocationClient.stopLocation(); // 关闭手机定位
				img_gps.setImageBitmap(null);
				listener = null;
			}
			tv_gps.setText("正在解析数据...");
			img_gps.setImageBitmap(null);
			tv_lianjie.setText("易盒连接成功");
			mCurrentStae = 1;
			
			// 第一次连接蓝牙时标记为可用
			if (isFirst) {
				if(!SharePreferencesTools.GetUserIsCanUse(MainActivity.this,"yihe", "IsCanUse")){
					SharePreferencesTools.SaveUserIsCanUse(MainActivity.this,
							"yihe", "IsCanUse", true);
					canUse = true;
				}
				Log.i("MainActivity", "第一次连接发送了清空命令");
				isFirst = false;
			}
			// The write follows a 100 ms pause on the calling thread, and happens only while this
			// screen is in front.
			if (isCurrentPage) {
				try {
					Thread.sleep(100);
					Write("MSEND");
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void Reconnect() {
			Log.i("testBlueDisconnect", "MainActivity接收到重连回调");
			Log.i("testBlueDisconnect", "myChangeListener是否为空"
					+ (myChangeListener == null));
			// A reconnect restores the same connected state as a first connection. The listener is
			// told too, but its returned level is not stored here.
			ConSucc(); // 主界面同样恢复为已连接
			if (myChangeListener != null) {
				myChangeListener.connectSucc();
			}
		}
	};

	// The trial check stores its first-use timestamp in time.txt under <external
	// storage>/HYL/FirstUseTime/.
	private static final String ROOT_PATH = Environment
			.getExternalStorageDirectory().getPath();
	private static final String TEXT_CHCHE_PATH = ROOT_PATH + File.separator
			+ "HYL" + File.separator + "FirstUseTime" + File.separator;
	public static String firstData; // 要解析的数据

	// Carries a partial frame between GetData calls; empty means the next chunk is expected to
	// start at a frame boundary.
	private StringBuffer allData = new StringBuffer(); // 收到的完整的数据
	static boolean isFirst = true; // 标记第一次连接蓝牙
	// Lets openGps start the idle timer only once per module GPS session; sending OPENGPS from the
	// open layout re-arms it.
	boolean time_flag = true; // 标记只执行一次关闭GPS的计时
	// Once set, the low-battery toast is not shown again for this activity instance.
	boolean isLowBattery = false; // 标记只执行一次模块电量低提示
	// -1 means no frame has arrived since start or since the last disconnect; otherwise it holds
	// field 1 of the last parsed frame.
	int GPS_flag = -1; // 定位模块状态标记
	// Slope angle in whole degrees, 0 to 90, taken from the page's input; -1 marks missing or
	// rejected input.
	int angle = -1; // 角度（初始值为-1）
	String data = ""; // 输入的角度数据
	private int position = 0;
	int offset_x = 0; // 水平滑动条的偏移量

	// A complete frame is 25 comma-separated two-digit hex fields, each written "XX,", so it spans
	// exactly 75 characters; its first field is 24 and its last 2A. String.split drops trailing
	// empty strings, so the final comma does not add a 26th field. Example: a chunk of 10 fields
	// starting with 24 is buffered, and the next chunk of 15 fields ending in 2A brings the buffer
	// to 25, which is then parsed and cleared.
	private void getCompleteData(String firstData) {
		Log.e("getCompleteData", "  " + firstData);
		if (allData.length() == 0) { // allData里没有数据
			String[] split = firstData.split(",");

			if (split.length == 25) {
				if (split[0].equals("24") && split[24].equals("2A")) {
					Log.e("getCompleteData", "标号·1");
					openGps(firstData);
				} else {
					Log.e("getCompleteData", "标号·2 " + firstData);
					int indexOf = firstData.indexOf("2A,");
					String str = firstData.substring(indexOf + 3);
					allData.append(str);
				}
			} else if (split.length < 25) {
				// Fewer than 25 fields: a chunk that starts a frame is buffered whole. Otherwise
				// only the text after "2A," is kept, and a chunk with no "2A," at all is dropped.
				if (split[0].equals("24")) {
					allData.append(firstData);
					Log.e("getCompleteData", "标号·3 " + allData);
				} else {
					Log.e("getCompleteData", "标号·4");
					int indexOf = firstData.indexOf("2A,");
					if (indexOf != -1) {
						Log.e("getCompleteData", "标号·4.1");
						String str = firstData.substring(indexOf + 3);
						Log.e("getCompleteData", str);
						allData.append(str);
					}
				}
			} else if (split.length > 25) {
				// Example: a chunk of 40 fields starting with 24 has its first 75 characters
				// parsed as one frame. The remaining 15 fields are fed back through this method
				// and are buffered if they start with 24.
				if (split[0].equals("24")) {
					Log.e("getCompleteData", "标号·5");
					String substring = firstData.substring(0, 75);
					openGps(substring);
					getCompleteData(firstData.substring(75));
				} else {
					Log.e("getCompleteData", "标号·6");
					// Leading fields from an older frame are skipped through the first "2A," and
					// the remainder is processed again.
					int indexOf = firstData.indexOf("2A,"); // 超过25有以前的旧数据
					String str = firstData.substring(indexOf + 3);
					getCompleteData(str);
				}
			}
		} else { // allData中已有数据，添加新的firstData
			// The buffer already holds a partial frame, so the chunk is appended. That fixed token
			// is then removed wherever it appears, so it never counts toward the 25 fields.
			allData.append(firstData);
			if (allData.toString().contains("4F,4B,0D,0A,")) { // 去除OK
				String withoutOk = allData.toString().replace("4F,4B,0D,0A,", "");
				allData = new StringBuffer();
				allData.append(withoutOk);
			}
			String[] split = allData.toString().split(",");
			// With 25 fields and the wrong delimiters, the buffer cannot be aligned. The user is
			// told to restart the module and the whole buffer is discarded.
			if (split.length == 25) {
				if (split[0].equals("24") && split[24].equals("2A")) {
					Log.e("getCompleteData", "标号·7");
					openGps(allData.toString());
					allData = new StringBuffer();
				} else {
					Toast.makeText(this, "模块当前模式错误，请重启模块", Toast.LENGTH_SHORT).show();
					allData = new StringBuffer();
				}
			} else if (split.length < 25) {
				// Still short of a frame; wait for the next chunk.
				Log.e("getCompleteData", "标号·8" + allData);
			} else if (split.length > 25) {
				// The first frame is checked at fields 0 and 24, parsed from the first 75
				// characters, and the rest is kept. If more than a full frame's worth remains,
				// calling with "" appends nothing and re-runs this branch on the remainder.
				if (split[0].equals("24") && split[24].equals("2A")) {
					Log.e("getCompleteData", "标号·8.1");
					String substring = allData.substring(0, 75);
					String substring2 = allData.substring(75);
					Log.e("getCompleteData", substring);
					openGps(substring);
					allData = new StringBuffer();
					allData.append(substring2);
					if (substring2.length() > 75) {
						getCompleteData("");
					}
				} else {
					Toast.makeText(this, "模块当前模式错误，请重启模块", Toast.LENGTH_SHORT).show();
					allData = new StringBuffer();
				}
			}
		}
	}

	// Field layout used here: field 1 is the module status, field 13 the satellite count, field 15
	// HDOP in tenths, and fields 20 and 21 the voltage in ten-thousandths of a volt, high byte
	// first.
	private void openGps(String completeData) {
		Log.i("openGps", completeData);
		String[] Data = completeData.split(",");
		// Example: fields "9C" and "40" give 0x9C40 = 40000, which is 4.0 V, and
		// getBatteryPercentage turns that into 75 %.
		Electricity = hexToint(Data[20] + Data[21]) / 10000.0;
		battery = getBatteryPercentage(Electricity);
		// Readings of 0 or below, or 100 or above, leave the battery view unchanged (hidden or
		// still showing the previous value).
		if (battery < 100 && battery > 0) {
			if (batteryView.getVisibility() != View.VISIBLE) {
				batteryView.setVisibility(View.VISIBLE);
			}
			battery_tv.setText(battery + "%");
			if (!isLowBattery && battery <= 15) { // 电量低于15%仅第一次出提示，但要注意不能影响主界面数据。
				Toast.makeText(MainActivity.this, "模块电池电量低",
						Toast.LENGTH_SHORT).show();
				isLowBattery = true;
			}
		}
		GPS_flag = (int) hexToint(Data[1]);
		if (GPS_flag == FLAG_CLOSEGPS) {
			// The idle countdown starts at the first frame of a session; the isStartTime check
			// avoids scheduling a second task.
			if (time_flag) { // 关闭模块GPS时间
				if (!isStartTime) {
					startTime();
				}
				time_flag = false;
			}
			long number = hexToint(Data[13]); // 卫星数
			// Example: field "0A" is 10, so HDOP is 1.0.
			double HDOP = hexToint(Data[15]) / 10.0; // HDOP值 小于1为非常好

			// Without this check, an HDOP of 0 would score 0.9 * 10 = 9.0 in getSignal and show
			// full bars while the module is still searching.
			if (HDOP == 0 || number == 0) {
				img_gps.setImageBitmap(null);
				tv_gps.setText("正在搜索GPS...");
				Log.e("openGps", "模块正在搜索信号");
			} else {
				GPS_Signal = getSignal(HDOP, number);
				showSignal(GPS_Signal);
			}
		} else if(GPS_flag == FLAG_DISCONNECT){
			tv_gps.setText("未开启GPS");
			img_gps.setImageBitmap(null);
		}
	}

	// 用电压换算电池百分比
	private int getBatteryPercentage(double electricity) {
		// Linear map from 3.4 V (0 %) to 4.2 V (100 %), one percent per 8 mV, truncated by the
		// cast. Example: 3.8 V gives (3.8 - 3.4) / 0.008 = 50; voltages outside that span give
		// values below 0 or above 100.
		return (int) ((electricity - 3.4) / 0.008);
	}

	// 显示信号量
	private void showSignal(int GPS_Signal) {
		// Module levels 1 to 4 map to four down to one bar, and 0 means still searching. Any other
		// value leaves the icon and have_GPS unchanged.
		switch (GPS_Signal) {
		case 0:
			img_gps.setImageBitmap(null);
			tv_gps.setText("正在搜索GPS...");
			have_GPS = false;
			break;
		case 1:
			img_gps.setImageResource(R.drawable.signal_four);
			tv_gps.setText("GPS");
			have_GPS = true;
			break;
		case 2:
			img_gps.setImageResource(R.drawable.signal_three);
			tv_gps.setText("GPS");
			have_GPS = true;
			break;
		case 3:
			img_gps.setImageResource(R.drawable.signal_two);
			tv_gps.setText("GPS");
			have_GPS = true;
			break;
		case 4:
			img_gps.setImageResource(R.drawable.signal_one);
			tv_gps.setText("GPS");
			have_GPS = true;
			break;
		default:
			break;
		}
	}

	/**
	 * @param HDOP
	 *            hdop读数
	 * @param number
	 *            卫星数
	 * @return 信号等级 1为4格 2为3格 3为2格 4为1格
	 */
	public static int getSignal(double HDOP, long number) {
		// Lower HDOP and more satellites both raise the score. Example: HDOP 1.0 with 8 satellites
		// gives 0.9 * 9 + 0.8 = 8.9, which is level 2; HDOP 0.8 with 12 satellites gives 8.28 +
		// 1.2 = 9.48, which is level 1. The result is also stored in the static GPS_Signal.
		double signal = 0.9 * (10 - HDOP) + 0.1 * number;
		if (signal >= 9) {
			GPS_Signal = 1;
		} else if (signal >= 7 && signal < 9) {
			GPS_Signal = 2;
		} else if (signal >= 4 && signal < 7) {
			GPS_Signal = 3;
		} else if (signal < 4) {
			GPS_Signal = 4;
		}
		return GPS_Signal;
	}

	@Override
	public void onClick(View v) {
		// The start button is the only entry that needs the trial gate; the arrows, the menu and
		// the popups work regardless of it.
		switch (v.getId()) {
		case R.id.activity_main_start_button:
			// 注册码判定
			if (canUse) {
				// 开始测量
				switch (mCurrent) {
				// Page 0 is the only page usable without a module. With state 2 and angle 0 it
				// offers phone GPS through showDialogs(0); a nonzero angle needs the module. It
				// never checks a registration code.
				case 0: // 普通面积
					angle = -1;
					if (PoDu_et1 == null) {
						PoDu_et1 = (EditText) mAdapter.mCurrentFrg.getView().findViewById(R.id.frg_pm_podu);
					}
					data = PoDu_et1.getText().toString();
					if (TextUtils.isEmpty(data)) {
						Toast.makeText(MainActivity.this, "请输入0-90范围的倾斜角",
								Toast.LENGTH_SHORT).show();
					} else {
						angle = Integer.parseInt(data);
						if (angle > 90 || angle < 0) {
							Toast.makeText(MainActivity.this, "请输入正确的倾斜角度",
									Toast.LENGTH_SHORT).show();
							angle = -1;
						} else {
							// With a module connected, a GPS fix from the module frames is still
							// required before the countdown starts.
							if (mCurrentStae == 1) { // 蓝牙连接上
								if (have_GPS) {
									Log.i("Test~~~", "写入了MSS_CHOICE");
									Write("MSS_CHOICE");
									intent = new Intent(MainActivity.this,CountdownActivity.class);
									intent.putExtra("TAG", mCurrentStae);
									intent.putExtra("index", mCurrent); // 传给选择框第一个单位Adapter
									intent.putExtra("angle", angle);
									startActivity(intent);
									isCurrentPage = false;
									overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
								} else {
									Toast.makeText(MainActivity.this,
											"主人再等等吧，易力小盒正在玩命的找GPS",
											Toast.LENGTH_SHORT).show();
								}
							} else if (mCurrentStae == 2) {
								if(angle == 0){
									showDialogs(0); // 弹框
								}else{
									Toast.makeText(MainActivity.this, "亲，坡度功能只有小盒才有哦~~~", Toast.LENGTH_SHORT).show();
								}
							}
						}
					}
					break;
				case 1: // 长宽面积

					// Pages 1 to 3 need a connected module, a fix, a valid angle and a stored
					// code. A code is valid when it equals the MD5 of the saved device address
					// followed by "a" (codea) or "b" (codeb). If codea is present but does not
					// match, codeb is not tried; the code popup opens instead.
					if (mCurrentStae == 1) {
						if (have_GPS) {
							angle = -1;
							if (PoDu_et2 == null) {
								PoDu_et2 = (EditText) mAdapter.mCurrentFrg.getView().findViewById(R.id.frg_ck_podu);
							}
							data = PoDu_et2.getText().toString();
							if (TextUtils.isEmpty(data)) {
								Toast.makeText(MainActivity.this,
										"请输入0-90范围的倾斜角", Toast.LENGTH_SHORT)
										.show();
							} else {
								angle = Integer.parseInt(PoDu_et2.getText()
										.toString());
								if (angle > 90 || angle < 0) {
									Toast.makeText(MainActivity.this,
											"请输入正确的倾斜角度",
											Toast.LENGTH_SHORT).show();
									angle = -1;
								} else {
									// 蓝牙连接注册码需要核对
									String code_a = SharePreferencesTools
											.GetCode(MainActivity.this, "yihe",
													"codea");
									String code_b = SharePreferencesTools
											.GetCode(MainActivity.this, "yihe",
													"codeb");
									if (!TextUtils.isEmpty(code_a)) {
										String address = SharePreferencesTools
												.GetBluetoothDeviceAddress(
														MainActivity.this,
														"Device",
														"BluetoothAddress");
										String md5 = SharePreferencesTools
												.MD5(address + "a");
										if (code_a.equals(md5)) {
											// The module is told to start before the countdown
											// screen opens. TAG passes the connection state, index
											// the page and angle the slope; isCurrentPage stops
											// this screen parsing while the countdown is in front.
											Write("MSS_CHOICE");
											intent = new Intent(
													MainActivity.this,
													CountdownActivity.class);
											intent.putExtra("TAG",
													mCurrentStae);
											intent.putExtra("index", mCurrent);
											intent.putExtra("angle", angle);
											startActivity(intent);
											isCurrentPage = false;
											overridePendingTransition(
													R.anim.activity_open_enter,
													R.anim.activity_open_exit);
										} else {
											Toast.makeText(MainActivity.this,
													"亲，一个小盒只能对应一个注册码哦~~~",
													Toast.LENGTH_SHORT).show();
											showConnectView(1);
										}
									} else if (!TextUtils.isEmpty(code_b)) {
										String address = SharePreferencesTools
												.GetBluetoothDeviceAddress(
														MainActivity.this,
														"Device",
														"BluetoothAddress");
										String md5 = SharePreferencesTools
												.MD5(address + "b");
										if (code_b.equals(md5)) {
											Write("MSS_CHOICE");
											intent = new Intent(
													MainActivity.this,
													CountdownActivity.class);
											intent.putExtra("TAG",
													mCurrentStae);
											intent.putExtra("index", mCurrent);
											intent.putExtra("angle", angle);
											startActivity(intent);
											isCurrentPage = false;
											overridePendingTransition(
													R.anim.activity_open_enter,
													R.anim.activity_open_exit);
										} else {
											Toast.makeText(MainActivity.this,
													"亲，一个小盒只能对应一个注册码哦~~~",
													Toast.LENGTH_SHORT).show();
											showConnectView(1);
										}
									} else {
										Toast.makeText(MainActivity.this,
												"联系客服可以获取注册码哦~~~",
												Toast.LENGTH_SHORT).show();
										showConnectView(1);
									}
								}
							}
						} else {
							Toast.makeText(MainActivity.this,
									"主人再等等吧，易力小盒正在玩命的找GPS", Toast.LENGTH_SHORT)
									.show();
						}
					} else {
						Toast.makeText(MainActivity.this, "请连接模块",
								Toast.LENGTH_SHORT).show();
					}
					break;
				case 2: // 机载普面
					if (mCurrentStae == 1) {
						if (have_GPS) {
							// Width is sent in decimetres as an int.
							int width = 0; // 机载宽度，单位为分米
							angle = -1;
							if (PoDu_et3 == null) {
								PoDu_et3 = (EditText) mAdapter.mCurrentFrg.getView().findViewById(R.id.frg_jizai_pm_podu);
							}
							data = PoDu_et3.getText().toString();
							if (TextUtils.isEmpty(data)) {
								Toast.makeText(MainActivity.this,
										"请输入0-90范围的倾斜角", Toast.LENGTH_SHORT)
										.show();
							} else {
								angle = Integer.parseInt(PoDu_et3.getText()
										.toString());
								if (angle > 90 || angle < 0) {
									Toast.makeText(MainActivity.this,
											"请输入正确的倾斜角度",
											Toast.LENGTH_SHORT).show();
									angle = -1;
								} else {
									if (JiZaiPM_et == null) {
										JiZaiPM_et = (EditText) mAdapter.mCurrentFrg.getView()
												.findViewById(R.id.frg_jizai_pm_kuan);
									}
									if (!TextUtils.isEmpty(JiZaiPM_et.getText()
											.toString())) {
										// The metres entry is multiplied by 10 and truncated.
										// Example: "2.55" gives 25, "0.05" gives 0 (rejected) and
										// "10" gives 100 (rejected, since an int above 99.9 is at
										// least 100). Accepted values are 1 to 99, that is 0.1 to
										// 9.9 m.
										width = (int) (Double
												.parseDouble(JiZaiPM_et
														.getText().toString()) * 10);
										if (width > 99.9 || width == 0) {
											Toast.makeText(MainActivity.this,
													"宽度范围为1~9.9米",
													Toast.LENGTH_SHORT).show();
										} else {
											String code_a = SharePreferencesTools
													.GetCode(MainActivity.this,
															"yihe", "codea");
											String code_b = SharePreferencesTools
													.GetCode(MainActivity.this,
															"yihe", "codeb");
											// Same code rule as page 1: codea takes priority, and
											// the width is passed along as an extra.
											if (!TextUtils.isEmpty(code_a)) {
												String address = SharePreferencesTools
														.GetBluetoothDeviceAddress(
																MainActivity.this,
																"Device",
																"BluetoothAddress");
												String md5 = SharePreferencesTools
														.MD5(address + "a");
												if (code_a.equals(md5)) {
													Write("MSS_CHOICE");
													intent = new Intent(
															MainActivity.this,
															CountdownActivity.class);
													intent.putExtra("TAG",
															mCurrentStae);
													intent.putExtra("index",mCurrent);
													intent.putExtra("angle",angle);
													intent.putExtra("width",width);
													startActivity(intent);
													isCurrentPage = false;
													overridePendingTransition(
															R.anim.activity_open_enter,
															R.anim.activity_open_exit);
												} else {
													Toast.makeText(
															MainActivity.this,
															"亲，一个小盒只能对应一个注册码哦~~~",
															Toast.LENGTH_SHORT)
															.show();
													showConnectView(1);
												}
											} else if (!TextUtils.isEmpty(code_b)) {
												String address = SharePreferencesTools
														.GetBluetoothDeviceAddress(
																MainActivity.this,
																"Device",
																"BluetoothAddress");
												String md5 = SharePreferencesTools
														.MD5(address + "b");
												if (code_b.equals(md5)) {
													Write("MSS_CHOICE");
													intent = new Intent(
															MainActivity.this,CountdownActivity.class);
													intent.putExtra("TAG",
															mCurrentStae);
													intent.putExtra("index",
															mCurrent);
													intent.putExtra("angle",
															angle);
													intent.putExtra("width",
															width);
													startActivity(intent);
													isCurrentPage = false;
													overridePendingTransition(
															R.anim.activity_open_enter,
															R.anim.activity_open_exit);
												} else {

													Toast.makeText(
															MainActivity.this,
															"亲，一个小盒只能对应一个注册码哦~~~",
															Toast.LENGTH_SHORT)
															.show();
													showConnectView(1);
												}
											} else {
												Toast.makeText(
														MainActivity.this,
														"联系客服可以获取注册码哦~~~",
														Toast.LENGTH_SHORT)
														.show();
												showConnectView(1);
											}
										}
									} else {
										Toast.makeText(MainActivity.this,
												"请设置机载宽度", Toast.LENGTH_SHORT)
												.show();
									}
								}
							}
						} else {
							Toast.makeText(MainActivity.this,
									"主人再等等吧，易力小盒正在玩命的找GPS", Toast.LENGTH_SHORT)
									.show();
						}
					} else {
						Toast.makeText(MainActivity.this, "请连接模块",
								Toast.LENGTH_SHORT).show();
					}
					break;
				// Same flow as page 2, reading the angle and width inputs of the fixed-width
				// airborne page.
				case 3: // 机载定宽
					if (mCurrentStae == 1) {
						if (have_GPS) {
							int width = 0; // 机载宽度，单位为分米
							angle = -1;
							if (PoDu_et4 == null) {
								PoDu_et4 = (EditText) mAdapter.mCurrentFrg.getView()
										.findViewById(R.id.frg_jizai_ck_podu);

							}
							data = PoDu_et4.getText().toString();
							if (TextUtils.isEmpty(data)) {
								Toast.makeText(MainActivity.this,
										"请输入0-90范围的倾斜角", Toast.LENGTH_SHORT)
										.show();
							} else {
								angle = Integer.parseInt(PoDu_et4.getText()
										.toString());
								if (angle > 90 || angle < 0) {
									Toast.makeText(MainActivity.this,
											"请输入正确的倾斜角度",
											Toast.LENGTH_SHORT).show();
									angle = -1;
								} else {
									if (JiZaiDK_et == null) {
										JiZaiDK_et = (EditText) mAdapter.mCurrentFrg.getView()
												.findViewById(R.id.frg_jizai_ck_kuan);
									
									}
									Log.e("EditText","是否为空:"+(JiZaiDK_et==null));
									Log.e("EditText","内容为:"+JiZaiDK_et.getText().toString());
									if (!TextUtils.isEmpty(JiZaiDK_et.getText().toString())) {
										width = (int) (Double
												.parseDouble(JiZaiDK_et
														.getText().toString()) * 10);
										if (width > 99.9 || width == 0) {
											Toast.makeText(MainActivity.this,
													"宽度范围为1~9.9米",
													Toast.LENGTH_SHORT).show();
										} else {
											String code_a = SharePreferencesTools
													.GetCode(MainActivity.this,
															"yihe", "codea");
											String code_b = SharePreferencesTools
													.GetCode(MainActivity.this,
															"yihe", "codeb");
											if (!TextUtils.isEmpty(code_a)) {
												String address = SharePreferencesTools
														.GetBluetoothDeviceAddress(
																MainActivity.this,
																"Device",
																"BluetoothAddress");
												String md5 = SharePreferencesTools
														.MD5(address + "a");
												if (code_a.equals(md5)) {
													Write("MSS_CHOICE");
													intent = new Intent(
															MainActivity.this,
															CountdownActivity.class);
													intent.putExtra("TAG",
															mCurrentStae);
													intent.putExtra("index",
															mCurrent);
													intent.putExtra("angle",
															angle);
													intent.putExtra("width",
															width);
													startActivity(intent);
													isCurrentPage = false;
													overridePendingTransition(
															R.anim.activity_open_enter,
															R.anim.activity_open_exit);
												} else {
													Toast.makeText(
															MainActivity.this,
															"亲，一个小盒只能对应一个注册码哦~~~",
															Toast.LENGTH_SHORT)
															.show();
													showConnectView(1);
												}
											} else if (!TextUtils.isEmpty(code_b)) {
												String address = SharePreferencesTools
														.GetBluetoothDeviceAddress(
																MainActivity.this,
																"Device",
																"BluetoothAddress");
												String md5 = SharePreferencesTools
														.MD5(address + "b");
												if (code_b.equals(md5)) {
													Write("MSS_CHOICE");
													intent = new Intent(
															MainActivity.this,
															CountdownActivity.class);
													intent.putExtra("TAG",
															mCurrentStae);
													intent.putExtra("index",
															mCurrent);
													intent.putExtra("angle",
															angle);
													intent.putExtra("width",
															width);
													startActivity(intent);
													isCurrentPage = false;
													overridePendingTransition(
															R.anim.activity_open_enter,
															R.anim.activity_open_exit);
												} else {
													Toast.makeText(
															MainActivity.this,
															"亲，一个小盒只能对应一个注册码哦~~~",
															Toast.LENGTH_SHORT)
															.show();
													showConnectView(1);
												}
											} else {
												Toast.makeText(
														MainActivity.this,
														"联系客服可以获取注册码哦~~~",
														Toast.LENGTH_SHORT)
														.show();
												showConnectView(1);
											}
										}
									} else {
										Toast.makeText(MainActivity.this,
												"请设置机载宽度", Toast.LENGTH_SHORT)
												.show();
									}
								}
							}
						} else {
							Toast.makeText(MainActivity.this,
									"主人再等等吧，易力小盒正在玩命的找GPS", Toast.LENGTH_SHORT)
									.show();
						}
					} else {
						Toast.makeText(MainActivity.this, "请连接模块",
								Toast.LENGTH_SHORT).show();
					}
					break;
				// Pages 4 to 6 accept only codeb, checked against the saved address followed by
				// "b". The countdown gets only TAG and index, with no angle or width.
				case 4: // 定点面积
					if (mCurrentStae == 1) {
						if (have_GPS) {
							String code = SharePreferencesTools.GetCode(
									MainActivity.this, "yihe", "codeb"); // 暂时规定使用2代注册码
							if (!TextUtils.isEmpty(code)) {
								String address = SharePreferencesTools
										.GetBluetoothDeviceAddress(
												MainActivity.this, "Device",
												"BluetoothAddress");
								String md5 = SharePreferencesTools.MD5(address
										+ "b");
								if (code.equals(md5)) {
									Write("MSS_CHOICE");
									intent = new Intent(MainActivity.this,
											CountdownActivity.class);
									intent.putExtra("TAG", mCurrentStae);
									intent.putExtra("index", mCurrent);
									startActivity(intent);
									isCurrentPage = false;
									overridePendingTransition(
											R.anim.activity_open_enter,
											R.anim.activity_open_exit);
								} else {
									Toast.makeText(MainActivity.this,
											"亲，一个小盒只能对应一个注册码哦~~~",
											Toast.LENGTH_SHORT).show();
									showConnectView(1);
								}
							} else {
								Toast.makeText(MainActivity.this,
										"联系客服可以获取注册码哦~~~", Toast.LENGTH_SHORT)
										.show();
								showConnectView(2);
							}
						} else {
							Toast.makeText(MainActivity.this,
									"主人再等等吧，易力小盒正在玩命的找GPS", Toast.LENGTH_SHORT)
									.show();
						}
					} else {
						Toast.makeText(MainActivity.this, "请连接模块",
								Toast.LENGTH_SHORT).show();
					}
					break;
				case 5: // 坡地面积
					if (mCurrentStae == 1) {
						if (have_GPS) {
							String code = SharePreferencesTools.GetCode(
									MainActivity.this, "yihe", "codeb"); // 暂时规定使用2代注册码
							if (!TextUtils.isEmpty(code)) {
								String address = SharePreferencesTools
										.GetBluetoothDeviceAddress(
												MainActivity.this, "Device",
												"BluetoothAddress");
								String md5 = SharePreferencesTools.MD5(address
										+ "b");
								if (code.equals(md5)) {
									Write("MSS_CHOICE");
									intent = new Intent(MainActivity.this,
											CountdownActivity.class);
									intent.putExtra("TAG", mCurrentStae);
									intent.putExtra("index", mCurrent);
									startActivity(intent);
									isCurrentPage = false;
									overridePendingTransition(
											R.anim.activity_open_enter,
											R.anim.activity_open_exit);
								} else {
									Toast.makeText(MainActivity.this,
											"亲，一个小盒只能对应一个注册码哦~~~",
											Toast.LENGTH_SHORT).show();
									showConnectView(1);
								}
							} else {
								Toast.makeText(MainActivity.this,
										"联系客服可以获取注册码哦~~~", Toast.LENGTH_SHORT)
										.show();
								showConnectView(2);
							}
						} else {
							Toast.makeText(MainActivity.this,
									"主人再等等吧，易力小盒正在玩命的找GPS", Toast.LENGTH_SHORT)
									.show();
						}
					} else {
						Toast.makeText(MainActivity.this, "请连接模块",
								Toast.LENGTH_SHORT).show();
					}
					break;
				case 6: // 山地面积
					if (mCurrentStae == 1) {
						if (have_GPS) {
							String code = SharePreferencesTools.GetCode(
									MainActivity.this, "yihe", "codeb"); // 暂时规定使用2代注册码
							if (!TextUtils.isEmpty(code)) {
								String address = SharePreferencesTools
										.GetBluetoothDeviceAddress(
												MainActivity.this, "Device",
												"BluetoothAddress");
								String md5 = SharePreferencesTools.MD5(address
										+ "b");
								if (code.equals(md5)) {
									Write("MSS_CHOICE");
									intent = new Intent(MainActivity.this,
											CountdownActivity.class);
									intent.putExtra("TAG", mCurrentStae);
									intent.putExtra("index", mCurrent);
									startActivity(intent);
									isCurrentPage = false;
									overridePendingTransition(
											R.anim.activity_open_enter,
											R.anim.activity_open_exit);
								} else {
									Toast.makeText(MainActivity.this,
											"亲，一个小盒只能对应一个注册码哦~~~",
											Toast.LENGTH_SHORT).show();
									showConnectView(2);
								}
							} else {
								Toast.makeText(MainActivity.this,
										"联系客服可以获取注册码哦~~~", Toast.LENGTH_SHORT)
										.show();
								showConnectView(1);
							}
						} else {
							Toast.makeText(MainActivity.this,
									"主人再等等吧，易力小盒正在玩命的找GPS", Toast.LENGTH_SHORT)
									.show();
						}
					} else {
						Toast.makeText(MainActivity.this, "请连接模块",
								Toast.LENGTH_SHORT).show();
					}
					break;
				default:
					break;
				}
			} else {
				// The trial has expired and the preference has not been set by a connection, so no
				// measurement starts.
				Toast.makeText(MainActivity.this, "试用期已过，请购买模块，感谢您的支持",
						Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.activity_main_toggle:
			slidingMenu.toggle();
			break;
		case R.id.activity_main_arraw_left:
			// The arrows stay within pages 0 to 6. The page change itself goes through
			// onPageSelected, which updates mCurrent and the arrow visibility.
			if (mCurrent != 0)
				viewPager.setCurrentItem(mCurrent - 1);
			break;
		case R.id.activity_main_arraw_right:
			if (mCurrent != mCtv.length - 1)
				viewPager.setCurrentItem(mCurrent + 1);
			break;
		case R.id.activity_main_open_layout:
			// Before any frame arrives (-1) the user is offered a connection. When the module
			// reports the FLAG_DISCONNECT value, OPENGPS is written and time_flag is re-armed, so
			// the next active frame starts the idle countdown.
			if (GPS_flag == -1) {
				showDialogs(1);
			} else if (GPS_flag == FLAG_DISCONNECT) { // 模块GPS未开启
				Write("OPENGPS");
				Toast.makeText(MainActivity.this, "正在开启GPS中", Toast.LENGTH_SHORT)
						.show();
				time_flag = true;
			}
			break;
		case R.id.activity_main_set: // 设置框
			showSettingView();
			break;
		case R.id.activity_sliding_history:
			intent = new Intent(this, HistoryListActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.activity_open_enter,
					R.anim.activity_open_exit);
			break;
		case R.id.activity_sliding_shop:
			intent = new Intent(this, WebviewActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.activity_open_enter,
					R.anim.activity_open_exit);
			break;
		case R.id.activity_sliding_help:
			intent = new Intent(this, HelpActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.activity_open_enter,
					R.anim.activity_open_exit);
			break;
		case R.id.activity_sliding_update:
			Toast.makeText(this, "检查更新中...", Toast.LENGTH_SHORT).show();
			// The check runs inside UpdateManager; only the toast is shown from here.
			new UpdateManager(this).getVersion();
			break;
		case R.id.activity_sliding_about:
			intent = new Intent(this, AboutActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.activity_open_enter,
					R.anim.activity_open_exit);
			break;
		case R.id.activity_sliding_offline:
			intent = new Intent(this, OfflineMapActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.activity_open_enter,
					R.anim.activity_open_exit);
			break;
		default:
			break;
		}
	}

	// gps不好或未连接设备时显示提示
	private void showDialogs(final int flag) { // flag=0(手机GPS测量时)，flag=1(未连接设备时)
		mPopupWindow.showAtLocation(contentView, Gravity.CENTER, 0, 0);
		final WindowManager.LayoutParams lp = this.getWindow().getAttributes();
		lp.alpha = 0.5f;
		this.getWindow().setAttributes(lp);
		mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				WindowManager.LayoutParams lp = MainActivity.this.getWindow().getAttributes();
				lp.alpha = 1f;
				MainActivity.this.getWindow().setAttributes(lp);
			}
		});
		if (flag == 0) {
			// Phone level 4 (accuracy below 5 m) gets a general advice message; any weaker level
			// shows the current accuracy value.
			if (GPS_singal_phone == 4) {
				window_title.setText("GPS状态提示");
				window_message.setText("使用手机GPS测量可能导致精度不高，建议连接易力小盒");
			} else {
				window_title.setText("GPS信号弱");
				window_message.setText("手机当前精度为" + accuracy + "，测量结果误差大");
			}
			connect_btn.setText("连接设备");
			continue_btn.setText("继续测量");
		} else if (flag == 1) {
			window_title.setText("连接请求");
			window_message.setText("软件没有连接设备，请选择设备进行连接");
			connect_btn.setText("连接上次设备");
			continue_btn.setText("连接新设备");
		}
		connect_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The MAC entry popup is created first, so et points at its field before the
				// scanner's result arrives in onActivityResult.
				if (flag == 0) {
					showConnectView(0);
					intent = new Intent(MainActivity.this,CaptureActivity.class);
					startActivityForResult(intent, REQUEST_CODE_SCAN);
					mPopupWindow.dismiss();
				} else if (flag == 1) {
					// The address comes from the preference written when a MAC is entered in
					// showConnectView(0); if none was ever saved, the user is told so and nothing
					// connects.
					lastDeviceAddress = SharePreferencesTools
							.GetBluetoothDeviceAddress(MainActivity.this,
									"Device", "BluetoothAddress");
					if (TextUtils.isEmpty(lastDeviceAddress)) {
						Toast.makeText(MainActivity.this, "亲，您还未连接过设备哦",
								Toast.LENGTH_SHORT).show();
					} else {
						connectDevice(lastDeviceAddress);
					}
					mPopupWindow.dismiss();
				}
			}
		});
		continue_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Continue with flag 0 starts the plain-area screen on phone GPS, passing the
				// disconnected state. With flag 1 it opens manual MAC entry instead.
				if (flag == 0) {
					intent = new Intent(MainActivity.this, PumianActivity.class);
					intent.putExtra("TAG", mCurrentStae);
					intent.putExtra("index", mCurrent);
					startActivity(intent);
					isCurrentPage = false;
					overridePendingTransition(R.anim.activity_open_enter,
							R.anim.activity_open_exit);
					mPopupWindow.dismiss();
				} else if (flag == 1) {
					showConnectView(0);
					mPopupWindow.dismiss();
				}
			}
		});
	}

	@SuppressLint("ShowToast") // 连接设备的弹窗展示（传入0直接连接盒子，1（或者2）注册码+二维码）
	protected void showConnectView(final int flag) {
		view = LayoutInflater.from(this).inflate(R.layout.activity_main_select_connect_view, null);
		et = (EditText) view.findViewById(R.id.connect_view_et);
		window = new PopupWindow(view, 800,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		window.showAtLocation(view, Gravity.CENTER, 0, 0);

		ImageView img = (ImageView) view.findViewById(R.id.connect_view_img);
		Button btn = (Button) view.findViewById(R.id.connect_view_sure);
		if (flag == 1 || flag == 2) {
			((TextView) view.findViewById(R.id.connect_view_title))
					.setText("请输入注册码");
			((TextView) view.findViewById(R.id.connect_view_tv))
					.setText("注册码");
		}

		// 扫描二维码事件
		img.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				intent = new Intent(MainActivity.this, CaptureActivity.class);
				startActivityForResult(intent, REQUEST_CODE_SCAN);
			}
		});

		// 确定事件（1、判定是否正确 2、判定是否当前设备 3、判定应该与模块连接还是注册）
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String str = et.getText().toString();
				if (flag == 0) {
					if (TextUtils.isEmpty(str)) {
						Toast.makeText(MainActivity.this, "请输入连接码",
								Toast.LENGTH_SHORT).show();
					} else {
						// Requires exactly six uppercase hex pairs joined by colons, such as
						// "00:1A:2B:3C:4D:5E". matches() tests the whole string, so lowercase
						// letters or extra spaces are rejected.
						String regex = "[0-9A-F]{2}:[0-9A-F]{2}:[0-9A-F]{2}:[0-9A-F]{2}:[0-9A-F]{2}:[0-9A-F]{2}";
						Pattern pattern = Pattern.compile(regex);
						Matcher matcher = pattern.matcher(str);
						if (!matcher.matches()) {
							Toast.makeText(MainActivity.this, "请输入正确的mac地址",
									Toast.LENGTH_SHORT).show();
						} else {
							// The address is saved before connecting, so "connect last device" and
							// the registration checks use it even if this connection fails.
							SharePreferencesTools
									.SaveBluetoothDeviceAddress(
											MainActivity.this, "Device",
											"BluetoothAddress", str);
							connectDevice(str);
							window.dismiss();
						}
					}
				} else if (flag == 1) {
					if (TextUtils.isEmpty(str)) {
						Toast.makeText(MainActivity.this, "请输入注册码",
								Toast.LENGTH_SHORT).show();
					} else {
						// Both code variants derive from the saved address. A match is stored
						// under its own key, so later starts pass the check in onClick without
						// this popup.
						String address = SharePreferencesTools
								.GetBluetoothDeviceAddress(MainActivity.this,
										"Device", "BluetoothAddress");
						String md5_a = SharePreferencesTools.MD5(address + "a");
						String md5_b = SharePreferencesTools.MD5(address + "b");
						if (md5_a.equals(str)) {
							SharePreferencesTools.SaveCode(MainActivity.this,
									"yihe", "codea", md5_a);
							Write("MSS_CHOICE");
							intent = new Intent(MainActivity.this,
									CountdownActivity.class);
							intent.putExtra("TAG", mCurrentStae);
							intent.putExtra("index", mCurrent);
							startActivity(intent);
							isCurrentPage = false;
							overridePendingTransition(
									R.anim.activity_open_enter,
									R.anim.activity_open_exit);
							window.dismiss();
						} else if (md5_b.equals(str)) {
							SharePreferencesTools.SaveCode(MainActivity.this,
									"yihe", "codeb", md5_b);
							Write("MSS_CHOICE");
							intent = new Intent(MainActivity.this,
									CountdownActivity.class);
							intent.putExtra("TAG", mCurrentStae);
							intent.putExtra("index", mCurrent);
							startActivity(intent);
							isCurrentPage = false;
							overridePendingTransition(
									R.anim.activity_open_enter,
									R.anim.activity_open_exit);
							window.dismiss();
						} else {
							Toast.makeText(MainActivity.this, "注册码输入有误~~~",
									Toast.LENGTH_SHORT).show();
						}
					}
				} else if (flag == 2) {
					if (TextUtils.isEmpty(str)) {
						Toast.makeText(MainActivity.this, "请输入注册码",
								Toast.LENGTH_SHORT).show();
					} else {
						String address = SharePreferencesTools
								.GetBluetoothDeviceAddress(MainActivity.this,
										"Device", "BluetoothAddress");
						// Flag 2 accepts only the "b" variant, matching the rule of pages 4 to 6.
						String md5 = SharePreferencesTools.MD5(address + "b"); // 仅第二代注册码
						if (md5.equals(str)) {
							SharePreferencesTools.SaveCode(MainActivity.this,
									"yihe", "codeb", md5);
							Write("MSS_CHOICE");
							intent = new Intent(MainActivity.this,
									CountdownActivity.class);
							intent.putExtra("TAG", mCurrentStae);
							intent.putExtra("index", mCurrent);
							startActivity(intent);
							isCurrentPage = false;
							overridePendingTransition(
									R.anim.activity_open_enter,
									R.anim.activity_open_exit);
							window.dismiss();
						} else {
							Toast.makeText(MainActivity.this, "注册码输入有误~~~",
									Toast.LENGTH_SHORT).show();
						}
					}
				}
			}
		});

		view.findViewById(R.id.connect_view_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				window.dismiss();
			}
		});

		view.setFocusable(true);
		view.setFocusableInTouchMode(true);
		// The back key closes the popup; returning false lets the key event continue to other
		// handlers.
		view.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK && window != null) {
					window.dismiss();
				}
				return false;
			}
		});

		// Dims the activity window behind the popup; the dismiss listener below restores full
		// opacity.
		final WindowManager.LayoutParams lp = getWindow().getAttributes();

		lp.alpha = 0.5f;
		getWindow().setAttributes(lp);
		window.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				WindowManager.LayoutParams lp = getWindow().getAttributes();
				lp.alpha = 1f;
				getWindow().setAttributes(lp);
			}
		});
	}

	/**
	 * 扫描二维码回调，把扫描结果填入输入框
	 */
	@SuppressLint("ShowToast")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only successful scanner results are used. The decoded text goes into the latest connect
		// popup's input, where the user still has to confirm it.
		if (requestCode == REQUEST_CODE_SCAN && resultCode == RESULT_OK) {
			if (data != null) {
				String content = data.getStringExtra(DECODED_CONTENT_KEY);
				if (content == null) {
					Toast.makeText(MainActivity.this, "", Toast.LENGTH_SHORT).show();
				} else {
					et.setText(content);
				}
			}
		}
	}

	@SuppressLint("InflateParams")
	// 设置窗口
	private void showSettingView() {
		View view = LayoutInflater.from(this).inflate(
				R.layout.activity_main_set_view, null);
		final EditText pfm = (EditText) view.findViewById(R.id.set_view_pfm);
		final EditText yuan = (EditText) view.findViewById(R.id.set_view_yuan);
		position = SharePreferencesTools.GetUserDataPosition(this, "Data",
				"position");
		final TextView mianji = (TextView) view
				.findViewById(R.id.set_view_mianji);
		final TextView jiaqian = (TextView) view
				.findViewById(R.id.set_view_jiaqian);
		if (position == 0) {
			mianji.setText(" 亩 :");
			jiaqian.setText("元/亩");
		} else if (position == 1) {
			mianji.setText("公顷:");
			jiaqian.setText("元/公顷");
		} else if (position == 2) {
			mianji.setText("英亩:");
			jiaqian.setText("元/英亩");
		}
		Spinner spinner = (Spinner) view.findViewById(R.id.set_view_spinner);
		spinner.setSelection(position);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int positions, long id) {
				// Changing the unit is saved at once and reloads both inputs from that unit's
				// stored values, so unsaved edits for the previous unit are lost.
				position = positions;
				SharePreferencesTools.SaveUserDataPosition(MainActivity.this,
						"Data", "position", positions);
				float data_pfm = SharePreferencesTools.GetUserData(
						MainActivity.this, "Data", "pfm" + positions);
				float data_yuan = SharePreferencesTools.GetUserData(
						MainActivity.this, "Data", "yuan" + positions);
				pfm.setText(data_pfm + "");
				yuan.setText(data_yuan + "");
				if (positions == 0) {
					mianji.setText(" 亩 :");
					jiaqian.setText("元/亩");
				} else if (positions == 1) {
					mianji.setText("公顷:");
					jiaqian.setText("元/公顷");
				} else if (positions == 2) {
					mianji.setText("英亩:");
					jiaqian.setText("元/英亩");
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		float data_pfm = SharePreferencesTools.GetUserData(this, "Data", "pfm"
				+ position);
		float data_yuan = SharePreferencesTools.GetUserData(this, "Data",
				"yuan" + position);
		pfm.setText(data_pfm + "");
		yuan.setText(data_yuan + "");

		window = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		window.showAtLocation(view, Gravity.CENTER, 0, 0);

		view.findViewById(R.id.set_view_cancel).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						window.dismiss();
					}
				});

		view.findViewById(R.id.set_view_sure).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Both inputs are required; they are saved under the keys of the unit
						// currently selected.
						if (!TextUtils.isEmpty(pfm.getText().toString())
								&& !TextUtils
										.isEmpty(yuan.getText().toString())) {
							float _pfm = Float.parseFloat(pfm.getText()
									.toString());
							float _yuan = Float.parseFloat(yuan.getText()
									.toString());
							SharePreferencesTools.SaveUserData(
									MainActivity.this, "Data", "pfm"
											+ position, _pfm, "yuan" + position,
									_yuan);
							Toast.makeText(MainActivity.this, "设置成功",
									Toast.LENGTH_SHORT).show();
							window.dismiss();
						} else {
							Toast.makeText(MainActivity.this, "请输入设置数据",
									Toast.LENGTH_SHORT).show();
						}
					}
				});

		view.setFocusable(true);
		view.setFocusableInTouchMode(true);
		view.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK && window != null) {
					window.dismiss();
				}
				return false;
			}
		});

		final WindowManager.LayoutParams lp = getWindow().getAttributes();

		lp.alpha = 0.5f;
		getWindow().setAttributes(lp);
		window.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				WindowManager.LayoutParams lp = getWindow().getAttributes();
				lp.alpha = 1f;
				getWindow().setAttributes(lp);
			}
		});
	}

	// The order here must match title_str and mCtv_id, because the adapter's page index is the tab
	// index.
	private void initData() {
		fragment_list = new ArrayList<Fragment>();
		fragment_list.add(new PuMianFrg());
		fragment_list.add(new ChangKuanFrg());
		fragment_list.add(new JiZaiPMFrg());
		fragment_list.add(new JiZaiCKFrg());
		fragment_list.add(new DingDianFrg());
		fragment_list.add(new PoDiFrg());
		fragment_list.add(new ShanDiFrg());
	}

	private void set_screenbar() {
		// 获取屏幕宽高
		Display display = getWindow().getWindowManager().getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);
		// Example: 1080 px gives 270, and the indicator bar scroll_lin is set to that same width.
		mScreen = outMetrics.widthPixels / 4;

		// 设置滑动条宽度
		ViewGroup.LayoutParams layoutParams = scroll_lin.getLayoutParams();
		layoutParams.width = mScreen;
		scroll_lin.setLayoutParams(layoutParams);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPx) {
	}

	@Override
	public void onPageSelected(int position) {
		// Toggling the new tab and then the old one swaps the checked state. The selected tab
		// grows to 24 and the old one returns to 18.
		mCtv[position].toggle();
		mCtv[mCurrent].toggle();
		mCtv[position].setTextSize(24);
		mCtv[mCurrent].setTextSize(18);
		mCurrent = position;
		PoDu_et1 = PoDu_et2 = PoDu_et3 = PoDu_et4 = JiZaiPM_et = JiZaiDK_et = null; // 翻页后页面可能重建，输入框重新获取
		title_tv.setText(title_str[mCurrent]);
		// The arrows hide at the ends: no left arrow on page 0 and no right arrow on the last
		// page.
		if (position == 0) {
			arraw_left.setVisibility(View.GONE);
			arraw_rigt.setVisibility(View.VISIBLE);
		} else if (position == mCtv.length - 1) {
			arraw_left.setVisibility(View.VISIBLE);
			arraw_rigt.setVisibility(View.GONE);
		} else {
			arraw_left.setVisibility(View.VISIBLE);
			arraw_rigt.setVisibility(View.VISIBLE);
		}
		// After 250 ms, message 6 makes the handler call SmoothScrollTo on the main thread, using
		// the mCurrent value at that moment.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(250);
					Message message = MainActivity.this.handler.obtainMessage();
					message.what = 6;
					MainActivity.this.handler.sendMessage(message);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	// Keeps the selected tab in view. Example: with 270 px tabs, page 4 scrolls to 270 * 2 = 540,
	// which makes it the third of the four visible tabs; pages 0 and 1 keep the strip at the
	// start.
	private void SmoothScrollTo(int position) {
		if (position > 1) {
			offset_x = mScreen * (position - 2);
			mScrollView.smoothScrollTo(offset_x, 0);
		} else if (position <= 1) {
			mScrollView.smoothScrollTo(0, 0);
		}
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
	}

	@Override
	public void onBackPressed() {
		// The first back press closes the menu if it is open. Otherwise two presses within 2000 ms
		// are needed; the second releases the location client and kills the process.
		if (slidingMenu.isMenuShowing()) {
			slidingMenu.toggle();
		} else {
			if ((System.currentTimeMillis() - mExitTime) > 2000) {
				Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
				mExitTime = System.currentTimeMillis();
			} else {
				if (null != mLocationClient) {
					mLocationClient.onDestroy();
					Log.i(TAG, "mLocationClient.onDestroy()");
				}
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		}
	}


	// 通过地址连接蓝牙
	private void connectDevice(String address) {
		// Without BLE support nothing connects. If Bluetooth is off, the system enable screen is
		// opened and no connection is attempted, so the user must choose the device again
		// afterwards.
		if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			Toast.makeText(this, "您的手机不支持低功耗蓝牙", Toast.LENGTH_SHORT).show();
		} else {
			if (!mBluetoothLeService.mBluetoothAdapter.isEnabled()) {
				tv_lianjie.setText("点击连接易盒");
				Intent intent = new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE");
				startActivity(intent);
			} else {
				Connect(address);
				tv_lianjie.setText("正在连接易盒...");
				img_gps.setImageBitmap(null);
				tv_gps.setText("GPS");
			}
		}
	}

	// 把前len个byte转成以逗号分隔的16进制String
	public static String bytesToHexString(byte[] bytes, int len) {
		// Example: bytes 0x05 and 0xAF with len 2 give "05,AF,". Masking with 0xFF stops negative
		// bytes from sign-extending, since 0xAF as a signed byte would otherwise print as
		// "ffffffaf". The trailing comma matches the frame format that getCompleteData expects.
		String result = "";
		for (int i = 0; i < len; i++) {
			String hexString = Integer.toHexString(bytes[i] & 0xFF); // 如果不加`0xff`会出错。
			if (hexString.length() == 1) {
				hexString = '0' + hexString;
			}
			result += hexString.toUpperCase() + ",";
		}
		return result;
	}

	@SuppressLint("DefaultLocale")
	public String unicodeToString(String hex) {
		// Reads six-character groups, taking characters 2 and 3 as the high byte and 4 and 5 as
		// the low byte. Example: "0x4E2D" gives 0x4E00 + 0x2D = code point 0x4E2D. Any trailing
		// characters beyond a multiple of six are ignored.
		int t = hex.length() / 6;
		StringBuilder str = new StringBuilder();
		for (int i = 0; i < t; i++) {
			String s = hex.substring(i * 6, (i + 1) * 6);
			String s1 = s.substring(2, 4) + "00";
			String s2 = s.substring(4);
			int n = Integer.valueOf(s1, 16) + Integer.valueOf(s2, 16);
			char[] chars = Character.toChars(n);
			str.append(new String(chars));
		}
		return str.toString();
	}

	public static long hexToint(String hex) {
		// A leading 0x or 0X is stripped, then the rest is parsed as base 16. Example: "9C40"
		// gives 40000. Non-hex input throws NumberFormatException.
		return Long.parseLong(hex.replaceAll("^0[x|X]", ""), 16);
	}

	// 当蓝牙有数据变化的时候执行
	public interface DataChangeListener {
		public void DataHaveChange();

		public void BluetoothDisconnect();

		public int connectSucc(); // 连接成功后
	}

	// Static and single: each setMyChangeListener call replaces the previous listener for every
	// instance of this activity.
	private static DataChangeListener myChangeListener;

	public void setMyChangeListener(DataChangeListener myChangeListener) {
		Log.e("setMyChangeListener", "进入了setMyChangeListener()");
		MainActivity.myChangeListener = myChangeListener;
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onRestart() {
		// In state 2 the phone GPS listener removed by onStop is registered again. In state 1 the
		// module signal icon is redrawn from GPS_signal and the idle countdown restarts. Both
		// paths run before isCurrentPage is set, so parsing resumes only afterwards.
		if(mCurrentStae == 2){
			Log.i("onRestart","getGps");
			getGps();
		}else if(mCurrentStae == 1){
			Log.i("PumianActivityMainActivity",	"蓝牙连接状态");
			Log.i("PumianActivityMainActivity",	"显示上一界面信号:"+GPS_signal);
			if (GPS_signal != 0) {
				showSignal(GPS_signal);
			}
			if(!isStartTime){
				startTime();
			}
		}
		isCurrentPage = true;
		super.onRestart();
	}
	
	@Override
	protected void onStop() {
		// stopTime resets the idle count to zero, so time spent on other screens does not count
		// toward turning the module GPS off. The phone listener is removed only when no module was
		// ever connected.
		isCurrentPage = false;
		stopTime();
		if(mCurrentStae == 2 && listener != null){ // 取消手机GPS侦听
			lm.removeGpsStatusListener(listener);
			listener = null;
		}
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		Log.i(TAG, "onDestroy");
		// Releases the location client; the back-press exit path does the same before killing the
		// process.
		if (null != mLocationClient) {
			mLocationClient.onDestroy();
			Log.i(TAG, "mLocationClient.onDestroy()");
		}
		super.onDestroy();
	}

	// 模块关闭GPS计时，10分钟
	private Timer timer = null;
	private TimerTask task = null;
	int time = 0; // 计时
	private boolean isStartTime = false;

	private void startTime() {
		Log.i("startTime", "开始计时");
		if (timer == null) {
			timer = new Timer();
		}
		if (task == null) {
			task = new TimerTask() {
				@Override
				public void run() {
					// Timing: the first tick comes 1 s after scheduling; ticks 1 to 601 raise time
					// from 0 to 601, and tick 602 (about 602 s after start) posts FLAG_CLOSEGPS.
					// The post repeats each second until the handler calls stopTime.
					if (time <= 10 * 60) { // 小于等于10分钟则自加直到10分钟关闭
						time++;
					} else {
						Message message = handler.obtainMessage();
						message.what = FLAG_CLOSEGPS;
						handler.sendMessage(message);
					}
				}
			};
		}
		// A TimerTask can be scheduled only once. stopTime nulls both objects so the next start
		// builds fresh ones, and callers check isStartTime to avoid a second schedule.
		if (timer != null && task != null) {
			timer.schedule(task, 1000, 1000); // 一秒后开始，一秒执行一次
			isStartTime = true;
		}
	}

	private void stopTime() {
		Log.i("stopTime", "停止计时");
		// A cancelled Timer cannot be reused, so it is dropped; time and isStartTime are reset so
		// the next start counts from zero.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		if (task != null) {
			task.cancel();
			task = null;
		}
		time = 0;
		isStartTime = false;
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() { // 在创建该对象（new）的线程中执行
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case FLAG_CLOSEGPS: // 10分钟关闭模块GPS
				// Turns the module GPS off and blocks module measurements until a new frame shows
				// a fix; stopping the timer ends the repeated posts.
				Write("CLOSEGPS");
				have_GPS = false;
				Toast.makeText(getApplicationContext(), "10分钟无测量操作，关闭模块gps",
						Toast.LENGTH_SHORT).show();
				stopTime();
				break;
			case 6: // 滑动条滑动
				SmoothScrollTo(mCurrent);
				break;
			}
		}
	};

	// 定位相关
	LocationManager lm;
	Location location;
	// 手机定位控件
	private AMapLocationClient mLocationClient;
	private AMapLocationClientOption mLocationOption;
	boolean isFirstLoc = true; // 是否首次定位
	long mExitTime = 0;
	private myGpsListener listener; // 手机卫星状态监听

	// 初始化高德定位
	private void initLocClient() {
		// High-accuracy phone location. The listener only logs; ConSucc stops the client on the
		// first module connection, and onDestroy or the back-press exit releases it.
		mLocationClient = new AMapLocationClient(this);
		AMapLocationClientOption mLocationOption = new AMapLocationClientOption();
		mLocationClient.setLocationListener(mLocationListener);
		mLocationOption
				.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
		mLocationClient.setLocationOption(mLocationOption);
		mLocationClient.startLocation();
	}

	// 手机定位
	AMapLocationListener mLocationListener = new AMapLocationListener() {
		@Override
		public void onLocationChanged(AMapLocation amapLocation) {
			Log.i(TAG, "onLocationChanged");
		}
	};
	int i = 0;

	// Only warns when the phone's GPS provider is off; nothing else depends on the result.
	private void isOpen() {
		// 通过GPS卫星定位，定位级别可以精确到街(通过24颗卫星定位，在室外和空旷的地方定位准确、速度快)
		LocationManager locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
		boolean gps = locationManager
				.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER);
		if(!gps){
			Toast.makeText(this, "未开启GPS", Toast.LENGTH_SHORT).show();
		}
	}

	private float accuracy; // 手机精度
	// Phone scale: 4 is the best and 1 the worst, 0 means no reading. This is the reverse of the
	// module scale used by getSignal, where 1 is the best.
	int GPS_singal_phone = 0; // 手机信号等级 0表示未获取信号

	// Reuses the existing listener if one is set. onStop removes and nulls it when no module was
	// ever connected, and onRestart calls this again.
	private void getGps() {
		Log.i("GpsStatus", "开启定位监听");
		if (listener == null) {
			listener = new myGpsListener();
		}
		lm.addGpsStatusListener(listener);
	}

	class myGpsListener implements GpsStatus.Listener {
		@Override
		public void onGpsStatusChanged(int event) {
			if (event == GpsStatus.GPS_EVENT_FIRST_FIX) {
				Log.i("GpsStatus", "第一次定位");
			} else if (event == GpsStatus.GPS_EVENT_SATELLITE_STATUS) {
				GpsStatus gpsStatus = lm.getGpsStatus(null); // 取当前状态
				int maxSatellites = gpsStatus.getMaxSatellites(); // 获取最大的卫星数(默认值)
				Iterator<GpsSatellite> iters = gpsStatus.getSatellites()
						.iterator();
				int count = 0; // 卫星数
				while (iters.hasNext() && count < maxSatellites) {
					GpsSatellite s = iters.next();
					if (s.usedInFix())
						count++;
				}

				LocationProvider provider_gps = lm
						.getProvider(LocationManager.GPS_PROVIDER);
				LocationProvider provider_network = lm
						.getProvider(LocationManager.NETWORK_PROVIDER);
				// Accuracy comes from the last known GPS fix, falling back to the network
				// provider's last fix; with neither, the text shows GPS is still starting.
				location = lm.getLastKnownLocation(provider_gps.getName());
				
				if (location != null) {
					accuracy = location.getAccuracy();
					showGPS(accuracy);
				} else { // 若GPS为空采用NETWORK_PROVIDER
					Log.i("GpsStatus是否为空", (lm == null) + "");
					if (provider_network != null) {
						location = lm.getLastKnownLocation(provider_network.getName());
					}
					if (location != null) {
						accuracy = location.getAccuracy();
						showGPS(accuracy);
					} else {
						tv_gps.setText("正在开启GPS...");
					}
				}
			} else if (event == GpsStatus.GPS_EVENT_STARTED) {
				Log.i("GpsStatus", "定位启动");
				tv_gps.setText("正在搜索GPS...");
			} else if (event == GpsStatus.GPS_EVENT_STOPPED) {
				Log.i("GpsStatus", "定位结束");
				tv_gps.setText("GPS已关闭");
				img_gps.setImageBitmap(null);
				// A stopped GPS resets the phone level, so showDialogs treats the signal as weak.
				GPS_singal_phone = 0;
			}
		}
	}

	private void showGPS(float accuracy) {
		tv_gps.setText("GPS"); // 改变GPS查找状态为GPS
		// Thresholds in metres. Example: 7.5 m falls in the 5 to 10 band, giving three bars and
		// level 3; 20 m or worse gives one bar.
		if (accuracy < 5) { // 精度值越小信号越好
			img_gps.setImageResource(R.drawable.signal_four);
			GPS_singal_phone = 4;
		} else if (accuracy >= 5 && accuracy < 10) {
			img_gps.setImageResource(R.drawable.signal_three);
			GPS_singal_phone = 3;
		} else if (accuracy >= 10 && accuracy < 20) {
			img_gps.setImageResource(R.drawable.signal_two);
			GPS_singal_phone = 2;
		} else {
			img_gps.setImageResource(R.drawable.signal_one);
			GPS_singal_phone = 1;
		}
	}

	// Returns true once a connection has set the preference. Otherwise the trial is judged from
	// the timestamp stored in time.txt, in yyyy-MM-dd HH:mm:ss format.
	private boolean canUse() {
		boolean return_value = false;
		final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		if (SharePreferencesTools.GetUserIsCanUse(this, "yihe", "IsCanUse")) {
			return_value = true;
		} else {
			File fileDir = new File(TEXT_CHCHE_PATH);
			// First run: the folder and the file are created with the current time, and the app is
			// usable.
			if (!fileDir.exists()) { // 文件第一次进入不存在
				fileDir.mkdirs(); // 创建文件夹

				File file = new File(TEXT_CHCHE_PATH, "time.txt");
				Date date = new Date();
				final String myStartTime = sdf.format(date);
				try {
					file.createNewFile();
					FileOutputStream fos = new FileOutputStream(file);
					fos.write(myStartTime.getBytes());
				} catch (IOException e) {
					e.printStackTrace();
				}
				return_value = true;
			} else {
				Date date2 = new Date();
				final String myCurrentTime = sdf.format(date2);
				File file = new File(TEXT_CHCHE_PATH, "time.txt");
				if (!file.exists()) {
					try {
						file.createNewFile();
						FileOutputStream fos = new FileOutputStream(file);
						fos.write(myCurrentTime.getBytes());
					} catch (IOException e) {
						e.printStackTrace();
					}
				} else {
					FileInputStream fis;
					try {
						fis = new FileInputStream(file);
						InputStreamReader isr = new InputStreamReader(fis);
						BufferedReader br = new BufferedReader(isr);
						String mimeTypeLine = "";
						String myStartTime = "";
						while ((mimeTypeLine = br.readLine()) != null) {
							myStartTime += mimeTypeLine;
						}
						// Whole days are counted by integer division. Example: 180 days and 23
						// hours counts as 180 and is still allowed; 181 days is refused. A read or
						// parse exception leaves the result false.
						Date StartTime = sdf.parse(myStartTime);
						Date CurrentTime = sdf.parse(myCurrentTime);
						long time = CurrentTime.getTime() - StartTime.getTime();
						long days = time / (24 * 60 * 60 * 1000);
						if (days > 180) {
							return_value = false;
						} else {
							return_value = true;
						}
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} catch (ParseException e) {
						e.printStackTrace();
					}

				}
			}
		}
		return return_value;
	}



}
