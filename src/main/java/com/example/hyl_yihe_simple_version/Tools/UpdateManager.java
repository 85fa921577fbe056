/*
 * Checks a server for a newer app build and installs it. getVersion parses the version file on a
 * worker thread, storing newName and apkUrl, then posts a CHECK_* code to mHandler on the main
 * looper. CHECK_NEWER opens a confirm dialog; its button opens the progress dialog and starts
 * downloadApk on another thread. The download posts progress, finish or failure back through
 * mHandler, and a finish opens the package installer. cancelUpdate is shared between the cancel
 * button and the download thread.
 */
package com.example.hyl_yihe_simple_version.Tools;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.example.hyl_yihe_simple_version.R;
import com.example.hyl_yihe_simple_version.activity.MainActivity;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * 检查更新：从更新地址(R.string.update_url)读取版本文件(XML: update/version, name, url)，
 * 有新版本时下载安装包并打开安装界面
 */
public class UpdateManager {
	private static final int CHECK_NEWER = 1; // 有新版本
	private static final int CHECK_LATEST = 2; // 已是最新
	private static final int CHECK_FAIL = 3; // 检查失败
	private static final int DOWNLOAD_PROGRESS = 4;
	private static final int DOWNLOAD_FINISH = 5;
	private static final int DOWNLOAD_FAIL = 6;

	private Context mContext;
	private String newName;
	private URL apkUrl;
	private File apkFile;
	private Dialog downloadDialog;
	private TextView updateTitle;
	private ProgressBar updateProgress;
	private volatile boolean cancelUpdate = false;

	/**
	 * All dialog and widget work happens here on the main thread; worker threads only post codes.
	 * DOWNLOAD_PROGRESS carries the percent in arg1.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case CHECK_NEWER:
				showNoticeDialog();
				break;
			case CHECK_LATEST:
				Toast.makeText(mContext, "已经是最新版本", Toast.LENGTH_SHORT).show();
				break;
			case CHECK_FAIL:
				Toast.makeText(mContext, "检查更新失败，请检查网络", Toast.LENGTH_SHORT).show();
				break;
			case DOWNLOAD_PROGRESS:
				updateProgress.setProgress(msg.arg1);
				updateTitle.setText("正在下载 " + newName + "  " + msg.arg1 + "%");
				break;
			case DOWNLOAD_FINISH:
				downloadDialog.dismiss();
				installApk();
				break;
			case DOWNLOAD_FAIL:
				downloadDialog.dismiss();
				Toast.makeText(mContext, "下载失败，请检查网络", Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	public UpdateManager(Context context) {
		this.mContext = context;
	}

	/** 在子线程中读取最新版本，结果交给主线程 */
	public void getVersion() {
		final String address = mContext.getString(R.string.update_url);
		new Thread() {
			@Override
			public void run() {
				int what;
				try {
					// Any exception becomes CHECK_FAIL, whether from the network, the XML or a
					// missing or non-numeric version.
					what = readVersion(new URL(address)) ? CHECK_NEWER : CHECK_LATEST;
				} catch (Exception e) {
					what = CHECK_FAIL;
				}
				mHandler.sendEmptyMessage(what);
			}
		}.start();
	}

	private static HttpURLConnection connect(URL url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		// Waits at most 5 s to connect and 10 s per read. A timeout surfaces as an IOException to
		// the caller.
		conn.setConnectTimeout(5000);
		conn.setReadTimeout(10000);
		return conn; // 出错的应答(404等)在getInputStream时抛出IOException
	}

	/** 读取版本文件，返回是否比当前版本新 */
	private boolean readVersion(URL address) throws Exception {
		HttpURLConnection conn = connect(address);
		Map<String, String> fields = new HashMap<String, String>(); // version, name, url
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(conn.getInputStream(), "UTF-8");
			// Every start tag except the update root is stored as name → text. A repeated tag
			// overwrites the earlier value.
			for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
				if (type == XmlPullParser.START_TAG && !"update".equals(parser.getName())) {
					fields.put(parser.getName(), parser.nextText().trim());
				}
			}
		} finally {
			// Runs in finally, so the connection is released even when parsing throws.
			conn.disconnect();
		}
		int newVersion = Integer.parseInt(fields.get("version")); // 缺少或不是数字时抛出异常
		newName = fields.get("name");
		apkUrl = new URL(address, fields.get("url")); // 相对地址按版本文件的地址解析
		// Reports newer only for a strictly greater number; an equal version counts as latest.
		return newVersion > MainActivity.Version;
	}

	private void showNoticeDialog() {
		new AlertDialog.Builder(mContext).setTitle("软件更新")
				.setMessage("发现新版本 " + newName + "，是否更新？")
				.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						showDownloadDialog();
					}
				}).setNegativeButton("以后再说", null).show();
	}

	private void showDownloadDialog() {
		View v = LayoutInflater.from(mContext).inflate(R.layout.softupdate_progress, null);
		updateTitle = (TextView) v.findViewById(R.id.update_title);
		updateProgress = (ProgressBar) v.findViewById(R.id.update_progress);
		updateTitle.setText("正在下载 " + newName);
		v.findViewById(R.id.update_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				cancelUpdate = true;
				downloadDialog.dismiss();
			}
		});
		downloadDialog = new AlertDialog.Builder(mContext).setView(v).setCancelable(false).create();
		downloadDialog.show();
		// Cleared before the thread starts, so an earlier cancel does not stop this download. The
		// cancel button sets it again, and the loop stops before its next read.
		cancelUpdate = false;
		new Thread() {
			@Override
			public void run() {
				downloadApk();
			}
		}.start();
	}

	/** 在子线程中下载安装包到 sd卡/download/ */
	private void downloadApk() {
		File dir = new File(Environment.getExternalStorageDirectory(), "download");
		apkFile = new File(dir, "update.apk");
		HttpURLConnection conn = null;
		try {
			dir.mkdirs();
			conn = connect(apkUrl);
			int length = conn.getContentLength();
			InputStream is = conn.getInputStream();
			FileOutputStream fos = new FileOutputStream(apkFile);
			byte[] buf = new byte[8192];
			// progress starts at -1, so the first chunk always posts a value, even 0%.
			int count = 0, progress = -1, n;
			try {
				while (!cancelUpdate && (n = is.read(buf)) != -1) {
					fos.write(buf, 0, n);
					count += n;
					// The 100L keeps the product in long, because count*100 overflows int past
					// about 21 MB (30,000,000 × 100 = 3e9). With an unknown length (-1) the bar
					// stays at 0%. Posting only on change limits the updates to about 101
					// messages.
					int p = length > 0 ? (int) (count * 100L / length) : 0;
					if (p != progress) {
						progress = p;
						mHandler.obtainMessage(DOWNLOAD_PROGRESS, p, 0).sendToTarget();
					}
				}
			} finally {
				fos.close();
			}
		} catch (IOException e) {
			// After a cancel, errors are not reported. Setting the flag here makes the block below
			// delete the partial file.
			if (!cancelUpdate) {
				cancelUpdate = true;
				mHandler.sendEmptyMessage(DOWNLOAD_FAIL);
			}
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		if (cancelUpdate) { // 取消或失败时删除不完整的文件
			apkFile.delete();
		} else {
			mHandler.sendEmptyMessage(DOWNLOAD_FINISH);
		}
	}

	private void installApk() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
		// Needed to start an activity from a Context that may not be an Activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(intent);
	}
}
