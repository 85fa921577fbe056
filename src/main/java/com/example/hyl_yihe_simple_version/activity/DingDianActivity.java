/*
 * Runs a point-collection screen. Each press of the record button passes a command through a
 * MainActivity instance. Data that comes back through its DataHaveChange callback is buffered in
 * getCompleteData until a full 35-field frame is present. getData parses that frame into a
 * position, mianji, zhouchang, altitude, satellite count and battery level. getBaiduLatLng then
 * converts the position with the map's CoordinateConverter, stores it in R_latlng and list_latLng,
 * marks it on the map and redraws the outline through showData and addLine. Sliding the unlock
 * control switches to the result layout filled by setData, where the user can continue, quit, or
 * save the points as a named PuMianData, while a separate AMap location source follows the phone
 * itself.
 */
package com.example.hyl_yihe_simple_version.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.app.Service;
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
import android.view.ViewGroup;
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
import com.amap.api.maps.model.Polygon;
import com.amap.api.maps.model.PolygonOptions;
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
 * 定点、轨迹的界面
 *
 ***/
/**该Activity使用了高德地图，
 * 如果以后需要更换地图或者取消地图，
 * 所有图片、控件均设置好。
 * 不过地图所有的代码删除即可。
 */

/**
 * 计算面积时显示的东西：面积、亩、周长、价值
 */
