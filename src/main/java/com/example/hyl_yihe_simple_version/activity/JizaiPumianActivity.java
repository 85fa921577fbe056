/*
 * Collects a measurement from a Bluetooth device and shows it on an AMap map. Comma-separated hex
 * text arrives through the MainActivity listener. getCompleteData rebuilds it into 35-field
 * records or stored-point blocks; getData decodes each record, and getBaiduLatLng converts the
 * position and extends the drawn track. A timer thread posts to the handler once a second, which
 * advances the clock and refreshes the live figures. Sliding the unlock view pauses the device,
 * closes the outline and switches layers; setData fills the results once a marker record arrives,
 * and the user can then continue, cancel, or save under a typed name.
 */
package com.example.hyl_yihe_simple_version.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.app.Service;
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
import android.view.ViewGroup;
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
import com.example.hyl_yihe_simple_version.entity.PuMianData;
import com.example.hyl_yihe_simple_version.view.SlideUnlockView;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 极栽模块的面积测量页面
 *
 */
public class JizaiPumianActivity extends Activity implements View.OnClickListener{

	/**
	 * Made visible in init; signal_img inside it shows 0 to 4 bars, chosen in getData.
	 */
	private View signalView;
	private ImageView signal_img;

	/**
	 * Bar count from MainActivity.getSignal; it is returned by connectSucc and copied to
	 * MainActivity.GPS_signal in onPause.
	 */
	private int signal;
	private TextView text_tv;
	private TextView omg_tv;
	private Button repeat_btn;
	/**
	 * Reconnect overlay: shown on disconnect, hidden on connect or when the retry button is
	 * tapped.
	 */
	private View view;

	/**
	 * layout_one holds the live figures and layout_two the results; unlock, foceExit and continue
	 * swap them.
	 */
	private LinearLayout layout_one;
	private LinearLayout layout_two;
	
	private AMap aMap;
	private MapView mapView;
 	
	private PopupWindow window;
	private Button popupwindow_cancel;
	private Button popupwindow_save;
	private EditText popupwindow_et;

	private CheckedTextView checked_pm;
	private CheckedTextView checked_wx;
	/**
	 * 1 means the normal map is active and 0 means satellite; both checked views toggle only when
	 * the type really changes, so exactly one stays checked.
	 */
	private int mCurrentCheckedTextView = 1;
	
	private Vibrator vibrator;
	private SlideUnlockView slideUnlockView;

	//卫星颗数显示
	private TextView showGps_tv;
	
	//层一的测量面积、测量时间、测量速度、测量周长
	private TextView mianji_one_tv;
	private TextView time_one_tv;
	private TextView speed_one_tv;
	private TextView zhouchang_one_tv;
	
	//层二的测量面积、测量周长、测量亩数、地块价值
	private TextView mianji_two_tv;
	private TextView mu_two_tv;
	private TextView zhouchang_two_tv;
	private TextView jiazhi_two_tv;
	
	private TextView width_tv;

	//层二下面的 继续测量、保存、取消
	private View continue_two;
	private View save_two;
	private View cancel_two;
	
	/**
	 * Last converted position; continue places the recreated marker here.
	 */
	private LatLng mCurrentLatLng;
	/**
	 * Also serves as the mode flag: non-null while measuring, null after unlock. getBaiduLatLng,
	 * getData and setData all branch on it.
	 */
	private Marker regeoMarker;
	
	//Handler使用的控制变量（判断时间线程是否暂停）  
	private boolean startTime = true;
	/**
	 * Its loop reads startTime, so clearing startTime ends it after its current sleep.
	 */
	private Thread mTimeThread;// 正在走的计时线程

	//时间
	private int second;		//秒
	private int minute;		//分
	private int hour;		//小时
	private StringBuffer time;
	
	//速度、周长、面积
	private double sudu;
	
	//保存时使用的单价和面积换算值
	private float yuan;		//单价
	private float pfm;		//每个单位对应的平方米数
	/**
	 * 0, 1 and 2 pick the unit label in setData; it also selects which pfm and yuan keys are read.
	 */
	private int position;		//面积单位的下标
	
	/**
	 * Two decimals with zero padding, e.g. 3.1 gives "3.10" and 0 gives "0.00".
	 */
	private DecimalFormat df = new DecimalFormat("######0.00");/*保留两位小数 */
	/**
	 * Raw integer from fields 15-18, used without scaling.
	 */
	private double mianji;
	/**
	 * Fields 19-22 divided by 10, e.g. raw 1234 gives 123.4.
	 */
	private double zhouchang;

	/**
	 * Kept in step with R_latlng: every point goes into both at the same index. This list draws
	 * the track, and R_latlng is what gets saved.
	 */
	private List<LatLng> list_latLng = new ArrayList<LatLng>();
	private List<PuMianData.mLatLng> R_latlng = new ArrayList<PuMianData.mLatLng>();
	private Polyline polyline;
	/**
	 * Two-point closing segment from the last point back to the first.
	 */
	private List<LatLng> two_position;

