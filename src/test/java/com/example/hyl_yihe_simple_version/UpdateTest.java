/*
 * Tests the update check from the sliding menu against a local HTTP server that serves a temporary
 * folder. start binds the server to the port in the update_url resource, then opens the main
 * screen and its menu. The app checks and downloads on its own threads, so waitFor idles the main
 * looper until a dialog, intent or toast appears. The server is stopped after each test.
 */
package com.example.hyl_yihe_simple_version;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.ProgressBar;

import com.example.hyl_yihe_simple_version.activity.MainActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Random;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** 检查更新 from the sliding menu, against the update server's replacement served on the update address's port. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private HttpServer server;
	private MainActivity main;

	@After
	public void stopServer() {
		if (server != null) {
			server.stop(0);
		}
	}

	@Test
	public void newerVersionIsDownloadedAndInstalled() throws Exception {
		// A seeded Random gives the same 300000 bytes on every run, so the installed file can be
		// compared byte by byte.
		byte[] apk = new byte[300000];
		new Random(1).nextBytes(apk);
		Files.write(file("app.apk"), apk);
		// The path is resolved from the working directory, so the test must be run from the folder
		// that contains stubs.
		Files.copy(Paths.get("stubs/update-server/version.xml"), file("version.xml"));
		start();

		main.findViewById(R.id.activity_sliding_update).performClick();
		AlertDialog offer = waitFor(() -> ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(shadowOf(offer).getMessage().toString().contains("1.0.4"));
		offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		Dialog download = ShadowDialog.getLatestDialog();
		// The install intent only comes once the download has finished, so it is awaited before
		// the progress bar is checked.
		Intent install = waitFor(() -> shadowOf(main).getNextStartedActivity());

		assertEquals(100, ((ProgressBar) download.findViewById(R.id.update_progress)).getProgress());
		assertFalse(download.isShowing());
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The intent's data points at the file that was written locally; its bytes must equal the
		// served APK.
		assertArrayEquals(apk, Files.readAllBytes(Paths.get(install.getData().getPath())));
	}

	@Test
	public void sameVersionUnreadableFileAndNoServerEndInToasts() throws Exception {
		// The served version equals MainActivity.Version, so the check must find no newer version.
		Files.write(file("version.xml"), ("<update><version>" + MainActivity.Version
				+ "</version><name>1.0.3</name><url>app.apk</url></update>").getBytes(StandardCharsets.UTF_8));
		start();
		assertEquals("已经是最新版本", toastAfterCheck());

		// A page that is not the expected XML must end in the same failure toast as an unreachable
		// server.
		Files.write(file("version.xml"), "<html><body>404</body></html>".getBytes(StandardCharsets.UTF_8));
		assertEquals("检查更新失败，请检查网络", toastAfterCheck());

		// With the server gone the connection fails; nulling the field keeps stopServer from
		// stopping it a second time.
		server.stop(0);
		server = null;
		assertEquals("检查更新失败，请检查网络", toastAfterCheck());
		// None of the three checks may have offered an update.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	/** Serves the temp folder on the update address's port, starts the app and opens the sliding menu. */
	private void start() throws Exception {
		// If update_url gave no explicit port, getPort would return -1 and the server could not be
		// created.
		int port = new URL(RuntimeEnvironment.getApplication().getString(R.string.update_url)).getPort();
		server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/", exchange -> {
			// The request path is taken as relative to the temporary folder, so /version.xml maps
			// to that folder's version.xml.
			File f = new File(folder.getRoot(), exchange.getRequestURI().getPath());
			if (f.isFile()) {
				byte[] body = Files.readAllBytes(f.toPath());
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
			} else {
				// Length -1 sends a 404 with no body.
				exchange.sendResponseHeaders(404, -1);
			}
			exchange.close();
		});
		server.start();
		main = Screens.startMain();
		// The menu has to be open for the update row to be shown and clickable.
		main.findViewById(R.id.activity_main_toggle).performClick();
	}

	private Path file(String name) {
		return new File(folder.getRoot(), name).toPath();
	}

	/** Clicks the update row and returns the toast that follows 检查更新中... */
	private String toastAfterCheck() throws Exception {
		// The count is taken before the click so that only toasts from this check are counted.
		int shown = ShadowToast.shownToastCount();
		main.findViewById(R.id.activity_sliding_update).performClick();
		// Each check shows two toasts, 检查更新中... and then the outcome, so the wait ends once the
		// count passes shown+1. null is returned instead of false because waitFor stops on any
		// non-null value.
		waitFor(() -> ShadowToast.shownToastCount() > shown + 1 ? true : null);
		return ShadowToast.getTextOfLatestToast();
	}

	/** The checks and downloads run on real threads: idles the main looper until what is there. */
	private static <T> T waitFor(Callable<T> what) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		T value;
		// The loop ends on the first non-null value or after 10 seconds of real time.
		while ((value = what.call()) == null && System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
		// Reached with null only on timeout, which fails the test.
		assertNotNull(value);
		return value;
	}
}