public class DingDianActivity extends Activity implements View.OnClickListener,
        LocationSource {
    /**
     * Overlay shown when BluetoothDisconnect is called, and hidden again by its repeat button or
     * by connectSucc.
     */
    private View view;
    private TextView omg_tv, text_tv;
    private Button repeat_btn;// 断开蓝牙后的
    private LinearLayout layout_one, layout_two;// 采点中、采点结束的布局
    private SlideUnlockView slideUnlockView; // 滑动解锁控件
    private Vibrator vibrator; // 震动
    private MapView mapView;// 地图所用
    private AMap aMap;
    private ImageButton btn_Record;// 录点按钮
    /**
     * 第一个界面，采点中的数据、
     */
    private TextView number_one_tv; // 第几个点
    private TextView mianji_one_tv; // 采点的面积
    private TextView zhouchang_one_tv; // 采点的周长

    /**
     * 第二个布局，采点结束后显示面积等 继续采点按钮
     */
    private TextView mianji_two_tv; // 面积
    private TextView mu_two_tv; // 亩
    private TextView zhouchang_two_tv; // 周长
    private TextView jiazhi_two_tv; // 价值
    private View continue_two, save_two, cancel_two; // 继续采点、保存、清零

    /**
     * Set once in init from the creation time as yyyy-MM-dd HH:mm:ss. It is both the default job
     * name in the save popup and the first value stored in PuMianData.
     */
    private String myStartTime = "";
    /**
     * Read from the intent extra "index", or -1 when absent. It is only passed into the saved
     * PuMianData; the unit label and the pfm/yuan pair come from position instead.
     */
    private int PagerIndex; // 进入页面的值、亩、公顷、英亩

    /**
     * 在手机右上角显示gps信号强度
     */
    private View signalView;
    private ImageView signal_img;
    /***
     * 底部的信息显示模块
     */
    private int mCurrentCheckedTextView = 1;// 默认平面地图
    private CheckedTextView checked_pm, checked_wx;// 平面或卫星地图
    private TextView showGps_tv;// 显示gps信息的textview

    /**
     * 该部分所用的一些全局数据
     */
    private MainActivity mainActivity;
    /**
     * Filled by getData from each frame. Electricity is the joined battery fields divided by
     * 10000, so a raw 38000 becomes 3.8.
     */
    private double mianji, zhouchang, Electricity, HDOP; // 面积、周长、电量、水平精度因子
    /**
     * Loaded in init from preferences under keys ending in position, e.g. "pfm0" and "yuan0".
     * setData divides mianji by pfm and multiplies the result by yuan.
     */
    private float pfm, yuan; // 配方米、单价
    /**
     * Set by MainActivity.getSignal in getData. It drives the signal icon, is returned from
     * connectSucc, and is copied to MainActivity.GPS_signal in onPause.
     */
    private int signal;// 信号强弱
    private int battery;
    /**
     * Index read from preferences. It selects which pfm/yuan pair init loads and, in setData,
     * which of the three unit labels is shown.
     */
    private int position;
    int gpscount;
    int i = 0;
    /***
     * 这些是对地图的一些操作所需要的全局变量
     */
    private LocationSource.OnLocationChangedListener mListener;
    private Marker mLocMarker;
    private Circle mCircle;
    /**
     * mFirstFix makes the location listener zoom to the phone and record its altitude only on the
     * first successful fix.
     */
    boolean mFirst, mFirstFix;
    /**
     * Starts at 0. The first AMap fix sets it, or, if it is still 0, the first parsed frame does;
     * it is saved with the data.
     */
    private double hight;// 海拔高度
    /**
     * Accumulates incoming chunks until getCompleteData can cut a full frame. After a cut it holds
     * only the start of the next frame.
     */
    private StringBuffer completeData = new StringBuffer(); // 完整数据

    /**
     * 高德经纬度
     */
    private List<PuMianData.mLatLng> R_latlng = new ArrayList<PuMianData.mLatLng>();
    private List<LatLng> list_latLng = new ArrayList<LatLng>();// 存储经纬度
    /**
     * Incremented once per parsed frame and shown as the current point number.
     */
    private int numberOfTimes = 0;// 记录次数
    /**
     * Formats with two decimals, e.g. 1234.5 prints as 1234.50 and 0 as 0.00.
     */
    private DecimalFormat df = new DecimalFormat("######0.00");
    Bitmap bMap;
    BitmapDescriptor des;
    private ProgressDialog progressDialog;
    private PopupWindow window;
    private Button popupwindow_cancel, popupwindow_save;
    private EditText popupwindow_et;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //保持常亮
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_dingdian);
        /***
         * 获取是从哪个界面进入了此界面 0：亩1：公顷2：英亩
         */
        PagerIndex = getIntent().getIntExtra("index", -1);
        mapView = (MapView) findViewById(R.id.activity_dingdian_mapView);
        // The MapView must receive onCreate with the saved state before init calls getMap on it.
        mapView.onCreate(savedInstanceState);
        init();
    }

    /**
     * 初始化控件 包括地图的一些操作
     */
    private void init() {
        // 先获取当前时间
        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        myStartTime = sdf.format(date);
        /**
         * 蓝牙未连接显示
         */
        view = findViewById(R.id.include_relative);
        omg_tv = (TextView) findViewById(R.id.include_omg_tv);
        text_tv = (TextView) findViewById(R.id.include_text_tv);
        repeat_btn = (Button) findViewById(R.id.include_repeat);
        text_tv.getPaint().setFakeBoldText(true);
        repeat_btn.getPaint().setFakeBoldText(true);
        /**
         * 布局底部信息显示栏中控件的初始化
         */
        checked_pm = (CheckedTextView) findViewById(R.id.activity_dingdian_pingmian);
        checked_wx = (CheckedTextView) findViewById(R.id.activity_dingdian_weixing);
        checked_pm.setOnClickListener(this);
        checked_wx.setOnClickListener(this);
        /***
         * 右上角GPS信号强弱显示
         */
        signalView = findViewById(R.id.activity_dingdian_signal);
        signal_img = (ImageView) findViewById(R.id.activity_dingdian_signal_img);
        signalView.setVisibility(View.VISIBLE);
        /***
         * 显示蓝牙设备连接的状态
         */
        mainActivity = new MainActivity();
        mainActivity.setMyChangeListener(new MainActivity.DataChangeListener() {

            @Override
            public void DataHaveChange() {
                // Each notification hands the static MainActivity.firstData chunk to
                // getCompleteData, which buffers it until a whole frame is present.
                Log.e("接收到改变数据", MainActivity.firstData);
                getCompleteData(MainActivity.firstData);
            }

            @Override
            public void BluetoothDisconnect() {
                view.setVisibility(View.VISIBLE);
                // The click handler is set again on every disconnect. On click it hides the
                // overlay and passes the address saved under Device/BluetoothAddress to Connect.
                repeat_btn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        view.setVisibility(View.GONE);
                        // 重新连接
                        Toast.makeText(DingDianActivity.this, "正在连接易盒", Toast.LENGTH_SHORT).show();
                        String address = SharePreferencesTools.GetBluetoothDeviceAddress(DingDianActivity.this, "Device",
                                "BluetoothAddress");
                        mainActivity.Connect(address);
                    }

                }

                );
            }

            @Override
            public int connectSucc() {
                view.setVisibility(View.GONE);
                Toast.makeText(DingDianActivity.this, "蓝牙连接成功", Toast.LENGTH_SHORT).show();
                // Hands the last parsed signal level back to the caller.
                return signal;
            }
        });

        /**
         * 震动
         */
        vibrator = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
        /**
         * 滑动解锁
         */
        slideUnlockView = (SlideUnlockView) findViewById(R.id.slideUnlockView);

        slideUnlockView.setOnUnLockListener(new SlideUnlockView.OnUnLockListener() {

            @Override
            public void setUnLocked(boolean unLock) {
                // Only a completed slide moves to the result layout. The slider is reset first, so
                // it is ready when the user returns through continue.
                if (unLock) {
                    // 震动
                    vibrator.vibrate(100);
                    // 重置
                    slideUnlockView.reset();
                    // 隐藏控件
                    layout_one.setVisibility(View.GONE);
                    layout_two.setVisibility(View.VISIBLE);
                    // 设置数据
                    setData();
                    // 连线
                    addLine();
                }

            }
        });

        /**
         * 录点按钮
         */
        btn_Record = (ImageButton) findViewById(R.id.activity_dingdian_record);
        btn_Record.setEnabled(true);
        btn_Record.setOnClickListener(this);
        /**
         * 显示卫星颗数
         */
        showGps_tv = (TextView) findViewById(R.id.activity_dingdian_show_module_gps);
        /**
         * 第一个界面的控件初始化
         */
        layout_one = (LinearLayout) findViewById(R.id.activity_dingdian_linear_one);

        number_one_tv = (TextView) findViewById(R.id.activity_dingdian_number);
        mianji_one_tv = (TextView) findViewById(R.id.activity_dingdian_mianji_one);
        zhouchang_one_tv = (TextView) findViewById(R.id.activity_dingdian_zhouchang_one);

        /**
         * 第二个布局中控件初始化
         */
        layout_two = (LinearLayout) findViewById(R.id.activity_dingdian_linear_two);

        mianji_two_tv = (TextView) findViewById(R.id.activity_dingdian_mianji_two);
        mu_two_tv = (TextView) findViewById(R.id.activity_dingdian_mu_two);
        zhouchang_two_tv = (TextView) findViewById(R.id.activity_dingdian_zhouchang_two);
        jiazhi_two_tv = (TextView) findViewById(R.id.activity_dingdian_jiazhi_two);
        continue_two = findViewById(R.id.activity_dingdian_continue_two);
        save_two = findViewById(R.id.activity_dingdian_save_two);
        cancel_two = findViewById(R.id.activity_dingdian_cancel_two);
        continue_two.setOnClickListener(this);
        save_two.setOnClickListener(this);
        cancel_two.setOnClickListener(this);
        // position must be read before the two lookups below, because their keys end in it.
        position = SharePreferencesTools.GetUserDataPosition(this, "Data", "position");

        pfm = SharePreferencesTools.GetUserData(this, "Data", "pfm" + position);
        yuan = SharePreferencesTools.GetUserData(this, "Data", "yuan" + position);
        /***
         * 关于高德地图的一些操作初始化
         */
        if (aMap == null) {
            // getMap runs only while aMap is null. setLocationSource(this) makes the map call
            // activate and deactivate, and enabling the location layer starts that.
            aMap = mapView.getMap();
            aMap.getUiSettings().setScaleControlsEnabled(true);
            aMap.setLocationSource(this);// 设置定位监听
            aMap.setMyLocationEnabled(true);// 设置默认定位按钮是否显示，非必需设置。
        }
    }

    /*
     * 激活定位
     */
    @Override
    public void activate(LocationSource.OnLocationChangedListener listener) {
        mListener = listener;
        // The client is built only while mLocationClient is null, so repeated activate calls reuse
        // the running one. It requests high-accuracy fixes, which are delivered to
        // mLocationListener.
        if (mLocationClient == null) {
            mLocationClient = new AMapLocationClient(this);
            mLocationOption = new AMapLocationClientOption();
            mLocationClient.setLocationListener(mLocationListener);
            mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
            mLocationClient.setLocationOption(mLocationOption);
            mLocationClient.startLocation();
        }
    }

    /*
     * 停止定位
     */
    @Override
    public void deactivate() {
        Log.i("MainActivity", "deactivate");
        // Stops and destroys the client, then clears the field so the next activate builds a fresh
        // one.
        mListener = null;
        if (mLocationClient != null) {
            mLocationClient.stopLocation();
            mLocationClient.onDestroy();
        }
        mLocationClient = null;
    }

    /*
     * 定位成功后回调函数
     */
    AMapLocationListener mLocationListener = new AMapLocationListener() {
        @Override
        public void onLocationChanged(AMapLocation aMapLocation) {
            Log.i("MainActivity", "onLocationChanged");
            if (aMapLocation != null) {
                // Only fixes with error code 0 are used; any others are dropped without a message.
                if (aMapLocation != null && aMapLocation.getErrorCode() == 0) {
                    LatLng mCurrentLatLng = new LatLng(aMapLocation.getLatitude(), aMapLocation.getLongitude());
                    // The first fix zooms to level 17 and stores the phone's altitude in hight.
                    // Later fixes only re-center the camera at the current zoom.
                    if (!mFirstFix) {
                        mFirstFix = true;
                        hight = aMapLocation.getAltitude(); // 获取海拔
                        // 移到定位地点
                        aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(mCurrentLatLng, 17));

                    } else {
                        if (mCircle != null) {
                            mCircle.setCenter(mCurrentLatLng);
                            mCircle.setRadius(aMapLocation.getAccuracy());
                        }
                        if (mLocMarker != null) {
                            mLocMarker.setPosition(mCurrentLatLng);
                        }
                        aMap.moveCamera(CameraUpdateFactory.changeLatLng(mCurrentLatLng));
                    }
                }
            }
        }
    };

    /**
     * Created in activate and destroyed in deactivate and onDestroy.
     */
    public AMapLocationClient mLocationClient;// 提供一个定位客户端
    public AMapLocationClientOption mLocationOption = null;

    /***
     * 设置在第二个视图中的一些数据
     */
    protected void setData() {
        /*** 面积 */
        mianji_two_tv.setText(df.format(mianji) + "(平方米)");

        /*** 周长 */
        zhouchang_two_tv.setText(df.format(zhouchang));
        /*** 价值 */

        jiazhi_two_tv.setText(df.format((mianji / pfm) * yuan));
        /** 亩 */
        String str = "";
        // position picks the unit label, and any other value leaves it empty. Example: mianji
        // 1333.34, pfm 666.67 and yuan 500 show 2.00 plus the label, and a jiazhi of 1000.00. The
        // division runs in double, so a pfm of 0 gives Infinity or NaN rather than an exception.
        if (position == 0) {
            str = "亩";
        } else if (position == 1) {
            str = "公顷";

        } else if (position == 2) {
            str = "英亩";

        }
        mu_two_tv.setText(df.format((mianji / pfm)) + str);

    }

    /***
     * 处理获取到的数据，只包含位置信息和面积周长 末尾没有信号强弱和高度等数据 连接完全数据
     */
    protected void getCompleteData(String firstData) {
        // Chunks are appended in arrival order. A chunk need not end on a field boundary, because
        // fields are only split after appending.
        completeData.append(firstData);
        // Every occurrence of this fixed marker sequence is removed from the whole buffer before
        // fields are counted, so it never takes one of the 35 slots.
        if (completeData.toString().contains("4F,4B,0D,0A,")) {
            String data = completeData.toString().replace("4F,4B,0D,0A,", "");
            completeData = new StringBuffer();// 清零
            completeData.append(data);

        }

        String[] str = completeData.toString().split(",");

        // A complete frame is 35 comma-separated hex fields (105 characters). Chunks are appended
        // until that count is reached. The frame is taken out before parsing and only what
        // follows it stays, as the start of the next frame, which makes numberOfTimes the count
        // of parsed frames shown as the point number.
        if (str.length >= 35) {// 判断完整数据的长度是否正确
            String allData = completeData.substring(0, 35 * 3);
            completeData = new StringBuffer(completeData.substring(35 * 3));// 留下下一组数据的开头
            numberOfTimes++;
            // Only one frame is cut per call. If the buffer already holds a second full frame,
            // that frame waits for the next chunk.
            getData(allData);// 解析完整数据
        }
    }

    /***
     * 获取经纬度
     */
    private double getLatLng(long degrees, long minutes, long fraction, long subFraction) {
        Log.i("getLatLng", degrees + "," + minutes + "," + fraction + "," + subFraction);
        // Converts degrees, minutes and sub-minute fields to decimal degrees, working in
        // thousandths of an arc-second before dividing back. Example: 116, 23, 0, 0 gives
        // (116*3600000 + 23*60000) / 3600000 = 116.3833. The sums stay in long, and subFraction/10
        // is integer division, so its last digit is dropped.
        double result = (degrees * 3600 * 1000 + minutes * 60 * 1000 + fraction * 10 + subFraction / 10)
                / 1000.0d / 3600.0d;
        Log.i("getLatLng", result + "");

        return result;
    }

    /**
     * 解析数据
     */
    private void getData(String modelData) {
        Log.e("getData", modelData + "");
        // Field positions, counting from 0: 5 to 9 longitude, 10 to 14 latitude, 15 to 18 mianji,
        // 19 to 22 zhouchang, 23 satellites, 24 HDOP, 27 and 28 altitude, 29 and 30 battery.
        // Multi-field values are joined as strings before hexToint.
        String[] s = modelData.split(",");
        // 经度
        latlng[0] = getLatLng(MainActivity.hexToint(s[5]), MainActivity.hexToint(s[6]),
                MainActivity.hexToint(s[7] + s[8]), MainActivity.hexToint(s[9]));
        // 纬度
        latlng[1] = getLatLng(MainActivity.hexToint(s[10]), MainActivity.hexToint(s[11]),
                MainActivity.hexToint(s[12] + s[13]), MainActivity.hexToint(s[14]));
        // 面积
        mianji = MainActivity.hexToint(s[15] + s[16] + s[17] + s[18]);
        // 周长
        zhouchang = MainActivity.hexToint(s[19] + s[20] + s[21] + s[22]) / 10.0;

        // zhouchang is the joined value divided by 10, so a raw 1234 becomes 123.4; mianji is used
        // as read.
        Log.e("getData", "面积：" + mianji + "  周长：" + zhouchang);

        // 天线海拔
        if (hight == 0) {
            // The altitude is taken from the frame only while hight is still 0, so a value set by
            // the first AMap fix or an earlier frame is kept. A raw 1234 becomes 123.4.
            hight = MainActivity.hexToint(s[27] + s[28]) / 10.00d;

        }
        // GPS信号数量
        long gpscount = MainActivity.hexToint(s[23]);
        // HDOP
        double HDOP = MainActivity.hexToint(s[24]) / 10.0d;
        // 根据信号数量和精度判断信号强弱
        signal = MainActivity.getSignal(HDOP, gpscount);
        // 电量 (mv)
        Electricity = (MainActivity.hexToint(s[29] + s[30]) / 10000d);// 除10000
        // 之后，换成数值
        // 电池百分数
        battery = getBatteryPercentage(Electricity);

        // The local gpscount and HDOP above hide the fields of the same names, which stay
        // untouched here. The warning shows only for 1 to 10 percent, and nothing in this class
        // clears it once set. Example: raw 34600 gives 3.46 V, and (3.46 - 3.4) / 0.008 = 7.5
        // truncates to 7%.
        if (battery <= 10 && battery > 0) {
            ((TextView) findViewById(R.id.activity_dingdian_tidianliang))
                    .setText("电量低，\n模块当前电量为" + battery + "%");

        }
        // 设置显示信号强弱
        switch (signal) {
            // Levels 1 to 4 pick an icon, 0 clears it, and any other value leaves the previous
            // icon in place.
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
            case 0:
                signal_img.setImageBitmap(null);

                break;

            default:
                break;
        }
        /**
         * 显示卫星颗数
         */
        showGps_tv.setText("模块卫星颗数 ：" + gpscount);
        // 获取高德地图经纬度
        getBaiduLatLng();
    }

    /**
     * Refreshes the collecting layout with the point count and the unformatted mianji and
     * zhouchang, then redraws the outline.
     */
    private void showData() {
        number_one_tv.setText(numberOfTimes + "");
        // 面积
        mianji_one_tv.setText(mianji + "");
        // 周长
        zhouchang_one_tv.setText(zhouchang + "");

        // 连线
        addLine();

    }

    /*
     * 将GPS转换为高德所用经纬度
     */
    private void getBaiduLatLng() {
        // 将GPS设备采集的原始GPS坐标转换成高德坐标
        CoordinateConverter converter = new CoordinateConverter(this);
        // Marks the source as raw GPS, so convert returns coordinates in the map's own system.
        // latlng[1] is the latitude and latlng[0] the longitude.
        converter.from(CoordinateConverter.CoordType.GPS);
        // sourceLatLng待转换坐标
        LatLng gps_latlng = new LatLng(latlng[1], latlng[0]);
        converter.coord(gps_latlng);
        LatLng desLatLng = converter.convert();
        PuMianData.mLatLng r_latlng = new PuMianData.mLatLng(desLatLng.latitude, desLatLng.longitude);
        /**
         * 将高德经纬度存储进集合
         */
        R_latlng.add(r_latlng);
        // Both lists get the same point, so the saved list and the drawn outline stay in the same
        // order.
        list_latLng.add(desLatLng);
        /**
         * 在地图上显示
         */
        bMap = BitmapFactory.decodeResource(this.getResources(), R.drawable.position_1);
        // Each collected point gets its own centered marker, which stays on the map. The icon
        // bitmap is decoded again on every call.
        des = BitmapDescriptorFactory.fromBitmap(bMap);
        Marker marker = aMap.addMarker(new MarkerOptions().anchor(0.5f, 0.5f).icon(des));
        marker.setPosition(desLatLng);
        // 移到定位地点
        aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(desLatLng, 17));

        // 获取缩放之后的中心点经纬度
        aMap.getCameraPosition();

        // showData runs after the point is in list_latLng, so addLine already includes it.
        showData();
        Toast.makeText(this, "采点成功", Toast.LENGTH_SHORT).show();
    }

    /***
     * 连线 a.点数不超过2，连接线段 b.点数大于2，连接多边形
     */
    Polyline polyline = null;
    PolylineOptions polylineOptions = null;
    Polygon polygon = null;

    private void addLine() {
        // With two points or fewer, the previous polyline is removed and redrawn, so one line
        // stays on the map. From three points on, a filled polygon is drawn instead, and it too
        // replaces the previous one.
        if (list_latLng.size() <= 2) {
            if (polyline != null) {
                polyline.remove();
            }
            PolylineOptions lineOptions = new PolylineOptions().addAll(list_latLng).width(8f)
                    .color(Color.argb(255, 1, 1, 1));
            polyline = aMap.addPolyline(lineOptions);
        } else {
            PolygonOptions polygonOptions = new PolygonOptions().addAll(list_latLng).fillColor(Color.LTGRAY)
                    .strokeColor(Color.argb(255, 1, 1, 1)).strokeWidth(6);
            if (polygon != null) {
                polygon.remove();
            }
            polygon = aMap.addPolygon(polygonOptions);

        }

    }

    /**
     * Scratch result of getData: [0] is the longitude and [1] the latitude. Each frame overwrites
     * it before getBaiduLatLng reads it.
     */
    private double[] latlng = new double[2];

    /***
     * 根据当前电量获取电池百分数
     */
    private int getBatteryPercentage(double electricity) {
        // 3.4v 电池百分百为0 3.8v 为 百分之50 最大4.2 为百分之100
        return (int) ((electricity - 3.4) / 0.008);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.activity_dingdian_weixing:
                // The mCurrentCheckedTextView guard makes a tap on the mode already shown do
                // nothing. Toggling both views together keeps exactly one of them checked.
                if (mCurrentCheckedTextView == 1) {
                    checked_pm.toggle();
                    checked_wx.toggle();
                    aMap.setMapType(AMap.MAP_TYPE_SATELLITE);
                    mCurrentCheckedTextView = 0;
                }

                break;

            case R.id.activity_dingdian_pingmian:
                if (mCurrentCheckedTextView == 0) {
                    checked_pm.toggle();
                    checked_wx.toggle();
                    aMap.setMapType(AMap.MAP_TYPE_NORMAL);
                    mCurrentCheckedTextView = 1;
                }

                break;

            // Only sends "MS_POINT" through Write. The point is added later, when a complete frame
            // arrives through DataHaveChange.
            case R.id.activity_dingdian_record:
                // 录点
                mainActivity.Write("MS_POINT");

                break;
            // Returns to the collecting layout with all points kept, so the next frames extend the
            // same outline.
            case R.id.activity_dingdian_continue_two:
                // 继续采点
                layout_one.setVisibility(View.VISIBLE);
                layout_two.setVisibility(View.GONE);
                break;
            // Leaves without saving; onDestroy still writes "MSEND".
            case R.id.activity_dingdian_cancel_two:
                // 退出
                finish();
                break;
            case R.id.activity_dingdian_save_two:
                // 保存数据
                showPopupWindow();
                break;
            // These two cases are reached from the popup buttons, which also use this listener.
            case R.id.pop_window_cancel:
                window.dismiss();
                break;
            case R.id.pop_window_save:
                String name = popupwindow_et.getText().toString();
                // An empty name keeps the popup open with a prompt. Otherwise the start time,
                // 0.0d, mianji, zhouchang, R_latlng, PagerIndex, hight and the name go into a
                // PuMianData written under that name. The screen closes whether or not the write
                // succeeded, and onDestroy dismisses the progress dialog.
                if (name != null && name.length() > 0) {
                    progressDialog = ProgressDialog.show(DingDianActivity.this, "数据保存中...", "请稍后");
                    window.dismiss();
                    PuMianData data = new PuMianData(myStartTime, 0.0d, mianji, zhouchang,
                            R_latlng, PagerIndex, hight, name);
                    SaveObjectToSdTools<PuMianData> saveObjectTools = new SaveObjectToSdTools<PuMianData>();
                    boolean b = saveObjectTools.WriteObjectToLocal(this, name, data);
                    if (b) {
                        Toast.makeText(DingDianActivity.this, "数据保存成功", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(DingDianActivity.this, "数据保存失败", Toast.LENGTH_SHORT).show();
                    }
                    finish();
                } else {
                    Toast.makeText(DingDianActivity.this, "请输入作业名称", Toast.LENGTH_SHORT).show();

                }


                break;
            default:
                break;
        }
    }

    /***
     * 初始化pop
     */
    @SuppressLint("InflateParams")
    private void showPopupWindow() {
        // A new popup and new views are inflated on each save press. The name field starts as
        // myStartTime, and the width is fixed at 800 pixels.
        View contentView = LayoutInflater.from(this).inflate(R.layout.activity_pumian_pop_window, null);
        popupwindow_et = (EditText) contentView.findViewById(R.id.pop_window_et);
        popupwindow_cancel = (Button) contentView.findViewById(R.id.pop_window_cancel);
        popupwindow_save = (Button) contentView.findViewById(R.id.pop_window_save);
        popupwindow_et.setText(myStartTime);
        popupwindow_cancel.setOnClickListener(this);
        popupwindow_save.setOnClickListener(this);
        window = new PopupWindow(contentView, 800, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        window.showAtLocation(contentView, Gravity.CENTER, 0, -100);
        window.setFocusable(true);
        window.setBackgroundDrawable(new BitmapDrawable(getResources(), (Bitmap) null));
    }

    @Override
    protected void onPause() {
        mapView.onPause();
        // Keeps the last signal level in the static MainActivity.GPS_signal when leaving the
        // screen.
        MainActivity.GPS_signal = signal;
        super.onPause();

    }

    @Override
    protected void onResume() {
        // The MapView needs each lifecycle call forwarded, here and in onPause, onDestroy and
        // onSaveInstanceState.
        mapView.onResume();
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        //关闭定位图层
        if (null != mLocationClient) {
            // The location client is destroyed first, then the location layer is disabled and the
            // map torn down. After that the change listener is cleared and "MSEND" is written
            // through the same MainActivity instance.
            mLocationClient.onDestroy();
        }
        aMap.setMyLocationEnabled(false);
        mapView.onDestroy();
        mainActivity.setMyChangeListener(null);
        mainActivity.Write("MSEND");
        if (progressDialog != null) { //该对话框情况太多，所以直接当前Activity销毁了就关闭
            progressDialog.dismiss();
        }
        super.onDestroy();

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }


    long mExitTime = 0;

    @Override
    public void onBackPressed() {
        // Exiting needs two presses within 2000 ms. A press at 0 ms shows the hint and a second at
        // 1500 ms exits, but one at 2500 ms only shows the hint again and restarts the window.
        if ((System.currentTimeMillis() - mExitTime) > 2000) {
            Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
            mExitTime = System.currentTimeMillis();
        } else {
            super.onBackPressed();
        }
    }


}
