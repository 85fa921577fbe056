/*
 * Runs the three module-driven measuring screens on frames sent by a FakeModule and built by
 * ModuleFrames. Each test first connects: MainActivity opens, the module connects at ADDRESS and
 * sends a status frame. The measuring screen is then opened either through the countdown
 * (startScreen) or directly with an Intent. open() records every controller in opened, and close()
 * destroys them in reverse after each test. feed() sends a hex string in notifications and then
 * waits 200 ms, so each screen has parsed the data before assertions. measureField is the shared
 * measuring flow, run once per screen with that screen's resource-name prefix and slide view id.
 */
package com.example.hyl_yihe_simple_version;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Polyline;
import com.example.hyl_yihe_simple_version.activity.CountdownActivity;
import com.example.hyl_yihe_simple_version.activity.JizaiPumianActivity;
import com.example.hyl_yihe_simple_version.activity.MainActivity;
import com.example.hyl_yihe_simple_version.activity.PoDiActivity;
import com.example.hyl_yihe_simple_version.activity.PumianActivity;
import com.example.hyl_yihe_simple_version.entity.PuMianData;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Measuring with the module on PumianActivity, JizaiPumianActivity and PoDiActivity: frames in, the
 * track on the map, slide to finish, final figures, save; reconnecting and breakpoint blocks.
 */
@RunWith(RobolectricTestRunner.class)
public class ModuleMeasureTest {
	/**
	 * The same address is used when the module answers again after a drop, so the screen
	 * reconnects to the device it lost.
	 */
	private static final String ADDRESS = "00:11:22:AA:BB:CC";

	/**
	 * Replaced after module.drop() by the module that answers the reconnect, so later feeds go to
	 * the live link.
	 */
	private FakeModule module;
	private final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();

	@After
	public void close() {
		// Reverse order closes the last opened screen first, for example the measuring screen,
		// then the countdown, then MainActivity.
		for (int i = opened.size() - 1; i >= 0; i--) {
			opened.get(i).pause().stop().destroy();
		}
	}

	@Test
	public void pumianMeasuresAField() throws Exception {
		measureField(startScreen(0, 0, 0), "activity_pumian", R.id.slideUnlockView);
	}

	@Test
	public void jizaiPumianMeasuresAField() throws Exception {
		// The width passed to startScreen is checked against the label the screen builds from it.
		Activity screen = startScreen(2, 0, 25);
		assertEquals("宽度为2米", text(screen, "activity_jizai_pm_width"));
		measureField(screen, "activity_jizai_pm", R.id.slideUnlockView_jizai_pm);
	}

	@Test
	public void poDiMeasuresAField() throws Exception {
		measureField(startScreen(5, -1, 0), "activity_podi", R.id.slideUnlockView_jizai_pm);
	}

