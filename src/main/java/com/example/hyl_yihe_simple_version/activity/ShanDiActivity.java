/*
 * Drives a guided survey of a field's outline, using frames streamed from a Bluetooth module
 * through MainActivity and shown on an AMap map. Text chunks go into getCompleteData, which counts
 * acknowledgement markers to move through the steps and cuts 35-field frames for getData. getData
 * decodes position, area, perimeter and module status, then getBaiduLatLng converts the point and
 * places it on the map. The phone's own location client only centres the camera and records a
 * first altitude. A slide gesture pauses recording and shows a summary, from which the user can
 * continue, discard, or name and save the points and totals to local storage.
 */
package com.example.hyl_yihe_simple_version.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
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
import android.view.View.OnClickListener;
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
import com.amap.api.maps.LocationSource.OnLocationChangedListener;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.Circle;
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

public class ShanDiActivity extends Activity implements OnClickListener,LocationSource{
	private int PagerIndex;
	private AMap aMap;
	private MapView mapView;
	private ImageButton btn_Record;
	private View continue_two,save_two,cancel_two;
	private CheckedTextView checked_pm,checked_wx;
	private Button repeat_btn;
	private TextView omg_tv,mu_two_tv,showGps_tv,mianji_one_tv,zhouchang_one_tv,mianji_two_tv,text_tv,prompt_tv;
	private TextView zhouchang_two_tv,jiazhi_two_tv;
	private View view,signalView;
	private LinearLayout layout_one,layout_two,data_view;
	Bitmap bMap;
	BitmapDescriptor des;
	private ImageView signal_img;
	private Button popupwindow_save ,popupwindow_cancel;
	private EditText popupwindow_et;
	
	private float pfm,yuan;
	/**
	 * 1 while the normal map type is shown and 0 while satellite is shown; it keeps the two
	 * CheckedTextViews toggling together.
	 */
	private int mCurrentCheckedTextView = 1;

	private OnLocationChangedListener mListener;
	public AMapLocationClient mLocationClient;
	public AMapLocationClientOption mLocationOption = null;
	private PopupWindow window;
	/**
	 * Holds received text between calls, because chunks from MainActivity may end part way through
	 * a frame.
	 */
	private StringBuffer completeData = new StringBuffer();

	private SlideUnlockView slideUnlockView;	
	private MainActivity mainActivity;
	/**
	 * Every converted point kept for saving, including the single point taken after the first
	 * acknowledgement.
	 */
	private List<PuMianData.mLatLng> R_latlng = new ArrayList<PuMianData.mLatLng>();
	/**
	 * Only points taken after the second acknowledgement; addLine draws the outline from these.
	 */
	private List<LatLng> list_latLng = new ArrayList<LatLng>();
	/**
	 * True between the slide-to-finish gesture and "continue"; while true, complete frames are
	 * still cut from the buffer but not decoded.
	 */
	private boolean isStopSave = false;
	private double mianji;
	private DecimalFormat df = new DecimalFormat("######0.00");
	int i=0;
	private ProgressDialog progressDialog;
	private Vibrator vibrator;
	
