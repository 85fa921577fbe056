/*
 * A small working replacement of the outside library's QR scanner screen (com.karics.library.zxing CaptureActivity),
 * written from this app's calls in MainActivity: it shows the camera preview, decodes each preview frame
 * with zxing core until a QR code reads, and returns its text as the extra "codedContent" with RESULT_OK.
 */
package com.karics.library.zxing.android;

import java.io.IOException;
import java.util.List;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Toast;

import com.example.hyl_yihe_simple_version.R;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

	private static final String DECODED_CONTENT_KEY = "codedContent";

	private SurfaceHolder holder;
	private boolean hasSurface;
	private Camera camera;
	private final QRCodeReader reader = new QRCodeReader();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.capture);
		holder = ((SurfaceView) findViewById(R.id.preview_view)).getHolder();
		holder.addCallback(this);
		findViewById(R.id.capture_imageview_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (hasSurface) { // 预览面还在（未被销毁），直接打开相机
			openCamera();
		}
	}

	@Override
	protected void onPause() {
		releaseCamera();
		super.onPause();
	}

	@Override
	public void surfaceCreated(SurfaceHolder h) {
		hasSurface = true;
		openCamera();
	}

	@Override
	public void surfaceChanged(SurfaceHolder h, int format, int width, int height) {
		hasSurface = true;
		openCamera();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder h) {
		hasSurface = false;
		releaseCamera();
	}

	private void openCamera() {
		if (camera != null || isFinishing()) {
			return;
		}
		try {
			camera = Camera.open();
			if (camera == null) {
				throw new IOException("no back camera");
			}
			camera.setDisplayOrientation(90); // 竖屏预览
			Camera.Parameters parameters = camera.getParameters();
			List<String> focusModes = parameters.getSupportedFocusModes();
			if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
				parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
				camera.setParameters(parameters);
			}
			camera.setPreviewDisplay(holder);
			camera.setOneShotPreviewCallback(this);
			camera.startPreview();
		} catch (IOException | RuntimeException e) {
			releaseCamera();
			Toast.makeText(this, "无法打开相机", Toast.LENGTH_SHORT).show();
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	private void releaseCamera() {
		if (camera != null) {
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	/** 每一帧（NV21）取其亮度部分解码，读不出就等下一帧 */
	@Override
	public void onPreviewFrame(byte[] data, Camera cam) {
		if (camera == null) {
			return;
		}
		Camera.Size size = cam.getParameters().getPreviewSize();
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
				0, 0, size.width, size.height, false);
		try {
			// This stub decodes each frame in the preview callback itself and reads only QR codes,
			// while the library's scanner, built on ZXing's Barcode Scanner, decodes on its own
			// decode thread.
			Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
			Intent intent = new Intent();
			intent.putExtra(DECODED_CONTENT_KEY, result.getText());
			setResult(RESULT_OK, intent);
			releaseCamera();
			finish();
		} catch (ReaderException e) {
			cam.setOneShotPreviewCallback(this);
		}
	}
}
