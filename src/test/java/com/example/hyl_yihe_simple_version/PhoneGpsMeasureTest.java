package com.example.hyl_yihe_simple_version;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import com.example.hyl_yihe_simple_version.Tools.SaveObjectToSdTools;
import com.example.hyl_yihe_simple_version.activity.MainActivity;
import com.example.hyl_yihe_simple_version.activity.PumianActivity;
import com.example.hyl_yihe_simple_version.entity.PuMianData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Measuring with the phone's GPS (PumianActivity, TAG 2): the map SDK's location client takes the
 * fixes that the host's GPS provider gives.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneGpsMeasureTest {
	// A field near Wuhan; fixes are WGS-84 as the GPS gives them, offsets in metres east and north.
	private static final double LAT = 30.5, LNG = 114.3;
	private static final double M_LAT = 1 / 110850.0, M_LNG = 1 / 96030.0;
	private LocationManager gps;
	private float accuracy = 2;
	private int tick;

	@Before
	public void setUp() {
		gps = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
	}

	@Test
	public void walkedFieldGivesItsAreaAndIsSaved() throws Exception {
		MainActivity main = Screens.startMain();
		main.findViewById(R.id.activity_main_start_button).performClick();
		Screens.popup(main).findViewById(R.id.prompt_view_continue).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(2, intent.getIntExtra("TAG", 0));
		PumianActivity p = start(intent);

		walk(p, new double[][] {{0, 0}, {100, 0}, {100, 100}, {0, 100}, {0, 0}});
		// The live screen: the timer's tick shows area and speed (1.2 m/s).
		until(() -> number(p, R.id.activity_pumian_mianji_one) > 0);
		assertEquals("4.32", Screens.text(p, R.id.activity_pumian_speed_one));

		slide(p);
		// The code takes 31 m per arc-second of latitude (30.8 m here) and the map's shifted coordinates.
		double area = number(p, R.id.activity_pumian_mianji_two);
		assertEquals(squareArea(), area, squareArea() * 0.015);
		assertEquals(area / 666.7, number(p, R.id.activity_pumian_mu_two), 0.01); // 默认 666.7 平方米/亩, 70 元/亩
		assertEquals(area / 666.7 * 70, number(p, R.id.activity_pumian_jiazhi_two), 0.01);
		assertEquals(400, number(p, R.id.activity_pumian_zhouchang_two), 4);

		p.findViewById(R.id.activity_pumian_continue_two).performClick();
		slide(p); // no new fix since continuing
		p.findViewById(R.id.activity_pumian_continue_two).performClick();
		until(() -> "测量已恢复".equals(ShadowToast.getTextOfLatestToast()));
		walk(p, new double[][] {{0, 0}}); // location runs again; back on the first corner
		slide(p);
		assertEquals(area, number(p, R.id.activity_pumian_mianji_two), 0.01);

		p.findViewById(R.id.activity_pumian_save_two).performClick();
		View save = Screens.popup(p);
		((TextView) save.findViewById(R.id.pop_window_et)).setText("东头方田");
		save.findViewById(R.id.pop_window_save).performClick();
		assertEquals("数据保存成功", ShadowToast.getTextOfLatestToast());
		assertTrue(p.isFinishing());
		PuMianData record = new SaveObjectToSdTools<PuMianData>().ReadObjectFromLocal(p, "东头方田");
		assertEquals(area, record.getS_area(), 0.01);
		assertTrue(record.getR_latlng().size() >= 6);
	}

	/**
	 * getmianji keeps offsets from the first point as magnitudes and rebuilds each cross product's
	 * sign: a field whose first point sits in a notch has points on every side of it. Walked both
	 * ways round it gives the same area, three quarters of the 100 m square.
	 */
	@Test
	public void areaSignsAroundTheFirstPoint() throws Exception {
		double[][] notched = {{0, 0}, {50, -50}, {50, -10}, {50, 50}, {10, 50}, {-50, 50}, {-50, 10}, {-50, -50}, {0, 0}};
		double[][] reverse = new double[notched.length][];
		for (int i = 0; i < notched.length; i++) {
			reverse[i] = notched[notched.length - 1 - i];
		}
		for (double[][] field : new double[][][] {notched, reverse}) {
			Intent intent = new Intent(RuntimeEnvironment.getApplication(), PumianActivity.class);
			intent.putExtra("TAG", 2);
			PumianActivity p = start(intent.putExtra("index", 0));
			walk(p, field);
			slide(p);
			assertEquals(squareArea() * 0.75, number(p, R.id.activity_pumian_mianji_two), squareArea() * 0.015);
			p.findViewById(R.id.activity_pumian_cancel_two).performClick();
			assertTrue(p.isFinishing());
		}
	}

	private static PumianActivity start(Intent intent) throws Exception {
		PumianActivity p = Robolectric.buildActivity(PumianActivity.class, intent).setup().get();
		// The 3-2-1 countdown runs on its own thread in real time.
		until(() -> p.findViewById(R.id.countdown_view).getVisibility() == View.GONE);
		return p;
	}

	/**
	 * Stands on each point until its fix shows (the GPS repeats it each second), each point with its
	 * own accuracy.
	 */
	private void walk(PumianActivity p, double[][] points) throws Exception {
		for (double[] m : points) {
			Location fix = new Location(LocationManager.GPS_PROVIDER);
			fix.setLatitude(LAT + m[1] * M_LAT);
			fix.setLongitude(LNG + m[0] * M_LNG);
			fix.setAccuracy(accuracy++);
			fix.setSpeed(1.2f);
			String shown = "定位精度 ：" + fix.getAccuracy();
			for (int i = 0; !shown.equals(Screens.text(p, R.id.activity_pumian_show_gps)); i++) {
				if (tick++ % 10 == 0) {
					fix.setTime(System.currentTimeMillis());
					fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
					shadowOf(gps).simulateLocation(new Location(fix));
				}
				assertTrue("no fix", i < 150);
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				Thread.sleep(20);
			}
		}
	}

	/** Slides the bar to its end: the results show. */
	private static void slide(Activity p) {
		Screens.slide(p, R.id.slideUnlockView, 1f);
		assertTrue(p.findViewById(R.id.activity_pumian_linear_two).isShown());
	}

	/** The field's true area: a square of 100 m sides (WGS-84 distances). */
	private static double squareArea() {
		float[] side = new float[1], end = new float[1];
		Location.distanceBetween(LAT, LNG, LAT, LNG + 100 * M_LNG, side);
		Location.distanceBetween(LAT, LNG, LAT + 100 * M_LAT, LNG, end);
		return side[0] * end[0];
	}

	private static void until(Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (!done.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
		}
	}

	private static double number(Activity p, int id) {
		return Double.parseDouble(Screens.text(p, id).replaceAll("[^0-9.].*", ""));
	}
}