	AMapLocationListener mLocationListener = new AMapLocationListener(){
		@Override
		public void onLocationChanged(AMapLocation amapLocation) {
			Log.i("MainActivity", "onLocationChanged");
			if (amapLocation != null) {
				if (amapLocation != null 
						&&amapLocation.getErrorCode() == 0) {
					LatLng mCurrentLatLng = new LatLng(amapLocation.getLatitude(),amapLocation.getLongitude());
					// The first fix only records the phone altitude and zooms to level 17; later
					// fixes move the accuracy circle and marker and recentre without changing the
					// zoom.
					if(!mFirstFix){
						mFirstFix = true;
						hight=amapLocation.getAltitude();
						aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(mCurrentLatLng,17));
					}else{
					if(mCircle!=null){
						mCircle.setCenter(mCurrentLatLng);
						mCircle.setRadius(amapLocation.getAccuracy());
					}
					if(mLocMarker!=null){
						mLocMarker.setPosition(mCurrentLatLng);
					}
					aMap.moveCamera(CameraUpdateFactory.changeLatLng(mCurrentLatLng));
					}
				}
			}
		}	
	};
	private int battery;
	private double Electricity;
	private double hight;
	private Circle mCircle;
	private String myStartTime;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the screen on so the survey screen does not sleep during a walk.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,  
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); 
		setContentView(R.layout.activity_shandi);
		// Defaults to -1 when the caller passes no index; the value is stored unchanged in the
		// saved PuMianData.
		PagerIndex=getIntent().getIntExtra("index", -1);	
		mapView = (MapView) findViewById(R.id.activity_shandi_mapView);
		// Must run before init, because init calls mapView.getMap().
		mapView.onCreate(savedInstanceState);
		init();
	}
	/**
	 * Counts acknowledgement markers seen in the stream: 0 before any, 1 once the start point is
	 * taken, 2 or more while the outline is being recorded.
	 */
	private int SuccNumber = 0;
	/**
	 * Index 0 is passed to getBaiduLatLng as longitude and index 1 as latitude.
	 */
	private double[]latlng = new double[2];
	private void init() {
		Date date = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		myStartTime = sdf.format(date);

		view=findViewById(R.id.include_relative);
		omg_tv=(TextView) findViewById(R.id.include_omg_tv);
		text_tv=(TextView) findViewById(R.id.include_text_tv);
		repeat_btn=(Button) findViewById(R.id.include_repeat);
		text_tv.getPaint().setFakeBoldText(true);
		repeat_btn.getPaint().setFakeBoldText(true);

		checked_pm=(CheckedTextView) findViewById(R.id.activity_shandi_pingmian);
		checked_wx=(CheckedTextView) findViewById(R.id.activity_shandi_weixing);
		checked_pm.setOnClickListener(this);
		checked_wx.setOnClickListener(this);

		signalView=findViewById(R.id.activity_shandi_signal);
		signal_img=(ImageView) findViewById(R.id.activity_shandi_signal_img);
		signalView.setVisibility(View.VISIBLE);
		mainActivity=new MainActivity();
		// Incoming text, connection success and disconnection from the module all arrive through
		// this listener; it is cleared again in onDestroy.
		mainActivity.setMyChangeListener(new MainActivity.DataChangeListener() {
			@Override
			public void DataHaveChange() {
				Log.e("接收到改变数据", MainActivity.firstData);
				getCompleteData(MainActivity.firstData);
			}
			@Override
			public int connectSucc() {
				view.setVisibility(View.GONE);
				Toast.makeText(ShanDiActivity.this, "蓝牙连接成功", Toast.LENGTH_SHORT).show();
								return signal;
			}

			@Override
			public void BluetoothDisconnect() {
				view.setVisibility(View.VISIBLE);
				// The reconnect button's handler is set only after a disconnect; it hides the
				// banner and reconnects to the address saved in preferences.
				repeat_btn.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						view.setVisibility(View.GONE);
						Toast.makeText(ShanDiActivity.this, "正在连接易盒", Toast.LENGTH_SHORT).show();
						final String address = SharePreferencesTools.GetBluetoothDeviceAddress(
								ShanDiActivity.this, "Device", "BluetoothAddress");
						mainActivity.Connect(address);
					}
				});			
			}
		});
		vibrator=(Vibrator) getSystemService(Context.VIBRATOR_SERVICE);  
		slideUnlockView=(SlideUnlockView) findViewById(R.id.slideUnlockView);
		slideUnlockView.setOnUnLockListener(new SlideUnlockView.OnUnLockListener() {
			@Override
			public void setUnLocked(boolean unLock) {
				// Finishing the walk: vibrate for 100 ms, reset the slider, swap to the summary
				// layout, stop decoding frames, fill the summary, redraw the line and send
				// "MSS_PAUSE" to the module.
				if (unLock) {
					vibrator.vibrate(100);
					slideUnlockView.reset();
					layout_one.setVisibility(View.GONE);
					layout_two.setVisibility(View.VISIBLE);
					isStopSave = true;
					setData(); 
					addLine();
					mainActivity.Write("MSS_PAUSE");
					// Removing the marker and clearing the field lets addMarker create a fresh one
					// when recording continues.
					if(mLocMarker!=null){
						mLocMarker.remove();
						mLocMarker=null;
					}
				}
			}
		});

		btn_Record=(ImageButton) findViewById(R.id.activity_shandi_record);
		btn_Record.setEnabled(true);
		btn_Record.setOnClickListener(this);
		showGps_tv=(TextView) findViewById(R.id.activity_shandi_show_module_gps);

		data_view=(LinearLayout) findViewById(R.id.activity_shandi_linear_one_data);
		layout_one=(LinearLayout) findViewById(R.id.activity_shandi_linear_one);
		prompt_tv=(TextView) findViewById(R.id.activity_shandi_prompt);
		mianji_one_tv=(TextView) findViewById(R.id.activity_shandi_mianji_one);
		zhouchang_one_tv=(TextView) findViewById(R.id.activity_shandi_zhouchang_one);

		layout_two=(LinearLayout) findViewById(R.id.activity_shandi_linear_two);
		mianji_two_tv=(TextView) findViewById(R.id.activity_shandi_mianji_two);
		mu_two_tv=(TextView) findViewById(R.id.activity_shandi_mu_two);
		zhouchang_two_tv=(TextView) findViewById(R.id.activity_shandi_zhouchang_two);
		jiazhi_two_tv=(TextView) findViewById(R.id.activity_shandi_jiazhi_two);

		continue_two=findViewById(R.id.activity_shandi_continue_two);
		save_two=findViewById(R.id.activity_shandi_save_two);
		cancel_two=findViewById(R.id.activity_shandi_cancel_two);
		continue_two.setOnClickListener(this);
		save_two.setOnClickListener(this);
		cancel_two.setOnClickListener(this);

		// The saved unit index picks the pfm and yuan values used by setData and the unit label it
		// shows.
		position=SharePreferencesTools.GetUserDataPosition(this, "Data", "position");
		pfm=SharePreferencesTools.GetUserData(this, "Data", "pfm"+position);
		yuan=SharePreferencesTools.GetUserData(this, "Data", "yuan"+position);
		if (aMap == null) {
			aMap = mapView.getMap();
			aMap.getUiSettings().setScaleControlsEnabled(true);
			// Enabling the my-location layer makes the map call activate, which starts the
			// location client.
			aMap.setLocationSource(this);
			aMap.setMyLocationEnabled(true);
		}
	}

	@Override
	public void activate(OnLocationChangedListener listener) {
		mListener = listener;
		// The client is created only once per activation; deactivate sets it back to null so a
		// later activate builds a new one.
		if (mLocationClient == null) {
			mLocationClient = new AMapLocationClient(this);
			mLocationOption = new AMapLocationClientOption();
			mLocationClient.setLocationListener(mLocationListener);
			mLocationOption
			.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
			mLocationClient.setLocationOption(mLocationOption);
			mLocationClient.startLocation();
		}
	}
	@Override
	public void deactivate() {
		Log.i("MainActivity", "deactivate");
		mListener = null;
		if (mLocationClient != null) {
			// Stopping and destroying the client here releases it before the reference is dropped.
			mLocationClient.stopLocation();
			mLocationClient.onDestroy();
		}
		mLocationClient = null;
	}
	private Marker mLocMarker;

	private boolean mFirst,mFirstFix;
	/**
	 * 实时位置
	 * @param latlng
	 */
	private void addMarker(LatLng latlng) {
		// The marker is created on the first call, with its icon centred on the point, and only
		// moved afterwards.
		if (mLocMarker == null) {
			Bitmap bMap =BitmapFactory.decodeResource(
					this.getResources(), R.drawable.location_point);
			BitmapDescriptor des=BitmapDescriptorFactory.fromBitmap(bMap); 
			MarkerOptions options = new MarkerOptions();
			options.icon(des);
			options.anchor(0.5f, 0.5f);
			options.position(latlng);	
			mLocMarker = aMap.addMarker(options);
		} else {
			mLocMarker.setPosition(latlng);
		}
	}
	protected void setData() {
		mianji_two_tv.setText(df.format(mianji)+"(平方米)");
		zhouchang_two_tv.setText(df.format(zhouchang));
		// mianji divided by pfm gives the area in the chosen unit, and times yuan its value; for
		// example mianji=2000, pfm=1000 and yuan=50 show "2.00" and "100.00". A pfm of 0 makes the
		// double division give Infinity or NaN.
		jiazhi_two_tv.setText(df.format((mianji/pfm)*yuan));   //计算得到的是田地对应的价值
		String str=new String();
		// Unit indexes other than 0, 1 or 2 leave the label empty.
		if(position==0){
			str="亩"; 
		}else if(position==1){
			str="公顷";
		}else if(position==2){
			str="英亩"; 
		}
		mu_two_tv.setText(df.format(mianji/pfm)+str);
	}
	private double zhouchang;
	protected void getCompleteData(String firstData) {
		completeData.append(firstData);	
		// Each marker found advances the step counter once, after every copy of the marker is
		// removed from the buffer.
		if(completeData.toString().contains("4F,4B,0D,0A,")){
			String rest = completeData.toString().replace("4F,4B,0D,0A,", "");
			completeData = new StringBuffer();
			completeData.append(rest);
			SuccNumber++;
			// After the first acknowledgement the record button changes image and asks the user to
			// go to the start point and press it again.
			if(SuccNumber==1){
				prompt_tv.setText("请走到山脚位置，并按下出发键");
				btn_Record.setImageResource(R.drawable.btn_go);
			}
			// After the second the record button is hidden and the live area and perimeter panel
			// appears.
			if(SuccNumber==2){
				prompt_tv.setText("请沿山脚行走一圈，滑动解锁即可保存");
				btn_Record.setVisibility(View.GONE);
				data_view.setVisibility(View.VISIBLE);
			}		
		}
		String[] cutting = completeData.toString().split(",");
		// A frame is handled once the buffer splits into 35 fields or more. The first 35 are taken
		// out even while paused, so paused frames are dropped rather than queued; what follows them
		// stays as the start of the next frame.
		if(cutting.length>=35){
			// 35*3 characters assumes every field is two characters plus a comma, for example
			// "1A," repeated 35 times is 105 characters.
			String allData = completeData.substring(0, 35*3);
			completeData = new StringBuffer(completeData.substring(35*3));
			if(!isStopSave){
				getData(allData);
			}

		}
	}
	private double getLatLng(long degrees, long minutes, long fraction, long subFraction) {//得到某一点的具体经纬度
		Log.i("getLatLng",degrees+","+minutes+","+fraction+","+subFraction);
		// Converts one received coordinate to decimal degrees by summing thousandths of an arc
		// second. fraction counts hundredths of a second (times 10), and subFraction is divided by
		// 10 in long arithmetic, so its last digit is dropped. For example degrees=30, minutes=15,
		// fraction=0, subFraction=0 gives 108900000 / 1000 / 3600 = 30.25.
		double result = (degrees*3600000+minutes*60000+fraction*10+subFraction/10)/1000.0/3600.0;
		Log.i("getLatLng",result+"");
		return result;
	}
	private int signal;
	private double HDOP;
	private int gpscount;
	PolylineOptions polylineOptions = null;
	Polyline polyline = null;
	private void getData(String modelData) {
		Log.e("getData", modelData+"");  
		final String[] data = modelData.split(",");
		// The third argument joins fields 7 and 8 before conversion, so the two fields form one
		// value.
		latlng[0]=getLatLng(MainActivity.hexToint(data[5]), MainActivity.hexToint(data[6]), MainActivity.hexToint(data[7]+data[8]), MainActivity.hexToint(data[9]));//经度
		latlng[1]=getLatLng(MainActivity.hexToint(data[10]), MainActivity.hexToint(data[11]), MainActivity.hexToint(data[12]+data[13]), MainActivity.hexToint(data[14]));//纬度
		// Area comes from fields 15 to 18 joined, and perimeter from fields 19 to 22 divided by
		// 10.0, giving one decimal place.
		mianji=MainActivity.hexToint(data[15]+data[16]+data[17]+data[18]);
		zhouchang=MainActivity.hexToint(data[19]+data[20]+data[21]+data[22])/10.0;
		Log.e("getData","面积："+mianji+"  周长："+ zhouchang);
		// Altitude from the phone's first fix takes priority; the module value in fields 27 and 28
		// is used only while it is still zero.
		if(hight==0){
			hight = MainActivity.hexToint(data[27]+data[28])/10.0;//海拔
		}
		gpscount =(int) MainActivity.hexToint(data[23]);
		HDOP=MainActivity.hexToint(data[24])/10.0;
		// Signal level is derived from HDOP (field 24 divided by 10) and satellite count (field
		// 23).
		signal=MainActivity.getSignal(HDOP, gpscount); 
		Electricity=MainActivity.hexToint(data[29]+data[30])/10000.0;	
		// Module voltage is fields 29 and 30 divided by 10000; the low-battery text is shown only
		// for percentages from 1 to 10.
		battery=getBatteryPercentage(Electricity);
		if(battery<=10&&battery>0){
			((TextView) findViewById(R.id.activity_shandi_tidianliang)).setText("电量低，"+"\n模块当前电量为"+battery+"%");
		}
		// Levels 1 to 4 pick an icon and 0 clears it; any other value leaves the previous icon.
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
		showGps_tv.setText("模块卫星颗数 ："+gpscount);
		// Always last, so the frame's latitude and longitude are already in latlng when the point
		// is converted.
		getBaiduLatLng();
	}
	/**
	 * Shows raw unformatted values in the live panel, unlike setData, which formats them with df.
	 */
	private void showData() {
		mianji_one_tv.setText(mianji+"");
		zhouchang_one_tv.setText(zhouchang+"");
		addLine();	
	}


	private void getBaiduLatLng() {
		CoordinateConverter converter= new CoordinateConverter(this);  
		converter.from(CoordinateConverter.CoordType.GPS);  
		// The module's coordinates are taken as GPS (WGS-84) values and converted to the map's
		// coordinate system before being stored or drawn.
		LatLng sourceLatLng = new LatLng(latlng[1],latlng[0]); //纬度 经度
		converter.coord(sourceLatLng);    
		LatLng desLatLng = converter.convert();  
		PuMianData.mLatLng mLatLng1 = new PuMianData.mLatLng(desLatLng.latitude, desLatLng.longitude); 
		// Frames before the first acknowledgement are decoded but their point is discarded.
		if(SuccNumber==1){
			R_latlng.add(mLatLng1);   

		}else if(SuccNumber>1){
			R_latlng.add(mLatLng1);  
			list_latLng.add(desLatLng); 
		}
		// The start point gets its own fixed icon marker and a zoom to level 17; later points
		// update the live panel, the line and the moving marker.
		if(SuccNumber==1){
			bMap =BitmapFactory.decodeResource(
					this.getResources(), R.drawable.mountain);
			des=BitmapDescriptorFactory.fromBitmap(bMap); 
			Marker marker=aMap.addMarker(new MarkerOptions().anchor(0.5f, 0.5f) 
					.icon(des));
			marker.setPosition(desLatLng);
			//放大到地图合适层级
			aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(desLatLng,17));
			aMap.getCameraPosition();
			Toast.makeText(this, "采点成功", Toast.LENGTH_SHORT).show();
		}else if(SuccNumber>1){		
			showData();	
			addMarker(desLatLng);
		}
	}

	private void addLine() {		//画线
		// More than two points are needed before drawing; the old polyline is removed first so
		// only one outline is ever on the map.
		if(list_latLng.size()>2){
			if (polyline != null) {
				polyline.remove();
			} 
			PolylineOptions polylineOptions  = new PolylineOptions ().addAll(list_latLng).width(8).color(Color.argb(255, 1, 1, 1));//添加数据
			polyline = aMap.addPolyline(polylineOptions);	
		}
	}
	// 由模块电压换算电量百分比
	private int getBatteryPercentage(double voltage) {
		return (int) ((voltage-3.4)/0.008);
	}
	private int position;
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.pop_window_cancel:
			window.dismiss();
			break;
		case R.id.pop_window_save:
			String name = popupwindow_et.getText().toString();
			// An empty name keeps the popup open so the user can type one.
			if(name==null||name.isEmpty()){
				Toast.makeText(this, "请输入作业名称", Toast.LENGTH_SHORT).show();
				return;
			}else{
				progressDialog = ProgressDialog.show(this, "数据保存中...", "请稍后");
				window.dismiss();
				// R_latlng includes the start point, so the saved list has one more point than the
				// drawn outline.
				PuMianData data = new PuMianData(myStartTime,0, mianji, zhouchang, R_latlng, PagerIndex, hight, name);
				SaveObjectToSdTools<PuMianData> saveObjectTools = new SaveObjectToSdTools<PuMianData>();
				boolean writeSucc = saveObjectTools.WriteObjectToLocal(this, name, data);
				if(writeSucc){
					Toast.makeText(this, "数据保存成功", Toast.LENGTH_SHORT).show();
				}else{
					Toast.makeText(this, "数据保存失败",Toast.LENGTH_SHORT).show();
				}
				// The activity finishes whether the write succeeded or failed; onDestroy dismisses
				// the progress dialog.
				finish();
			}
			break;
		case R.id.activity_shandi_weixing:
			// Tapping the type already shown does nothing, because of this check.
			if(mCurrentCheckedTextView == 1){
				checked_pm.toggle();
				checked_wx.toggle();
				aMap.setMapType(AMap.MAP_TYPE_SATELLITE);
				mCurrentCheckedTextView = 0;
			}
			break;
		case R.id.activity_shandi_pingmian:
			if(mCurrentCheckedTextView == 0){
				checked_pm.toggle();
				checked_wx.toggle();
				aMap.setMapType(AMap.MAP_TYPE_NORMAL);
				mCurrentCheckedTextView = 1;
			}
			break;	
		case R.id.activity_shandi_record:	
			// The start command is sent only during the first two steps, while the button is still
			// shown.
			if(SuccNumber==0||SuccNumber==1){
				mainActivity.Write("MSS_MOUNTAIN");	
			}
			break;	
		case R.id.activity_shandi_continue_two:
			layout_one.setVisibility(View.VISIBLE);
			layout_two.setVisibility(View.GONE);
			// Decoding resumes and the same "MSS_PAUSE" command used when finishing is sent to the
			// module again.
			isStopSave = false;
			mainActivity.Write("MSS_PAUSE");
			break;
		case R.id.activity_shandi_cancel_two:
			finish();
			break;
		case R.id.activity_shandi_save_two:
			showPopupWindow();
			break;
		default:
			break;
		}
	}	
	@SuppressLint("InflateParams")
	private void showPopupWindow() {
		View view = LayoutInflater.from(this).inflate(R.layout.activity_pumian_pop_window,null);
		popupwindow_et=(EditText) view.findViewById(R.id.pop_window_et);
		popupwindow_cancel=(Button) view.findViewById(R.id.pop_window_cancel);
		popupwindow_save=(Button) view.findViewById(R.id.pop_window_save);	
		popupwindow_et.setText(myStartTime);
		popupwindow_cancel.setOnClickListener(this);
		popupwindow_save.setOnClickListener(this);	
		window = new PopupWindow(view, 800, LayoutParams.WRAP_CONTENT, true);
		window.showAtLocation(view, Gravity.CENTER, 0, -100);
		window.setFocusable(true);
		Bitmap bitmap = null;
		window.setBackgroundDrawable(new BitmapDrawable(getResources(),
				bitmap));
	}

	@Override
	protected void onPause() {
		mapView.onPause();
		// Passes the current signal level to MainActivity through its static field.
		MainActivity.GPS_signal=signal;
		// While the survey is paused, leaving the screen sends the pause command again, and
		// onRestart does the same.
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
		super.onRestart();
	}
	@Override
	protected void onResume() {
		mapView.onResume();
		super.onResume();
	}
	@Override
	protected void onDestroy() {
		// Teardown order: stop the location client, turn off the location layer, destroy the map,
		// detach from MainActivity, then send "MSEND" to the module.
		if (mLocationClient != null) {
			mLocationClient.onDestroy();
		}	
		aMap.setMyLocationEnabled(false);
		mapView.onDestroy();	
		mainActivity.setMyChangeListener(null);
		mainActivity.Write("MSEND");
		if(progressDialog!=null){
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
	public void onBackPressed() {
		Toast.makeText(this, "数据未保存，不能退出", Toast.LENGTH_SHORT).show();
	}
}
