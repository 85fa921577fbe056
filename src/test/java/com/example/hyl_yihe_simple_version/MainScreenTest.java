/*
 * Tests MainActivity as the launcher starts it. The covered paths are the trial-start file on
 * first run, mode switching by swipe, tab and arrow, and sliding-menu navigation and back
 * handling. The rest are the per-unit settings popup and the start button's input checks. Each
 * test calls start() first because the helpers click, title, popup, type and pressStart all read
 * the activity field that start() sets. click idles the main looper for a second of simulated
 * time, so pager scrolls and posted work finish before the next assertion.
 */
package com.example.hyl_yihe_simple_version;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import com.example.hyl_yihe_simple_version.activity.AboutActivity;
import com.example.hyl_yihe_simple_version.activity.HelpActivity;
import com.example.hyl_yihe_simple_version.activity.HistoryListActivity;
import com.example.hyl_yihe_simple_version.activity.MainActivity;
import com.example.hyl_yihe_simple_version.activity.OfflineMapActivity;
import com.example.hyl_yihe_simple_version.activity.WebviewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen from the launcher: start, modes, sliding menu, settings and the start button's checks. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	/**
	 * Set by start(). It is null until then, so every helper needs start() to have run in the same
	 * test.
	 */
	private Activity activity;

	private Activity start() {
		activity = Screens.startMain();
		// Runs the work MainActivity posted during startup, so views and the trial check are in
		// place before the first assertion.
		ShadowLooper.idleMainLooper();
		return activity;
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		// Without idling, the pager's scroll and any posted click handling would still be pending
		// when the test reads the title.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the pager settles
	}

	private String title() {
		return ((TextView) activity.findViewById(R.id.activity_main_tv)).getText().toString();
	}

	private View popup() {
		PopupWindow window = shadowOf(activity.getApplication()).getLatestPopupWindow();
		// A dismissed popup counts as none. That lets the settings test assert null after a
		// successful save.
		return window != null && window.isShowing() ? window.getContentView() : null;
	}

	@Test
	public void firstStartRecordsTheTrialStartWhichEndsAfter180Days() throws Exception {
		// The directory path is a private static field, read by reflection so the test uses the
		// same location as the app.
		File dir = new File((String) ReflectionHelpers.getStaticField(MainActivity.class, "TEXT_CHCHE_PATH"));
		deleteAll(dir); // a phone the app never ran on
		// Truncated to whole seconds because the file stores seconds only: a start at 12:00:00.750
		// is written as 12:00:00, which parses to 12:00:00.000 and would fall below an untruncated
		// lower bound.
		long before = System.currentTimeMillis() / 1000 * 1000;
		start();
		assertEquals("普通面积测量", title());
		assertTrue(((CheckedTextView) activity.findViewById(R.id.activity_main_pumian)).isChecked());
		String text = new String(Files.readAllBytes(new File(dir, "time.txt").toPath()), "UTF-8");
		long started = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(text).getTime();
		// The raw file text is the failure message, so a bad timestamp shows what was written.
		assertTrue(text, started >= before && started <= System.currentTimeMillis());

		// 181 days later the trial is over
		Files.write(new File(dir, "time.txt").toPath(), new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
				.format(new Date(started - 181L * 24 * 3600 * 1000)).getBytes("UTF-8"));
		// The finally block clears the directory even when an assertion fails.
		try {
			// A new start reads the backdated time.txt instead of writing a fresh one.
			start();
			click(R.id.activity_main_start_button);
			assertEquals("试用期已过，请购买模块，感谢您的支持", ShadowToast.getTextOfLatestToast());
		} finally {
			// Without this cleanup, the next test's first start would find an existing trial
			// record.
			deleteAll(dir); // the path outlives this test in the JVM
		}
	}

	/**
	 * Depth-first delete: children go before their directory, because File.delete fails on a
	 * non-empty directory.
	 */
	private static void deleteAll(File file) {
		File[] children = file.listFiles();
		// listFiles returns null for a plain file or a missing path, which ends the recursion at
		// leaves.
		if (children != null) {
			for (File child : children) {
				deleteAll(child);
			}
		}
		// A failed delete returns false and is ignored, so a missing directory is not an error.
		file.delete();
	}

	@Test
	public void modeFollowsSwipesTabsAndArrows() {
		start();
		View left = activity.findViewById(R.id.activity_main_arraw_left);
		View right = activity.findViewById(R.id.activity_main_arraw_right);
		// On the first page there is nothing to the left, so the left arrow is hidden.
		assertEquals(View.GONE, left.getVisibility());
		swipe(0.8f, 0.2f); // the host draws no frames: the pager stays mid-scroll, so swipe first
		assertEquals("长宽面积测量", title());
		assertTrue(((CheckedTextView) activity.findViewById(R.id.activity_main_changkuan)).isChecked());
		assertFalse(((CheckedTextView) activity.findViewById(R.id.activity_main_pumian)).isChecked());
		assertEquals(View.VISIBLE, left.getVisibility());
		// The tab jumps straight to the mountain page. The hidden right arrow below shows it is
		// the last page.
		click(R.id.activity_main_shandi);
		assertEquals("山地面积测量", title());
		assertTrue(((CheckedTextView) activity.findViewById(R.id.activity_main_shandi)).isChecked());
		assertFalse(((CheckedTextView) activity.findViewById(R.id.activity_main_changkuan)).isChecked());
		assertEquals(View.GONE, right.getVisibility());
		// One press of the left arrow moves exactly one page back, to the slope page, and brings
		// the right arrow back.
		click(R.id.activity_main_arraw_left);
		assertEquals("坡地面积测量", title());
		assertTrue(((CheckedTextView) activity.findViewById(R.id.activity_main_podi)).isChecked());
		assertEquals(View.VISIBLE, right.getVisibility());
	}

	/**
	 * Sends a horizontal drag through the decor view, as a finger would, from a fraction of the
	 * pager's width to another, at the pager's vertical centre.
	 */
	private void swipe(float from, float to) {
		View pager = activity.findViewById(R.id.activity_main_viewpager);
		int[] at = new int[2];
		// Window coordinates are needed because the events go to the decor view, not to the pager
		// itself.
		pager.getLocationInWindow(at);
		float y = at[1] + pager.getHeight() / 2f;
		View window = activity.getWindow().getDecorView();
		long down = SystemClock.uptimeMillis();
		window.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, pager.getWidth() * from, y, 0));
		for (int i = 1; i <= 10; i++) {
			// Ten evenly spaced moves. On a 1000 px pager, from 0.8 to 0.2, x goes 740, 680 … 200
			// after the down at 800, with 10 ms between events.
			float x = pager.getWidth() * (from + (to - from) * i / 10);
			window.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10, MotionEvent.ACTION_MOVE, x, y, 0));
		}
		window.dispatchTouchEvent(MotionEvent.obtain(down, down + 110, MotionEvent.ACTION_UP, pager.getWidth() * to, y, 0));
		// Lets the pager handle the posted page change before the title is read.
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void slidingMenuRowsOpenTheirScreensAndBackClosesTheMenuFirst() throws Exception {
		start();
		View history = activity.findViewById(R.id.activity_sliding_history);
		// The menu rows exist from the start but are not shown until the toggle opens the menu.
		assertFalse(history.isShown());
		click(R.id.activity_main_toggle);
		assertTrue(history.isShown());
		// rows and screens are paired by index: each row must start the activity at the same
		// position.
		int[] rows = { R.id.activity_sliding_history, R.id.activity_sliding_offline, R.id.activity_sliding_shop,
				R.id.activity_sliding_about, R.id.activity_sliding_help };
		Class<?>[] screens = { HistoryListActivity.class, OfflineMapActivity.class, WebviewActivity.class,
				AboutActivity.class, HelpActivity.class };
		for (int i = 0; i < rows.length; i++) {
			click(rows[i]);
			// getNextStartedActivity removes the intent it returns, so each check sees only the
			// intent from its own click.
			assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		}
		activity.findViewById(R.id.activity_sliding_update).performClick(); // no idle: the check's answer waits
		assertEquals("检查更新中...", ShadowToast.getTextOfLatestToast());
		// the check's own thread answers (its toast must not land in another test)
		Screens.waitUntil(() -> !"检查更新中...".equals(ShadowToast.getTextOfLatestToast()), 10000);
		// The first back press closes the open menu instead of leaving the screen.
		activity.onBackPressed();
		assertFalse(history.isShown());
		// The second back press only warns with a toast, and the activity stays alive.
		activity.onBackPressed();
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void settingsShowAndSaveEachUnitsFigures() {
		start();
		click(R.id.activity_main_set);
		View set = popup();
		EditText pfm = set.findViewById(R.id.set_view_pfm);
		EditText yuan = set.findViewById(R.id.set_view_yuan);
		Spinner unit = set.findViewById(R.id.set_view_spinner);
		// The figures shown for the first unit before any change.
		assertEquals("666.7 70.0", pfm.getText() + " " + yuan.getText());
		unit.setSelection(1);
		// The spinner's selection callback is posted, so the looper must run before the fields
		// update.
		ShadowLooper.idleMainLooper();
		assertEquals("10000.0 1050.0", pfm.getText() + " " + yuan.getText());
		unit.setSelection(2);
		ShadowLooper.idleMainLooper();
		assertEquals("4046.0 425.0", pfm.getText() + " " + yuan.getText());
		// An empty field is rejected with a toast, and the popup stays open, so the same view is
		// reused below.
		pfm.setText("");
		set.findViewById(R.id.set_view_sure).performClick();
		assertEquals("请输入设置数据", ShadowToast.getTextOfLatestToast());
		pfm.setText("4047");
		yuan.setText("430");
		set.findViewById(R.id.set_view_sure).performClick();
		assertEquals("设置成功", ShadowToast.getTextOfLatestToast());
		// A successful save dismisses the popup.
		assertEquals(null, popup());
		// Reopening shows the unit chosen last and the saved figures, formatted with one decimal
		// place.
		click(R.id.activity_main_set);
		set = popup();
		assertEquals("英亩:", ((TextView) set.findViewById(R.id.set_view_mianji)).getText().toString());
		assertEquals("4047.0 430.0", ((EditText) set.findViewById(R.id.set_view_pfm)).getText() + " "
				+ ((EditText) set.findViewById(R.id.set_view_yuan)).getText());
	}

	private void type(int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	private String pressStart() {
		// Clearing earlier toasts means a null result shows the press raised no toast at all.
		ShadowToast.reset();
		click(R.id.activity_main_start_button);
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void startButtonChecksSlopeWidthModuleAndCode() {
		start();
		type(R.id.frg_pm_podu, "");
		// An empty slope angle is refused before anything else is checked.
		assertEquals("请输入0-90范围的倾斜角", pressStart());
		click(R.id.activity_main_arraw_right);
		click(R.id.activity_main_arraw_right);
		// Two pages to the right is a mode that needs the module, refused while none is connected.
		assertEquals("请连接模块", pressStart());
		click(R.id.activity_main_arraw_left);
		click(R.id.activity_main_arraw_left); // page 0 comes back with a new view
		type(R.id.frg_pm_podu, "91");
		// 91 is outside 0 to 90 and gets its own message, separate from the empty-field one.
		assertEquals("请输入正确的倾斜角度", pressStart());
		type(R.id.frg_pm_podu, "0");
		// Angle 0 passes every check on this page. The result is no toast, but a prompt popup.
		assertEquals(null, pressStart());
		assertEquals("GPS信号弱", ((TextView) popup().findViewById(R.id.prompt_view_title)).getText().toString());
		assertEquals("继续测量", ((TextView) popup().findViewById(R.id.prompt_view_continue)).getText().toString());
		shadowOf(activity.getApplication()).getLatestPopupWindow().dismiss(); // back

		// the module, connected as a user does, with GPS
		FakeModule module = FakeModule.connect(activity, "00:11:22:33:AA:BB");
		// A status frame: GPS flag 5, ten satellites, HDOP 0.8 (8 tenths) and battery 39000 in 0.1
		// mV.
		module.send(ModuleFrames.status(5, 10, 8, 39000));
		click(R.id.activity_main_arraw_right);
		click(R.id.activity_main_arraw_right); // 机载普面
		type(R.id.frg_jizai_pm_podu, "");
		assertEquals("请输入0-90范围的倾斜角", pressStart());
		type(R.id.frg_jizai_pm_podu, "0");
		// The slope passes, so the next check is the width, still empty here.
		assertEquals("请设置机载宽度", pressStart());
		type(R.id.frg_jizai_pm_kuan, "10");
		// 10 is above the 1 to 9.9 m range. 2.5 inside it passes to the code check below.
		assertEquals("宽度范围为1~9.9米", pressStart());
		type(R.id.frg_jizai_pm_kuan, "2.5");
		assertEquals("联系客服可以获取注册码哦~~~", pressStart());
		View code = popup();
		assertEquals("请输入注册码", ((TextView) code.findViewById(R.id.connect_view_title)).getText().toString());
		((EditText) code.findViewById(R.id.connect_view_et)).setText("0123456789abcdef0123456789abcdef");
		code.findViewById(R.id.connect_view_sure).performClick();
		assertEquals("注册码输入有误~~~", ShadowToast.getTextOfLatestToast());
		// A rejected code starts no measuring screen.
		assertEquals(null, shadowOf(activity).getNextStartedActivity());
		// While these checks ran, the module received exactly one command.
		assertEquals("[MSEND]", module.commands().toString());
	}
}
