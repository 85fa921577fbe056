/*
 * Tests that a QR code scanned by the camera ends up in the connect dialog's address field. Each
 * test opens that dialog from MainActivity and taps the scan control, which starts the scanner.
 * The helper scan builds the capture screen from that intent, feeds it preview frames through the
 * shadow camera and hands its result back to main. The second test then confirms the address and
 * has FakeModule answer, so the main screen reports the connection.
 */
package com.example.hyl_yihe_simple_version;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;

import com.example.hyl_yihe_simple_version.activity.MainActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.karics.library.zxing.android.CaptureActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** A QR code shown to the camera fills the connect dialog's field, from that dialog or from the GPS prompt. */
@RunWith(RobolectricTestRunner.class)
public class QrScanTest {

	@Test
	public void scannedCodeFillsConnectField() throws Exception {
		MainActivity main = Screens.startMain();
		View dialog = FakeModule.connectionRequest(main, R.id.prompt_view_continue); // 连接新设备
		dialog.findViewById(R.id.connect_view_img).performClick();
		scan(main, "0A:1B:2C:3D:4E:5F");
		assertEquals("0A:1B:2C:3D:4E:5F", ((EditText) dialog.findViewById(R.id.connect_view_et)).getText().toString());
	}

	@Test
	public void gpsPromptScanEndsInConnectDialog() throws Exception {
		FakeModule.hostWithBluetooth();
		MainActivity main = Screens.startMain();
		main.findViewById(R.id.activity_main_start_button).performClick(); // no module: 「GPS信号弱」
		Screens.popup(main).findViewById(R.id.prompt_view_connect).performClick(); // 连接设备
		View dialog = Screens.popup(main);
		scan(main, "AA:00:BB:11:CC:22");
		assertEquals("AA:00:BB:11:CC:22", ((EditText) dialog.findViewById(R.id.connect_view_et)).getText().toString());
		dialog.findViewById(R.id.connect_view_sure).performClick(); // 确定
		FakeModule.answer("AA:00:BB:11:CC:22");
		assertEquals("易盒连接成功", Screens.text(main, R.id.activity_main_lianjie));
	}

	/** Shows the scanner that main started an empty frame, then text's QR code, and hands its result back. */
	private static void scan(MainActivity main, String text) throws Exception {
		Intent scan = shadowOf(main).getNextStartedActivity();
		assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());

		CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, scan).setup().get();
		SurfaceView preview = (SurfaceView) capture.findViewById(R.id.preview_view);
		((ShadowSurfaceView) shadowOf(preview)).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.RGBA_8888, 1080, 1920);
		// CaptureActivity keeps its camera in a private field, so it is read by reflection; the
		// test sizes its frames from that camera's preview size.
		Camera camera = ReflectionHelpers.getField(capture, "camera");
		Camera.Size size = camera.getParameters().getPreviewSize();
		// An NV21 frame is width*height luminance bytes plus half as many chroma bytes (640x480
		// gives 307200 + 153600 = 460800). An all-zero frame is black, so no code is decoded and
		// the capture screen must stay open.
		shadowOf(camera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]); // a frame without a code: the scan goes on
		shadowOf(camera).invokePreviewCallback(frame(text, size.width, size.height));
		// Only the second frame holds a code, so RESULT_OK here shows the scanner skipped the
		// blank frame and decoded this one.
		assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());

		// Main gets the same request intent back with the scanner's result, as onActivityResult
		// would on a device.
		shadowOf(main).receiveResult(scan, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
	}

	/** An NV21 preview frame showing the QR code of text: luminance 0/255, chroma neutral. */
	private static byte[] frame(String text, int width, int height) throws Exception {
		// The writer scales the code to the requested size, with a light margin, so the matrix
		// indexes from 0 to width-1 and height-1.
		BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, height);
		byte[] nv21 = new byte[width * height * 3 / 2];
		// Every chroma byte is 128, the neutral value, so the frame has no colour and only
		// luminance carries the code.
		Arrays.fill(nv21, width * height, nv21.length, (byte) 128);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// Pixels go row by row at y*width+x: dark modules become 0 and light ones 255,
				// giving the decoder full contrast.
				nv21[y * width + x] = (byte) (code.get(x, y) ? 0 : 255);
			}
		}
		return nv21;
	}
}
