/*
 * Runs the module's measuring modes end to end. connect links a fresh MainActivity to FakeModule,
 * and countdown opens CountdownActivity with the mode's extras, answers its handshake and makes
 * the started screen the one under test. Each test then taps record, feeds measure frames, slides
 * the unlock view to finish, and checks the results panel, the module's command list and the
 * PuMianData that Screens.save stores. module and screen are shared fields, so the helpers must
 * run in order: connect, then countdown or open, then frame, click and text.
 */
package com.example.hyl_yihe_simple_version;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.view.View;

import com.amap.api.maps.model.LatLng;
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
	/**
	 * Held as a controller so countdown can pause and stop it.
	 */
	private ActivityController<MainActivity> main;
	private Activity screen;

	/** The main screen links the module through 连接请求 → 连接新设备; the module reports GPS. */
	private void connect() {
		FakeModule.hostWithBluetooth();
		main = Robolectric.buildActivity(MainActivity.class).setup();
		module = FakeModule.connect(main.get(), ADDRESS);
		// A status frame reporting GPS, as the module gives before measuring.
		module.send(ModuleFrames.status(5, 8, 9, 39000));
	}

	/** CountdownActivity as the code check opens it; the module answers each command; the mode's screen opens. */
	private void countdown(int index, int width) throws Exception {
		connect();
		Activity countdown = Screens.open(Screens.measureWithModule(CountdownActivity.class, index, 0, width)).get();
		// MainActivity goes to the background, as it would behind the countdown.
		main.pause().stop();
		// How many OKs come before MSSTART depends on the mode, so OK is sent until MSSTART
		// appears, at most four times; the extra OK after the loop answers MSSTART itself.
		for (int n = 0; n < 4 && !module.commands().contains("MSSTART"); n++) {
			module.send(FakeModule.OK);
		}
		module.send(FakeModule.OK);
		Intent next = Screens.waitForNext(countdown);
		assertNotNull("the countdown opened no screen", next);
		open(next);
	}

	private void open(Intent intent) {
		screen = Screens.open(intent).get();
		// Runs what the new screen posted to the main looper while starting, so the test sees it
		// settled.
		ShadowLooper.idleMainLooper();
	}

	/** A measure frame in two notifications. */
	private void frame(double lat, double lng, long area, long perimeterDm) {
		String f = ModuleFrames.measure(lat, lng, area, perimeterDm, 9, 8, 12, 500, 39000);
		// 51 characters are 17 bytes, so the frame reaches the app in two notifications that it
		// must join.
		module.send(f.substring(0, 51));
		module.send(f.substring(51));
	}

	private void click(int id) {
		screen.findViewById(id).performClick();
		ShadowLooper.idleMainLooper();
	}

	private String text(int id) {
		return Screens.text(screen, id);
	}

	/** area, unit area, perimeter and value of the results panel. */
	private String results(int area, int mu, int perimeter, int value) {
		return text(area) + " " + text(mu) + " " + text(perimeter) + " " + text(value);
	}

	@Test
	public void changKuanRecordsThreeCornersAndComputesTheFourth() throws Exception {
		countdown(1, 0);
		// The fourth corner must close a parallelogram: 30.0 + 30.001 − 30.001 = 30.0 latitude and
		// 120.0 + 120.001 − 120.0 = 120.001 longitude, as the asserts at the end check.
		double[][] corners = { { 30.0, 120.0 }, { 30.001, 120.0 }, { 30.001, 120.001 } };
		for (double[] c : corners) {
			click(R.id.activity_changkuan_record);
			// Each record is answered with OK before that point's frame arrives.
			module.send(FakeModule.OK);
			frame(c[0], c[1], 0, 0);
		}
		assertEquals("模块卫星颗数 ：9", text(R.id.activity_changkuan_show_module_gps));
		// After three corners the record button is disabled, and the map already holds four
		// points, including the computed one.
		assertFalse(screen.findViewById(R.id.activity_changkuan_record).isEnabled());
		assertEquals(4, Screens.points(screen).size());
		Screens.slide(screen, R.id.slideUnlockView, 1f);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.activity_changkuan_linear_two).getVisibility());
		// The last frame carries the final totals; its perimeter of 4140 dm shows as 414.00 m.
		module.send(ModuleFrames.last(30.001, 120.001, 10683, 4140));
		// 10683 / 666.7 = 16.0237, shown as 16.02 亩, and 16.0237 × 70 = 1121.66.
		assertEquals("10683.00(平方米) 16.02亩 414.00 1121.66", results(R.id.activity_changkuan_mianji_two,
				R.id.activity_changkuan_pm_mu_two, R.id.activity_changkuan_zhouchang_two, R.id.activity_changkuan_jiazhi_two));
		// Continuing returns to the measuring panel; the second slide sends MSS_PAUSE again, which
		// is why it appears twice below.
		click(R.id.activity_changkuan_continue_two);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.activity_changkuan_linear_one).getVisibility());
		Screens.slide(screen, R.id.slideUnlockView, 1f);
		assertEquals(Arrays.asList("MSEND", "MS_MODE20", "MSSTART", "MS_POINT", "MS_POINT", "MS_POINT", "MSS_PAUSE", "MSS_PAUSE"),
				module.commands());
		PuMianData data = Screens.save(screen, R.id.activity_changkuan_save_two, "长宽一号");
		// Type 1 marks 长宽 in the saved record.
		assertEquals("10683.0 414.0 1 50.0", data.getS_area() + " " + data.getL_long() + " " + data.getType() + " " + data.getHight());
		List<PuMianData.mLatLng> p = data.getR_latlng();
		assertEquals(4, p.size());
		assertEquals(p.get(0).getLatitude() + p.get(2).getLatitude() - p.get(1).getLatitude(), p.get(3).getLatitude(), 1e-9);
		assertEquals(p.get(0).getLongitude() + p.get(2).getLongitude() - p.get(1).getLongitude(), p.get(3).getLongitude(), 1e-9);
	}

	@Test
	public void dingDianRecordsEachCorner() throws Exception {
		countdown(4, 0);
		// Area rises only from the third corner, and perimeter is i × 1000 dm, so the fourth frame
		// gives 3000 dm, shown as 300.0.
		long[] areas = { 0, 0, 5000, 10000 };
		double[][] corners = { { 30.0, 120.0 }, { 30.001, 120.0 }, { 30.001, 120.001 }, { 30.0, 120.001 } };
		for (int i = 0; i < 4; i++) {
			click(R.id.activity_dingdian_record);
			frame(corners[i][0], corners[i][1], areas[i], i * 1000);
			// The point counter rises by one for each recorded corner.
			assertEquals(String.valueOf(i + 1), text(R.id.activity_dingdian_number));
		}
		assertEquals("10000.0 300.0", text(R.id.activity_dingdian_mianji_one) + " " + text(R.id.activity_dingdian_zhouchang_one));
		assertEquals(4, Screens.points(screen).size());
		Screens.slide(screen, R.id.slideUnlockView, 1f);
		// 10000 / 666.7 = 14.9993, shown as 15.00 亩, and × 70 = 1049.95.
		assertEquals("10000.00(平方米) 15.00亩 300.00 1049.95", results(R.id.activity_dingdian_mianji_two,
				R.id.activity_dingdian_mu_two, R.id.activity_dingdian_zhouchang_two, R.id.activity_dingdian_jiazhi_two));
		// 定点 sends one MS_POINT per corner and no MSS_PAUSE when it finishes.
		assertEquals(Arrays.asList("MSEND", "MS_MODE19", "MSSTART", "MS_POINT", "MS_POINT", "MS_POINT", "MS_POINT"),
				module.commands());
		PuMianData data = Screens.save(screen, R.id.activity_dingdian_save_two, "定点一号");
		assertEquals("10000.0 4 4 50.0", data.getS_area() + " " + data.getR_latlng().size() + " " + data.getType() + " " + data.getHight());
	}

	@Test
	public void jizaiDingkuanDrivesTheTrackAndWaitsForTheFinalFrame() throws Exception {
		// Width 30 shows as 3 m and is sent as MSS_KUANDU0030, so the width extra counts tenths of
		// a metre, padded to four digits.
		countdown(3, 30);
		assertEquals("宽度为3米", text(R.id.activity_jizai_dk_width));
		for (int i = 0; i < 3; i++) {
			// Three frames 0.0003° of latitude apart, with area i × 90 and perimeter i × 300 dm;
			// the last gives 180 m² and 60 m.
			frame(30.0 + i * 0.0003, 120.0, i * 90, i * 300);
		}
		// The screen shows these figures some time after the frame arrives, so the test waits
		// until the area label reads 180.00, with 10000 as the limit.
		Screens.waitUntil(() -> text(R.id.activity_jizai_dk_mianji_one).equals("180.00"), 10000);
		assertEquals("180.00 60.00 4.32", text(R.id.activity_jizai_dk_mianji_one) + " " + text(R.id.activity_jizai_dk_zhouchang_one)
				+ " " + text(R.id.activity_jizai_dk_speed_one));
		assertEquals(3, Screens.points(screen).size());
		Screens.slide(screen, R.id.slideUnlockView_jizai_dk, 1f);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.activity_jizai_dk_linear_two).getVisibility());
		module.send(ModuleFrames.last(30.0006, 120.0, 200, 1260));
		// 200 / 666.7 = 0.29998, shown as 0.30 亩, and 0.29998 × 70 = 21.00; a perimeter of 1260 dm
		// gives 126.00.
		assertEquals("200.00(平方米) 0.30亩 126.00 21.00", results(R.id.activity_jizai_dk_mianji_two,
				R.id.activity_jizai_dk_mu_two, R.id.activity_jizai_dk_zhouchang_two, R.id.activity_jizai_dk_jiazhi_two));
		assertEquals(Arrays.asList("MSEND", "MS_MODE21", "MSS_KUANDU0030", "MSSTART", "MSS_PAUSE"), module.commands());
		PuMianData data = Screens.save(screen, R.id.activity_jizai_dk_save_two, "定宽一号");
		assertEquals("200.0 3 3 50.0", data.getS_area() + " " + data.getR_latlng().size() + " " + data.getType() + " " + data.getHight());
	}

	@Test
	public void shanDiRecordsTheTopThenWalksTheFoot() throws Exception {
		countdown(6, 0);
		click(R.id.activity_shandi_record);
		module.send(FakeModule.OK);
		// The top is recorded first: after the OK the prompt asks for the foot, and the next frame
		// is the top point, confirmed by a toast.
		assertEquals("请走到山脚位置，并按下出发键", text(R.id.activity_shandi_prompt));
		frame(30.002, 120.002, 0, 0);
		assertEquals("采点成功", ShadowToast.getTextOfLatestToast());
		click(R.id.activity_shandi_record);
		module.send(FakeModule.OK);
		assertEquals("请沿山脚行走一圈，滑动解锁即可保存", text(R.id.activity_shandi_prompt));
		// After the second record the button is hidden, and from here on the frames trace the
		// foot.
		assertEquals(View.GONE, screen.findViewById(R.id.activity_shandi_record).getVisibility());
		double[][] foot = { { 30.0, 120.0 }, { 30.004, 120.0 }, { 30.004, 120.004 }, { 30.0, 120.004 } };
		StringBuilder walk = new StringBuilder();
		for (int i = 0; i < 4; i++) {
			// Area steps by 50000 and perimeter by 4440 dm, so the fourth frame gives 150000 m²
			// and 1332.0 m.
			walk.append(ModuleFrames.measure(foot[i][0], foot[i][1], i * 50000, i * 4440, 9, 8, 12, 500, 39000));
		}
		module.sendInNotifications(walk.toString()); // frames that straddle notifications
		assertEquals("150000.0 1332.0", text(R.id.activity_shandi_mianji_one) + " " + text(R.id.activity_shandi_zhouchang_one));
		assertEquals(4, Screens.points(screen).size());
		Screens.slide(screen, R.id.slideUnlockView, 1f);
		// 150000 / 666.7 = 224.99 亩, and × 70 = 15749.21.
		assertEquals("150000.00(平方米) 224.99亩 1332.00 15749.21", results(R.id.activity_shandi_mianji_two,
				R.id.activity_shandi_mu_two, R.id.activity_shandi_zhouchang_two, R.id.activity_shandi_jiazhi_two));
		assertEquals(Arrays.asList("MSEND", "MS_MODE01", "MSSTART", "MSS_MOUNTAIN", "MSS_MOUNTAIN", "MSS_PAUSE"),
				module.commands());
		PuMianData data = Screens.save(screen, R.id.activity_shandi_save_two, "山地一号");
		// Five points: the top plus four along the foot; type 6 marks 山地.
		assertEquals("150000.0 5 6 50.0", data.getS_area() + " " + data.getR_latlng().size() + " " + data.getType() + " " + data.getHight());
	}

	/**
	 * Screens opened with the countdown's extras: 定点 takes a frame that comes with the module's OK and two frames back to
	 * back; 机载定宽 reconnects, puts a three-point breakpoint block back in order and drops a broken block, not the frame after it.
	 */
	@Test
	public void okInsideAFrameAndABreakpointBlockAfterReconnecting() throws Exception {
		connect();
		open(Screens.measureWithModule(DingDianActivity.class, 4, 0, 0));
		click(R.id.activity_dingdian_record);
		// The OK and the point's frame arrive in one notification, so the app must take the frame
		// that follows the OK.
		module.send(FakeModule.OK + ModuleFrames.measure(30.0, 120.0, 0, 0, 9, 8, 0, 500, 39000));
		module.sendInNotifications(ModuleFrames.measure(30.001, 120.0, 0, 1110, 9, 8, 0, 500, 39000)
				+ ModuleFrames.measure(30.002, 120.0, 0, 2220, 9, 8, 0, 500, 39000));
		// Three points: the one after the OK, then the two back-to-back frames.
		assertEquals("3", text(R.id.activity_dingdian_number));
		click(R.id.activity_dingdian_cancel_two);
		assertTrue(screen.isFinishing());

		open(Screens.measureWithModule(JizaiDingkuanActivity.class, 3, 0, 30));
		frame(30.0, 120.0, 0, 0);
		frame(30.0001, 120.0, 0, 110);
		module.drop();
		View overlay = screen.findViewById(R.id.include_relative);
		assertEquals(View.VISIBLE, overlay.getVisibility());
		click(R.id.include_repeat);
		assertEquals(View.GONE, overlay.getVisibility());
		// Retrying opens a second GATT connection to the same address, which answer then takes as
		// the newest.
		assertEquals(2, shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS)).getBluetoothGatts().size());
		module = FakeModule.answer(ADDRESS);
		assertEquals("蓝牙连接成功~~~~~~~~~~~~", ShadowToast.getTextOfLatestToast());
		frame(30.0005, 120.0, 0, 550);
		String block = ModuleFrames.breakpoints(new double[] { 30.0002, 120.0 }, new double[] { 30.0003, 120.0 },
				new double[] { 30.0004, 120.0 });
		module.sendInNotifications(block);
		// Before the block the track holds 30.0, 30.0001 and 30.0005; the block's three points
		// must land between the last two for latitude to rise at every step.
		Screens.waitUntil(() -> Screens.points(screen).size() >= 6, 10000);
		List<LatLng> track = Screens.points(screen);
		assertEquals(6, track.size());
		for (int i = 1; i < 6; i++) {
			assertTrue(track.toString(), track.get(i).latitude > track.get(i - 1).latitude);
		}
		module.sendInNotifications("28,28,00,29,29," + ModuleFrames.measure(30.0006, 120.0, 0, 660, 9, 8, 0, 500, 39000)); // a broken block, then a frame
		// The broken block is dropped, but the frame after it still adds its point at 30.0006 as
		// the seventh.
		assertEquals(7, Screens.points(screen).size());
	}
}
