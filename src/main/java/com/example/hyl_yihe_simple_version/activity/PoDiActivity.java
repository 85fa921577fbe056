/*
 * Records a field measurement streamed over Bluetooth as comma-separated hex bytes and shows it
 * live on an AMap map. Each arrival is appended to one_data, and a 100 ms TimerTask posts message
 * 1 once more than 100 ms pass with no new data. The handler then passes the buffered text to
 * getCompleteData, which reassembles 35-byte packets for getData and framed point blocks for
 * getBreakData. getData decodes position, area, perimeter, speed, signal and battery, and
 * getBaiduLatLng converts the position to map coordinates and extends the track. A separate thread
 * posts message 0 every second to drive the elapsed-time display. A null regeoMarker marks the
 * paused state, which the unlock slider enters and the continue button leaves; saving writes a
 * PuMianData object through SaveObjectToSdTools.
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
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("HandlerLeak")
public class PoDiActivity extends Activity implements View.OnClickListener{
	
	private MainActivity mainActivity;
	private TextView time_one_tv,mianji_one_tv,speed_one_tv,zhouchang_one_tv,
	mianji_two_tv,mu_two_tv,zhouchang_two_tv,jiazhi_two_tv;
	private View continue_two,save_two,cancel_two,view;
	private CheckedTextView checked_pm,checked_wx;
	private int mCurrentCheckedTextView = 1;// 0是卫星，1是平面
	
	private Button popupwindow_cancel,popupwindow_save,repeat_btn;
	private EditText popupwindow_et;
	/**
	 * 计时的小时、分钟、秒
	 */
	private int hour,minute,second;

	/**
	 * Rebuilt on every clock tick as "HH:MM:SS" and shown in time_one_tv.
	 */
	private StringBuffer time;
	
	private MapView mapView;
	private AMap aMap;
	private LatLng mCurrentLatLng;
	private SlideUnlockView slideUnlockView;
	private LinearLayout layout_one,layout_two;
	private Vibrator vibrator;
	private String myStartTime;
	/**
	 * Holds only the two points of the red closing segment, from the last track point back to the
	 * first.
	 */
	private List<LatLng> two_position;
	/**
	 * Current-position marker; it is removed and set to null on pause, and getData, getBaiduLatLng
	 * and setData all test it for null to tell paused from recording.
	 */
	private Marker regeoMarker;
	private Polyline polyline;
	/**
	 * timeFlag keeps the 100 ms task looping and is cleared by stopTime; startTime keeps the
	 * one-second clock thread looping and is cleared on pause, forced exit and destroy.
	 */
	private boolean timeFlag,startTime = true;
	private Thread mTimeThread;// 正在走的计时线程
	private TextView showGps_tv,omg_tv,text_tv,width_tv;
	
	private DecimalFormat df = new DecimalFormat("######0.00"); 
	//保留两位小数
	private List<LatLng> list_latLng = new ArrayList<LatLng>();
	
	/**
	 * Map-converted track points in the serializable form stored by PuMianData; it is filled in
	 * step with list_latLng.
	 */
	private List<PuMianData.mLatLng> R_latlng = new ArrayList<PuMianData.mLatLng>();

	/**
	 * Once true, getCompleteData drops normal packets and setData stops rewriting the result
	 * fields; continue resets it to false.
	 */
	private boolean isStopSave = false;
	private PopupWindow window;
	private long mLastDataTime=0;   //最后一次收到数据的时间
	
	private ProgressDialog progressDialog;
	
	private long gpscount=0;
	private double HDOP = 0;
	private int signal;
	private double Electricity=0;
	private int battery;
	
	
	/**
	 * Holds an unfinished 35-field packet until later text completes it.
	 */
	private StringBuffer allData = new StringBuffer();
	/**
	 * Collects a "28,28,"-framed block until its "29,29," end marker arrives.
	 */
	private StringBuffer allBreakData = new StringBuffer();
	/**
	 * While true, getCompleteData routes all incoming text into allBreakData.
	 */
	private boolean isBreakData = false;
	
	
	/* 时间计时器成员变量 */
	private Timer timer;     // 计时器
	private TimerTask task; 
	/**
	 * Raw text received since the last parse; the handler swaps in a new buffer before parsing so
	 * later arrivals are not lost.
	 */
	private StringBuffer one_data = new StringBuffer();
	
	/**
	 * Latest decoded area (square metres), speed (km/h), perimeter and height from getData.
	 */
	private double mianji,sudu,zhouchang,hight;
	
	/**
	 * pfm is the divisor turning square metres into the chosen unit and yuan is the price per
	 * unit, both read per unit index in onCreate.
	 */
	private float pfm,yuan;
	/**
	 * Unit index from preferences: 0, 1 and 2 select the three unit labels in setData, and any
	 * other value leaves the label empty.
	 */
	private int position;
	
	/**
	 * Passed unchanged into the saved PuMianData; it is -1 when the intent has no "index" extra.
	 */
	private int PagerIndex;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Keeps the screen on for the whole measurement so the map and live figures stay visible.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, 
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_podi);
		
		/*从SharedPreferences读取面积单位换算和单价*/ 
		position = SharePreferencesTools.GetUserDataPosition(PoDiActivity.this,"Data","position");
		pfm = SharePreferencesTools.GetUserData(PoDiActivity.this,"Data","pfm"+position);
		yuan = SharePreferencesTools.GetUserData(PoDiActivity.this,"Data","yuan"+position);
		
		PagerIndex = getIntent().getIntExtra("index", -1);
		
		mapView = (MapView)findViewById(R.id.activity_podi_mapView);
		// MapView needs the saved-state bundle before getMap is used in init; the later lifecycle
		// overrides forward onResume, onPause, onSaveInstanceState and onDestroy for the same
		// reason.
		mapView.onCreate(savedInstanceState);
		
		init();
	}
	
	private void init()
	{
		Date date = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// The start time is both the saved record's time and the default job name offered in the
		// save popup.
		myStartTime = sdf.format(date);
		
		vibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);
		
		slideUnlockView = (SlideUnlockView)findViewById(R.id.slideUnlockView_jizai_pm); 
		slideUnlockView.setOnUnLockListener(new SlideUnlockView.OnUnLockListener() {
			
			@Override
			public void setUnLocked(boolean unLock)
			{
				// Pausing sends MSS_PAUSE, stops both timers and draws the closing segment.
				// setData runs while regeoMarker is still set, so only the perimeter is updated
				// here; the area fields fill in later, when getData sees the marker null.
				if (unLock)
				{
					vibrator.vibrate(100);
					slideUnlockView.reset();
					layout_one.setVisibility(View.GONE);
					layout_two.setVisibility(View.VISIBLE);
					Log.e("onDestroy","发送了暂停命令");
					mainActivity.Write("MSS_PAUSE");
					
					startTime = false;
					stopTime();
					if (list_latLng.size()>0)
					{
						two_position = new ArrayList<LatLng>();
						//画关闭强制闭合的线
						two_position.add(list_latLng.get(list_latLng.size()-1));
						two_position.add(list_latLng.get(0));
						// The closing segment is 5 px wide in semi-transparent red and is drawn
						// only when at least one point exists, since get(0) would fail on an empty
						// list.
						PolylineOptions polylineOptions = new PolylineOptions().width(5).color(0xaaff0000).addAll(two_position);
						aMap.addPolyline(polylineOptions);
					}
					setData();
					
					if (regeoMarker!=null)
					{
						regeoMarker.remove();
						regeoMarker=null;
					}
				}
			}
		});
		
		layout_one = (LinearLayout)findViewById(R.id.activity_podi_linear_one);
		layout_two = (LinearLayout)findViewById(R.id.activity_podi_linear_two);
		
		showGps_tv = (TextView)findViewById(R.id.activity_podi_show_gps);

		mianji_one_tv = (TextView)findViewById(R.id.activity_podi_mianji_one);
		time_one_tv = (TextView)findViewById(R.id.activity_podi_time_one);
		speed_one_tv = (TextView)findViewById(R.id.activity_podi_speed_one);
		zhouchang_one_tv = (TextView)findViewById(R.id.activity_podi_zhouchang_one);
		
		mianji_two_tv = (TextView)findViewById(R.id.activity_podi_mianji_two);
		mu_two_tv = (TextView)findViewById(R.id.activity_podi_mu_two);
		zhouchang_two_tv = (TextView)findViewById(R.id.activity_podi_zhouchang_two);
		jiazhi_two_tv = (TextView)findViewById(R.id.activity_podi_jiazhi_two);
		continue_two = findViewById(R.id.activity_podi_continue_two);
		save_two = findViewById(R.id.activity_podi_save_two);
		cancel_two = findViewById(R.id.activity_podi_cancel_two);
		
		width_tv = (TextView)findViewById(R.id.activity_podi_width);
		// The width extra is divided by 10 with integer division, so 25 shows as 2 and a missing
		// extra shows 0.
		width_tv.setText("宽度为"+getIntent().getIntExtra("width", 0)/10+"米");
		
		continue_two.setOnClickListener(this);
		save_two.setOnClickListener(this);
		cancel_two.setOnClickListener(this);
		
		checked_pm = (CheckedTextView)findViewById(R.id.activity_podi_pingmian);
		checked_wx = (CheckedTextView)findViewById(R.id.activity_podi_weixing);
		
		checked_pm.setOnClickListener(this);
		checked_wx.setOnClickListener(this);
		
		view = findViewById(R.id.include_relative);
		omg_tv = (TextView)findViewById(R.id.include_omg_tv);
		text_tv = (TextView)findViewById(R.id.include_text_tv);
		repeat_btn = (Button)findViewById(R.id.include_repeat);
		text_tv.getPaint().setFakeBoldText(true); 
		repeat_btn.getPaint().setFakeBoldText(true); 
		
		signalView = findViewById(R.id.activity_podi_signal);
		signal_img = (ImageView)findViewById(R.id.activity_podi_signal_img);
		// signalView and signal_img are fields declared at the end of the class; they are assigned
		// here before any packet can call getData.
		signalView.setVisibility(View.VISIBLE);
		/**
		 * 注册数据监听
		 * 蓝牙断开与连接成功提示
		 */
		
		mainActivity = new MainActivity();
		
		// Starts the 100 ms quiet-gap timer right away; later restarts come from DataHaveChange
		// after each parse stops it.
		startTime();
		mainActivity.setMyChangeListener(new MainActivity.DataChangeListener() {
			
			@Override
			public void DataHaveChange()
			{
				Log.v("PuMain_getCompleteData~~",MainActivity.firstData);
				/** 
				 * 记录收到数据的时间
				 */
				// Each arrival resets the quiet-gap clock that the 100 ms task uses to detect the
				// end of a burst.
				mLastDataTime = System.currentTimeMillis();
				
				// Text is only buffered here; parsing waits until the 100 ms task sees the stream
				// go quiet.
				one_data.append(MainActivity.firstData);
				
				// timeFlag is false after the handler has parsed a burst and called stopTime, so
				// the first chunk of the next burst restarts the timer.
				if (!timeFlag)
				{
					startTime();
				}
			}

			@Override
			public void BluetoothDisconnect() {
				view.setVisibility(View.VISIBLE);
				// Remembers the track length at disconnect so getBreakData can insert the block of
				// stored points sent after reconnecting at that position, ahead of points received
				// since.
				index = list_latLng.size();
					
				repeat_btn.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							view.setVisibility(View.GONE);
							Toast.makeText(PoDiActivity.this, "正在连接易盒", Toast.LENGTH_SHORT).show();
							String address=SharePreferencesTools.GetBluetoothDeviceAddress(PoDiActivity.this, "Device", "BluetoothAddress");
							mainActivity.Connect(address);//重连
							}
					});
				
				
			}

			@Override
			public int connectSucc() {
				view.setVisibility(View.GONE);
				Toast.makeText(PoDiActivity.this, "蓝牙连接成功", Toast.LENGTH_SHORT).show();
				// Returns the latest signal level computed in getData.
				return signal;
			}
		});
		
		// Map setup runs once: scale bar, zoom level 17 and the centred position marker that
		// doubles as the recording flag.
		if (aMap == null)
		{
			aMap = mapView.getMap();
			aMap.getUiSettings().setScaleControlsEnabled(true);
		    aMap.moveCamera(CameraUpdateFactory.zoomTo(17));
		    
			Bitmap bMap = BitmapFactory.decodeResource(this.getResources(), R.drawable.location_point);
			BitmapDescriptor des = BitmapDescriptorFactory.fromBitmap(bMap);
			regeoMarker = aMap.addMarker(new MarkerOptions().anchor(0.5f, 0.5f).icon(des));
		}
		/**
		 * 启动每秒计时线程
		 */
		mTimeThread = new Thread(new timeThread());
		mTimeThread.start();
		
	}

	/**
	 * Posts message 0 once a second while startTime is true; the check happens after each sleep,
	 * so the thread ends within about one second of startTime being cleared.
	 */
	class timeThread implements Runnable
	{
		@Override
		public void run()
		{
			while(startTime)
			{
				try
				{
					Thread.sleep(1000);
					Message message = handler.obtainMessage();
					message.what=0;
					handler.sendMessage(message);
				} catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * 使用计时器
	 */
	private void startTime()
	{
		Log.i("startTime", "开始计时");
		// Reuses an existing timer and task and only creates them when stopTime has cleared them.
		timeFlag = true;
		if (timer==null)
			timer = new Timer();
		if (task==null)
		task = new TimerTask()
		{
			@Override
			public void run()
			{
				// Inside each run the task keeps looping while timeFlag is true and posts message
				// 1 whenever more than 100 ms have passed since mLastDataTime.
				while(timeFlag)
				{
					//获取当前系统的时间
					long currentTimeMillis = System.currentTimeMillis();
					Log.v("PuMain_getCompleteData~~","时间："+currentTimeMillis);
					if ((currentTimeMillis-mLastDataTime)>100)
					{
						Message message = handler.obtainMessage();
						message.what=1;
						handler.sendMessage(message);
					}
				}
			}
		};
		if (timer!=null&&task!=null)
		timer.schedule(task, 0, 100);
	}
	
	/**
	 * Cancels and clears both timer and task so that the next startTime builds new ones, since a
	 * cancelled Timer cannot be scheduled again.
	 */
	private void stopTime()
	{
		Log.i("stopTime", "停止计时");
		if (timer!=null)
		{
			timer.cancel();
			timer = null;
		}
		if (task!=null)
		{
			task.cancel();
			task = null;
		}
		timeFlag=false;
	}
	
	protected void addLine()
	{
		Log.i("addLine", "进入了线段绘制功能");
		//判断集合中是否存在值
		if (list_latLng.size()>0)
		{
			// Removes the previous line so only one polyline, redrawn from the full list, shows
			// the track.
			if (polyline!=null)
			{
				polyline.remove();
			}
			
			PolylineOptions polylineOptions = new PolylineOptions()
						.addAll(list_latLng)
						.width(8)
						.color(Color.argb(255, 1, 1, 1));
			polyline = aMap.addPolyline(polylineOptions);
		}
	}
	/**
	 * 更新计时显示，处理完整数据
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler()
	{
		@Override
		@SuppressLint("HandlerLeak")
		public void handleMessage(android.os.Message msg)
		{
			// Counts seconds and carries into minutes and hours, e.g. 3599 ticks give 00:59:59 and
			// the next tick 01:00:00; hours past 99 simply print more digits.
			if (msg.what == 0)
			{
				second++;
				if (second == 60)
				{
					second = 0;
					minute++;
					if (minute == 60)
					{
						minute = 0;
						hour++;
					}
				}
				
				time = new StringBuffer();
				if (hour < 10)
				{
					time.append("0" + hour + ":");
				} else
				{
					time.append(hour + ":");
				}
				if (minute < 10)
				{
					time.append("0" + minute + ":");
				} else
				{
					time.append(minute + ":");
				}
				if (second < 10)
				{
					time.append("0" + second);
				} else
				{
					time.append(second);
				}
				time_one_tv.setText(time);
				
				
				// The live area, speed and perimeter are refreshed on the same one-second tick,
				// not when each packet is parsed.
				mianji_one_tv.setText(df.format(mianji));
				speed_one_tv.setText(df.format(sudu));
				zhouchang_one_tv.setText(df.format(zhouchang));
			}else if (msg.what==1)
		{
			Log.v("PuMain_getCompleteData~~","接收到一次完整数据");
			// The buffer is replaced before parsing, and stopTime afterwards lets the next data
			// arrival start a fresh quiet-gap timer.
			String data = one_data.toString();
			one_data = new StringBuffer();
			getCompleteData(data);
			stopTime();
		}
	}
};
	
	/**
	 * Reassembles the comma-separated hex stream into packets. Each byte is two hex digits plus a
	 * comma, so one 35-field packet starting with "23" and ending "40,40," is 35*3 = 105
	 * characters. A block framed by "28,28," and "29,29," sets isBreakData, and data is then
	 * collected in allBreakData until the end marker arrives. A partial packet waits in allData.
	 * Any text left after a packet is fed back in recursively.
	 */
	private void getCompleteData(String data)
	{
		Log.i("PuMain_getCompleteData~~",data+"---"+System.currentTimeMillis());
		// While a block is open all text goes to allBreakData, and nothing more happens until
		// "29,29," appears.
		if (isBreakData)
		{
			allBreakData.append(data);
			int indexOf_endA = allBreakData.toString().indexOf("29,29,");
			if (indexOf_endA==-1)
			{
				
			}else
			{
				//无文件头A（28,28），有文件尾A，说明A类型数据出现了断开，直接处理
				String A_data = allBreakData.substring(0,indexOf_endA+6);
				int length = A_data.length();
				// A block is its 6-character start marker, 30 characters per point (10 fields of
				// 3) and its 6-character end marker, so 42 is one point and 252 is eight; only one
				// to eight points are accepted.
				if (length==252||length==222||length==192||length==162||length==132||length==102||length==72||length==42)
				{
					Log.e("测试", "A-1");
					
					
					// Block points are decoded on this (the UI) thread; getBreakData inserts them
					// into R_latlng and list_latLng.
					runOnUiThread(new dataThread(A_data));
					Log.e("测试", "A-2");
					
					String str = allBreakData.substring(indexOf_endA+6);
					Log.e("测试", "A-3");
					allBreakData = new StringBuffer();
					Log.e("测试", "A-4");
					
					isBreakData = false;
					Log.e("测试", "A-5");
					// Text after the end marker may hold further packets, so it is parsed again
					// with the flag cleared.
					getCompleteData(str);
					Log.e("测试", "A-6");
				}else
				{
					// A block of any other length is dropped, but parsing goes on after its end
					// marker.
					Log.i("不完整数据，舍去", "~~~~"+A_data);
					isBreakData = false;
					String str = allBreakData.substring(indexOf_endA+6);
					allBreakData =  new StringBuffer();
					getCompleteData(str);
				}
			}
		}else
		if (data.startsWith("28,28,"))
		{
			//说明是A类型数据，但有可能断开了
			isBreakData = true;
			Log.i("测试", "B");
			// Re-entering with isBreakData set sends the same text down the block branch above.
			getCompleteData(data);
		}else
		if (!isStopSave)
		{
			Log.e("进行当前数据解析：", data);
			// With nothing pending, the text is judged on its own field count; String.split drops
			// the trailing empty field, so a complete packet "23,…,40,40," splits into exactly 35.
			if (allData.length()==0)
			{
				String[] split = data.split(",");
				if (split.length==35)
				{
					if (split[0].equals("23")&&split[33].equals("40")&&split[34].equals("40"))
					{
						getData(data);
					}else
					{
						// A 35-field chunk that is not one aligned packet is resynchronised at the
						// first "40,40," trailer; whatever follows is kept only if it starts a
						// packet or a block.
						int indexOf = data.indexOf("40,40,");
						Log.e("PuMain_getCompleteData","标号·2,");
						if (indexOf!=-1)
						{
							String str = data.substring(indexOf+6);
							if (str.startsWith("23,"))
							{
								Log.e("PuMain_getCompleteData","标号·2.1");
								allData.append(str);
							}else if (str.startsWith("28,28,"))
							{
								Log.e("PuMain_getCompleteData","标号·2.2");
								isBreakData = true;
								Log.i("测试", "C");
								getCompleteData(str);
							}
						}
					}
				}else if (split.length<35)
				{
					// Fewer than 35 fields starting with "23" is the head of a packet and waits in
					// allData for the rest.
					if (split[0].equals("23"))
					{
						Log.e("PuMain_getCompleteData","标号·3");
						allData.append(data);
					}else if (split[0].equals("28"))
					{
						isBreakData = true;
						Log.i("测试", "D");
						getCompleteData(data);
					}
					else
					{
						Log.e("PuMain_getCompleteData","标号·4---"+System.currentTimeMillis());
						// A fragment with no valid head is skipped up to the end of the first
						// "40,40," trailer.
						int index = data.indexOf("40,40,");
						if (index!=-1)
						{
							Log.e("PuMain_getCompleteData","去除前："+data+"---"+System.currentTimeMillis());
							String str = data.substring(index+6);
							Log.e("PuMain_getCompleteData","去除后："+str+"---"+System.currentTimeMillis());
							
							if (str.startsWith("23,"))
							{
								allData.append(str);
								Log.e("PuMain_getCompleteData","标号·4.2---"+System.currentTimeMillis());
							}else if (str.startsWith("28,28,"))
							{
								isBreakData = true;
								Log.i("测试", "E");
								getCompleteData(str);
							}
							Log.e("PuMain_getCompleteData","标号·4.3---"+System.currentTimeMillis());
						}
					}
				}else if (split.length>35)
				{
					if (split[0].equals("23"))
					{
						Log.e("PuMain_getCompleteData","标号·5");
						// A chunk led by "23" holds a whole packet in its first 105 characters;
						// the rest is parsed recursively.
						String str_A = data.substring(0,35*3);
						getData(str_A);
						Log.i("测试", "F");
						getCompleteData(data.substring(35*3));
					}else if (split[0].equals("28")&&split[1].equals("28"))
					{
						isBreakData = true;
						Log.i("测试", "G");
						getCompleteData(data);
					}else
					{
						Log.e("PuMain_getCompleteData","标号·6");
						// Without a usable head, the chunk is searched for "23,". The 105
						// characters from there count as a packet only if they end with the
						// trailer; otherwise parsing resyncs at the first "40,40,".
						int typeIndex = data.indexOf("23,");
						if (typeIndex!=-1)
						{
							if (data.length()>=typeIndex+35*3)
							{
								String str = data.substring(typeIndex, typeIndex + 35 * 3);
								if (str.endsWith("40,40,"))
								{
									getData(str);
									getCompleteData(data.substring(typeIndex + 35 * 3));
								}else
								{
									int index = data.indexOf("40,40,");
									if (index!=-1)
									{
										String str2 = data.substring(index+6);
										if (str2.startsWith("23,"))
										{
											Log.e("PuMain_getCompleteData","标号·6.1");
											allData.append(str2);
										}else if (str2.startsWith("28,28,"))
										{
											Log.e("PuMain_getCompleteData","标号·6.2");
											isBreakData = true;
											Log.i("测试", "H");
											getCompleteData(str2);
										}
									}
								}
							}else
							{
								// Too little text after "23," for a full packet, so from that
								// point on it waits in allData.
								allData.append(data.substring(typeIndex));
							}
						}else
						{
							int index = data.indexOf("40,40,");
							if (index!=-1)
							{
								String str2 = data.substring(index+6);
								if (str2.startsWith("23,"))
								{
									Log.e("PuMain_getCompleteData","标号·6.1");
									allData.append(str2);
								}else if (str2.startsWith("28,28,"))
								{
									Log.e("PuMain_getCompleteData","标号·6.2");
									isBreakData = true;
									Log.i("测试", "H");
									getCompleteData(str2);
								}
							}
						}
					}
				}
			}else
			{
				// Pending text is extended first, and the joined buffer is judged by its field
				// count.
				allData.append(data);
				
				// The byte sequence "4F,4B,0D,0A," is removed wherever it appears, so it never
				// counts as packet fields.
				if (allData.toString().contains("4F,4B,0D,0A,"))
				{
					String cleaned = allData.toString().replace("4F,4B,0D,0A,", "");
					allData = new StringBuffer();
					allData.append(cleaned);
				}
				
				String[] split = allData.toString().split(",");
				if (split.length==35)
				{
					if (split[0].equals("23")&&split[33].equals("40")&&split[34].equals("40"))
					{
						Log.e("PuMain_getCompleteData","标号·7.1");
						getData(""+allData);
						allData = new StringBuffer();
					}else
					{
						Log.e("PuMain_getCompleteData","标号·7.2,"+split[0]+","+split[34]);
						int typeIndex = allData.indexOf("40,40,");
						if (typeIndex!=-1)
						{
							String str = allData.substring(typeIndex+6);
							if (str.startsWith("23,"))
							{
								Log.e("PuMain_getCompleteData","标号·7.3");
								allData = new StringBuffer();
								allData.append(str);
							}else if (str.startsWith("28,28,"))
							{
								Log.e("PuMain_getCompleteData","标号·7.4");
								allData = new StringBuffer();
								isBreakData = true;
								Log.i("测试", "I");
								getCompleteData(str);
							}
						}
					}
				} else if (split.length<35) {
					// A block start inside a short buffer splits it: the text before "28,28,"
					// stays in allData and the block part is parsed in block mode.
					if (allData.toString().contains("28,28,"))
					{
						int indexOfa = allData.indexOf("28,28,");
						String substring_a = allData.substring(indexOfa);
						CharSequence subSequence = allData.subSequence(0, indexOfa);
						allData = new StringBuffer();
						allData.append(subSequence);
						isBreakData = true;
						getCompleteData(substring_a);
						Log.e("PuMain_getCompleteData","标号·8");
					}
				}else if (split.length>35)
				{
					Log.e("PuMain_getCompleteData","标号·8.1");
					// An overlong buffer yields its first 105 characters as a packet and the rest
					// is parsed again, in block mode if it holds "28,28,".
					String str = allData.substring(0,35*3);
					String substring = allData.substring(35*3);
					getData(str);
					allData = new StringBuffer();
					//如果截取掉第一个数据包之后包含28,28,说明后续的是断开的A类型数据
					if (substring.indexOf("28,28,")!=-1)
					{
						isBreakData = true;
					}
					Log.i("测试", "J");
					getCompleteData(substring);
				}
			}
		}
	}
	/**
	 * 获取坐标，添加到地图
	 */
	int index = 0;
	/**
	 * Scratch pair shared by getData, getBreakData and getBaiduLatLng: index 0 is longitude and
	 * index 1 latitude, as the LatLng constructors show.
	 */
	private double[] latlng = new double[2];
	/**
	 * Set in getData when a packet arrives while paused with fields 1 to 4 reading "FFFFFFFF";
	 * setData then shows the final area instead of the "计算中..." placeholder.
	 */
	private boolean calculationSucc = false;
	
	private void getBreakData(String breakData)
	{
		String breakData_2 = breakData.replace("28,28,", "").replace("29,29,", "");
		Log.i("getBreakData", breakData_2+"去除头尾标识");
		String[] split = breakData_2.split(",");
		
		// Each point is 10 fields; a partial point at the end is ignored because the count rounds
		// down, e.g. 25 fields give 2 points.
		int num_length = split.length/(10);
		//根据实际获取的数据处理，如果不是10的整数倍就截取
		for (int k = 0; k < num_length; k++)
		{
			// Points are cut by character position, 30 characters each, which assumes every field
			// is two hex digits and a comma.
			String latlngData = breakData_2.substring(k*(10)*3,(k+1)*(10)*3);
			String[] split2 = latlngData.split(",");
			latlng[0] = getLatLng(MainActivity.hexToint(split2[0]), MainActivity.hexToint(split2[1]), MainActivity.hexToint(split2[2]+split2[3]), MainActivity.hexToint((split2[4])));
			latlng[1] = getLatLng(MainActivity.hexToint(split2[5]), MainActivity.hexToint(split2[6]), MainActivity.hexToint(split2[7]+split2[8]), MainActivity.hexToint((split2[9])));
			CoordinateConverter converter = new CoordinateConverter(this);
			//坐标源为GPS
			converter.from(CoordinateConverter.CoordType.GPS);
			// 传入GPS原始坐标
			LatLng sourceLatLng = new LatLng(latlng[1], latlng[0]);
			converter.coord(sourceLatLng);
			// 执行转换操作
			LatLng desLatLng  = converter.convert();
			PuMianData.mLatLng mLatLng1 = new PuMianData.mLatLng(desLatLng.latitude, desLatLng.longitude);
			// Inserting at index and then incrementing it keeps the block's points in order at the
			// position recorded on disconnect.
			R_latlng.add(index,mLatLng1);
			list_latLng.add(index,desLatLng);
			index++;
		}
	}
	
	/**
	 * The parts are summed in thousandths of an arc-second and then divided by 1000 and 3600. For
	 * example 30°, 30′, fraction 1500 and sub-fraction 50 give 108000000 + 1800000 + 15000 + 5 =
	 * 109815005, which is 30.5041681°. subFraction / 10 is integer division, so values 0 to 9 add
	 * nothing.
	 */
	private double getLatLng(long degrees, long minutes, long fraction, long subFraction) {
		Log.i("getLatLng", degrees + "," + minutes + "," + fraction + "," + subFraction);
		double result = (degrees * 60 * 60 * 1000 + minutes * 60 * 1000 + fraction * 10
				+ subFraction / 10) / 1000.0 / 3600;
		Log.i("getLatLng", result + "");
		return result;
	}
	/**
	 * 获取经纬度，海拔，周长，速度，卫星多少，信噪比等
	 */
	private void getData(String model)
	{
		Log.i("getData", model);
		// Fields used: 5–9 longitude, 10–14 latitude, 15–18 area, 19–22 perimeter ×10, 23
		// satellites, 24 HDOP ×10, 25–26 speed, 27–28 height ×10 and 29–30 voltage ×10000.
		String[] split_all = model.split(",");
		if (regeoMarker==null&&"FFFFFFFF".equals(split_all[1]+split_all[2]+split_all[3]+split_all[4]))
		{
			calculationSucc = true;
		}
		
		latlng[0] = getLatLng(MainActivity.hexToint(split_all[5]), MainActivity.hexToint(split_all[6]), MainActivity.hexToint(split_all[7]+split_all[8]), MainActivity.hexToint((split_all[9])));
		latlng[1] = getLatLng(MainActivity.hexToint(split_all[10]), MainActivity.hexToint(split_all[11]), MainActivity.hexToint(split_all[12]+split_all[13]), MainActivity.hexToint((split_all[14])));
		
		mianji = MainActivity.hexToint(split_all[15]+split_all[16]+split_all[17]+split_all[18]);
		Log.i("getData", mianji+"");
		
		zhouchang = MainActivity.hexToint(split_all[19]+split_all[20]+split_all[21]+split_all[22])/10.0;
		Log.i("getData", zhouchang+"");
		
		// Height is taken only while it is still 0, so the first non-zero reading is kept for the
		// saved record.
		if (hight==0)
		{
			hight = MainActivity.hexToint(split_all[27]+split_all[28])/10.0;
		}
		
		gpscount = MainActivity.hexToint(split_all[23]);
		HDOP = MainActivity.hexToint(split_all[24])/10.0;
		// The raw speed is tenths of metres per second, converted to km/h: 25 gives 2.5 m/s, then
		// 9.0 km/h.
		sudu = (MainActivity.hexToint(split_all[25]+split_all[26]))/10.0*3.6;
		/**
		 * 信号格判断
		 */
		signal = MainActivity.getSignal(HDOP, gpscount);
		Log.i("测量信号格", "信号为："+signal);
		
		Electricity = (MainActivity.hexToint(split_all[29]+split_all[30])/10000.0);
		// Voltage is raw / 10000, e.g. 38000 gives 3.8 V and 50%.
		battery = getBatteryPercentage(Electricity);
		
		// A battery value of 0 or below (3.4 V or less) shows no warning, as it fails the > 0
		// check.
		if (battery<=10&&battery>0)
		{
			TextView power = (TextView)findViewById(R.id.activity_podi_tidianliang);
			power.setText("电量低，\n模块当前电量为"+battery+"%");
		}
		
		//信号格
		switch (signal)
		{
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

	
	/**
	 * 定位跟随，将最新的点加入集合并更新地图定位
	 * 
	 */
	private void getBaiduLatLng()
	{
		/**
		 * 得到单个经纬度
		 * 由GPS坐标转换成高德地图坐标
		 */
			CoordinateConverter converter = new CoordinateConverter(this);
			//坐标源为GPS
			converter.from(CoordinateConverter.CoordType.GPS);
			// 传入GPS原始坐标
			LatLng sourceLatLng = new LatLng(latlng[1], latlng[0]);
			converter.coord(sourceLatLng);
			// 执行转换操作
			mCurrentLatLng = converter.convert();
			PuMianData.mLatLng mLatLng1 = new PuMianData.mLatLng(mCurrentLatLng.latitude, mCurrentLatLng.longitude);
			// While paused the converted point is not added to the track; setData is called
			// instead, so the final figures appear once calculationSucc is set.
			if (regeoMarker==null)
			{
				setData();
			}else
			{
				regeoMarker.setPosition(mCurrentLatLng);
				R_latlng.add(mLatLng1);
				list_latLng.add(mCurrentLatLng);
				// The camera follows each new point, and addLine redraws the full track through
				// it.
				aMap.animateCamera(CameraUpdateFactory.changeLatLng(mCurrentLatLng)); 
				addLine();
			}
			
		}
		
	
	/***
	 * 低电量强制退出
	 */
	private void foceExit()
	{
		// Ends the measurement the same way as the slider, but also sets isStopSave and opens the
		// save popup with the low-battery notice.
		layout_one.setVisibility(View.GONE);
		layout_two.setVisibility(View.VISIBLE);
		startTime = false;
		setData();
		if (list_latLng.size()>0)
		{
			addLine();
			two_position = new ArrayList<LatLng>();
			//画关闭强制闭合的线
			two_position.add(list_latLng.get(list_latLng.size()-1));
			two_position.add(list_latLng.get(0));
			PolylineOptions polylineOptions = new PolylineOptions().width(5).color(0xaaff0000).addAll(two_position);
			aMap.addPolyline(polylineOptions);
		}
		mainActivity.Write("MSS_PAUSE");
		isStopSave = true;
		showPopupWindow(1);
	}
	
	/**
	 * Maps 3.4 V to 0% with 0.008 V per percent, e.g. 4.2 V gives 100; the result is truncated and
	 * is negative below 3.4 V.
	 */
	private int getBatteryPercentage(double electricity) {
		//3.4V为最小电压，每0.008V为百分之一
		return (int) ((electricity - 3.4) / 0.008);
	}

	
	/**
	 * 将获取到的数据在界面展示出来
	 */
	protected void setData()
	{
		zhouchang_two_tv.setText(df.format(zhouchang));
		
		String str = "";
		if (position == 0)
		{
			str = "亩";
		} else if (position == 1)
		{
			str = "公顷";
		} else if (position == 2)
		{
			str = "英亩";
		}
		
		// The area fields are written only while paused and before the result is fixed. Once
		// calculationSucc sets isStopSave, later calls leave them unchanged. Example: 2000 m², pfm
		// 666.67 and yuan 100 show 3.00 units and 300.00.
		if(regeoMarker==null&&!isStopSave)
		{
			if (calculationSucc)
			{
				isStopSave = true;
				mianji_two_tv.setText(df.format(mianji)+"(平方米)");
				mu_two_tv.setText(df.format(mianji/pfm)+str);
				jiazhi_two_tv.setText(df.format((mianji/pfm)*yuan));
			}else
			{
				mianji_two_tv.setText("计算中...");
				mu_two_tv.setText("计算中...");
				jiazhi_two_tv.setText("计算中...");
			}
		}
		
	}
	

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.activity_podi_weixing:
			// The guard stops repeated taps on the active mode from toggling both views again and
			// swapping their checked states.
			if (mCurrentCheckedTextView == 1)
			{
				checked_pm.toggle();
				checked_wx.toggle();
				aMap.setMapType(AMap.MAP_TYPE_SATELLITE);
				mCurrentCheckedTextView = 0;
			}
			break;
		case R.id.activity_podi_pingmian:
			if (mCurrentCheckedTextView == 0)
			{
				checked_pm.toggle();
				checked_wx.toggle();
				aMap.setMapType(AMap.MAP_TYPE_NORMAL);
				mCurrentCheckedTextView = 1;
			}
			break;
		// Resuming restores the live layout, restarts the data timer and clears both stop flags so
		// packets are parsed and tracked again.
		case R.id.activity_podi_continue_two:
			layout_one.setVisibility(View.VISIBLE);
			layout_two.setVisibility(View.GONE);
			startTime = true;
			startTime();
			
			// The clock thread is started one second after the timer, unless the old one, still in
			// its last sleep, saw startTime set again and kept running.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(PoDiActivity.this, "测量已恢复", Toast.LENGTH_SHORT).show();
					// The isAlive check avoids starting a second clock thread when the old one is
					// still running.
					if (!mTimeThread.isAlive()) {
						mTimeThread = new Thread(new timeThread());
						mTimeThread.start();
					}
				}
			}, 1000);
			
			if(regeoMarker ==null)
		    {
				Bitmap bMap = BitmapFactory.decodeResource(this.getResources(), R.drawable.location_point);
				BitmapDescriptor des = BitmapDescriptorFactory.fromBitmap(bMap);
				regeoMarker = aMap.addMarker(new MarkerOptions().anchor(0.5f, 0.5f).icon(des));
		    }
			// The marker is put back at the last converted position, and its return to non-null is
			// what resumes recording in getBaiduLatLng.
			regeoMarker.setPosition(mCurrentLatLng);
			mainActivity.Write("MSS_PAUSE");
			isStopSave = false;
			calculationSucc = false;
			
			break;
		case R.id.activity_podi_cancel_two:
			finish();
			break;
			
		case R.id.activity_podi_save_two:
			showPopupWindow(0);
			break;
		case R.id.pop_window_cancel:
			window.dismiss();
			break;
		case R.id.pop_window_save:
			String juzhenming_str = popupwindow_et.getText().toString();
			// An empty name only shows a toast and keeps the popup open.
			if(juzhenming_str==null||juzhenming_str.isEmpty())
			{
				Toast.makeText(PoDiActivity.this, "请输入作业名称", Toast.LENGTH_SHORT).show();
				break;
			}else
			{
				progressDialog = ProgressDialog.show(this, "数据保存中...", "请稍后");
				window.dismiss();
				
				// The record stores the start time, latest speed, area, perimeter, full point
				// list, page index, first height and job name.
				PuMianData puMianData = new PuMianData(myStartTime, sudu, mianji, zhouchang, R_latlng,PagerIndex,hight,juzhenming_str);
				
				SaveObjectToSdTools<PuMianData> saveObjectTools = new SaveObjectToSdTools<PuMianData>();
				// The job name is passed to WriteObjectToLocal with the record; the activity
				// finishes whether or not the write succeeds, and onDestroy dismisses the progress
				// dialog.
				boolean isSuccess = saveObjectTools.WriteObjectToLocal(this,juzhenming_str,puMianData);
				if (isSuccess)
				{
					Toast.makeText(PoDiActivity.this, "数据保存成功", Toast.LENGTH_SHORT).show();
				}else
				{
					Toast.makeText(PoDiActivity.this, "数据保存失败", Toast.LENGTH_SHORT).show();
				}
				finish();
			}
			break;
		default:
			break;
		}
	}
	
	
	@SuppressLint("InflateParams") 
	private void showPopupWindow(int whatView)
	{
		View view = LayoutInflater.from(this).inflate(R.layout.activity_pumian_pop_window, null);
		
		// Mode 1 adds the low-battery title and notice; mode 0 is the plain save prompt.
		if (whatView==1)
		{
			((TextView)view.findViewById(R.id.pop_window_title)).setText("提示");
			TextView prompt = (TextView)view.findViewById(R.id.pop_window_prompt);
			prompt.setText("易盒电量过低，测量提前结束");
			prompt.setVisibility(View.VISIBLE);
			
		}
		popupwindow_et = (EditText)view.findViewById(R.id.pop_window_et);
		
		popupwindow_cancel = (Button)view.findViewById(R.id.pop_window_cancel);
		popupwindow_save = (Button)view.findViewById(R.id.pop_window_save);
		
		popupwindow_et.setText(myStartTime);
		
		popupwindow_cancel.setOnClickListener(this);
		popupwindow_save.setOnClickListener(this);
		
		
		// A focusable popup 800 px wide, centred and raised by 100 px; both of its buttons route
		// to this activity's onClick.
		window = new PopupWindow(view,800, LayoutParams.WRAP_CONTENT,true);
		window.showAtLocation(view,Gravity.CENTER,0,-100);
		
	}
	

	@Override
	protected void onPause()
	{
		mapView.onPause();
		
		// Hands the last signal level to MainActivity when the screen goes to the background.
		MainActivity.GPS_signal = signal;
		
		// A stopped measurement gets MSS_PAUSE again; the data timer is then stopped until
		// onRestart.
		if (isStopSave)
		{
			Log.e("onDestroy","再次发送了暂停命令");
			mainActivity.Write("MSS_PAUSE");
		}
		stopTime();
		
		super.onPause();
	}
	
	@Override
	protected void onRestart()
	{
		if (isStopSave)
		{
			Log.e("PumianActivity","再次发送了暂停命令");
			mainActivity.Write("MSS_PAUSE");
		}
		
		startTime();
		Log.w("PumianActivity", "onRestart");
		
		super.onRestart();
	}

	@Override
	protected void onResume()
	{
		mapView.onResume();

		super.onResume();
	}
	
	@Override
	protected void onDestroy()
	{
		aMap.setMyLocationEnabled(false);
		mapView.onDestroy();
		
		// Clearing startTime ends the clock thread, and removing the listener stops further data
		// callbacks before MSEND is written.
		startTime = false;
		mainActivity.setMyChangeListener(null);
		
		stopTime();
		mainActivity.Write("MSEND");
		if (progressDialog!=null)
		{
			progressDialog.dismiss();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}
	
	@Override
	public void onBackPressed()
	{
		// Back is ignored with a toast, so the screen can only be left through save or cancel.
		Toast.makeText(this, "数据未保存，不能退出", Toast.LENGTH_SHORT).show();
	}

	/**
	 * Wraps one block's text so getBreakData can be handed to runOnUiThread.
	 */
	class dataThread implements Runnable
	{
		private String data;
		
		public dataThread(String data)
		{
			this.data = data;
		}
		@Override
		public void run()
		{
			getBreakData(data);
		}
	}
	
	private ImageView signal_img;
	private View signalView;
}