	/**
	 * On each screen: a frame split by the module's OK, frames that share notifications, then a
	 * dropped link, the reconnect button, and a three-point breakpoint block that goes back between
	 * the point before the drop and the one after the reconnect; a broken block drops, not the frame after it.
	 */
	@Test
	public void framesAcrossNotificationsAndBreakpointsAfterReconnect() throws Exception {
		// One connection serves all three screens in turn. Each screen ends with cancel, so the
		// next starts fresh.
		connect();
		for (Class<? extends Activity> type : List.of(PumianActivity.class, JizaiPumianActivity.class, PoDiActivity.class)) {
			// Opened directly with the TAG extra instead of through the countdown.
			Intent intent = new Intent(RuntimeEnvironment.getApplication(), type).putExtra("TAG", 1);
			Activity screen = open(intent);
			String frame = ModuleFrames.measure(30.5, 114.3, 0, 0, 8, 9, 15, 305, 39000);
			// 60 characters are 20 bytes, since each byte is written as "XX,". The 35-byte frame
			// is cut after its twentieth byte.
			module.send(frame.substring(0, 60));
			settle();
			// The module's OK arrives between the halves. The screen must keep the partial frame
			// and not treat the OK as part of it.
			module.send(FakeModule.OK);
			settle();
			module.send(frame.substring(60));
			Screens.waitUntil(() -> Screens.points(screen).size() == 1, 5000);
			assertEquals(type.getSimpleName(), 1, Screens.points(screen).size());

			module.drop();
			View overlay = screen.findViewById(R.id.include_relative);
			assertEquals(View.VISIBLE, overlay.getVisibility());
			screen.findViewById(R.id.include_repeat).performClick();
			assertEquals(type.getSimpleName(), View.GONE, overlay.getVisibility());
			// A new FakeModule answers at the same address, and from here on feed() sends through
			// it.
			module = FakeModule.answer(ADDRESS);

			// Two frames in one feed, at latitudes 30.504 and 30.505.
			feed(ModuleFrames.measure(30.504, 114.3, 0, 0, 8, 9, 15, 305, 39000)
					+ ModuleFrames.measure(30.505, 114.3, 0, 0, 8, 9, 15, 305, 39000));
			feed(ModuleFrames.breakpoints(new double[] {30.501, 114.3}, new double[] {30.502, 114.3},
					new double[] {30.503, 114.3}));
			feed("28,28,00,29,29," + ModuleFrames.measure(30.506, 114.3, 0, 0, 8, 9, 15, 305, 39000)); // a broken block, then a frame
			List<LatLng> points = Screens.points(screen);
			// 1 point before the drop, 2 frames, 3 breakpoints and 1 frame after the broken block
			// make 7. The broken block adds none.
			Screens.waitUntil(() -> points.size() == 7, 5000);
			assertEquals(type.getSimpleName(), 7, points.size());
			// Strictly rising latitude shows that the breakpoints 30.501 to 30.503 went between
			// 30.5 and 30.504, not at the end.
			for (int i = 1; i < points.size(); i++) {
				assertTrue(type.getSimpleName() + " " + points, points.get(i).latitude > points.get(i - 1).latitude);
			}
			screen.findViewById(id(screen, prefix(type) + "_cancel_two")).performClick();
			// Cancel must finish the screen before the loop opens the next type.
			assertTrue(screen.isFinishing());
		}
	}

	private static String prefix(Class<?> type) {
		// Maps a screen class to the prefix of its resource names. Any class not listed falls
		// through to the JizaiPumianActivity prefix.
		return type == PumianActivity.class ? "activity_pumian" : type == PoDiActivity.class ? "activity_podi" : "activity_jizai_pm";
	}

