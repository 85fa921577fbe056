/*
 * Checks CountdownActivity's exchange with FakeModule. connect links a fresh MainActivity, and the
 * countdown is opened either from the start button or with Screens.measureWithModule extras.
 * sendOk then answers as many commands as each test lets through. The assertions read the recorded
 * command list, the screen the countdown starts and its extras, and what happens when the
 * handshake stops short or the user backs out.
 */
package com.example.hyl_yihe_simple_version;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.example.hyl_yihe_simple_version.activity.CountdownActivity;
import com.example.hyl_yihe_simple_version.activity.JizaiPumianActivity;
import com.example.hyl_yihe_simple_version.activity.MainActivity;
import com.example.hyl_yihe_simple_version.activity.PumianActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The countdown's handshake with the module: each command after the module's OK, then the mode's screen.
 */
@RunWith(RobolectricTestRunner.class)
public class CountdownTest {
	private static final String ADDRESS = "00:11:22:AA:BB:CC";

	private MainActivity main;
	private FakeModule module;

	@Test
	public void modeZeroFromStartButtonHandshakesAndOpensPumian() throws Exception {
		connect();
		EditText slope = (EditText) main.findViewById(R.id.frg_pm_podu);
		// With slope 0, the start button leads to index 0 and angle 0, the extras checked below.
		slope.setText("0");
		main.findViewById(R.id.activity_main_start_button).performClick();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(CountdownActivity.class.getName(), next.getComponent().getClassName());
		Activity countdown = Screens.open(next).get();

		// Three OKs answer MSS_CHOICE, MS_MODE16 and MSSTART; MSEND came from linking.
		module.sendOk(3);
		assertEquals(Arrays.asList("MSEND", "MSS_CHOICE", "MS_MODE16", "MSSTART"), module.commands());

		Intent screen = Screens.waitForNext(countdown);
		assertEquals("开始", ((TextView) countdown.findViewById(R.id.activity_countdown_start_text)).getText().toString());
		assertEquals(PumianActivity.class.getName(), screen.getComponent().getClassName());
		assertEquals(1, screen.getIntExtra("TAG", 0));
		assertEquals(0, screen.getIntExtra("index", -1));
		assertEquals(0, screen.getIntExtra("angle", -1));
		assertTrue(countdown.isFinishing());
	}

	@Test
	public void unfinishedHandshakeOrBackEndsWithMsend() throws Exception {
		connect();
		Activity countdown = countdown(0, 0, 0);
		// Only one OK arrives, so the handshake stalls after MS_MODE16. The countdown then writes
		// MSEND and shows an error toast instead of opening a screen.
		module.sendOk(1);
		assertNull(Screens.waitForNext(countdown));
		assertEquals("MS_MODE16", module.commands().get(1));
		assertEquals("MSEND", last());
		assertEquals("蓝牙连接出现异常，请重试", ShadowToast.getTextOfLatestToast());

		countdown = countdown(0, 0, 0);
		module.sendOk(1);
		countdown.onBackPressed();
		assertEquals("MSEND", last());
		assertTrue(countdown.isFinishing());
		// Once the countdown is finishing, a further OK draws no new command.
		module.sendOk(1);
		assertEquals("MSEND", last());
	}

	@Test
	public void vehicleWidthModesSendWidthAndSlope() throws Exception {
		connect();
		Activity countdown = countdown(2, 5, 25);
		module.sendOk(5);
		// Width 25 is sent padded to three digits, and angle 5 to two.
		assertEquals(Arrays.asList("MSEND", "MS_MODE33", "MSS_JIZAI025", "MSS_PODU05", "MSSTART"), module.commands());
		Intent screen = Screens.waitForNext(countdown);
		assertEquals(JizaiPumianActivity.class.getName(), screen.getComponent().getClassName());
		assertEquals(25, screen.getIntExtra("width", 0));
		assertEquals(5, screen.getIntExtra("angle", -1));
		assertEquals(2, screen.getIntExtra("index", -1));

		countdown = countdown(3, 0, 7);
		module.sendOk(3);
		List<String> commands = module.commands();
		// The first run wrote five commands, so the second run's commands start at index 5; its
		// width 7 goes out as MSS_KUANDU0007 after MS_MODE21.
		assertEquals(Arrays.asList("MS_MODE21", "MSS_KUANDU0007", "MSSTART"), commands.subList(5, commands.size()));
		countdown.onBackPressed();
	}

	// CountdownActivity with the extras MainActivity gives behind the registration-code check.
	private Activity countdown(int index, int angle, int width) {
		return Screens.open(Screens.measureWithModule(CountdownActivity.class, index, angle, width)).get();
	}

	private String last() {
		List<String> commands = module.commands();
		return commands.get(commands.size() - 1);
	}

	private void connect() {
		main = Screens.startMain();
		module = FakeModule.connect(main, ADDRESS);
		module.send(ModuleFrames.status(5, 8, 9, 39000));
	}
}
