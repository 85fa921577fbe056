/*
 * Runs a live area-measurement session that is fed text chunks through MainActivity's change
 * listener. getCompleteData reassembles the chunks into comma-separated frames, and getData
 * decodes each frame into position, area, perimeter, speed, signal and battery values. Positions
 * are converted to AMap coordinates and added to two lists kept in step, one drawn as a polyline
 * and one saved. A marker follows the position while a background thread ticks a one-second clock
 * through the handler. Sliding the unlock view pauses the session and fills a summary panel, from
 * which the user can resume, discard, or save the track under a name as a PuMianData object;
 * position fragments framed by "28,28," and "29,29," are spliced into the track where a disconnect
 * broke it.
 */
package com.example.hyl_yihe_simple_version.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.CoordinateConverter;
import com.amap.api.maps.CoordinateConverter.CoordType;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.example.hyl_yihe_simple_version.R;
import com.example.hyl_yihe_simple_version.Tools.SaveObjectToSdTools;
import com.example.hyl_yihe_simple_version.Tools.SharePreferencesTools;
import com.example.hyl_yihe_simple_version.activity.MainActivity.DataChangeListener;
import com.example.hyl_yihe_simple_version.entity.PuMianData;
import com.example.hyl_yihe_simple_version.entity.PuMianData.mLatLng;
import com.example.hyl_yihe_simple_version.view.SlideUnlockView;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class JizaiDingkuanActivity extends Activity implements OnClickListener{
	private AMap aMap;
	private MapView mapView;
	private CheckedTextView checked_pm,checked_wx;
	/**
	 * onClick switches the map only when the clicked type differs from this value, so repeated
	 * clicks on the button already selected do nothing.
	 */
	private int mCurrentCheckedTextView = 1;//当前选择的类型，1表示平面，0表示卫星
	private SlideUnlockView slideUnlockView;
	private LinearLayout layout_one,layout_two;
	private TextView showGps_tv,mianji_one_tv,time_one_tv,speed_one_tv,zhouchang_one_tv,
	mianji_two_tv,mu_two_tv,zhouchang_two_tv,jiazhi_two_tv,omg_tv,text_tv,width_tv;
	private View continue_two,save_two,cancel_two, signalView;
	/**
	 * Loop condition for timeThread. Clearing it lets the running thread finish after its current
	 * one-second sleep, and the resume path sets it again.
	 */
	private boolean  startTime = true;
	private Thread mTimeThread;// 正在走的计时线程
	/**
	 * hour, minute and second hold the elapsed session time and are never reset, so after a resume
	 * the clock continues from where it paused.
	 */
	private int hour;
	private int minute;
	private int second;
	private StringBuffer time;
	//数值保留两位小数
	private DecimalFormat df = new DecimalFormat("######0.00");
	/**
	 * Latest values decoded by getData. sudu is in km/h, and hight is taken from the first frame
	 * that yields a nonzero value.
	 */
	private double mianji,sudu,zhouchang,hight;
	private Vibrator vibrator;
	private LatLng mCurrentLatLng;//定位之后的位置
	private String myStartTime;
	private Marker regeoMarker;
	/**
	 * Drawn track of AMap-coordinate points, used by addLine. It stays index-aligned with R_latlng
	 * because both lists are always added to at the same positions.
	 */
	private List<LatLng> list_latLng = new ArrayList<LatLng>();
	/**
	 * The same points as mLatLng objects; this list is the one that goes into the saved
	 * PuMianData.
	 */
	private List<mLatLng> R_latlng = new ArrayList<mLatLng>();
	private Polyline polyline;
	/**
	 * position picks the unit label in setData and the preference keys "pfm"+position and
	 * "yuan"+position. PagerIndex comes from the intent extra "index", is -1 when that extra is
	 * absent, and is only stored with the saved data.
	 */
	private int position,PagerIndex;
	private float pfm,yuan;
	private EditText popupwindow_et;
	private Button popupwindow_cancel,popupwindow_save,repeat_btn;
	private PopupWindow window;
	/**
	 * isStopSave is set once the summary has been filled and blocks normal frame parsing until
	 * resume. isBreakData routes all input into allBreakData until a fragment tail is found.
	 */
	private boolean isStopSave = false,isBreakData = false;
	private MainActivity mainActivity;
	/**
	 * Overlay shown when the connection drops; its repeat button hides it and reconnects.
	 */
	private View view;
	private ProgressDialog progressDialog;
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@SuppressLint("HandlerLeak")
		public void handleMessage(Message msg) {
			if (msg.what == 0) {// 计时线程每秒发来一次，更新计时与显示
				second++; 
				// Rollover example: 00:00:59 becomes 00:01:00 as second returns to 0 and minute
				// increments.
				if (second==60) {
					second=0;
					minute++;
					if (minute==60) {
						minute=0;
						hour++;
					}
				}
				// Each part is zero-padded to two digits. hour has no upper limit, so 100 hours or
				// more print with three digits.
				time = new StringBuffer();
				if (hour<10) {
					time.append("0"+hour+":");
				}else {
					time.append(hour+":");
				}
				if (minute<10) {
					time.append("0"+minute+":");
				}else {
					time.append(minute+":");
				}
				if (second<10) {
					time.append("0"+second);
				}else {
					time.append(second);
				}
				time_one_tv.setText(time);
				mianji_one_tv.setText(df.format(mianji));
				speed_one_tv.setText(df.format(sudu));
				zhouchang_one_tv.setText(df.format(zhouchang));
			}
		};
	};
	/**
	 * Static, so the value outlives this activity instance. connectSucc returns it, and onPause
	 * copies it to MainActivity.GPS_signal.
	 */
	private static int signal;//信号强度
	/**
	 * Holds a partial normal frame across calls to getCompleteData until 35 fields have arrived.
	 */
	private StringBuffer allData = new StringBuffer();
	private StringBuffer allBreakData = new StringBuffer();//碎片化数据包

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//保持屏幕常亮
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,  
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);  
		setContentView(R.layout.activity_jizai_dk);
		// The stored position also chooses which factor and price are read; for example, position
		// 1 reads "pfm1" and "yuan1".
		position = SharePreferencesTools.GetUserDataPosition(this,"Data", "position");
		pfm = SharePreferencesTools.GetUserData(this, "Data", "pfm"+position);
		yuan = SharePreferencesTools.GetUserData(this, "Data", "yuan"+position);
		PagerIndex = getIntent().getIntExtra("index", -1);
		mapView = (MapView) findViewById(R.id.activity_jizai_dk_mapView);
		mapView.onCreate(savedInstanceState);// 此方法必须重写
		init();
	}
	/**
	 * Insertion cursor for fragment points. BluetoothDisconnect sets it to the track length, and
	 * getBreakData advances it by one per point.
	 */
	int index = 0;//碎片化数据插入轨迹的位置
	/**
	 * Builds the UI, registers the device callbacks, creates the map marker and starts the timer.
	 * myStartTime is captured here and later serves as both the default job name and the saved
	 * start time.
	 */
	private void init() {
		Date date = new Date();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		myStartTime = format.format(date);
		vibrator=(Vibrator) getSystemService(VIBRATOR_SERVICE);
		slideUnlockView = (SlideUnlockView) findViewById(R.id.slideUnlockView_jizai_dk);
		slideUnlockView.setOnUnLockListener(new SlideUnlockView.OnUnLockListener() {
			@Override
			public void setUnLocked(boolean unLock) {
				if (unLock) {
					vibrator.vibrate(100);//加上震动
					slideUnlockView.reset();
					// The summary panel replaces the live panel.
					layout_one.setVisibility(View.GONE);
					layout_two.setVisibility(View.VISIBLE);
					mainActivity.Write("MSS_PAUSE");
					startTime = false;
					// Runs while regeoMarker is still set, so the check inside setData fails here.
					// The summary is actually filled from getBaiduLatLng when a later frame
					// arrives after the marker is removed.
					setData();
					if (regeoMarker!=null) {
						regeoMarker.remove();
						regeoMarker = null;
					}
				}
			}
		});
		layout_one = (LinearLayout) findViewById(R.id.activity_jizai_dk_linear_one);
		layout_two = (LinearLayout) findViewById(R.id.activity_jizai_dk_linear_two);
		showGps_tv = (TextView) findViewById(R.id.activity_jizai_dk_show_gps);
		mianji_one_tv = (TextView) findViewById(R.id.activity_jizai_dk_mianji_one);
		time_one_tv = (TextView) findViewById(R.id.activity_jizai_dk_time_one);
		speed_one_tv = (TextView) findViewById(R.id.activity_jizai_dk_speed_one);
		zhouchang_one_tv = (TextView) findViewById(R.id.activity_jizai_dk_zhouchang_one);
		
		mianji_two_tv = (TextView) findViewById(R.id.activity_jizai_dk_mianji_two);
		mu_two_tv = (TextView) findViewById(R.id.activity_jizai_dk_mu_two);
		zhouchang_two_tv = (TextView) findViewById(R.id.activity_jizai_dk_zhouchang_two);
		jiazhi_two_tv = (TextView) findViewById(R.id.activity_jizai_dk_jiazhi_two);
		continue_two = findViewById(R.id.activity_jizai_dk_continue_two);
		save_two = findViewById(R.id.activity_jizai_dk_save_two);
		cancel_two = findViewById(R.id.activity_jizai_dk_cancel_two);
		width_tv = (TextView) findViewById(R.id.activity_jizai_dk_width);
		// The "width" extra is divided with integer division before display, so 25 shows as 2 and
		// anything under 10 shows as 0.
		width_tv.setText("宽度为"+getIntent().getIntExtra("width", 0)/10+"米");
		continue_two.setOnClickListener(this);
		save_two.setOnClickListener(this);
		cancel_two.setOnClickListener(this);
		checked_pm =(CheckedTextView) findViewById(R.id.activity_jizai_dk_pingmian);
		checked_wx =(CheckedTextView) findViewById(R.id.activity_jizai_dk_weixing);
		checked_pm.setOnClickListener(this);
		checked_wx.setOnClickListener(this);
		//蓝牙连接异常提示界面布局
		view = findViewById(R.id.include_relative);
		omg_tv = (TextView) findViewById(R.id.include_omg_tv);
		text_tv = (TextView) findViewById(R.id.include_text_tv);
		repeat_btn = (Button) findViewById(R.id.include_repeat);
		text_tv.getPaint().setFakeBoldText(true);
	    repeat_btn.getPaint().setFakeBoldText(true); 
		signalView = findViewById(R.id.activity_jizai_dk_signal);
		signalImg = (ImageView) findViewById(R.id.activity_jizai_dk_signal_img);
		signalView.setVisibility(View.VISIBLE);
		// The listener is registered through this MainActivity object, and the data itself is read
		// from the static MainActivity.firstData rather than passed as a callback argument.
		mainActivity = new MainActivity();
		mainActivity.setMyChangeListener(new DataChangeListener() {
			@Override
			public void DataHaveChange() {
				getCompleteData(MainActivity.firstData);
			}
			@Override
			public void BluetoothDisconnect() {
				view.setVisibility(View.VISIBLE);
				// Remembers where the track broke, so getBreakData inserts fragment points at this
				// position, ahead of the points recorded after reconnecting.
				JizaiDingkuanActivity.this.index = JizaiDingkuanActivity.this.list_latLng.size();
				repeat_btn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						view.setVisibility(View.GONE);
						Toast.makeText(JizaiDingkuanActivity.this, "正在连接易盒", Toast.LENGTH_SHORT).show();
						// Reconnects to the address saved in preferences under "Device" and
						// "BluetoothAddress".
						String address = SharePreferencesTools.GetBluetoothDeviceAddress(JizaiDingkuanActivity.this, "Device", "BluetoothAddress");
						mainActivity.Connect(address);
					}
				});
			}
			@Override
			public int connectSucc() {
				view.setVisibility(View.GONE);
				Toast.makeText(JizaiDingkuanActivity.this, "蓝牙连接成功~~~~~~~~~~~~", Toast.LENGTH_SHORT).show();
				Log.e("Test", "connectSucc获取到信号强度为"+signal);
				return signal;
			}
		});
		// aMap is null on first creation, so this block runs here. The marker it adds is the
		// live-position marker that pausing removes and resuming recreates.
		if (aMap == null) {
			aMap = mapView.getMap();
			aMap.getUiSettings().setScaleControlsEnabled(true);
			aMap.moveCamera(CameraUpdateFactory.zoomTo(17));
			Bitmap bMap = BitmapFactory.decodeResource(
					this.getResources(),
					R.drawable.location_point);
			BitmapDescriptor des = BitmapDescriptorFactory
					.fromBitmap(bMap);
			regeoMarker = aMap.addMarker(new MarkerOptions().anchor(0.5f, 0.5f).icon(
					des));
		}
		//开启线程，让计时器开始启动
		mTimeThread = new Thread(new timeThread());
		mTimeThread.start();
	}
	/**
	 * 每次定位后重新绘制轨迹线段
	 */
	protected void addLine() {
		Log.i("addLine", "进入了线段绘制功能");
		// Rebuilds the whole line from list_latLng on each call instead of extending it, so points
		// that getBreakData inserts mid-list appear on the next redraw.
		if(list_latLng.size()>0){
		    if (polyline!=null) {
		    	polyline.remove();//每画一次，删除之前画的线
			}
			PolylineOptions polylineOptions = new PolylineOptions().addAll(
					list_latLng).width(8).color(Color.argb(255, 1, 1, 1));
			polyline = aMap.addPolyline(polylineOptions);
		}
	}
	/**
	 * 处理设备返回的数据
	 * @param firstData
	 */
	private void getCompleteData(String firstData) {
		// A normal frame is 35 comma-separated fields that begin with 23 and end with 40,40. Text
		// that does not fit is dropped up to the next 40,40, and parsing resumes from there if 23,
		// or 28,28, follows. Each recursive call works on what remains after a consumed piece, so
		// one chunk can yield several frames. String.split drops trailing empty strings, so a
		// frame ending in a comma still counts 35 fields. The fragment branches come before the
		// isStopSave check, so fragments are still merged while paused.
		Log.i("进入方法的数据为：", firstData);
		// While isBreakData is set, all input goes to allBreakData until a "29,29," tail is seen.
		// Frame parsing stays blocked until then.
		if (isBreakData) {//拼接插入的碎片化数据
			allBreakData.append(firstData);
			int indexOf = allBreakData.toString().indexOf("29,29,");
			if (indexOf!=-1) {
				String substring = allBreakData.substring(0,indexOf+6);
				//根据长度判断碎片化数据包是否完整
				int len = substring.length();
				// Each fragment point takes 10 two-character fields, which is 30 characters with
				// commas, and the header plus tail add 12. These lengths therefore cover 1 to 8
				// points: 42 = 12 + 30, and 252 = 12 + 8 × 30.
				if (len==252||len==222||len==192||len==162||len==132||len==102||len==72||len==42) {
					Log.e("测试", "A-1");
					// The fragment points are parsed and inserted on this (the UI) thread before the
					// rest of this method goes on with whatever follows the tail.
					runOnUiThread(new dataThread(substring));
					Log.e("测试", "A-2");
					String substring2 = allBreakData.substring(indexOf+6);
					Log.e("测试", "A-3");
					allBreakData = new StringBuffer();
					Log.e("测试", "A-4");
					isBreakData = false;
					Log.e("测试", "A-5");
					// Any text after the tail is parsed again as normal input now that isBreakData
					// is cleared.
					getCompleteData(substring2);
					Log.e("测试", "A-6");
				}else {//不完整的数据，弃去
					// Everything through the tail is dropped, but the remainder still goes back
					// through parsing.
					Log.i("不完整数据，舍去", "~~~~"+substring);
					isBreakData = false;
					String substring2 = allBreakData.substring(indexOf+6);
					allBreakData = new StringBuffer();
					getCompleteData(substring2);
				}
			}
		}else if (firstData.startsWith("28,28,")) {//标号1 包头为28,28，开始碎片化数据的插入
			// Setting the flag and recursing with the same text sends the whole chunk, header
			// included, into the first branch.
			isBreakData = true;
			Log.i("测试", "B");
			getCompleteData(firstData);
		}else if (!isStopSave) {
			Log.e("进行当前数据解析：", firstData);
			if (allData.length()==0) {//表示要开始解析数据
				String[] split = firstData.split(",");
				// Exactly 35 fields in one chunk is a whole frame. It is decoded only if the start
				// and end markers match; otherwise everything up to the first 40,40, is discarded.
				if (split.length==35) {//表示一次性就能拿到数据
					if (split[0].equals("23")&&split[33].equals("40")&&split[34].equals("40")) {//标号2
						getData(firstData);
					}else {//不能正确解析，
						int indexOf = firstData.indexOf("40,40,");//选择丢弃这部分错误数据
						Log.e("PuMain_getCompleteData", "标号·2,");
						if (indexOf!=-1) {//可能存在真数据
							String s = firstData.substring(indexOf+6);
							if (s.startsWith("23,")) {
								Log.e("PuMain_getCompleteData", "标号·2.1");
								allData.append(s);
							}else if (s.startsWith("28,28,")) {
								Log.e("PuMain_getCompleteData", "标号·2.2");
								isBreakData = true;
								Log.i("测试", "C");
								getCompleteData(s); 
							}
						}
					}
				}else if (split.length<35) {//表示一次性不能拿到数据
					// A chunk that starts with 23 but has fewer than 35 fields starts the buffer,
					// and later chunks take the continuation path below.
					if (split[0].equals("23")) {//标号3
						Log.e("PuMain_getCompleteData", "标号·3");
						allData.append(firstData);
					}else if (split[0].equals("28")) {//标号4
						isBreakData = true;
						Log.i("测试", "D");
						getCompleteData(firstData);
					}else {//表示错误数据，舍去
						Log.e("PuMain_getCompleteData", "标号·4");
						int indexOf = firstData.indexOf("40,40,");
						if (indexOf!=-1) {
							Log.e("PuMain_getCompleteData", "标号·4.1");
							String s = firstData.substring(indexOf+6);
							if (s.startsWith("23,")) {
								allData.append(s);
							}else if (s.startsWith("28,28,")) {
								isBreakData = true;
								Log.i("测试", "E");
								getCompleteData(s);
							}
						}
					}
				}else if (split.length>35) {//标号5,一次性拿到了两条数据
					if (split[0].equals("23")) {
						Log.e("PuMain_getCompleteData", "标号·5");
						// 105 characters is 35 two-character fields, each followed by a comma. The
						// first frame is therefore cut by length, and the rest is parsed again.
						String substring = firstData.substring(0,105);
						getData(substring);
						Log.i("测试", "F");
						getCompleteData(firstData.substring(105));
					}else if (split[0].equals("28")&&split[1].equals("28")) {
						isBreakData = true;
						Log.i("测试", "G");
						getCompleteData(firstData);
					}else{
						Log.e("PuMain_getCompleteData", "标号·6");
						int indexOf = firstData.indexOf("40,40,");//选择丢弃这部分错误数据
						if (indexOf!=-1) {//可能存在真数据
							String s = firstData.substring(indexOf+6);
							if (s.startsWith("23,")) {
								Log.e("PuMain_getCompleteData", "标号·6.1");
								allData.append(s);
							}else if (s.startsWith("28,28,")) {
								Log.e("PuMain_getCompleteData", "标号·6.2");
								isBreakData = true;
								Log.i("测试", "H");
								getCompleteData(s);
							}
						}
					}
				}
			}else {//将原有的字符串进行解析，要么拼上一条数据，可能拼上两条数据
				// Continuation path: the chunk joins the buffered partial frame, and the combined
				// text is tested as a whole.
				allData.append(firstData);
				if (allData.toString().contains("4F,4B,0D,0A,")) {
					// Every occurrence of this sequence is removed from the buffer before the
					// fields are counted.
					String cleaned = allData.toString().replace("4F,4B,0D,0A,", "");
					allData = new StringBuffer();
					allData.append(cleaned);
				}
				String[] split = allData.toString().split(",");
				if (split.length==35) {//拼接后就是正好的数据
					if (split[0].equals("23")&&split[33].equals("40")&&split[34].equals("40")) {//标号7，
						Log.e("PuMain_getCompleteData", "标号·7.1");
						getData(""+allData);
						allData = new StringBuffer();
					}else {//数据正好，但是是错的,可以清空
						Log.e("PuMain_getCompleteData", "标号·7.2,"+split[0]+","+split[34]);
						// On a bad 35-field buffer, the text after the first 40,40, becomes the
						// new buffer, or is handed over as a fragment if it starts with the
						// fragment header.
						int indexOf = allData.indexOf("40,40,");//选择丢弃这部分错误数据
						if (indexOf!=-1) {//可能存在真数据
							String s = allData.substring(indexOf+6);
							if (s.startsWith("23,")) {
								Log.e("PuMain_getCompleteData", "标号·7.3");
								allData = new StringBuffer();
								allData.append(s);
							}else if (s.startsWith("28,28,")) {
								Log.e("PuMain_getCompleteData", "标号·7.4");
								allData = new StringBuffer();
								isBreakData = true;
								Log.i("测试", "I");
								getCompleteData(s);
							}
						}
					}
				}else if (split.length<35) {//拼接后没有到达正好的数据
					// A fragment header inside an incomplete buffer is split off. The text before
					// it stays buffered as the partial frame, and the header onward is handled as
					// a fragment.
					if (allData.toString().contains("28,28,")) {
						int indexOf = allData.indexOf("28,28,");
						String substring = allData.substring(indexOf);
						CharSequence subSequence = allData.subSequence(0, indexOf);
						allData = new StringBuffer();
						allData.append(subSequence);
						isBreakData = true;
						getCompleteData(substring);
						Log.e("PuMain_getCompleteData", "标号·8");
					}
				}else if (split.length>35) {//拼接后两条数据正好拼上
					Log.e("PuMain_getCompleteData", "标号·8.1");
					// Same 105-character cut as in the single-chunk case. The buffer is emptied
					// before the remainder is parsed, so the remainder starts a fresh frame or
					// fragment.
					String substring = allData.substring(0, 105);
					String substring2 = allData.substring(105);
					getData(substring);
					allData = new StringBuffer();
					if (substring2.indexOf("28,28,")!=-1) {
						isBreakData = true;
					}
					Log.i("测试", "J");
					getCompleteData(substring2);
				}
			}
		}
	}
	/**
	 * 处理碎片化数据插入
	 * @param substring
	 */
	private void getBreakData(String substring) {
		// Both markers are removed wherever they occur, leaving 10 fields per point. For a
		// 72-character package that leaves 60 characters, or 20 fields, giving two points cut at
		// 0–30 and 30–60.
		substring = substring.replace("28,28,", "");
		substring = substring.replace("29,29,", "");
		Log.i("getBreakData", substring+"去除头尾标识");
		String[] split = substring.split(",");
		int num = split.length/10;
		for (int j = 0; j < num; j++) {
			String substring2 = substring.substring(j*10*3,(j+1)*10*3);
			String[] split2 = substring2.split(",");
			// Fields 0 to 4 give the longitude parts and fields 5 to 9 the latitude parts,
			// matching how getData fills latlng. The shared latlng array is overwritten here.
			latlng[0] = getLatLng(MainActivity.hexToint(split2[0]),MainActivity.hexToint(split2[1]),
					MainActivity.hexToint(split2[2]+split2[3]),MainActivity.hexToint(split2[4]));
			latlng[1]  = getLatLng(MainActivity.hexToint(split2[5]),MainActivity.hexToint(split2[6]),
					MainActivity.hexToint(split2[7]+split2[8]),MainActivity.hexToint(split2[9]));
			// Each point is converted from GPS to AMap coordinates before it is stored, just as
			// live points are.
			CoordinateConverter converter = new CoordinateConverter(JizaiDingkuanActivity.this);
			converter.from(CoordType.GPS);
			LatLng sourceLatLng = new LatLng(latlng[1],latlng[0]);
			converter.coord(sourceLatLng);
			LatLng desLatLng = converter.convert();
			mLatLng mLatLng = new mLatLng(desLatLng.latitude, desLatLng.longitude);
			// Both lists receive the point at the same index and index then advances, so a
			// fragment's points keep their order and later fragments continue after them.
			R_latlng.add(index,mLatLng);//添加经纬度到容器内部，用于最后的数据保存
			list_latLng.add(index,desLatLng);
			index++;
		}
	}
	/**
	 * 将度、分、秒等分量换算为十进制度数
	 * @param degrees 度
	 * @param minutes 分
	 * @param fraction 秒（放大100倍）
	 * @param subFraction 秒的更小位
	 * @return 十进制度数
	 */
	private double getLatLng(long degrees, long minutes, long fraction, long subFraction) {
		Log.i("getLatLng", degrees+","+minutes+","+fraction+","+subFraction);
		// Converts degree, minute and hundredths-of-second parts into decimal degrees by way of
		// milliseconds. For example 116, 23, 1725, 0 gives (417600000 + 1380000 + 17250 + 0) /
		// 1000 / 3600 = 116.388125. subFraction/10 is integer division on a long, so subFraction
		// below 10 adds nothing. Even 180 degrees is only 648000000 ms, well inside long range.
		double result = (degrees*60*60*1000+minutes*60*1000+fraction*10+subFraction/10)/1000.0/3600.0;
		Log.i("getLatLng", result+"");
		return result;
	}
	//用于存放经纬度的数组
	private double[] latlng = new double[2];
	/**
	 * Set only while paused, by a frame whose fields 1 to 4 join to FFFFFFFF. setData needs it
	 * before filling the summary, and resume clears it.
	 */
	private boolean calculationSucc = false;
	/**
	 * 从该条数据中获得有效数据
	 * @param modelData
	 */
	private void getData(String modelData) {
		Log.i("getData", modelData);
		// Fields used: 5–9 longitude, 10–14 latitude, 15–18 area, 19–22 perimeter, 23 satellite
		// count, 24 HDOP in tenths, 25–26 speed, 27–28 height and 29–30 battery. Multi-field
		// values join their field text before going through MainActivity.hexToint.
		String[] split = modelData.split(",");
		// Checked only while paused, that is, after the marker has been removed.
		if (regeoMarker==null) {
			if ("FFFFFFFF".equals(split[1]+split[2]+split[3]+split[4])) {//已经计算成功
				((TextView) findViewById(R.id.activity_jizai_dk_test)).setText(modelData);
				calculationSucc = true;
			}
		}
		latlng[0]  = getLatLng(MainActivity.hexToint(split[5]),MainActivity.hexToint(split[6]),
				MainActivity.hexToint(split[7]+split[8]),MainActivity.hexToint(split[9]));
		latlng[1]  = getLatLng(MainActivity.hexToint(split[10]),MainActivity.hexToint(split[11]),
				MainActivity.hexToint(split[12]+split[13]),MainActivity.hexToint(split[14]));
		mianji = MainActivity.hexToint(split[15]+split[16]+split[17]+split[18]);//平方米
		Log.i("getData", mianji+"");
		zhouchang = MainActivity.hexToint(split[19]+split[20]+split[21]+split[22])/10.0;
		Log.i("getData", zhouchang+"");
		if (hight==0) {
			hight = MainActivity.hexToint(split[27]+split[28])/10.0;//高度
		}
		long gpscount  = MainActivity.hexToint(split[23]);
		double HDOP  = MainActivity.hexToint(split[24])/10.0;
		// For example, a raw 100 gives 10.0 and then 36.0 km/h.
		sudu = MainActivity.hexToint(split[25]+split[26])/10.0*3.6;//km/h,0.1m/s
		signal = MainActivity.getSignal(HDOP, gpscount);//算出信号强度
		// The joined value is divided by 10000, so 38000 gives 3.8, which getBatteryPercentage
		// turns into 50.
		Electricity = MainActivity.hexToint(split[29]+split[30])/10000.0;//盒子电量
		battery = getBatteryPercentage(Electricity);
		// The low-battery text is set only for 1 to 10 percent; any other value leaves the text
		// unchanged.
		if (battery<=10&&battery>0) {
			((TextView)findViewById(R.id.activity_jz_dk_tidianliang)).setText("电量低，\n模块当前电量为"+battery+"%");
		}
		Log.i("测量信号格", "信号为："+signal);
		// Levels 0 to 4 pick an icon, with 0 clearing it. Any other value leaves the previous icon
		// in place.
		switch (signal) {
		case 0:
			signalImg.setImageBitmap(null);
			break;
		case 1:
			signalImg.setImageResource(R.drawable.signal1);
			break;
		case 2:
			signalImg.setImageResource(R.drawable.signal2);
			break;
		case 3:
			signalImg.setImageResource(R.drawable.signal3);
			break;
		case 4:
			signalImg.setImageResource(R.drawable.signal4);
			break;

		default:
			break;
		}
		showGps_tv.setText("卫星颗数 ："+gpscount);
		getBaiduLatLng(modelData);
	}
	//将GPS坐标转换为高德地图坐标
	private void getBaiduLatLng(String modelData)
	{
		// mCurrentLatLng is updated even while paused, so resume can place the new marker at the
		// latest position.
		CoordinateConverter converter = new CoordinateConverter(JizaiDingkuanActivity.this);
		converter.from(CoordType.GPS);
		LatLng sourceLatLng = new LatLng(latlng[1],latlng[0]);
		converter.coord(sourceLatLng);
		mCurrentLatLng = converter.convert();
		mLatLng mLatLng = new mLatLng(mCurrentLatLng.latitude, mCurrentLatLng.longitude);
		// While paused, no point is recorded. Each frame instead retries setData, which fills the
		// summary once calculationSucc is true.
		if(regeoMarker==null)
		{
			setData();
			return;
		}
		regeoMarker.setPosition(mCurrentLatLng);
		R_latlng.add(mLatLng);//存转换后的经纬度
		list_latLng.add(mCurrentLatLng);//存转换后的经纬度
		//将地图移动到定位点
		aMap.animateCamera(CameraUpdateFactory.changeLatLng(mCurrentLatLng));
		addLine();
	}
	private void foceExit()
	{
	}
	/**
	 * 根据电压算出电池百分比
	 * @param electricity
	 * @return
	 */
	private int getBatteryPercentage(double electricity) {
		// Linear scale: 3.4 maps to 0 and each 0.008 adds one percent, so 4.2 gives 100. The cast
		// truncates toward zero, and voltages below 3.4 give negative results.
		return (int) ((electricity-3.4)/0.008);
	}
	//用于暂停后的数据获取
	protected void setData() {
		//设置亩数的显示
		String str="";
		// Only positions 0, 1 and 2 have a unit label; any other value shows the number with no
		// unit.
		if (position==0) {
			str="亩";
		}else if (position==1) {
			str="公顷";
		}else if (position==2) {
			str="英亩";
		}
		// Fills the summary once, because isStopSave is set here and later frames are no longer
		// parsed. With mianji 1000, pfm 500 and yuan 30, the panel shows 2.00 and 60.00. A pfm of
		// 0 gives Infinity or NaN from the double division rather than an exception.
		if (regeoMarker==null&&!isStopSave&&calculationSucc) {
			isStopSave = true;//返回到停止测量的状态
			mianji_two_tv.setText(df.format(mianji)+"(平方米)");
			mu_two_tv.setText(df.format(mianji/pfm)+str);
			jiazhi_two_tv.setText(df.format(mianji/pfm*yuan));
			zhouchang_two_tv.setText(df.format(zhouchang));
		}
	}
	private int battery ;//减去3.4v为真实电池电量，每0.008v为多少百分比
	private double Electricity;//电量获取
	private ImageView signalImg;
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.activity_jizai_dk_weixing:
			// The two CheckedTextViews are toggled together so they stay in opposite states, and
			// the map type changes only when the other type is chosen.
			if (mCurrentCheckedTextView == 1) {
				checked_pm.toggle();
				checked_wx.toggle();
				aMap.setMapType(AMap.MAP_TYPE_SATELLITE);
				mCurrentCheckedTextView = 0;
			}
			break;
		case R.id.activity_jizai_dk_pingmian:
			if (mCurrentCheckedTextView == 0) {
				checked_pm.toggle();
				checked_wx.toggle();
				aMap.setMapType(AMap.MAP_TYPE_NORMAL);
				mCurrentCheckedTextView = 1;
			}
			break;
		case R.id.activity_jizai_dk_continue_two:
			layout_one.setVisibility(View.VISIBLE);
			layout_two.setVisibility(View.GONE);
			startTime = true;
			// startTime is set at once; 1000 ms later a new timer thread starts unless the old one,
			// still in its last sleep, saw startTime set again and kept running.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(JizaiDingkuanActivity.this, "测量已恢复", Toast.LENGTH_SHORT).show();
					//重新开启计时线程
					if (!mTimeThread.isAlive()) {
						mTimeThread = new Thread(new timeThread());
						mTimeThread.start();
					}
				}
			}, 1000);
			// Writes the same MSS_PAUSE string that the pause path writes.
			mainActivity.Write("MSS_PAUSE");
			//恢复测量数据的解析
			isStopSave = false;
			// Cleared so that the next pause waits for a new flagged frame before filling the
			// summary.
			calculationSucc = false;
			if(regeoMarker==null)
			{
				Bitmap bMap = BitmapFactory.decodeResource(
						JizaiDingkuanActivity.this.getResources(),
						R.drawable.location_point);
				BitmapDescriptor des = BitmapDescriptorFactory
						.fromBitmap(bMap);
				regeoMarker = aMap.addMarker(new MarkerOptions().anchor(0.5f, 0.5f).icon(
						des));
			}
			// mCurrentLatLng kept updating during the pause, so the recreated marker appears at
			// the latest position.
			regeoMarker.setPosition(mCurrentLatLng);
			break;
		case R.id.activity_jizai_dk_save_two:
			showPopupWindow(0);
			break;
		case R.id.activity_jizai_dk_cancel_two:
			//退出
			finish();
			break;
		case R.id.pop_window_cancel:
			window.dismiss();
			break;
		case R.id.pop_window_save:
			// The name field starts as myStartTime, so an empty name occurs only if the user
			// clears it.
			String name = popupwindow_et.getText().toString();
			if (name==null||name.length()==0) {
				Toast.makeText(this, "请输入作业名称", Toast.LENGTH_SHORT).show();
				break;
			}
			progressDialog = ProgressDialog.show(this, "数据保存中...", "请稍后");
			window.dismiss();
			//对数据进行保存，这些数据包括每次定位的数据+亩数+名字
			PuMianData data = new PuMianData(myStartTime,sudu,mianji,zhouchang,R_latlng,PagerIndex,hight,name);
			SaveObjectToSdTools<PuMianData> saveObjectTools = new SaveObjectToSdTools<PuMianData>();
			boolean b = saveObjectTools.WriteObjectToLocal(this,name, data);
			if(b){
				Toast.makeText(this, "数据保存成功", Toast.LENGTH_SHORT).show();
			}
			else
			{
				Toast.makeText(this, "数据保存失败", Toast.LENGTH_SHORT).show();
			}
			// The activity closes whether or not the write succeeded; the progress dialog is
			// dismissed in onDestroy.
			finish();
			break;
		default:
			break;
		}
	}
	@SuppressLint("InflateParams")
	private void showPopupWindow(int i) {
		// When i is 1, the popup gets a prompt title and a low-battery message. Both buttons route
		// back to onClick through their ids.
		View view = LayoutInflater.from(this).inflate(R.layout.activity_pumian_pop_window, null);
		if (i==1) {//当提前保存数据的时候
			((TextView)view.findViewById(R.id.pop_window_title)).setText("提示");
			TextView tv = (TextView)view.findViewById(R.id.pop_window_prompt);
			tv.setText("易盒电量过低，测量提前结束");
			tv.setVisibility(View.VISIBLE);
		}
		popupwindow_et = (EditText) view.findViewById(R.id.pop_window_et);
		popupwindow_cancel = (Button) view.findViewById(R.id.pop_window_cancel);
		popupwindow_save = (Button) view.findViewById(R.id.pop_window_save);
		popupwindow_et.setText(myStartTime);
		popupwindow_cancel.setOnClickListener(this);
		popupwindow_save.setOnClickListener(this);
		// 创建PopupWindow对象，指定宽度和高度
		window = new PopupWindow(view,800,LayoutParams.WRAP_CONTENT,true);
		window.showAtLocation(view, Gravity.CENTER, 0, -100);
	}

	@Override
	protected void onPause() {
		mapView.onPause();
		MainActivity.GPS_signal = signal;
		// While paused, MSS_PAUSE is written again both here and in onRestart.
		if (isStopSave) {//保证蓝牙的稳定性。
			Log.e("onDestroy", "再次发送了暂停命令");
			mainActivity.Write("MSS_PAUSE");
		}
		super.onPause();
	}
	@Override
	protected void onRestart() {
		if (isStopSave) {//保证蓝牙的稳定性。
			Log.e("PumianActivity", "再次发送了暂停命令");
			mainActivity.Write("MSS_PAUSE");
		}
		Log.w("PumianActivity", "onRestart");
		super.onRestart();
	}
	@Override
	protected void onResume() {
		mapView.onResume();
		super.onResume();
	}
	@Override
	protected void onDestroy() {
		// Clearing startTime ends the timer loop after its current sleep, and this activity's
		// listener is removed from mainActivity before MSEND is written.
		aMap.setMyLocationEnabled(false);
		mapView.onDestroy();
		startTime = false;
		mainActivity.setMyChangeListener(null);
		mainActivity.Write("MSEND");
		if(progressDialog!=null)
		{progressDialog.dismiss();}
		super.onDestroy();
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);// 此方法必须重写
	}
	@Override
	public void onBackPressed() {//不能退出
		Toast.makeText(this, "数据未保存，不能退出", Toast.LENGTH_SHORT).show();
	}
	//计时线程
	class timeThread implements Runnable {
		@Override
		public void run() {
			// Each pass sleeps one second, then sends what=0 to handler. An interrupt is printed,
			// and the loop carries on while startTime holds.
			while (startTime) {
				try {
					Thread.sleep(1000);
					Message message = handler.obtainMessage();
					message.what = 0;
					handler.sendMessage(message);// 通知主线程更新计时显示
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
	/**
	 * Wraps getBreakData so that a fragment package can be handed to runOnUiThread.
	 */
	class dataThread implements Runnable{
		private String data;
		public dataThread(String data) {
			this.data = data;
		}
		@Override
		public void run() {
			getBreakData(data);
		}
	}
}