	/**
	 * Set only while it is still 0.0, so it keeps the first non-zero value.
	 */
	private double hight;
	/**
	 * Raw fields 29-30 divided by 10000, then turned into a percentage.
	 */
	private double Electricity;

	/**
	 * Captured once in init; it becomes the default job name and is saved with the data.
	 */
	private String myStartTime;

	private int battery;

	//控制功能： 不进行数据处理
	private boolean isStopSave = false;
	
	/**
	 * Shown while saving and dismissed in onDestroy.
	 */
	private ProgressDialog progressDialog;
	
	//子线程使用的handler
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler(){
		// Created on the main thread, so handleMessage runs there even though the timer thread
		// sends the messages.
		@SuppressLint("HandlerLeak")  
        @Override
		public void handleMessage(Message msg) {
			if(msg.what == 0){
				// Rolls 60 seconds into a minute and 60 minutes into an hour; hours never wrap.
				second ++;
				if(second == 60){
					second = 0;
					minute ++;
					if(minute == 60){
						minute = 0;
						hour++;
					}
				}
				
				// Each part is padded to two digits, e.g. hour 1, minute 5, second 9 gives
				// "01:05:09".
				time = new StringBuffer();
				
				if(hour < 10){
					time.append("0" + hour +":");
				}else{
					time.append(hour+":");
				}
				
				if(minute < 10){
					time.append("0" + minute+":");
				}else{
					time.append(minute+":");
				}
				
				if(second < 10){
					time.append("0" + second);
				}else{
					time.append(second);
				}
				
				time_one_tv.setText(time);
				// Shows the latest values getData stored, so the live figures change at most once
				// per tick, however fast records arrive.
				mianji_one_tv.setText(""+df.format(mianji));
				speed_one_tv.setText(""+df.format(sudu));
				zhouchang_one_tv.setText(""+df.format(zhouchang));
			}
		}
	};
	
	//接收到的数据
	private StringBuffer allData= new StringBuffer();
	/**
	 * Holds a stored-point block from its "28,28," start to its "29,29," end across chunks;
	 * allData holds a partial normal record.
	 */
	private StringBuffer allBreakData= new StringBuffer();
	
