/*
 * Drives MainActivity's Bluetooth link against FakeModule under Robolectric. Each test either
 * links a module through the connection popup or checks how the address dialog refuses input. It
 * then feeds status frames and reads the main screen's labels. Screens.startMain gives a fresh
 * MainActivity before each test, and FakeModule records the commands the app writes, so the
 * assertions compare both the labels and that command list.
 */
package com.example.hyl_yihe_simple_version;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.example.hyl_yihe_simple_version.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The module's link from the main screen: 连接请求, the address dialog, and the status it shows. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothConnectTest {
	private static final String ADDRESS = "00:15:83:30:A1:B2";
	private MainActivity main;

	@Before
	public void start() {
		main = Screens.startMain();
	}

	@Test
	public void newDeviceConnectsAndShowsBatteryAndSignal() {
		FakeModule module = FakeModule.connect(main, ADDRESS);
		assertEquals("易盒连接成功", text(R.id.activity_main_lianjie));
		// Linking makes the app write MSEND once, before any frame arrives.
		assertEquals(Arrays.asList("MSEND"), module.commands());

		String frame = ModuleFrames.status(5, 10, 8, 39020); // GPS on, 10 satellites, HDOP 0.8, 3.902 V
		// The frame is cut after 12 bytes (36 characters, three per byte), and the second
		// notification starts with the module's OK, so the app must join the halves across an OK
		// it never asked for.
		module.send(frame.substring(0, 36));
		module.send(FakeModule.OK + frame.substring(36));
		assertEquals("62%", text(R.id.activity_main_battery_tv));
		assertEquals(View.VISIBLE, main.findViewById(R.id.activity_main_battery_linear).getVisibility());
		assertEquals("GPS", text(R.id.activity_main_gps));
		ImageView bars = (ImageView) main.findViewById(R.id.activity_main_gps_img);
		assertEquals(R.drawable.signal_four, shadowOf(bars.getDrawable()).getCreatedFromResId()); // getSignal 1
	}

	@Test
	public void addressDialogRejectsBadInput() {
		FakeModule.connectionRequest(main, R.id.prompt_view_connect); // 连接上次设备 before any
		assertEquals("亲，您还未连接过设备哦", ShadowToast.getTextOfLatestToast());
		View dialog = FakeModule.connectionRequest(main, R.id.prompt_view_continue);
		dialog.findViewById(R.id.connect_view_sure).performClick();
		assertEquals("请输入连接码", ShadowToast.getTextOfLatestToast());
		((EditText) dialog.findViewById(R.id.connect_view_et)).setText("0O:15:83:30:A1:B2"); // letter O
		dialog.findViewById(R.id.connect_view_sure).performClick();
		assertEquals("请输入正确的mac地址", ShadowToast.getTextOfLatestToast());
		// Neither rejected input starts a link, so the label keeps its idle text.
		assertEquals("点击连接易盒", text(R.id.activity_main_lianjie));
	}

	@Test
	public void statusBranchesAndReconnectToLastDevice() {
		FakeModule module = FakeModule.connect(main, ADDRESS);
		module.send(ModuleFrames.status(5, 0, 0, 39020));
		assertEquals("正在搜索GPS...", text(R.id.activity_main_gps));
		String off = ModuleFrames.status(3, 0, 0, 39020);
		// 60 characters are 20 bytes, one notification's worth; the two whole frames that follow
		// must still be read after this cut-off one.
		module.send(off.substring(0, 60)); // the rest of this frame is lost
		module.send(off);
		module.send(off);
		assertEquals("未开启GPS", text(R.id.activity_main_gps));
		main.findViewById(R.id.activity_main_open_layout).performClick();
		assertEquals(Arrays.asList("MSEND", "OPENGPS"), module.commands());

		module.drop();
		assertEquals("连接失败", text(R.id.activity_main_lianjie));
		FakeModule.connectionRequest(main, R.id.prompt_view_connect); // 连接上次设备: the saved address
		// FakeModule.answer takes the newest GATT connection to the address, which here is the
		// reconnect made from the saved address.
		module = FakeModule.answer(ADDRESS);
		assertEquals("易盒连接成功", text(R.id.activity_main_lianjie));
		assertTrue(module.commands().contains("MSEND"));
	}

	private String text(int id) {
		return Screens.text(main, id);
	}
}
