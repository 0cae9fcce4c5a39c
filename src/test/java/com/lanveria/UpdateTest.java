/*
 * Exercises the update paths Lua can call on the game. updateAPK starts DownloadService, which
 * this test then runs itself against a loopback HTTP server. installAPK opens the installer
 * directly. PatchUpdateDir, MergeNewApk and PatchApkInstall turn a bsdiff patch plus the installed
 * APK into a new APK and install it. Every success must end in an ACTION_VIEW intent for the
 * package-archive type, checked by assertInstaller, and every failure must leave no started
 * activity behind.
 */
package com.lanveria;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.lanveria.app.sys.SystemInfo;
import com.lanveria.downloader.service.DownloadService;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import io.sigpipe.jbsdiff.Diff;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/** APK update and patch update, ending in the phone's package installer. */
@RunWith(AppTestRunner.class)
public class UpdateTest {
	/**
	 * The body the server sends for /game.apk; the download test compares the saved file with it
	 * byte for byte.
	 */
	private static final byte[] APK = "PK\3\4 new game apk".getBytes();
	private GameTestHelper helper;
	private ShadowApplication app;
	private HttpServer server;

	@Before
	public void setUp() throws Exception {
		helper = GameTestHelper.start();
		app = shadowOf(RuntimeEnvironment.getApplication());
		// Port 0 lets the system pick a free port, and url() reads the real one back, so no fixed
		// port can clash.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws java.io.IOException {
				// Only /game.apk exists and any other path gets 404; a length of -1 tells
				// HttpServer to send no body.
				boolean found = exchange.getRequestURI().getPath().equals("/game.apk");
				exchange.sendResponseHeaders(found ? 200 : 404, found ? APK.length : -1);
				if (found) {
					exchange.getResponseBody().write(APK);
				}
				exchange.close();
			}
		});
		server.start();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	private void assertInstaller(File apk) {
		// Takes the next queued activity intent, so each check uses up one start; a second check
		// after a single success would see null.
		Intent intent = app.getNextStartedActivity();
		assertNotNull("installer opened", intent);
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("application/vnd.android.package-archive", intent.getType());
		assertEquals(Uri.fromFile(apk), intent.getData());
	}

	private void write(File file, byte[] data) throws Exception {
		file.getParentFile().mkdirs();
		OutputStream out = new FileOutputStream(file);
		out.write(data);
		out.close();
	}

	/** The phone's part: runs the service that Game started, as the system would. */
	private void runStartedService(String downloadPath, File save) throws Exception {
		// The asserts pin the intent Game builds: the DownloadService component, both paths copied
		// as extras, and start_type 2. startCommand(0, 1) then delivers that same intent with
		// start id 1, as the system would after startService.
		helper.call("updateAPK", new JSONObject().put("download_path", downloadPath).put("save_path", save.getPath()).toString());
		Intent intent = app.getNextStartedService();
		assertEquals(DownloadService.class.getName(), intent.getComponent().getClassName());
		assertEquals(downloadPath, intent.getStringExtra("download_path"));
		assertEquals(save.getPath(), intent.getStringExtra("save_path"));
		assertEquals(2, intent.getIntExtra("start_type", 0));
		Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1);
	}

	@Test
	public void updateApkDownloadsAndOpensTheInstaller() throws Exception {
		File save = new File(helper.game.getExternalFilesDir(null), "update/game.apk");
		runStartedService(url("/game.apk"), save);
		assertEquals("success", helper.awaitEvent("updateAPK", 5000));
		assertArrayEquals(APK, Files.readAllBytes(save.toPath()));
		assertInstaller(save);
	}

	@Test
	public void failedDownloadReportsFailureAndInstallsNothing() throws Exception {
		File save = new File(helper.game.getExternalFilesDir(null), "update/missing.apk");
		// Covers a 404 from the server and an empty URL. Both runs use the same save path, so the
		// exists check also shows that a failed run leaves no partial file.
		String[] urls = { url("/missing.apk"), "" };
		for (String u : urls) {
			runStartedService(u, save);
			// A null answer with CallResult 1 is how the failure reaches Lua; the file must be
			// absent and no installer opened.
			assertNull(helper.awaitEvent("updateAPK", 5000));
			assertEquals(1, helper.getInt("updateAPK", "CallResult", -1));
			assertFalse(save.exists());
			assertNull(app.getNextStartedActivity());
		}
	}

	@Test
	public void installApkOpensTheInstallerForTheNamedFile() throws Exception {
		File apk = new File(helper.game.getExternalFilesDir(null), "other.apk");
		helper.call("installAPK", new JSONObject().put("apk_path", apk.getPath()).toString());
		assertInstaller(apk);

		// A parameter without apk_path, and one that is not JSON at all, both start nothing.
		helper.call("installAPK", "{\"path\":\"x.apk\"}");
		helper.call("installAPK", "not json");
		assertNull(app.getNextStartedActivity());
	}

	@Test
	public void patchUpdateMergesThePatchAndInstallsTheNewApk() throws Exception {
		// The phone's part: the installed APK at the path the package manager gives.
		File installed = new File(helper.game.getPackageResourcePath());
		// A file may already sit at the package path, so it is deleted first; the write then puts
		// exactly oldApk there for the merge to read.
		installed.delete();
		// A fixed 20000-byte pattern: byte 10 is 70 and byte 40 is 280 % 251 = 29. Bytes 100 to
		// 199 are then set to 9 for the new APK, so the patch carries a small change.
		byte[] oldApk = new byte[20000];
		for (int i = 0; i < oldApk.length; i++) {
			oldApk[i] = (byte) (i * 7 % 251);
		}
		write(installed, oldApk);
		byte[] newApk = oldApk.clone();
		for (int i = 100; i < 200; i++) {
			newApk[i] = 9;
		}

		// PatchUpdateDir creates the folder and publishes its path in the patchUpdate section
		// under patchDir.
		helper.call("PatchUpdateDir");
		String patchDir = helper.get("patchUpdate", "patchDir");
		assertTrue(new File(patchDir).isDirectory());
		assertEquals(SystemInfo.getInternalUpdatePath(helper.game) + "patch/", patchDir);

		ByteArrayOutputStream patch = new ByteArrayOutputStream();
		Diff.diff(oldApk, newApk, patch);
		File patchFile = new File(patchDir, "update.patch");
		write(patchFile, patch.toByteArray());
		// MergeNewApk reads the patch location from patchUpdate/patchPath. It reports the result
		// both in patchUpdate/newApkPath and in the event's JSON, where result 1 means merged.
		helper.set("patchUpdate", "patchPath", patchFile.getPath());
		helper.call("MergeNewApk");
		JSONObject result = new JSONObject(helper.awaitEvent("MergeNewApk", 5000));
		assertEquals(1, result.getInt("result"));
		File merged = new File(helper.get("patchUpdate", "newApkPath"));
		assertEquals(merged.getPath(), result.getString("newApkPath"));
		// Applying the patch to the installed bytes must rebuild newApk exactly.
		assertArrayEquals(newApk, Files.readAllBytes(merged.toPath()));

		helper.call("PatchApkInstall");
		assertInstaller(merged);

		// A broken patch fails, clears the path and leaves nothing to install.
		write(patchFile, "BSDIFF40 broken".getBytes());
		helper.call("MergeNewApk");
		result = new JSONObject(helper.awaitEvent("MergeNewApk", 5000));
		// Result 0 marks the failed merge. newApkPath is emptied and the earlier merged file
		// removed, so the following PatchApkInstall finds nothing to open.
		assertEquals(0, result.getInt("result"));
		assertEquals("", helper.get("patchUpdate", "newApkPath"));
		assertFalse(merged.exists());
		helper.call("PatchApkInstall");
		assertNull(app.getNextStartedActivity());
	}
}