	private MainActivity mainActivity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the screen on during measurement.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,  
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); 
		setContentView(R.layout.activity_jizai_pm);

		//用户设置的价钱 以及平方米与亩的对应表
		position = SharePreferencesTools.GetUserDataPosition(this,"Data","position");
		pfm = SharePreferencesTools.GetUserData(this,"Data","pfm"+position);
		yuan = SharePreferencesTools.GetUserData(this,"Data","yuan"+position);

		// -1 when the intent lacks "index"; it is saved with the record.
		PagerIndex = getIntent().getIntExtra("index",-1);

		mapView = (MapView)findViewById(R.id.activity_jizai_pm_mapView);
		// The MapView needs each lifecycle call forwarded; the overrides below do the rest.
		mapView.onCreate(savedInstanceState);// 此方法必须重写
		init();
	}
	
	private int PagerIndex;
	int index=0;

	/**
	 * 初始化AMap对象 
	 */
	private void init() {
		Date date = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		myStartTime = sdf.format(date);

		vibrator = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
		slideUnlockView = (SlideUnlockView)findViewById(R.id.slideUnlockView_jizai_pm);
		slideUnlockView.setOnUnLockListener(new SlideUnlockView.OnUnLockListener() {

			@Override
			public void setUnLocked(boolean unLock) {
				// Unlock pauses the device, stops the timer, draws the closing segment and
				// switches to the result layer.
				if(unLock){
					vibrator.vibrate(100);
					slideUnlockView.reset();
//					显示的布局变换
					layout_one.setVisibility(View.GONE);
					layout_two.setVisibility(View.VISIBLE);
					Log.e("onDestroy", "发送了暂停命令");
					mainActivity.Write("MSS_PAUSE");
					startTime = false;

					// With no points there is nothing to close, so the segment is skipped.
					if(list_latLng.size()>0){
						two_position = new ArrayList<LatLng>();
						two_position.add(list_latLng.get(list_latLng.size()-1));
						two_position.add(list_latLng.get(0));
						PolylineOptions polylineOptions = new PolylineOptions()
								.width(5).color(0xAAFF0000)
								.addAll(two_position);
						aMap.addPolyline(polylineOptions);
					}
//					判断数据是否都存入，存入后显示到最下面层
					setData();
					// Nulling the marker switches getBaiduLatLng from drawing to calling setData.
					if(regeoMarker!=null){
						regeoMarker.remove();
						regeoMarker=null;
					}
				}
			}
		});
		
		layout_one = (LinearLayout)findViewById(R.id.activity_jizai_pm_linear_one);
		layout_two = (LinearLayout)findViewById(R.id.activity_jizai_pm_linear_two);
		showGps_tv = (TextView) findViewById(R.id.activity_jizai_pm_show_gps);
		
		mianji_one_tv = (TextView) findViewById(R.id.activity_jizai_pm_mianji_one);
		time_one_tv = (TextView) findViewById(R.id.activity_jizai_pm_time_one);
		speed_one_tv = (TextView) findViewById(R.id.activity_jizai_pm_speed_one);
		zhouchang_one_tv = (TextView) findViewById(R.id.activity_jizai_pm_zhouchang_one);
		
		mianji_two_tv = (TextView) findViewById(R.id.activity_jizai_pm_mianji_two);
		mu_two_tv = (TextView) findViewById(R.id.activity_jizai_pm_mu_two);
		zhouchang_two_tv = (TextView) findViewById(R.id.activity_jizai_pm_zhouchang_two);
		jiazhi_two_tv = (TextView) findViewById(R.id.activity_jizai_pm_jiazhi_two);
		
		continue_two = findViewById(R.id.activity_jizai_pm_continue_two);
		save_two = findViewById(R.id.activity_jizai_pm_save_two);
		cancel_two = findViewById(R.id.activity_jizai_pm_cancel_two);

		width_tv = (TextView) findViewById(R.id.activity_jizai_pm_width);

		int width = getIntent().getIntExtra("width",0);
		// Integer division, e.g. width 25 shows 2.
		width_tv.setText("宽度为"+(width/10)+"米");
		
		continue_two.setOnClickListener(this);
		save_two.setOnClickListener(this);
		cancel_two.setOnClickListener(this);
		
		checked_pm = (CheckedTextView)findViewById(R.id.activity_jizai_pm_pingmian);
		checked_wx = (CheckedTextView)findViewById(R.id.activity_jizai_pm_weixing);
		checked_pm.setOnClickListener(this);
		checked_wx.setOnClickListener(this);


		view = findViewById(R.id.include_relative);
		omg_tv = (TextView) findViewById(R.id.include_omg_tv);
		text_tv = (TextView) findViewById(R.id.include_text_tv);
		repeat_btn = (Button) findViewById(R.id.include_repeat);

		text_tv.getPaint().setFakeBoldText(true);
		repeat_btn.getPaint().setFakeBoldText(true);

		signalView = findViewById(R.id.activity_jizai_pm_signal);
		signal_img = (ImageView) findViewById(R.id.activity_jizai_pm_signal_img);
		signalView.setVisibility(View.VISIBLE);

		// MainActivity is created with new and used only as the listener host and for Write and
		// Connect.
		mainActivity = new MainActivity();
		mainActivity.setMyChangeListener(new MainActivity.DataChangeListener() {
			@Override
			public void DataHaveChange() {

				Log.e("接收到的数据为：",MainActivity.firstData);
				// MainActivity.firstData is a static field read by this callback; it carries the
				// chunk being reported.
				getCompleteData(MainActivity.firstData);
			}

			@Override
			public int connectSucc() {
				view.setVisibility(View.GONE);
				Toast.makeText(JizaiPumianActivity.this, "蓝牙连接成功", Toast.LENGTH_SHORT).show();

				return signal;
			}
			
			@Override
			public void BluetoothDisconnect() {
				view.setVisibility(View.VISIBLE);
				// Stored points from a later break block are inserted at this position, after the
				// points already recorded.
				index = list_latLng.size();
				repeat_btn.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
//						隐藏重连页面，重新连接易盒

						view.setVisibility(View.GONE);
						Toast.makeText(JizaiPumianActivity.this, "正在连接易盒", Toast.LENGTH_SHORT).show();

						// Reconnects to the address saved in preferences.
						String address = SharePreferencesTools.GetBluetoothDeviceAddress(JizaiPumianActivity.this,"Device","BluetoothAddress");
						mainActivity.Connect(address);
					}
				});
			}
		});
		
		// Zoom is set to 17, and the marker icon is centred on its point.
		if (aMap == null) {
			aMap = mapView.getMap();
			aMap.getUiSettings().setScaleControlsEnabled(true); 		//比例尺
			aMap.moveCamera(CameraUpdateFactory.zoomTo(17));			//地图放大比例设置
			
			Bitmap bMap = BitmapFactory.decodeResource( this.getResources(), 
				      R.drawable.location_point);
			BitmapDescriptor des = BitmapDescriptorFactory.fromBitmap(bMap);

		   // Added without a position; getBaiduLatLng moves it on the first record.
		   regeoMarker = aMap.addMarker(new MarkerOptions()
		   		.anchor(0.5f,0.5f)
		         .icon(des));
		   
		}

		//开始计算时间的子线程
		 mTimeThread = new Thread(new timeThread());
		 // The timer starts as soon as the screen opens, before any data arrives.
		 mTimeThread.start();
	}

	/**
	 * Redraws the whole track each call: it removes the old polyline and adds one with all points,
	 * so each call costs more as the list grows.
	 */
	protected void addLine() {
		Log.i("addLine", "进入了线段绘制功能");
		if(list_latLng.size()>0){
			if(polyline!=null){
				polyline.remove();
			}

			PolylineOptions polylineOptions = new PolylineOptions()
					.addAll(list_latLng) //依次连接列表中的各点
					.width(8) .color(Color.argb(255, 1, 1, 1)); //设置线宽和颜色
			 polyline = aMap.addPolyline(polylineOptions);
		}
	}

	/**
	 * Split chunks are reassembled with three states: break mode with allBreakData, an empty
	 * allData, or a partial record in allData. Each branch may recurse on the leftover text, so
	 * one chunk can yield several records.
	 */
	private void getCompleteData(String firstData) {
			Log.i("进入方法的数据为：", firstData);
			// While in break mode every chunk goes to allBreakData and nothing else is parsed
			// until "29,29," arrives.
			if(isBreakData){
				allBreakData.append(firstData);
				
				// The cut at indexOf+6 keeps the six-character end marker in the block.
				int indexOf = allBreakData.toString().indexOf("29,29,");
				if(indexOf!=-1){
					String substring = allBreakData.substring(0, indexOf+6);
					int len = substring.length();			//252 222 192 162 132
					// Accepted lengths are 42 plus 30 per extra point, for one to eight points.
					// The 12 marker characters plus 30 characters per point come from the ten
					// three-character fields that getBreakData slices; e.g. 72 means two points.
					if(len==252 || len==222 || len==192 || len==162 || len==132 || len==102 || len==72 || len== 42){
						Log.e("测试", "A-1");
						// Runs getBreakData on the main thread, which also holds the lists that
						// the drawing code uses.
						runOnUiThread(new dataThread(substring));
						
						Log.e("测试", "A-2");
						// Text after the end marker is parsed again in normal mode.
						String substring2 = allBreakData.substring(indexOf+6);
						Log.e("测试", "A-3");
						allBreakData = new StringBuffer();
						Log.e("测试", "A-4");
						isBreakData = false;
						Log.e("测试", "A-5");
						getCompleteData(substring2);
						Log.e("测试", "A-6");
					}else{
						// A block of any other length is dropped, but its remainder is still
						// parsed.
						Log.i("不完整数据，舍去", "~~~~"+substring);
						isBreakData = false;
						String substring2 = allBreakData.substring(indexOf+6);
						allBreakData = new StringBuffer();
						getCompleteData(substring2);
					}
				}
				
				// Returns even when the end marker has not arrived, so the next chunk appends to
				// the block.
				return;
			}else if(firstData.startsWith("28,28,")){
				isBreakData = true;
				Log.i("测试", "B");
				// Recursing with isBreakData set lands in the branch above, which buffers this
				// chunk.
				getCompleteData(firstData);
				return;
			}
			
//			测量暂停时 停止数据解析
			if(isStopSave){
				return;
			}
			
			Log.e("进行当前数据解析：", firstData);

			if(allData.length()==0){
				String [] splitComma = firstData.split(",");
				// A full record is 35 fields and 105 characters, starting with "23" and ending
				// with "40","40".
				if(splitComma.length == 35){
					if(splitComma[0].equals("23") && splitComma[33].equals("40")&&splitComma[34].equals("40")){
						getData(firstData);
					}else{
//						数据到头超出
						int indexOf = firstData.indexOf("40,40,");
						Log.e("PuMain_getCompleteData", "标号·2,");
						if(indexOf!=-1){
							String s = firstData.substring(indexOf+6);
							if(s.startsWith("23,")){
								Log.e("PuMain_getCompleteData", "标号·2.1");
								allData.append(s);
							}else if(s.startsWith("28,28,")){
								Log.e("PuMain_getCompleteData", "标号·2.2");
								isBreakData = true;
								Log.i("测试", "C");
								getCompleteData(s);
							}
						}
					}
				}else if(splitComma.length < 35){
					// A partial record starting with "23" waits in allData for the rest.
					if(splitComma[0].equals("23")){
						Log.e("PuMain_getCompleteData", "标号·3");
						allData.append(firstData);
					}else if(splitComma[0].equals("28")){
						isBreakData = true;
						Log.i("测试", "D");
						getCompleteData(firstData);
					}else{
						Log.e("PuMain_getCompleteData", "标号·4");
						int indexOf = firstData.indexOf("40,40,");
						if(indexOf!=-1){
							Log.e("PuMain_getCompleteData", "标号·4.1");
							String s = firstData.substring(indexOf+6);
							if(s.startsWith("23,")){
								allData.append(s);
							}else if(s.startsWith("28,28,")){
								isBreakData = true;
								Log.i("测试", "E");
								getCompleteData(s);
							}
						}
					}
				}else if(splitComma.length > 35){
					// The first 105 characters are taken as one record without checking its end
					// marker, and the rest is parsed again.
					if(splitComma[0].equals("23")){
						Log.e("PuMain_getCompleteData", "标号·5");
						String substring = firstData.substring(0,105);
						getData(substring);
						Log.i("测试", "F");
						getCompleteData(firstData.substring(105));
					}else if(splitComma[0].equals("28") && splitComma[1].equals("28")){
						isBreakData = true;
						Log.i("测试", "G");
						getCompleteData(firstData);
					}else{
						Log.e("PuMain_getCompleteData", "标号·6");
						int indexOf = firstData.indexOf("40,40,");
						if(indexOf!=-1){
							String s = firstData.substring(indexOf+6);
							if(s.startsWith("23,")){
								Log.e("PuMain_getCompleteData", "标号·6.1");
								allData.append(s);
							}else if(s.startsWith("28,28,")){
								Log.e("PuMain_getCompleteData", "标号·6.2");
								isBreakData = true;
								Log.i("测试", "H");
								getCompleteData(s);
							}
						}
					}
				}
			}else{
				// The chunk is appended and the whole buffer is checked again.
				allData.append(firstData);
				// This sequence is removed wherever it appears before the buffer is split.
				if(allData.toString().contains("4F,4B,0D,0A,")){
					String cleaned = allData.toString().replace("4F,4B,0D,0A,", "");
					allData = new StringBuffer();
					allData.append(cleaned);
				}
				String[] split_all = allData.toString().split(",");
				if(split_all.length == 35){
					if(split_all[0].equals("23") && split_all[33].equals("40")&&split_all[34].equals("40")){
						Log.e("PuMain_getCompleteData", "标号·7.1");
						getData(allData+"");
						allData = new StringBuffer();
					}else{
						Log.e("PuMain_getCompleteData", "标号·7.2,"+split_all[0]+","+split_all[34]);	
						// Same realignment as above, but the buffer is replaced by the remainder
						// instead of appended to.
						int indexOf = allData.indexOf("40,40,");
						if(indexOf!=-1){
							String s = allData.substring(indexOf+6);
							if(s.startsWith("23,")){
								Log.e("PuMain_getCompleteData", "标号·7.3");
								allData = new StringBuffer();
								allData.append(s);
							}else if(s.startsWith("28,28,")){
								Log.e("PuMain_getCompleteData", "标号·7.4");
								allData = new StringBuffer();
								isBreakData = true;
								Log.i("测试", "I");
								getCompleteData(s);
							}
						}
					}
				}else if(split_all.length < 35){
					// Text before the break marker stays in allData as a partial record, while the
					// break block goes into break mode.
					if(allData.toString().contains("28,28,")){
						int indexOf = allData.indexOf("28,28,");
						
						String substring = allData.substring(indexOf);
						CharSequence subSequence = allData.subSequence(0, indexOf);
						allData = new StringBuffer();
						allData.append(subSequence);
						isBreakData = true;
						getCompleteData(substring);
						Log.e("PuMain_getCompleteData", "标号·8");
					}
				}else if(split_all.length>35){
					Log.e("PuMain_getCompleteData", "标号·8.1");
					// The first 105 characters are decoded without checking head or tail; any
					// "28,28," in the remainder puts the whole remainder into break mode.
					String substring = allData.substring(0,105);
					String substring2 = allData.substring(105);
					getData(substring);
					allData = new StringBuffer();
					if(substring2.indexOf("28,28,")!=-1){
						isBreakData = true;
					}
					Log.i("测试", "J");
					getCompleteData(substring2);
				}

			}
	}

	/**
	 * Shared scratch: [0] is the longitude and [1] the latitude, as LatLng(latlng[1], latlng[0])
	 * shows.
	 */
	private double[] latlng = new double[2];


	/**
	 * Decodes a stored-point block into converted points and inserts them at index.
	 */
	private void getBreakData(String substring) {
		// Both markers are stripped wherever they appear, leaving only the point fields.
		substring = substring.replace("28,28,", "").replace("29,29,", "");
		Log.i("getBreakData", substring+"去除头尾标识");
		String[] strings = substring.split(",");
		// E.g. a 72-character block leaves 60 characters, which is 20 fields and 2 groups.
		int count = (strings.length)/10;
		for (int j = 0; j < count; j++) {
			// Slices 30 characters per group, so every field must be exactly two characters plus a
			// comma.
			String group = substring.substring(j*10*3, (j+1)*10*3);
			String[] split = group.split(",");
			// Each group holds degrees, minutes, a two-field high part and a low part, first for
			// longitude and then for latitude.
			latlng[0] = getLatLng(MainActivity.hexToint(split[0]),MainActivity.hexToint(split[1]),MainActivity.hexToint(split[2]+split[3]),MainActivity.hexToint(split[4]));
			latlng[1] = getLatLng(MainActivity.hexToint(split[5]),MainActivity.hexToint(split[6]),MainActivity.hexToint(split[7]+split[8]),MainActivity.hexToint(split[9]));
			// Converts from GPS coordinates to the coordinates the map uses, as getBaiduLatLng
			// does.
			CoordinateConverter converter  = new CoordinateConverter(this);
			converter.from(CoordinateConverter.CoordType.GPS);

			LatLng sourceLatLng = new LatLng(latlng[1],latlng[0]);
			converter.coord(sourceLatLng);
			LatLng desLatLng = converter.convert();
			PuMianData.mLatLng mLatLng = new PuMianData.mLatLng(desLatLng.latitude,desLatLng.longitude);
			// Inserts at index and advances it, so the block's points keep their order and later
			// points shift right.
			R_latlng.add(index, mLatLng);
			list_latLng.add(index, desLatLng);
			index++;
		}
	}

	private boolean isBreakData = false;
	/**
	 * Set by a marker record while paused; it gates setData and is cleared by continue.
	 */
	private boolean calculationSucc = false;
	
	private double getLatLng(long deg, long minute, long milsecondHigh, long milsecondLow) {

		Log.i("getLatLng", deg+","+minute+","+milsecondHigh+","+milsecondLow);
		
		// Everything is added in thousandths of a second and divided down to degrees; low/10 is
		// integer division. E.g. 30, 15, 12, 34 gives 108900123, which is about 30.250034.
		double value = ((deg*3600000+minute*60000+((milsecondHigh*10)+milsecondLow/10))/1000.0)/3600.0;
		Log.i("getLatLng", value+"");
		return value;
	}

	/**
	 * Record layout: field 0 is "23", 1-4 a marker, 5-9 longitude, 10-14 latitude, 15-18 area,
	 * 19-22 perimeter, 23 satellites, 24 HDOP×10, 25-26 speed, 27-28 height, 29-30 battery, and
	 * 33-34 "40".
	 */
	private void getData(String data) {
		Log.i("getData", data);
		String [] split = data.split(",");
		
		// Checked only while paused; this marker makes the coming setData call show results.
		if(regeoMarker == null && "FFFFFFFF".equals(split[1]+split[2]+split[3]+split[4])){
			calculationSucc = true;
		}
		
		latlng[0] = getLatLng(MainActivity.hexToint(split[5]),MainActivity.hexToint(split[6]),MainActivity.hexToint(split[7]+split[8]),MainActivity.hexToint(split[9]));
		latlng[1] = getLatLng(MainActivity.hexToint(split[10]),MainActivity.hexToint(split[11]),MainActivity.hexToint(split[12]+split[13]),MainActivity.hexToint(split[14]));
		
//		面积
		mianji = MainActivity.hexToint(split[15]+split[16]+split[17]+split[18]);
		Log.i("getData", mianji+"");
//		周长
		zhouchang = MainActivity.hexToint(split[19]+split[20]+split[21]+split[22])/10.0;
		Log.i("getData", zhouchang+"");
//		卫星颗数
		long gpscount = MainActivity.hexToint(split[23]);
		double HDOP = MainActivity.hexToint(split[24])/10.0;
//		速度
		sudu = (MainActivity.hexToint(split[25]+split[26])/10.0)*3.6;
		signal = MainActivity.getSignal(HDOP,gpscount);
		Log.i("测量信号格", "信号为："+signal);
//		海拔
		if(hight == 0.0){
			hight = MainActivity.hexToint(split[27]+split[28])/10.0;
		}
//		电池电量
		Electricity = MainActivity.hexToint(split[29]+split[30])/10000.0;
		battery = getBatteryPercentage((Electricity));
		// The warning appears only for 1 to 10; 0 or negative values show nothing, and once set
		// the text stays.
		if(battery <=10 && battery>0){
			TextView dianliang = (TextView) findViewById(R.id.activity_jz_pm_tidianliang);
			dianliang.setText("电量低，\n模块当前电量为"+battery+"%");
		}
		
		// Values outside 0 to 4 leave the image unchanged.
		switch (signal) {
		case 0:
			signal_img.setImageBitmap(null);
			break;
		case 1:
			signal_img.setImageResource(R.drawable.signal1);
			break;
		case 2:
			signal_img.setImageResource(R.drawable.signal2);
			break;
		case 3:
			signal_img.setImageResource(R.drawable.signal3);
			break;
		case 4:
			signal_img.setImageResource(R.drawable.signal4);
			break;

		default:
			break;
		}
		
		showGps_tv.setText("卫星颗数 ："+gpscount);

		getBaiduLatLng();
	}

	private void getBaiduLatLng() {
		CoordinateConverter converter  = new CoordinateConverter(this);
		converter.from(CoordinateConverter.CoordType.GPS);
		
		LatLng sourceLatLng = new LatLng(latlng[1],latlng[0]);
		converter.coord(sourceLatLng);
		mCurrentLatLng = converter.convert();

		PuMianData.mLatLng mLatLng = new PuMianData.mLatLng(mCurrentLatLng.latitude,mCurrentLatLng.longitude);
		// While paused, the point is neither recorded nor drawn.
		if(regeoMarker == null){
			setData();
		}else{
			regeoMarker.setPosition(mCurrentLatLng);
			R_latlng.add(mLatLng);
			list_latLng.add(mCurrentLatLng);

			aMap.animateCamera(CameraUpdateFactory.changeLatLng(mCurrentLatLng));

			addLine();
		}
	}

	/**
	 * 易盒电量过低时提前结束测量
	 */
	private void foceExit() {
		// Ends measuring like unlock, but the marker stays and isStopSave is set directly. setData
		// therefore fills the results only if a marker record already arrived while paused.
		layout_one.setVisibility(View.GONE);
		layout_two.setVisibility(View.VISIBLE);
		startTime = false;
		setData();

		if(list_latLng.size()>0){
			addLine();
			two_position = new ArrayList<LatLng>();
			two_position.add(list_latLng.get(list_latLng.size()-1));
			two_position.add(list_latLng.get(0));
			PolylineOptions polylineOptions = new PolylineOptions()
					.width(5).color(0xAAFF0000)
					.addAll(two_position);
			aMap.addPolyline(polylineOptions);
		}

		mainActivity.Write("MSS_PAUSE");
		isStopSave = true;
		// Opens the save popup in its low-battery form.
		showPopupWindow(1);
	}

	private int getBatteryPercentage(double electricity) {
		// E.g. 4.2 gives 100 and 3.48 gives 10; values below 3.4 give a negative number.
		return (int) ((electricity-3.4)/0.008);
	}

	protected void setData() {
		String unit="";
		// Any other position leaves the unit label empty.
		if(position == 0){
			unit="亩";
		}else if(position == 1){
			unit="公顷";
		}else if(position == 2){
			unit="英亩";
		}
		
		// Runs at most once per pause, because it sets isStopSave. E.g. area 6667 with pfm 666.7
		// shows 10.00, and with yuan 100 the value shows 1000.00.
		if(regeoMarker == null && !isStopSave && calculationSucc){
			isStopSave = true;
			mianji_two_tv.setText(df.format(mianji)+"(平方米)");
			mu_two_tv.setText(df.format(mianji/pfm)+unit);
			jiazhi_two_tv.setText(df.format(mianji/pfm*yuan));
			zhouchang_two_tv.setText(df.format(zhouchang));
		}
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.activity_jizai_pm_weixing:
			if(mCurrentCheckedTextView==1){				//判断当前是否为平面地图
				checked_pm.toggle();		//将原来的取反
				checked_wx.toggle();
				aMap.setMapType(AMap.MAP_TYPE_SATELLITE);
				mCurrentCheckedTextView = 0;
			}
			break;
		case R.id.activity_jizai_pm_pingmian:
			if(mCurrentCheckedTextView==0){
				checked_pm.toggle();
				checked_wx.toggle();
				aMap.setMapType(AMap.MAP_TYPE_NORMAL);
				mCurrentCheckedTextView = 1;
			}
			break;
		case R.id.activity_jizai_pm_continue_two:
			// Continue restores the live layer and the measuring state.
			layout_one.setVisibility(View.VISIBLE);
			layout_two.setVisibility(View.GONE);
			startTime = true;
			// The new timer thread is started one second later, unless the old one, still in its
			// last sleep, saw startTime set again and kept running.
			new Handler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					Toast.makeText(JizaiPumianActivity.this, "测量已恢复", Toast.LENGTH_SHORT).show();

					// If the old thread saw startTime return, it is reused, so only one timer
					// runs.
					if (!mTimeThread.isAlive()) {
						mTimeThread = new Thread(new timeThread());
						mTimeThread.start();
					}
				}
			}, 1000);
			
			// Recreating the marker switches getBaiduLatLng back to recording points.
			if(regeoMarker==null){		
				Bitmap bMap = BitmapFactory.decodeResource( this.getResources(), 
					      R.drawable.location_point);
				BitmapDescriptor des = BitmapDescriptorFactory.fromBitmap(bMap);

			   regeoMarker = aMap.addMarker(new MarkerOptions()
			   		.anchor(0.5f,0.5f)
			         .icon(des));
			}
			
			 // Sends the same command string used when pausing.
			 regeoMarker.setPosition(mCurrentLatLng);
			mainActivity.Write("MSS_PAUSE");	
			
			// Lets records be parsed again and requires a new marker record before results show.
			isStopSave = false;
			calculationSucc = false;
			break;
			
		case R.id.activity_jizai_pm_cancel_two:
			// onDestroy then sends "MSEND".
			finish();
			break;
		case R.id.activity_jizai_pm_save_two:
			showPopupWindow(0);
			break;
		case R.id.pop_window_cancel:
			window.dismiss();
			break;
		case R.id.pop_window_save:
			String data = popupwindow_et.getText().toString();
			// An empty name keeps the popup open and shows a hint.
			if(data!=null && data.length()>0){
				progressDialog = ProgressDialog.show(this, "数据保存中...", "请稍后");
				window.dismiss();
				
				// Snapshots the current figures, all stored points and the height.
				PuMianData pumianData = new PuMianData(myStartTime, sudu, mianji,
						zhouchang, R_latlng,PagerIndex,hight,data);
//				将数据保存在本地
				SaveObjectToSdTools<PuMianData> saveObjectTools = new SaveObjectToSdTools<PuMianData>();
				// The typed name is also the storage key.
				boolean b = saveObjectTools.WriteObjectToLocal(this, data, pumianData);
				if(b)
					Toast.makeText(this, "数据保存成功", Toast.LENGTH_SHORT).show();
				else{
					Toast.makeText(this, "数据保存失败", Toast.LENGTH_SHORT).show();
				}
				// The screen closes whether the write succeeded or failed.
				finish();
				
			}else{
				Toast.makeText(this, "请输入作业名称", Toast.LENGTH_SHORT).show();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 保存页面的弹出页面 
	 */
	@SuppressLint("InflateParams")
	private void showPopupWindow(int index) {
		View view = LayoutInflater.from(this).inflate(R.layout.activity_pumian_pop_window, null);

		// Index 1 retitles the popup and shows the low-battery prompt; index 0 keeps the layout's
		// text.
		if(index==1){
			TextView title = (TextView) view.findViewById(R.id.pop_window_title);
			title.setText("提示");
			TextView prompt = (TextView) view.findViewById(R.id.pop_window_prompt);
			prompt.setText("易盒电量过低，测量提前结束");
			prompt.setVisibility(View.VISIBLE);
		}
		popupwindow_et = (EditText) view.findViewById(R.id.pop_window_et);
		popupwindow_cancel = (Button) view.findViewById(R.id.pop_window_cancel);
		popupwindow_save = (Button) view.findViewById(R.id.pop_window_save);

		// The start time is prefilled as the default name.
		popupwindow_et.setText(myStartTime);

		popupwindow_cancel.setOnClickListener(this);
		popupwindow_save.setOnClickListener(this);


		//Focusable 设为 true，输入框才能获取焦点
		window = new PopupWindow(view,800,ViewGroup.LayoutParams.WRAP_CONTENT,true);
		//第一个参数：控件的显示参考位置	第二个重力参数  第三第四个偏移  x轴、y轴偏移 可为负值
		window.showAtLocation(view, Gravity.CENTER, 0, -100);
	}

	class timeThread implements Runnable{
		@Override
		public void run() {
			// Checks the flag only between ticks, so a tick already sleeping still posts once
			// after stopping.
			while (startTime) {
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

	/**
	 * Not a thread: it is handed to runOnUiThread and runs on the main thread.
	 */
	class dataThread implements Runnable{
		private String data;

		public dataThread(String data){
			this.data = data;
		}

		@Override
		public void run() {
			getBreakData(data);
		}
	}
	
	@Override
	protected void onPause() {
		mapView.onPause();
		MainActivity.GPS_signal = signal;

		// While stopped, the pause command is sent again when leaving the screen, and again in
		// onRestart.
		if(isStopSave){
			Log.e("onDestroy", "再次发送了暂停命令");
			mainActivity.Write("MSS_PAUSE");
		}
		super.onPause();
	}

	@Override
	protected void onRestart() {
		if(isStopSave){
			Log.e("PumianActivity", "再次发送了暂停命令");
			mainActivity.Write("MSS_PAUSE");
		}
		Log.w("PumianActivity","onRestart");
		super.onRestart();
	}

	@Override
	protected void onResume() {
		mapView.onResume();
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Location display is turned off before the map view is destroyed.
		aMap.setMyLocationEnabled(false);// 禁止定位
		mapView.onDestroy();
		
		//停止线程计时
		startTime  = false;
		
		// The listener is cleared before the end command is written.
		mainActivity.setMyChangeListener(null);
		mainActivity.Write("MSEND");
		
		if(progressDialog!=null)
			progressDialog.dismiss();
		
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {		// 此方法必须重写
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}

	@Override
	public void onBackPressed() {
		// Back is blocked. Only cancel or save closes the screen.
		Toast.makeText(this, "数据未保存，不能退出", Toast.LENGTH_SHORT).show();
	}
}
