package com.example.hyl_yihe_simple_version;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.amap.api.maps.model.LatLng;
import com.example.hyl_yihe_simple_version.Tools.SaveObjectToSdTools;
import com.example.hyl_yihe_simple_version.activity.CountdownActivity;
import com.example.hyl_yihe_simple_version.activity.DingDianActivity;
import com.example.hyl_yihe_simple_version.activity.JizaiDingkuanActivity;
import com.example.hyl_yihe_simple_version.activity.MainActivity;
import com.example.hyl_yihe_simple_version.entity.PuMianData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** 长宽, 机载定宽, 定点 and 山地 measuring with the module, started where the registration-code check leads. */
@RunWith(RobolectricTestRunner.class)
public class CornerMeasureTest {
	private static final String ADDRESS = "00:15:83:00:7A:1B";
	private FakeModule module;
	private ActivityController<MainActivity> main;
	private Activity screen;

	/** The main screen links the module through 连接请求 → 连接新设备; the module reports GPS. */
	private void connect() {
		FakeModule.hostWithBluetooth();
		main = Robolectric.buildActivity(MainActivity.class).setup();
		main.get().findViewById(R.id.activity_main_open_layout).performClick();
		popup().findViewById(R.id.prompt_view_continue).performClick();
		((EditText) popup().findViewById(R.id.connect_view_et)).setText(ADDRESS);
		popup().findViewById(R.id.connect_view_sure).performClick();
		module = FakeModule.answer(ADDRESS);
		module.send(ModuleFrames.status(5, 8, 9, 39000));
	}

	private Intent extras(Class<?> cls, int index, int width) {
		return new Intent(main.get(), cls).putExtra("TAG", 1).putExtra("index", index).putExtra("angle", 0)
				.putExtra("width", width);
	}

	/** CountdownActivity as the code check opens it; the module answers each command; the mode's screen opens. */
	private void countdown(int index, int width) throws Exception {
		connect();
		Activity countdown = Robolectric.buildActivity(CountdownActivity.class,
				extras(CountdownActivity.class, index, width)).setup().get();
		main.pause().stop();
		for (int n = 0; n < 4 && !module.commands().contains("MSSTART"); n++) {
			module.send(FakeModule.OK);
		}
		module.send(FakeModule.OK);
		Intent next = null;
		for (long end = System.currentTimeMillis() + 15000; next == null && System.currentTimeMillis() < end; ) {
			Thread.sleep(100);
			ShadowLooper.idleMainLooper();
			next = shadowOf(countdown).getNextStartedActivity();
		}
		assertNotNull("the countdown opened no screen", next);
		open(Class.forName(next.getComponent().getClassName()), next);
	}

	@SuppressWarnings("unchecked")
	private void open(Class<?> cls, Intent intent) {
		screen = Robolectric.buildActivity((Class<Activity>) cls, intent).setup().get();
		ShadowLooper.idleMainLooper();
	}

	private View popup() {
		return shadowOf(main.get().getApplication()).getLatestPopupWindow().getContentView();
	}

	/** A measure frame in two notifications. */
	private void frame(double lat, double lng, long area, long perimeterDm) {
		String f = ModuleFrames.measure(lat, lng, area, perimeterDm, 9, 8, 12, 500, 39000);
		module.send(f.substring(0, 51));
		module.send(f.substring(51));
	}

	private void click(int id) {
		screen.findViewById(id).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Drags the slide bar's block from its left end to the right end. */
	private void slide(int id) {
		View bar = screen.findViewById(id);
		float y = bar.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, bar.getWidth() / 2f, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, bar.getWidth(), y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, bar.getWidth(), y, 0));
		ShadowLooper.idleMainLooper();
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** area, unit area, perimeter and value of the results panel. */
	private String results(int area, int mu, int perimeter, int value) {
		return text(area) + " " + text(mu) + " " + text(perimeter) + " " + text(value);
	}

	/** The points the screen draws (its track or corner list). */
	@SuppressWarnings("unchecked")
	private List<LatLng> drawn() throws Exception {
		Field f = screen.getClass().getDeclaredField("list_latLng");
		f.setAccessible(true);
		return (List<LatLng>) f.get(screen);
	}

	/** 保存: an empty name is refused, then the record is written under the name into HYL/yihe_simple. */
	private PuMianData save(int saveButton, String name) {
		click(saveButton);
		View pop = shadowOf(screen.getApplication()).getLatestPopupWindow().getContentView();
		((EditText) pop.findViewById(R.id.pop_window_et)).setText("");
		pop.findViewById(R.id.pop_window_save).performClick();
		assertEquals("请输入作业名称", ShadowToast.getTextOfLatestToast());
		((EditText) pop.findViewById(R.id.pop_window_et)).setText(name);
		pop.findViewById(R.id.pop_window_save).performClick();
		assertEquals("数据保存成功", ShadowToast.getTextOfLatestToast());
		assertTrue(screen.isFinishing());
		return new SaveObjectToSdTools<PuMianData>().ReadObjectFromLocal(screen, name);
	}

