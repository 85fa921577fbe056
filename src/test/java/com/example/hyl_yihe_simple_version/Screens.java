package com.example.hyl_yihe_simple_version;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.amap.api.maps.model.LatLng;
import com.example.hyl_yihe_simple_version.Tools.SaveObjectToSdTools;
import com.example.hyl_yihe_simple_version.activity.MainActivity;
import com.example.hyl_yihe_simple_version.entity.PuMianData;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Steps on the app's screens that several tests take: popups, the slide bar, saving, opening the
 * screens the app starts, and waiting while the code's own threads run in real time.
 */
public class Screens {

	/** The app from the launcher: the main screen, on a host with Bluetooth LE. */
	public static MainActivity startMain() {
		FakeModule.hostWithBluetooth();
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** The newest popup's view. */
	public static View popup(Activity activity) {
		return shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView();
	}

	public static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Drags the slide bar's block from its left end over the given part of the bar and lets go. */
	public static void slide(Activity screen, int id, float part) {
		View bar = screen.findViewById(id);
		float y = bar.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, bar.getWidth() * part / 2, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, bar.getWidth() * part, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, bar.getWidth() * part, y, 0));
		ShadowLooper.idleMainLooper();
	}

	/** The points a measuring screen draws (its track or corner list). */
	public static List<LatLng> points(Activity screen) {
		return ReflectionHelpers.getField(screen, "list_latLng");
	}

	/** 保存: an empty name is refused, then the record is written under the name; returns it as read back. */
	public static PuMianData save(Activity screen, int saveButton, String name) {
		screen.findViewById(saveButton).performClick();
		ShadowLooper.idleMainLooper();
		View save = popup(screen);
		EditText field = (EditText) save.findViewById(R.id.pop_window_et);
		field.setText("");
		save.findViewById(R.id.pop_window_save).performClick();
		assertEquals("请输入作业名称", ShadowToast.getTextOfLatestToast());
		field.setText(name);
		save.findViewById(R.id.pop_window_save).performClick();
		assertEquals("数据保存成功", ShadowToast.getTextOfLatestToast());
		assertTrue(screen.isFinishing());
		return new SaveObjectToSdTools<PuMianData>().ReadObjectFromLocal(screen, name);
	}

	/** The intent MainActivity gives a mode's screen behind the registration-code check when the module measures (TAG 1). */
	public static Intent measureWithModule(Class<? extends Activity> screen, int index, int angle, int width) {
		return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("TAG", 1).putExtra("index", index)
				.putExtra("angle", angle).putExtra("width", width);
	}

	/** Builds and starts the activity the intent names. */
	@SuppressWarnings("unchecked")
	public static ActivityController<Activity> open(Intent intent) {
		try {
			Class<Activity> type = (Class<Activity>) Class.forName(intent.getComponent().getClassName());
			return Robolectric.buildActivity(type, intent).setup();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Starts the main screen, opens its sliding menu, taps the row and builds the screen it started. */
	public static <T extends Activity> T openFromMenu(int row, Class<T> screen) {
		MainActivity main = startMain();
		main.findViewById(R.id.activity_main_toggle).performClick();
		View menuRow = main.findViewById(row);
		assertTrue(menuRow.isShown());
		menuRow.performClick();
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(screen.getName(), started.getComponent().getClassName());
		return Robolectric.buildActivity(screen, started).setup().get();
	}

	/** The countdown runs in real time (about 3 s until 开始): the screen it started, or null if it started none. */
	public static Intent waitForNext(Activity countdown) throws InterruptedException {
		waitUntil(countdown::isFinishing, 15000);
		return shadowOf(countdown).getNextStartedActivity();
	}

	/** Idles the main looper until done, or until millis of real time have passed. */
	public static void waitUntil(BooleanSupplier done, long millis) throws InterruptedException {
		for (long end = System.currentTimeMillis() + millis; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
	}

	/** Idles the main looper while millis of real time pass. */
	public static void idleFor(long millis) throws InterruptedException {
		waitUntil(() -> false, millis);
	}
}