	// Frames in, the track drawn, a slide released early, slide to the end, continue, slide again, the
	// final frame's figures, and the record saved.
	private void measureField(Activity screen, String prefix, int slideId) throws Exception {
		// Three frames give three track points. Only the third carries an area and a perimeter.
		feed(ModuleFrames.measure(30.5, 114.3, 0, 0, 8, 9, 15, 305, 39000));
		feed(ModuleFrames.measure(30.5, 114.301, 0, 960, 8, 9, 15, 305, 39000));
		feed(ModuleFrames.measure(30.501, 114.301, 5300, 2070, 8, 9, 15, 305, 39000));
		Screens.waitUntil(() -> text(screen, prefix + "_mianji_one").equals("5300.00"), 5000);
		assertEquals("5300.00", text(screen, prefix + "_mianji_one"));
		// The perimeter comes in decimetres: 2070 dm shows as 207.00.
		assertEquals("207.00", text(screen, prefix + "_zhouchang_one"));
		// The speed comes in tenths of m/s: 15 is 1.5 m/s, times 3.6 gives 5.40 km/h.
		assertEquals("5.40", text(screen, prefix + "_speed_one"));
		assertEquals(3, Screens.points(screen).size());
		// The drawn polyline, read from a private field, must hold the same points as the track.
		assertEquals(Screens.points(screen), ((Polyline) ReflectionHelpers.getField(screen, "polyline")).getPoints());

		View results = screen.findViewById(id(screen, prefix + "_linear_two"));
		// A slide released halfway does not finish, so the results panel stays hidden.
		Screens.slide(screen, slideId, 0.5f);
		assertEquals(View.GONE, results.getVisibility());
		Screens.slide(screen, slideId, 1f);
		assertEquals(View.VISIBLE, results.getVisibility());
		feed(ModuleFrames.last(30.501, 114.301, 5300, 2070));
		Screens.waitUntil(() -> text(screen, prefix + "_mianji_two").startsWith("5300"), 5000);
		assertEquals("5300.00(平方米)", text(screen, prefix + "_mianji_two"));
		// Continue hides the results and keeps measuring on the same track, which grows to four
		// points below.
		screen.findViewById(id(screen, prefix + "_continue_two")).performClick();
		assertEquals(View.GONE, results.getVisibility());
		feed(ModuleFrames.measure(30.501, 114.3, 6000, 3000, 8, 9, 15, 305, 39000));
		Screens.waitUntil(() -> Screens.points(screen).size() == 4, 5000);
		assertEquals(4, Screens.points(screen).size());
		Screens.slide(screen, slideId, 1f);
		feed(ModuleFrames.measure(30.501, 114.3, 6100, 3000, 8, 9, 15, 305, 39000)); // sent before the module took the pause
		List<String> commands = module.commands();
		// Only the last three commands are checked, so commands sent while connecting and starting
		// do not matter.
		assertEquals(List.of("MSS_PAUSE", "MSS_PAUSE", "MSS_PAUSE"), commands.subList(commands.size() - 3, commands.size()));

		feed(ModuleFrames.last(30.5, 114.3, 6667, 4000));
		Screens.waitUntil(() -> text(screen, prefix + "_mianji_two").startsWith("6667"), 5000);
		assertEquals("6667.00(平方米)", text(screen, prefix + "_mianji_two"));
		// 6667 m² over 666.7 m² per mu, the default shown in MainScreenTest, gives 10.00 mu.
		assertEquals("10.00亩", text(screen, prefix + "_mu_two"));
		// 4000 dm is 400.00 m.
		assertEquals("400.00", text(screen, prefix + "_zhouchang_two"));
		// 10 mu at the default 70 per mu gives 700.00.
		assertEquals("700.00", text(screen, prefix + "_jiazhi_two"));

		// Saves the record under the name passed in and returns it for the checks below.
		PuMianData saved = Screens.save(screen, id(screen, prefix + "_save_two"), "东地");
		assertEquals(6667, saved.getS_area(), 0);
		assertEquals(400, saved.getL_long(), 0);
		// Four points: the three first frames plus the one after continue. The frame sent after
		// the second slide adds none.
		assertEquals(4, saved.getR_latlng().size());
		assertEquals(30.5, saved.getHight(), 0);
	}

	private void connect() {
		// Called before MainActivity opens.
		FakeModule.hostWithBluetooth();
		Activity main = open(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
		module = FakeModule.connect(main, ADDRESS);
		// A status frame right after connecting, so the main screen has GPS figures from the
		// module.
		module.send(ModuleFrames.status(5, 8, 9, 39000));
	}

	// The countdown with the extras MainActivity gives behind the code check; the module answers OK.
	private Activity startScreen(int index, int angle, int width) throws InterruptedException {
		connect();
		// The intent carries the extras MainActivity gives after the code check. The index, angle
		// and width choose and set up the measuring screen.
		Activity countdown = open(Screens.measureWithModule(CountdownActivity.class, index, angle, width));
		// The module answers OK five times, so the countdown moves on to the measuring screen.
		module.sendOk(5);
		// Opens the intent the countdown started and tracks it for teardown.
		return open(Screens.waitForNext(countdown));
	}

	private Activity open(Intent intent) {
		ActivityController<Activity> controller = Screens.open(intent);
		// Recorded so close() can destroy it after the test, even when an assertion fails.
		opened.add(controller);
		return controller.get();
	}

	// Sends bytes as the module does, then lets the screen take them in.
	private void feed(String hex) throws InterruptedException {
		module.sendInNotifications(hex);
		settle();
	}

	// PoDiActivity parses once 100 ms pass without data.
	private static void settle() throws InterruptedException {
		// 200 ms is twice PoDiActivity's 100 ms quiet gap, so its parse has run before the next
		// step.
		Screens.idleFor(200);
	}

	private static int id(Activity screen, String name) {
		// Looks up an id by resource name because the three screens use the same suffixes with
		// different prefixes. An unknown name yields 0.
		return screen.getResources().getIdentifier(name, "id", screen.getPackageName());
	}

	private static String text(Activity screen, String id) {
		return Screens.text(screen, id(screen, id));
	}
}