	@Test
	public void changKuanRecordsThreeCornersAndComputesTheFourth() throws Exception {
		countdown(1, 0);
		double[][] corners = { { 30.0, 120.0 }, { 30.001, 120.0 }, { 30.001, 120.001 } };
		for (double[] c : corners) {
			click(R.id.activity_changkuan_record);
			module.send(FakeModule.OK);
			frame(c[0], c[1], 0, 0);
		}
		assertEquals("模块卫星颗数 ：9", text(R.id.activity_changkuan_show_module_gps));
		assertFalse(screen.findViewById(R.id.activity_changkuan_record).isEnabled());
		assertEquals(4, drawn().size());
		slide(R.id.slideUnlockView);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.activity_changkuan_linear_two).getVisibility());
		module.send(ModuleFrames.last(30.001, 120.001, 10683, 4140));
		assertEquals("10683.00(平方米) 16.02亩 414.00 1121.66", results(R.id.activity_changkuan_mianji_two,
				R.id.activity_changkuan_pm_mu_two, R.id.activity_changkuan_zhouchang_two, R.id.activity_changkuan_jiazhi_two));
		click(R.id.activity_changkuan_continue_two);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.activity_changkuan_linear_one).getVisibility());
		slide(R.id.slideUnlockView);
		assertEquals(Arrays.asList("MSEND", "MS_MODE20", "MSSTART", "MS_POINT", "MS_POINT", "MS_POINT", "MSS_PAUSE", "MSS_PAUSE"),
				module.commands());
		PuMianData data = save(R.id.activity_changkuan_save_two, "长宽一号");
		assertEquals("10683.0 414.0 1", data.getS_area() + " " + data.getL_long() + " " + data.getType());
		List<PuMianData.mLatLng> p = data.getR_latlng();
		assertEquals(4, p.size());
		assertEquals(p.get(0).getLatitude() + p.get(2).getLatitude() - p.get(1).getLatitude(), p.get(3).getLatitude(), 1e-9);
		assertEquals(p.get(0).getLongitude() + p.get(2).getLongitude() - p.get(1).getLongitude(), p.get(3).getLongitude(), 1e-9);
	}

	@Test
	public void dingDianRecordsEachCorner() throws Exception {
		countdown(4, 0);
		long[] areas = { 0, 0, 5000, 10000 };
		double[][] corners = { { 30.0, 120.0 }, { 30.001, 120.0 }, { 30.001, 120.001 }, { 30.0, 120.001 } };
		for (int i = 0; i < 4; i++) {
			click(R.id.activity_dingdian_record);
			frame(corners[i][0], corners[i][1], areas[i], i * 1000);
			assertEquals(String.valueOf(i + 1), text(R.id.activity_dingdian_number));
		}
		assertEquals("10000.0 300.0", text(R.id.activity_dingdian_mianji_one) + " " + text(R.id.activity_dingdian_zhouchang_one));
		assertEquals(4, drawn().size());
		slide(R.id.slideUnlockView);
		assertEquals("10000.00(平方米) 15.00亩 300.00 1049.95", results(R.id.activity_dingdian_mianji_two,
				R.id.activity_dingdian_mu_two, R.id.activity_dingdian_zhouchang_two, R.id.activity_dingdian_jiazhi_two));
		assertEquals(Arrays.asList("MSEND", "MS_MODE19", "MSSTART", "MS_POINT", "MS_POINT", "MS_POINT", "MS_POINT"),
				module.commands());
		PuMianData data = save(R.id.activity_dingdian_save_two, "定点一号");
		assertEquals("10000.0 4 4", data.getS_area() + " " + data.getR_latlng().size() + " " + data.getType());
	}

	@Test
	public void jizaiDingkuanDrivesTheTrackAndWaitsForTheFinalFrame() throws Exception {
		countdown(3, 30);
		assertEquals("宽度为3米", text(R.id.activity_jizai_dk_width));
		for (int i = 0; i < 3; i++) {
			frame(30.0 + i * 0.0003, 120.0, i * 90, i * 300);
		}
		for (long end = System.currentTimeMillis() + 10000; !text(R.id.activity_jizai_dk_mianji_one).equals("180.00")
				&& System.currentTimeMillis() < end; ) {
			Thread.sleep(100);
			ShadowLooper.idleMainLooper();
		}
		assertEquals("180.00 60.00", text(R.id.activity_jizai_dk_mianji_one) + " " + text(R.id.activity_jizai_dk_zhouchang_one));
		assertEquals(3, drawn().size());
		slide(R.id.slideUnlockView_jizai_dk);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.activity_jizai_dk_linear_two).getVisibility());
		module.send(ModuleFrames.last(30.0006, 120.0, 200, 1260));
		assertEquals("200.00(平方米) 0.30亩 126.00 21.00", results(R.id.activity_jizai_dk_mianji_two,
				R.id.activity_jizai_dk_mu_two, R.id.activity_jizai_dk_zhouchang_two, R.id.activity_jizai_dk_jiazhi_two));
		assertEquals(Arrays.asList("MSEND", "MS_MODE21", "MSS_KUANDU0030", "MSSTART", "MSS_PAUSE"), module.commands());
		PuMianData data = save(R.id.activity_jizai_dk_save_two, "定宽一号");
		assertEquals("200.0 3 3", data.getS_area() + " " + data.getR_latlng().size() + " " + data.getType());
	}

	@Test
	public void shanDiRecordsTheTopThenWalksTheFoot() throws Exception {
		countdown(6, 0);
		click(R.id.activity_shandi_record);
		module.send(FakeModule.OK);
		assertEquals("请走到山脚位置，并按下出发键", text(R.id.activity_shandi_prompt));
		frame(30.002, 120.002, 0, 0);
		assertEquals("采点成功", ShadowToast.getTextOfLatestToast());
		click(R.id.activity_shandi_record);
		module.send(FakeModule.OK);
		assertEquals("请沿山脚行走一圈，滑动解锁即可保存", text(R.id.activity_shandi_prompt));
		assertEquals(View.GONE, screen.findViewById(R.id.activity_shandi_record).getVisibility());
		double[][] foot = { { 30.0, 120.0 }, { 30.004, 120.0 }, { 30.004, 120.004 }, { 30.0, 120.004 } };
		for (int i = 0; i < 4; i++) {
			frame(foot[i][0], foot[i][1], i * 50000, i * 4440);
		}
		assertEquals("150000.0 1332.0", text(R.id.activity_shandi_mianji_one) + " " + text(R.id.activity_shandi_zhouchang_one));
		assertEquals(4, drawn().size());
		slide(R.id.slideUnlockView);
		assertEquals("150000.00(平方米) 224.99亩 1332.00 15749.21", results(R.id.activity_shandi_mianji_two,
				R.id.activity_shandi_mu_two, R.id.activity_shandi_zhouchang_two, R.id.activity_shandi_jiazhi_two));
		assertEquals(Arrays.asList("MSEND", "MS_MODE01", "MSSTART", "MSS_MOUNTAIN", "MSS_MOUNTAIN", "MSS_PAUSE"),
				module.commands());
		PuMianData data = save(R.id.activity_shandi_save_two, "山地一号");
		assertEquals("150000.0 5 6", data.getS_area() + " " + data.getR_latlng().size() + " " + data.getType());
	}

	/** Screens opened with the countdown's extras: 定点 takes a frame that comes with the module's OK; 机载定宽 reconnects and puts a three-point breakpoint block back in order. */
	@Test
	public void okInsideAFrameAndABreakpointBlockAfterReconnecting() throws Exception {
		connect();
		open(DingDianActivity.class, extras(DingDianActivity.class, 4, 0));
		click(R.id.activity_dingdian_record);
		module.send(FakeModule.OK + ModuleFrames.measure(30.0, 120.0, 0, 0, 9, 8, 0, 500, 39000));
		frame(30.001, 120.0, 0, 1110);
		assertEquals("2", text(R.id.activity_dingdian_number));
		click(R.id.activity_dingdian_cancel_two);
		assertTrue(screen.isFinishing());

		open(JizaiDingkuanActivity.class, extras(JizaiDingkuanActivity.class, 3, 30));
		frame(30.0, 120.0, 0, 0);
		frame(30.0001, 120.0, 0, 110);
		module.drop();
		View overlay = screen.findViewById(R.id.include_relative);
		assertEquals(View.VISIBLE, overlay.getVisibility());
		click(R.id.include_repeat);
		assertEquals(View.GONE, overlay.getVisibility());
		assertEquals(2, shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS)).getBluetoothGatts().size());
		module = FakeModule.answer(ADDRESS);
		assertEquals("蓝牙连接成功~~~~~~~~~~~~", ShadowToast.getTextOfLatestToast());
		frame(30.0005, 120.0, 0, 550);
		String block = ModuleFrames.breakpoints(new double[] { 30.0002, 120.0 }, new double[] { 30.0003, 120.0 },
				new double[] { 30.0004, 120.0 });
		module.send(block.substring(0, 60));
		module.send(block.substring(60));
		for (long end = System.currentTimeMillis() + 10000; drawn().size() < 6 && System.currentTimeMillis() < end; ) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		List<LatLng> track = drawn();
		assertEquals(6, track.size());
		for (int i = 1; i < 6; i++) {
			assertTrue(track.toString(), track.get(i).latitude > track.get(i - 1).latitude);
		}
	}
}
