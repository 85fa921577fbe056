/*
 * Shows one saved measurement record on a map and fills labels with its figures. onCreate takes
 * the PuMianData from the "data" extra and reads position, pfm and yuan through
 * SharePreferencesTools. init then binds the map and the labels and writes area, converted area,
 * perimeter, value and start time. getData turns the stored points into LatLng and calls DrawView,
 * which draws according to data.getType() and starts an asynchronous reverse geocode of the first
 * remaining point; onRegeocodeSearched puts the returned address into the start-point label. init
 * has to run before getData, because DrawView uses aMap and geocoderSearch set there.
 */
package com.example.hyl_yihe_simple_version.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.PolygonOptions;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.example.hyl_yihe_simple_version.R;
import com.example.hyl_yihe_simple_version.Tools.SharePreferencesTools;
import com.example.hyl_yihe_simple_version.entity.PuMianData;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * HistoryListActivity中列表项的详情
 * 功能： 在地图上显示历史测量轨迹及面积、周长、价值、起点地址
 * 数据：PuMianData中的List<mLatLng> -> List<LatLng>
 */
public class HistoryActivity extends Activity implements GeocodeSearch.OnGeocodeSearchListener {
	private MapView mapView;
	private AMap aMap;

	private PuMianData data;
	/**
	 * At least one integer digit and exactly three fractional digits, so 1234.5 is shown as
	 * "1234.500" and 0.12345 as "0.123".
	 */
	private DecimalFormat df=new DecimalFormat("######0.000"); //设置保留位数
	private TextView mianji_tv,mu_tv,zhouchang_tv,jiazhi_tv,time_tv,start_point_tv;
	private GeocodeSearch geocoderSearch;
	private LatLonPoint latLonPoint;
	private String address = null;
	private Marker regeoMarker_A;
	private Marker regeoMarker_B;
	private Marker regeoMarker_C;
	private Marker regeoMarker_D;
	/**
	 * Four icons, taken in point order by the index==1 branch of DrawView.
	 */
	private int[] img_id={R.drawable.position_a,R.drawable.position_b,R.drawable.position_c,R.drawable.position_d};
	/**
	 * Built from the marker fields while they are still null; DrawView stores the new markers in
	 * the array slots, so the named fields keep null.
	 */
	private Marker[] regeoMarker={regeoMarker_A,regeoMarker_B,regeoMarker_C,regeoMarker_D};
	int i;
	LatLng ptCenter;
	List<LatLng> r_latlng;
	private List<LatLng> two_position=new ArrayList<LatLng>();
	private int index,position;
	private float yuan,pfm;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_history);
		data=(PuMianData) this.getIntent().getSerializableExtra("data");
		//从SharePreferences获取数据
		position=SharePreferencesTools.GetUserDataPosition(this, "Data", "position");
		pfm=SharePreferencesTools.GetUserData(this, "Data", "pfm"+position);
		yuan=SharePreferencesTools.GetUserData(this, "Data", "yuan"+position);
		// The record type; DrawView picks its drawing branch from it.
		index= data.getType();
		mapView = (MapView)findViewById(R.id.activity_history_bmapView);
		// The MapView gets the saved state before init asks it for its AMap.
		mapView.onCreate(savedInstanceState);
		init();
		getData();
	}
	private void getData() {
		//从PuMianData获取数据
		List<PuMianData.mLatLng> r_latlng2=data.getR_latlng();
		// A fresh list each time; the index==6 branch of DrawView later removes its first entry.
		r_latlng=new ArrayList<LatLng>();
		//转化为LatLng数组
		for (PuMianData.mLatLng mLatLng1 : r_latlng2) {
			r_latlng.add(new LatLng(mLatLng1.getLatitude(), mLatLng1.getLongitude()));
		}
		Log.e("HistoryActivity", "r_latlng长度："+r_latlng.size());
		DrawView();
	}

	/**
	 * 画图
	 */
	private void DrawView() {
		// Sets the zoom at once; each branch then also animates to the first point at the same
		// level 17.
		aMap.moveCamera(CameraUpdateFactory.zoomTo(17));
		// Type 1 draws a filled polygon and puts one centred icon on each point.
		if (index==1) {
			aMap.addPolygon(new PolygonOptions()
            .addAll(r_latlng)
            .fillColor(Color.LTGRAY)
            .strokeColor(Color.BLUE)
            .strokeWidth(6));
			aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(r_latlng.get(0), 17));
			aMap.getCameraPosition();
			//遍历ABCD点
			for (int i = 0; i < r_latlng.size(); i++) {
				Bitmap bMap = BitmapFactory.decodeResource(getResources(), img_id[i]);
				BitmapDescriptor des = BitmapDescriptorFactory.fromBitmap(bMap);
				regeoMarker[i] = aMap.addMarker(new MarkerOptions().anchor(0.5f, 0.5f)
						.icon(des));
				regeoMarker[i].setPosition(r_latlng.get(i));
			}
		}else if (index==3) {
			PolylineOptions polylineOptions=new PolylineOptions()
			.width(6)
			.color(Color.BLUE)
			.addAll(r_latlng);
			aMap.addPolyline(polylineOptions);
			aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(r_latlng.get(0), 17));
			aMap.getCameraPosition();
		}else if (index==6) {
			LatLng latLng = r_latlng.get(0);
			MarkerOptions markerOptions = new MarkerOptions()
					.anchor(0.5f, 0.5f)
					.icon(BitmapDescriptorFactory.fromBitmap(
							BitmapFactory.decodeResource(getResources(), R.drawable.mountain)));
			
			aMap.addMarker(markerOptions).setPosition(latLng);
			
			//删除起始点
			r_latlng.remove(0);
			//画线
			PolylineOptions polylineOptions=new PolylineOptions()
			.width(6)
			.color(Color.BLUE)
			.addAll(r_latlng);
			aMap.addPolyline(polylineOptions);
			aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(r_latlng.get(0), 17));
			aMap.getCameraPosition();
			//封闭虚线
			List<LatLng> two=new ArrayList<LatLng>();
			two.add(r_latlng.get(r_latlng.size()-1));
			two.add(r_latlng.get(0));
			polylineOptions=new PolylineOptions()
			.width(6)
			.color(Color.BLUE)
			.addAll(two)
			.setDottedLine(true);
			aMap.addPolyline(polylineOptions);
			
		}else {
			// Any other type gets the same filled polygon as type 1, without point icons.
			addPloygon();
		}
		// Uses r_latlng's first entry after any removal above, so for type 6 the address is looked
		// up for the original second point. The query uses a 200 m radius and AMap coordinates,
		// and its answer arrives later in onRegeocodeSearched.
		latLonPoint = new LatLonPoint(r_latlng.get(0).latitude, r_latlng.get(0).longitude);
		RegeocodeQuery query = new RegeocodeQuery(latLonPoint, 200,
		GeocodeSearch.AMAP);
		geocoderSearch.getFromLocationAsyn(query);
	}
	/**
	 * 画面积图
	 */
	private void addPloygon() {
		aMap.addPolygon(new PolygonOptions()
        .addAll(r_latlng)
        .fillColor(Color.LTGRAY)
        .strokeColor(Color.BLUE)
        .strokeWidth(6));
		aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(r_latlng.get(0), 17));
		aMap.getCameraPosition();
	}

	private void init() {
		if (aMap == null) {
			aMap = mapView.getMap();
		}
		geocoderSearch = new GeocodeSearch(this);
		// Registers this activity so that the asynchronous result started in DrawView reaches
		// onRegeocodeSearched.
		geocoderSearch.setOnGeocodeSearchListener(this);
		mianji_tv=(TextView) findViewById(R.id.activity_history_mianji);
		mu_tv=(TextView) findViewById(R.id.activity_history_mu);
		zhouchang_tv=(TextView) findViewById(R.id.activity_history_zhouchang);
		jiazhi_tv=(TextView) findViewById(R.id.activity_history_jiazhi);
		time_tv=(TextView) findViewById(R.id.activity_history_time);
		start_point_tv=(TextView) findViewById(R.id.activity_history_start_point);
		mianji_tv.setText(df.format(data.getS_area())+"(平方米)");
		// Position 0, 1 and 2 each pick a unit label; any other value leaves the suffix empty.
		String str="";
		if (position==0) {
			str="亩";
		}else if (position==1) {
			str="公顷";
		}else if (position==2) {
			str="英亩";
		}
		// Area divided by pfm, and for the value below also times yuan. Example: s_area 1000, pfm
		// 500 and yuan 3 give "2.000" plus the unit label and a value of "6.000".
		mu_tv.setText(df.format(data.getS_area()/pfm)+str);
		zhouchang_tv.setText(df.format(data.getL_long()));
		jiazhi_tv.setText(df.format(data.getS_area()/pfm*yuan));
		time_tv.setText(data.getStartTime());
	}

	@Override
	public void onGeocodeSearched(GeocodeResult result, int rCode) {
		
	}

	@Override
	public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
		// The label changes only on a successful code with a non-null formatted address; otherwise
		// it keeps its previous text.
		if (rCode == AMapException.CODE_AMAP_SUCCESS) {
			if (result != null && result.getRegeocodeAddress() != null
			&& result.getRegeocodeAddress().getFormatAddress() != null) {
				start_point_tv.setText(result.getRegeocodeAddress().getFormatAddress());
			}
		}
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Applies the closing transition after the default back handling finishes the activity.
		this.overridePendingTransition(R.anim.activity_close_open, R.anim.activity_close_exit);
	}
	@Override
	protected void onPause() {
		// pause, resume and destroy are passed on to the MapView so that the map follows the
		// activity's lifecycle.
		mapView.onPause();
		super.onPause();
	}
	@Override
	protected void onResume() {
		mapView.onResume();
		super.onResume();
	}
	@Override
	protected void onDestroy() {
		mapView.onDestroy();
		super.onDestroy();
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Map state goes into the same bundle that onCreate later hands to mapView.onCreate.
		mapView.onSaveInstanceState(outState);
	}
}
