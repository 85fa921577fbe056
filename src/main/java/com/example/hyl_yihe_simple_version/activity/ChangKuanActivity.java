/*
 * Runs a measuring screen that takes points from an external positioning module, reached through
 * MainActivity, and shows them on an AMap map. After three points it adds a fourth to complete a
 * parallelogram, then shows and saves the area, perimeter and value the module reports.
 * Comma-separated hex bytes arrive through the DataChangeListener into getCompleteData, which
 * buffers them until a 35-field frame is complete. getData then decodes position, area, perimeter,
 * satellites, HDOP, height and battery, and getBaiduLatLng converts and records the point. Sliding
 * the unlock view writes MSS_PAUSE and sets isStop; a later frame whose fields 1 to 4 read
 * FFFFFFFF sets calculationSucc, and setData shows the final figures. The phone's own AMap
 * location only moves the camera and supplies a first height.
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
import android.widget.ImageButton;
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
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.CoordinateConverter;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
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

public class ChangKuanActivity extends Activity implements View.OnClickListener,LocationSource{

	private MapView mapView;
	private AMap aMap;
	/**
	 * Read from the launching intent, -1 when absent; setData shows the final-calculation
	 * placeholders only when this is positive.
	 */
	private int angle = 0;
	/**
	 * 1 while the normal map is shown, 0 while satellite; onClick toggles both views only from the
	 * opposite state, so repeated taps on the active one do nothing.
	 */
	private int mCurrentCheckedTextView = 1;
	
	private CheckedTextView checked_pm;
	private CheckedTextView checked_wx;
	
	//定位
	
	private LocationSource.OnLocationChangedListener mListener;
	public AMapLocationClient mLocationClient;
	public AMapLocationClientOption mLocationOption = null;
	private Marker mLocMarker;
	private Circle mCircle;
	boolean mFirst;
	boolean mFirstFix;
	
	private TextView showGps_tv;
	
	private View signalView;
	private ImageView signal_img;
	/**
	 * Intent extra "index", -1 when absent; it is stored unchanged in the saved PuMianData.
	 */
	private int PagerIndex;
	int gpscount;
	private double HDOP;
	private int signal;
	/**
	 * Height saved with the record: taken from the phone's first location fix, or from a module
	 * frame (raw value / 10) while it is still 0.
	 */
	private double hight;
	private double Electricity;
	private int battery;
	
	
	private View view;
	private TextView omg_tv;
	private TextView text_tv;
	private Button repeat_btn;
	
	private MainActivity mainActivity;
	
	private Vibrator vibrator;
	private SlideUnlockView slideUnlockView;
	private ImageButton  btn_Record;
	

	private EditText popupwindow_et; 
	private Button popupwindow_cancel;
	private Button popupwindow_save;
	
	private LinearLayout layout_one;
	private LinearLayout layout_two;
	private TextView mianji_two_tv;
	private TextView mu_two_tv;
	private TextView zhouchang_two_tv;
	private TextView jiazhi_two_tv;
	private View continue_two;
	private View save_two;
	private View cancel_two;
	private ProgressDialog progressDialog;
	private PopupWindow window;
	
	//单位和面积值
	private float pfm;
	/**
	 * pfm and yuan are read in init for the selected unit position; setData divides the area by
	 * pfm and multiplies that by yuan.
	 */
	private float yuan;
	
	private int position;
	private String myStartTime;
	private StringBuffer completeData = new StringBuffer();//存放完整的数据，最后用时 .toString()
	/**
	 * Kept in step with list_latLng: each converted point goes into both, this one in the entity
	 * form that is saved, the other for drawing. Indices 0 to 2 are the sampled corners, and 3 is
	 * the derived one.
	 */
	private List<PuMianData.mLatLng> R_latlng = new ArrayList<PuMianData.mLatLng>();// 保存转换后的经纬度List
	private List<LatLng> list_latLng = new ArrayList<LatLng>();// 保存转换后的经纬度List
	private int numberOfTimes = 0;
	/**
	 * Set when the slide completes; from then on getData checks each frame for the FFFFFFFF end
	 * marker.
	 */
	private boolean isStop = false;
	/**
	 * Set by setData once final values are shown; getCompleteData still appends input after that
	 * but stops parsing it.
	 */
	private boolean isStopSave = false;
	
	/**
	 * Icons for the first, second and third sampled point, indexed by the point's position in
	 * list_latLng.
	 */
	private int[] img_id = { R.drawable.position_a, R.drawable.position_b,
			R.drawable.position_c };

	private double mianji;
	private double zhouchang;
	/**
	 * Every shown number gets exactly two decimals, e.g. 1234.5 becomes "1234.50".
	 */
	private DecimalFormat df = new DecimalFormat("######0.00");
	int i = 0;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the display awake for the whole measurement.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_changkuan);
		PagerIndex = getIntent().getIntExtra("index", -1);
		angle = getIntent().getIntExtra("angle", -1);
		//获取地图控件引用   
		mapView = (MapView) findViewById(R.id.activity_changkuan_mapView);
		//在activity执行onCreate时执行mMapView.onCreate(savedInstanceState)，创建地图   
		mapView.onCreate(savedInstanceState);
		init();
	}

	private void init() {
		
		// Captured once; used as the saved record's time and as the default job name in the save
		// popup.
		Date date = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		myStartTime = sdf.format(date);
		
		view = findViewById(R.id.include_relative);
		omg_tv = (TextView)findViewById(R.id.include_omg_tv);
		text_tv = (TextView)findViewById(R.id.include_text_tv);
		repeat_btn = (Button)findViewById(R.id.include_repeat);
		text_tv.getPaint().setFakeBoldText(true);
		 //设置字体加粗
		repeat_btn.getPaint().setFakeBoldText(true);
		checked_pm = (CheckedTextView)findViewById(R.id.activity_changkuan_pingmian);
		checked_wx = (CheckedTextView)findViewById(R.id.activity_changkuan_weixing);
		checked_pm.setOnClickListener(this);
	    checked_wx.setOnClickListener(this);

	    signalView = findViewById(R.id.activity_changkuan_signal);
	    signal_img = (ImageView)findViewById(R.id.activity_changkuan_signal_img);
	    signalView.setVisibility(View.VISIBLE);
	    
	    // The listener set here is how module data, disconnects and reconnect results reach this
	    // screen; onDestroy sets it back to null.
	    mainActivity = new MainActivity();
	    mainActivity.setMyChangeListener(new MainActivity.DataChangeListener() {
			@Override
			public void DataHaveChange(){
				// getCompleteData reads the static MainActivity.firstData, so each notification is
				// handled as one new chunk of text.
				Log.e("接收到改变数据",MainActivity.firstData);
				//获取数据
				getCompleteData(MainActivity.firstData);
			}
			@Override
			public void BluetoothDisconnect() {
				// Shows the overlay; its retry button reconnects to the address stored under
				// Device/BluetoothAddress.
				view.setVisibility(View.VISIBLE);
				repeat_btn.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						view.setVisibility(View.GONE);
						Toast.makeText(ChangKuanActivity.this, "正在连接易盒", Toast.LENGTH_SHORT).show();
						//取出上次的蓝牙设备进行连接
						String address = SharePreferencesTools
								.GetBluetoothDeviceAddress(ChangKuanActivity.this,
										"Device", "BluetoothAddress");
						mainActivity.Connect(address);
					}
				});
			}
			@Override
			public int connectSucc() {
				view.setVisibility(View.GONE);
				Toast.makeText(ChangKuanActivity.this, "蓝牙连接成功", Toast.LENGTH_SHORT).show();
				// Returns the signal level from the latest decoded frame, 0 before any frame has
				// been parsed.
				return signal;
			}
		});
	    
	  //设置震动效果
	    vibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);
		// 为自己添加的滑动作收监听事件
		slideUnlockView = (SlideUnlockView) findViewById(R.id.slideUnlockView);
		slideUnlockView.setOnUnLockListener(new SlideUnlockView.OnUnLockListener() {

			@Override
			public void setUnLocked(boolean finish) {
				if (finish) {
					vibrator.vibrate(100);
					// Sizes 0 to 2 are refused. Once the third point is decoded, getBaiduLatLng at
					// once adds the derived fourth, so the list then holds four and this passes.
					if (list_latLng.size()<3) {
						slideUnlockView.reset();
						Toast.makeText(ChangKuanActivity.this, "还未采集满三个点哦",
								Toast.LENGTH_SHORT).show();
					} else {
						slideUnlockView.reset();
						layout_one.setVisibility(View.GONE);
						layout_two.setVisibility(View.VISIBLE);
						//获取面积数据和周长以及海拔高度
						setData();
						// After this write, isStop makes getData look for the end marker; the
						// results panel keeps placeholders until that frame arrives.
						mainActivity.Write("MSS_PAUSE");
						isStop = true;
						
						if (list_latLng.size() > 0) {
							// Draws A-B-C-D in black, then the segment from the last point back to
							// the first in translucent red (alpha 0xaa).
							PolylineOptions line;
							line = new PolylineOptions().addAll(list_latLng).width(8)
									.color(Color.argb(255, 1, 1, 1));
							aMap.addPolyline(line);
							
							//画缺口
							List<LatLng> two_position = new ArrayList<LatLng>();
							two_position.add(list_latLng.get(list_latLng.size()-1));
							two_position.add(list_latLng.get(0));
							line = new PolylineOptions().width(5)
									.color(0xaaFF0000).addAll(two_position);
							aMap.addPolyline(line);
						}
					}
				}
			}
		});
		btn_Record = (ImageButton) findViewById(R.id.activity_changkuan_record);
		btn_Record.setEnabled(true);
		btn_Record.setOnClickListener(this);
		
		showGps_tv = (TextView)findViewById(R.id.activity_changkuan_show_module_gps);
		

		layout_one = (LinearLayout)findViewById(R.id.activity_changkuan_linear_one);
		layout_two = (LinearLayout)findViewById(R.id.activity_changkuan_linear_two);
		mianji_two_tv = (TextView)findViewById(R.id.activity_changkuan_mianji_two);
		mu_two_tv = (TextView)findViewById(R.id.activity_changkuan_pm_mu_two);
		zhouchang_two_tv = (TextView)findViewById(R.id.activity_changkuan_zhouchang_two);
		jiazhi_two_tv = (TextView)findViewById(R.id.activity_changkuan_jiazhi_two);
		continue_two = findViewById(R.id.activity_changkuan_continue_two);
		save_two = findViewById(R.id.activity_changkuan_save_two);
		cancel_two = findViewById(R.id.activity_changkuan_cancel_two);
		continue_two.setOnClickListener(this);
		save_two.setOnClickListener(this);
		cancel_two.setOnClickListener(this);
		
		//从共享存储中取用单位和面积值
		position = SharePreferencesTools.GetUserDataPosition(this, "Data", "position");
		pfm = SharePreferencesTools.GetUserData(this, "Data", "pfm" + position);
		yuan = SharePreferencesTools.GetUserData(this, "Data", "yuan" + position);
		// setLocationSource routes the map's location layer through activate and deactivate;
		// enabling the layer is what starts location updates.
		if (aMap == null) {
			aMap = mapView.getMap();
			aMap.getUiSettings().setScaleControlsEnabled(true);
			aMap.setLocationSource(this);// 设置定位监听
			aMap.setMyLocationEnabled(true);// 设置为true表示显示定位层并可触发定位，false表示隐藏定位层并不可触发定位，默认是false
		}
	}
	@Override
	public void activate(LocationSource.OnLocationChangedListener listener) {
		mListener = listener;
		if (mLocationClient == null) {
			mLocationClient = new AMapLocationClient(this);
			mLocationOption = new AMapLocationClientOption();
			//设置定位监听
			mLocationClient.setLocationListener(mLocationListener);
			//设置为高精度定位模式
			mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
			//设置定位参数
			mLocationClient.setLocationOption(mLocationOption);
			mLocationClient.startLocation();
		}
		
	}

	@Override
	public void deactivate() {
		//停止定位(也可以在Main的onPause中调用)
		Log.i("MainActivity", "deactivate");
		mListener = null;
		if (mLocationClient != null) {
			mLocationClient.stopLocation();
			mLocationClient.onDestroy();
		}
		mLocationClient = null;
	}
	
	/**
	 * Until calculationSucc is set, only placeholders appear, and only when angle is positive.
	 * With mianji 2000, pfm 1000 and yuan 50, the unit field reads "2.00" plus the label and the
	 * value field "100.00". Any other position leaves the label empty.
	 */
	protected void setData() {
		String unit= "";
		if(position == 0){
			unit = "亩";
		}else if(position == 1){
			unit = "公顷";
		}else if(position == 2){
			unit = "英亩";
		}
		if(calculationSucc == true){
			isStopSave = true;
			mianji_two_tv.setText(df.format(mianji)+"(平方米)");
			zhouchang_two_tv.setText(df.format(zhouchang));
			jiazhi_two_tv.setText(df.format(mianji / pfm * yuan));
			mu_two_tv.setText(df.format(mianji / pfm)+  unit);
		}else{
			if(angle > 0){
				mianji_two_tv.setText("最终计算中...");
				mu_two_tv.setText("最终计算中...");
				jiazhi_two_tv.setText("最终计算中...");
				zhouchang_two_tv.setText("最终计算中...");
			}
		}
	}
	
	/**
	 * Chunks can split a frame anywhere, so all text is gathered in completeData first and parsed
	 * only from there.
	 */
	protected void getCompleteData(String firstData){
		Log.e("Test~~", firstData);
			completeData.append(firstData);
		if(isStopSave == false){
			// 去掉数据中夹带的应答 "OK\r\n"
			while (completeData.toString().contains("4F,4B,0D,0A,")){
				Log.e("Test~~", "1111"+completeData);
				String cleanedData = completeData.toString().replace("4F,4B,0D,0A,", "");
				completeData = new StringBuffer();
				Log.e("Test~~", "2222"+completeData);
				completeData.append(cleanedData);
			}
				Log.e("ChangKuan_getCompleteData", completeData+"");
				String [] split = completeData.toString().split(",");
				// A frame is treated as complete at 35 comma-separated fields. Only then is it
				// taken out of the buffer, which keeps what follows it, and parsed.
				if(split.length >= 35){
					// 35 fields of "XX," take exactly 35*3 = 105 characters, so the cut assumes
					// every field is two hex digits. Only one frame is parsed per call; a second
					// complete frame waits in the buffer for the next chunk.
					String allData = completeData.substring(0, 35*3);
					completeData = new StringBuffer(completeData.substring(35*3));
					Log.e("ChangKuan_getCompleteData", allData+"");
					// Counts parsed frames.
					numberOfTimes ++;
					getData(allData);
				}
			}
	}
	private boolean calculationSucc = false;
	private double[] latlng = new double[2];
	/**
	 * Field layout used here: 1-4 end marker once stopped, 5-9 longitude and 10-14 latitude for
	 * getLatLng, 15-18 area, 19-22 perimeter in tenths, 23 satellites, 24 HDOP in tenths, 27-28
	 * height in tenths, 29-30 battery voltage. Fields 0, 25 and 26 are not read.
	 */
	private void getData(String modelData){
		Log.e("getData", modelData+"");
		String [] split = modelData.split(",");
		if(isStop){
			/**
			 * 这是计算结束之后的最后一组数据
			 * MODE KP1(3B) KP1(3B) KP1(3B)	KP1(4B) log(4B) lat(4B)	
			 * FFFFFFFF 0	0	0 0	0	0	
			 * S_level(1B)	H_level(1B)	battery(2B)	终端心跳(1B)	发送终端心跳(1B)	精度(1B)	测量数据(8B)	H+高度(2B)
			 * 01	06  0F 7B D0 5B 4C BA  1E 18	00 00 00 00 00 00 00	0000	00 00 00 00	00 01	 40 00	
			 */
			if("FFFFFFFF".equals(split[1]+split[2]+split[3]+split[4])){
				calculationSucc = true;
			}
		}
		/**
		 *	B_log(4B) B_lat(4B)	S_log(4B)	S_lat(4B)	S_area(4B)	S_perim(4B)	   Satellites精度(1B)	HDOP(2B)	H(2B)	RSSIdbm(1B)	HISTerminalID(1B)	EE 
		 *	0F 7B D0 5A A8 CB 4D B5	00 00 00 00	009B 0000	006A 00 5D	E594	46 43	 23		68FB	04		2E 	
		 */
		latlng[0] = getLatLng(MainActivity.hexToint(split[5]), MainActivity.hexToint(split[6]), MainActivity.hexToint(split[7]+split[8]), MainActivity.hexToint(split[9]));
        latlng[1] = getLatLng(MainActivity.hexToint(split[10]), MainActivity.hexToint(split[11]), MainActivity.hexToint(split[12]+split[13]), MainActivity.hexToint(split[14]));
        
        // Fields are joined before conversion, so the first is the most significant byte:
        // 00,00,07,D0 reads as 2000.
        mianji = MainActivity.hexToint(split[15]+split[16]+split[17]+split[18]);
        // Perimeter arrives in tenths: a raw 1234 becomes 123.4.
        zhouchang = MainActivity.hexToint(split[19]+split[20]+split[21]+split[22]) / 10.0;
        Log.e("getData", "面积："+mianji+"  周长："+zhouchang);
        //尚未取得海拔高度时从数据中获取
        if(hight == 0){
        	hight = (double)MainActivity.hexToint(split[27]+split[28]) / 10;
        }
        //获取卫星颗数
        long gpscount = MainActivity.hexToint(split[23]);
        
        //计算GPS信号
        double HDOP = (double)MainActivity.hexToint(split[24]) / 10;//水平精度衰减值
		signal = MainActivity.getSignal(HDOP, gpscount);
        //计算电量
  		Electricity = MainActivity.hexToint(split[29]+split[30]) / 10000.0;
  		battery = getBatteryPercentage(Electricity);
  		if(battery <= 10 && battery > 0){
			((TextView)findViewById(R.id.activity_ck_tidianliang)).setText("电量低，\n模块当前电量为"+battery+"%");
		}
  		
  		 // Only levels 0 to 4 change the icon; any other value leaves the previous image in place.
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
		}
        showGps_tv.setText("模块卫星颗数 ："+ gpscount);
		// Runs for every decoded frame, so each frame appends a point.
		getBaiduLatLng();
	}
	/**
	 * 将GPS(WGS84)坐标转换为高德地图坐标并标记采集点
	 */
	private void getBaiduLatLng(){
		// Converts from GPS (WGS84) to AMap coordinates; LatLng takes latitude first, hence
		// latlng[1] before latlng[0].
		CoordinateConverter converter  = new CoordinateConverter(this);
		converter.from(CoordinateConverter.CoordType.GPS);
		// sourceLatLng待转换坐标点 LatLng类型 
		LatLng sourceLatLng = new LatLng(latlng[1],latlng[0]);
		converter.coord(sourceLatLng);
		LatLng desLatLng = converter.convert();
		
		PuMianData.mLatLng mLatLng = new PuMianData.mLatLng(desLatLng.latitude, desLatLng.longitude);
		R_latlng.add(mLatLng);
		list_latLng.add(desLatLng);
		
		int index = list_latLng.size() - 1;
		
		// Only the first three points get a marker, with the A, B or C icon, and the camera zooms
		// to each at level 17.
		if (index <= 2) {
			Bitmap bMap = BitmapFactory.decodeResource(getResources(),
					img_id[index]);
			BitmapDescriptor des = BitmapDescriptorFactory.fromBitmap(bMap);
			regeoMarker[index] = aMap.addMarker(new MarkerOptions().anchor(0.5f, 0.5f)
					.icon(des));
			regeoMarker[index].setPosition(list_latLng.get(index));
			aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(desLatLng, 17));
			aMap.getCameraPosition();
			regeoMarker[index].setPosition(list_latLng.get(index));
			Toast.makeText(this, "采点成功", Toast.LENGTH_SHORT).show();
		}
		// Fourth corner = first + third − second, which completes a parallelogram opposite the
		// second point: A(0,0), B(0,1), C(1,1) gives D(1,0). Recording is then disabled.
		if (list_latLng.size() == 3) {
			// 由三个点推算出第四个点
			double x = R_latlng.get(0).getLatitude()
					+ R_latlng.get(2).getLatitude()
					- R_latlng.get(1).getLatitude();
			double y = R_latlng.get(0).getLongitude()
					+ R_latlng.get(2).getLongitude()
					- R_latlng.get(1).getLongitude();
			R_latlng.add(new PuMianData.mLatLng(x, y));
			list_latLng.add(new LatLng(x, y));
			btn_Record.setImageResource(R.drawable.btn_not_record);
			btn_Record.setEnabled(false);
		} else if (list_latLng.size() > 3) {
			R_latlng.remove(mLatLng);
			list_latLng.remove(desLatLng);
			setData();
		}
	}
	private Marker regeoMarker_A;
	private Marker regeoMarker_B;
	private Marker regeoMarker_C;
	/**
	 * Field initializers run in order, so all three slots start null; getBaiduLatLng fills them by
	 * index, and the three named fields stay null.
	 */
	private Marker[] regeoMarker = { regeoMarker_A,regeoMarker_B,regeoMarker_C};

	// 定位数据变化回调
	AMapLocationListener mLocationListener = new AMapLocationListener() {

		@Override
		public void onLocationChanged(AMapLocation amapLocation) {
			Log.i("MainActivity", "onLocationChanged");
			if (amapLocation != null) {
				if (amapLocation != null
						&& amapLocation.getErrorCode() == 0) {
					LatLng mCurrentLatLng = new LatLng(amapLocation.getLatitude(),
							amapLocation.getLongitude());
					// First fix only: stores the phone's altitude as the initial height and zooms
					// to level 17; later fixes just recenter the camera.
					if (!mFirstFix) {
						mFirstFix = true;
						//设置海拔高度
						hight = amapLocation.getAltitude();
						aMap.animateCamera(CameraUpdateFactory.
						                newLatLngZoom(mCurrentLatLng, 17));
					} else {
						// Circle and marker are updated only when they exist.
						if (mCircle != null) {
							mCircle.setCenter(mCurrentLatLng);
							mCircle.setRadius(amapLocation.getAccuracy());
						}
						if (mLocMarker != null) {
							mLocMarker.setPosition(mCurrentLatLng);
						}
						aMap.moveCamera(CameraUpdateFactory
								                .changeLatLng(mCurrentLatLng));
					}
				}
			}
		}
	};
	
	/**
	 * Adds degrees, minutes, fraction×10 and subFraction/10 in thousandths of an arc-second, then
	 * converts back to degrees. Example: 30, 15, 0, 0 gives 108,900,000 / 1000 = 108,900 s, / 3600
	 * = 30.25. subFraction/10 truncates, so 25 adds 2.
	 */
	private double getLatLng(long degrees,long minutes ,long fraction, long subFraction){
		Log.i("getLatLng", degrees+","+minutes+","+fraction+","+subFraction);
		long degreePart = degrees * 3600 * 1000;
		long minutePart = minutes * 60 * 1000;
		long fractionPart = fraction * 10;
		long subFractionPart = subFraction / 10;
		double result = ((double)(degreePart + minutePart + fractionPart + subFractionPart ))/1000;
		result = result / 3600;
		Log.i("getLatLng", result+"");
		return result;
	}
	/**
	 * 获取电池电量百分比
	 * @param batteryData 电池电压
	 * @return 电量百分比
	 */
	private int getBatteryPercentage(double batteryData){
		// Linear from 3.4 V = 0% to 4.2 V = 100% with no clamping: 3.8 V gives 50, and anything
		// below 3.4 V gives a negative value, which never triggers the low-battery warning.
		return (int) ((batteryData - 3.4) / 0.008);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.activity_changkuan_weixing:
			if (mCurrentCheckedTextView == 1) {
				checked_pm.toggle();
				checked_wx.toggle();
				// 设置Map地图类型
				aMap.setMapType(AMap.MAP_TYPE_SATELLITE);
				mCurrentCheckedTextView = 0;
			}
			break;
		case R.id.activity_changkuan_pingmian:
			if (mCurrentCheckedTextView == 0) {
				checked_pm.toggle();
				checked_wx.toggle();
				// 设置Map地图类型
				aMap.setMapType(AMap.MAP_TYPE_NORMAL);
				mCurrentCheckedTextView = 1;
			}
			break;
		case R.id.activity_changkuan_record:
			// Only sends MS_POINT; the point is recorded later, when its frame is decoded.
			mainActivity.Write("MS_POINT");
			break;
		case R.id.activity_changkuan_continue_two:
			// Returns to the collecting view; isStop and the drawn lines stay as they are.
			layout_one.setVisibility(View.VISIBLE);
			layout_two.setVisibility(View.GONE);
			break;
		case R.id.activity_changkuan_cancel_two:
			finish();
			
			break;
		case R.id.activity_changkuan_save_two:
			showPopupWindow();
			break;
		/**
		 * 对话框
		 */
		case R.id.pop_window_cancel:
			window.dismiss();
			break;
		case R.id.pop_window_save:
			// The entered name is both stored in the record and passed to WriteObjectToLocal; an
			// empty name only shows a prompt and keeps the popup open.
			String name = popupwindow_et.getText().toString();
			if (name == null || name.isEmpty()) {
				Toast.makeText(this, "请输入作业名称", Toast.LENGTH_SHORT).show();
			} else {
				progressDialog = ProgressDialog.show(this, "数据保存中...",
						"请稍后");
				window.dismiss();
						// Saves the last decoded area and perimeter with the points in R_latlng.
						// The activity finishes whether or not the write succeeded, and onDestroy
						// dismisses the progress dialog.
						PuMianData data = new PuMianData(myStartTime, 0, mianji,
								zhouchang, R_latlng, PagerIndex,hight,name);
						SaveObjectToSdTools<PuMianData> saveObjectTools = new SaveObjectToSdTools<PuMianData>();
						boolean flag = saveObjectTools.WriteObjectToLocal(
								ChangKuanActivity.this, name,data);
						if(flag){
							Toast.makeText(ChangKuanActivity.this, "数据保存成功", Toast.LENGTH_SHORT).show();
						}else{
							Toast.makeText(ChangKuanActivity.this, "数据保存失败", Toast.LENGTH_SHORT).show();
						}
						finish();

			}
			break;
		}

	}
	@SuppressLint("InflateParams")
	private void showPopupWindow(){
		// Each call inflates a new popup and rebinds the popup fields, so onClick always acts on
		// the latest window and text field.
		View view = LayoutInflater.from(ChangKuanActivity.this).inflate(R.layout.activity_pumian_pop_window, null);
		popupwindow_et = (EditText)view.findViewById(R.id.pop_window_et);
		popupwindow_cancel = (Button)view.findViewById(R.id.pop_window_cancel);
		popupwindow_save = (Button)view.findViewById(R.id.pop_window_save);
		popupwindow_et.setText(myStartTime);
		popupwindow_cancel.setOnClickListener(this);
		popupwindow_save.setOnClickListener(this);
		// 800 pixels wide, content height, focusable; shown centred and raised by 100 pixels.
		window = new  PopupWindow(view,800,LayoutParams.WRAP_CONTENT,true);
		window.showAtLocation(view, Gravity.CENTER, 0, -100);
		window.setFocusable(true);
		Bitmap bitmap = null;
		window.setBackgroundDrawable(new BitmapDrawable(getResources(), bitmap));
	}
	
	@Override
	protected void onPause() {
		mapView.onPause();
		// Hands the last signal level back through MainActivity's static field when the screen
		// pauses.
		MainActivity.GPS_signal = signal;
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		mapView.onResume();
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Releases the location client and map, detaches from MainActivity and then writes MSEND
		// to the module.
		if (null != mLocationClient) {
			mLocationClient.onDestroy();
		}
		aMap.setMyLocationEnabled(false);
		mapView.onDestroy();
		mainActivity.setMyChangeListener(null);
		mainActivity.Write("MSEND");
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		
		super.onDestroy();
	}

	/**
	 * 方法必须重写
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The map view keeps its own state, so it must be forwarded here alongside the activity's.
		mapView.onSaveInstanceState(outState);
	}

	long mExitTime = 0;// 记录按下返回键间隔

	// 返回键监听
	@Override
	public void onBackPressed() {
		// Two presses within 2000 ms are needed to leave; the first only shows a prompt and
		// records the time.
		if ((System.currentTimeMillis() - mExitTime) > 2000) {
			Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
			mExitTime = System.currentTimeMillis();
		} else {
			super.onBackPressed();
		}
	}
}
