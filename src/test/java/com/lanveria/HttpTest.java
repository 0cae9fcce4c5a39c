/*
 * Runs a local HttpServer on a free loopback port and drives the app's HTTP features through the
 * same dictionary-and-event path the Lua side uses, then checks the answers written back. Each
 * test fills a named dictionary on the GL thread, fires the matching LuaEvent or helper call, and
 * polls for the result with waitFor. The server contexts share state with the tests: /stall blocks
 * on the release latch, and /upload records its body and a count. Because /stall holds a
 * connection open, tearDown must count down release before stopping the server.
 */
package com.lanveria;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import android.os.Bundle;
import android.os.Message;

import com.lanveria.engineddz.Game;
import com.lanveria.made.AppActivity;
import com.lanveria.made.LuaEvent;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** HTTP post, update download, file and image downloads, dump upload. */
@RunWith(AppTestRunner.class)
public class HttpTest {
	/**
	 * One deterministic payload is served by /file and compared byte for byte after each download.
	 * For example, index 9 holds (byte) 279, which is 23. The pattern is not uniform, so a
	 * reordered or shifted chunk fails assertArrayEquals.
	 */
	private static final byte[] FILE = new byte[100000];
	static {
		for (int i = 0; i < FILE.length; i++) {
			FILE[i] = (byte) (i * 31);
		}
	}

	private HttpServer server;
	private String base;
	/**
	 * Counted down only in tearDown, so every /stall handler is still blocked while its test runs.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	private final AtomicInteger uploads = new AtomicInteger();
	/**
	 * Written from a server thread and read by the test thread, hence the atomics.
	 */
	private final AtomicReference<byte[]> uploaded = new AtomicReference<byte[]>();
	private GameTestHelper helper;
	private File dir;

	@Before
	public void setUp() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A cached pool lets other contexts answer while a /stall handler sits blocked on the
		// latch.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/echo", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws java.io.IOException {
				String body = new String(read(ex.getRequestBody()), StandardCharsets.UTF_8);
				// Echoing the method proves the request was a POST and that the UTF-8 body arrived
				// intact.
				reply(ex, 200, (ex.getRequestMethod() + " " + body).getBytes(StandardCharsets.UTF_8));
			}
		});
		server.createContext("/file", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws java.io.IOException {
				reply(ex, 200, FILE);
			}
		});
		server.createContext("/missing", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws java.io.IOException {
				reply(ex, 404, "nope".getBytes(StandardCharsets.UTF_8));
			}
		});
		// Sends the headers and a first part of a large file, then stalls until the test ends.
		server.createContext("/stall", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws java.io.IOException {
				// The declared length of 1000000 is larger than the 20000 bytes written. The
				// client therefore reports Total 1000000 and never reaches the end.
				ex.sendResponseHeaders(200, 1000000);
				OutputStream os = ex.getResponseBody();
				try {
					os.write(FILE, 0, 20000);
					os.flush();
					// The wait is capped at 10 seconds, so a test that fails before tearDown still
					// frees the handler thread.
					release.await(10, TimeUnit.SECONDS);
				} catch (Exception e) {
				}
				ex.close();
			}
		});
		server.createContext("/upload", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws java.io.IOException {
				uploaded.set(read(ex.getRequestBody()));
				uploads.incrementAndGet();
				reply(ex, 200, "ok".getBytes(StandardCharsets.UTF_8));
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		helper = GameTestHelper.start();
		dir = new File(helper.game.getCacheDir(), "http");
		dir.mkdirs();
	}

	@After
	public void tearDown() {
		// The latch is released before stop(0) so that stalled handlers can close their exchanges.
		release.countDown();
		server.stop(0);
	}

	@Test
	public void httpPostAnswersStatusAndBody() throws Exception {
		post(7, base + "/echo", "a=1&b=中", 5000);
		JSONObject result = new JSONObject(helper.awaitEvent("HttpPost", 5000));
		assertEquals(7, result.getInt("Id"));
		assertEquals(200, result.getInt("Code"));
		assertEquals("POST a=1&b=中", result.getString("Content"));

		post(8, base + "/missing", "", 5000);
		result = new JSONObject(helper.awaitEvent("HttpPost", 5000));
		assertEquals(404, result.getInt("Code"));
		assertEquals("nope", result.getString("Content"));
	}

	@Test
	public void httpPostFailsOnEmptyUrlRefusedConnectionAndTimeout() throws Exception {
		post(1, "", "x", 5000);
		assertFailed("HttpPost", 1);

		// Port 1 on loopback normally refuses the connection, which gives a failure distinct from
		// the empty URL.
		post(2, "http://127.0.0.1:1/", "x", 5000);
		assertFailed("HttpPost", 2);

		// Message 4 ends a request that runs past its timeout.
		post(3, base + "/stall", "x", 2000);
		// After 200 ms of real time the stalled request must still be unanswered. Only the
		// helper.advance by the full timeout may end it.
		Thread.sleep(200);
		assertEquals(-1, helper.getInt("HttpPost", "CallResult", -1));
		helper.advance(2000);
		assertFailed("HttpPost", 3);
	}

	@Test
	public void updateDownloadReportsProgressAndSavesTheFile() throws Exception {
		File save = new File(dir, "update/game.zip");
		// The callLua count is taken before the download, so the check at the end counts only this
		// download's progress calls.
		int calls = helper.engineCount("callLua");
		getUpdate(3, base + "/file", save.getPath(), 5000);
		// State 2 is the finished answer. Passing -1 accepts any byte count.
		JSONObject end = awaitUpdateState(2, -1);
		assertEquals(3, end.getInt("Id"));
		assertEquals(FILE.length, end.getLong("Current"));
		assertEquals(FILE.length, end.getLong("Total"));
		assertEquals(100, end.getInt("Progress"));
		assertArrayEquals(FILE, Files.readAllBytes(save.toPath()));
		// The download writes to a .tmp file first, and that file must be gone after the final
		// save.
		assertFalse(new File(save.getPath() + ".tmp").exists());
		// progress events came before the end
		assertTrue(helper.engineCount("callLua") - calls > 2);
	}

	@Test
	public void updateDownloadIsCancelledByIdAndEndedByTimeout() throws Exception {
		final File save = new File(dir, "cancel.zip");
		getUpdate(4, base + "/stall", save.getPath(), 30000);
		// State 1 is progress. 20000 matches the bytes /stall writes before it blocks, so this
		// waits until all of them have been counted.
		JSONObject progress = awaitUpdateState(1, 20000);
		assertEquals(4, progress.getInt("Id"));
		assertEquals(1000000, progress.getLong("Total"));
		// The result is cleared before cancelling, so assertFailed waits for a new answer rather
		// than reading the progress one.
		helper.clear("HttpGetUpdate");
		helper.onGL(new Callable<Void>() {
			@Override
			public Void call() {
				// The cancel reads its Id from the HttpCancelUpdate dictionary, so the Id must be
				// set before the event fires.
				AppActivity.dict_set_int("HttpCancelUpdate", "Id", 4);
				LuaEvent.HttpCancelUpdate();
				return null;
			}
		});
		assertFailed("HttpGetUpdate", 4);
		// The .tmp file may be removed after the failure answer, so its removal is polled rather
		// than checked at once.
		assertTrue(helper.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !new File(save.getPath() + ".tmp").exists();
			}
		}, 5000));
		assertFalse(save.exists());

		getUpdate(5, base + "/stall", new File(dir, "timeout.zip").getPath(), 3000);
		awaitUpdateState(1, 20000);
		helper.clear("HttpGetUpdate");
		helper.advance(3000);
		assertFailed("HttpGetUpdate", 5);

		// an empty save path is refused at once
		getUpdate(6, base + "/file", "", 5000);
		assertFailed("HttpGetUpdate", 6);
	}

	@Test
	public void downloadFileSavesTheFile() throws Exception {
		File save = new File(dir, "file.bin");
		helper.call("downloadFile", json("loadUrl", base + "/file", "savePath", save.getPath()));
		assertEquals("success", helper.awaitEvent("downloadFile", 5000));
		assertArrayEquals(FILE, Files.readAllBytes(save.toPath()));

		helper.call("downloadFile", json("loadUrl", base + "/missing", "savePath", save.getPath() + "2"));
		assertFailed("downloadFile", -1);
	}

	@Test
	public void downloadMessagesEndAtTheirTimeout() throws Exception {
		// 1219 downloads a file and 1220 a zip to unpack; a stalled server fails each at the timeout given
		String[] events = { "stalled", "getUpdate" };
		for (int i = 0; i < events.length; i++) {
			Bundle data = new Bundle();
			data.putString("httpUrl", base + "/stall");
			data.putString("savePath", new File(dir, "stall" + i).getPath());
			data.putInt("timeout", 500);
			data.putString("callLuaEvent", events[0]);
			Message msg = Game.getGameHandler().obtainMessage(1219 + i);
			msg.setData(data);
			msg.sendToTarget();
			assertFailed(events[i], -1);
		}
	}

	@Test
	public void downloadImageSavesUnderPathAndName() throws Exception {
		helper.onGL(new Callable<Void>() {
			@Override
			public Void call() {
				AppActivity.dict_delete("DownloadImage");
				AppActivity.dict_set_string("DownloadImage", "Url", base + "/file");
				AppActivity.dict_set_string("DownloadImage", "Name", "pic.png");
				AppActivity.dict_set_string("DownloadImage", "Path", dir.getPath() + "/images");
				AppActivity.dict_set_string("LuaCallEvent", "LuaCallEvent", "DownloadImage");
				LuaEvent.OnLuaCall();
				return null;
			}
		});
		// Lets the posted download work run before the test starts waiting for the answer.
		helper.idle();
		JSONObject result = new JSONObject(helper.awaitEvent("DownloadImage", 5000));
		assertEquals("pic.png", result.getString("Name"));
		assertEquals(base + "/file", result.getString("Url"));
		// The folder is taken from the answer's Path, not from the Path that was sent in.
		assertArrayEquals(FILE, Files.readAllBytes(new File(result.getString("Path"), "pic.png").toPath()));

		// no Url: failure
		helper.onGL(new Callable<Void>() {
			@Override
			public Void call() {
				AppActivity.dict_delete("DownloadImage");
				AppActivity.dict_set_string("DownloadImage", "Name", "pic.png");
				AppActivity.dict_set_string("LuaCallEvent", "LuaCallEvent", "DownloadImage");
				LuaEvent.OnLuaCall();
				return null;
			}
		});
		helper.idle();
		assertFailed("DownloadImage", -1);
	}

	@Test
	public void downloadHeadImageSavesUnderPathAndName() throws Exception {
		String path = dir.getPath() + "/head";
		helper.call("DownloadHeadImage", json("Url", base + "/file", "Name", "head.png", "Path", path));
		JSONObject result = new JSONObject(helper.awaitEvent("DownloadHeadImage", 5000));
		assertEquals("head.png", result.getString("Name"));
		assertArrayEquals(FILE, Files.readAllBytes(new File(path, "head.png").toPath()));

		helper.call("DownloadHeadImage", json("Url", base + "/missing", "Name", "x.png", "Path", path));
		assertFailed("DownloadHeadImage", -1);
		assertFalse(new File(path, "x.png").exists() && new File(path, "x.png").length() > 0);
	}

	@Test
	public void uploadDumpFileZipsPostsAndDeletesTheZip() throws Exception {
		File log = new File(dir, "dump.log");
		FileOutputStream fos = new FileOutputStream(log);
		fos.write("crash here".getBytes(StandardCharsets.UTF_8));
		fos.close();
		final int calls = helper.engineCount("callLua");
		// filePath is a comma-separated list whose first name, old.log, does not exist. The zip is
		// expected to hold only dump.log.
		helper.call("uploadDumpFile", "{\"url\":\"" + base + "/upload\",\"filePath\":\"old.log," + log.getPath()
				+ "\",\"timeout\":5000,\"time\":1234,\"sigkey\":\"abc\",\"fileKey\":\"dumpfile\",\"mimeType\":\"application/zip\"}");
		awaitCallLua(calls);
		assertEquals("NativeEvent.dumpFileUploadCallBack", helper.engine("callLua"));
		assertEquals(1, uploads.get());
		// The temporary dump.zip must be deleted after the upload.
		assertFalse(new File(dir, "dump.zip").exists());

		// ISO-8859-1 maps each byte to one char and back, so the binary zip survives the substring
		// and the getBytes round trip.
		String body = new String(uploaded.get(), StandardCharsets.ISO_8859_1);
		assertTrue(body.contains("name=\"time\"\r\n\r\n1234\r\n"));
		assertTrue(body.contains("name=\"sigkey\"\r\n\r\nabc\r\n"));
		assertTrue(body.contains("name=\"dumpfile\";filename=\"dump.zip\""));
		String head = "Content-Transfer-Encoding: binary\r\n\r\n";
		// The zip bytes lie between the last part's header and the closing "*****" boundary, which
		// is preceded by CRLF.
		byte[] zip = body.substring(body.indexOf(head) + head.length(), body.lastIndexOf("\r\n--*****--"))
				.getBytes(StandardCharsets.ISO_8859_1);
		ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(zip));
		ZipEntry entry = zis.getNextEntry();
		assertEquals("dump.log", entry.getName());
		assertEquals("crash here", new String(read(zis), StandardCharsets.UTF_8));

		// a missing key answers at once, with no upload
		int before = helper.engineCount("callLua");
		helper.call("uploadDumpFile", "{\"url\":\"" + base + "/upload\"}");
		// The count rises by exactly one with no waiting. This shows the answer is sent
		// synchronously inside the call, and uploads stays at 1.
		assertEquals(before + 1, helper.engineCount("callLua"));
		assertEquals("NativeEvent.dumpFileUploadCallBack", helper.engine("callLua"));
		assertEquals(1, uploads.get());
	}

	// ---- Lua's part ----

	private void post(final int id, final String url, final String data, final int timeout) throws Exception {
		helper.onGL(new Callable<Void>() {
			@Override
			public Void call() {
				AppActivity.dict_delete("HttpPost");
				AppActivity.dict_set_int("HttpPost", "Id", id);
				AppActivity.dict_set_string("HttpPost", "Url", url);
				AppActivity.dict_set_string("HttpPost", "Data", data);
				AppActivity.dict_set_int("HttpPost", "Timeout", timeout);
				LuaEvent.HttpPost();
				return null;
			}
		});
	}

	/**
	 * Same pattern as post, for HttpGetUpdate, with SavePath in place of Data.
	 */
	private void getUpdate(final int id, final String url, final String savePath, final int timeout) throws Exception {
		helper.onGL(new Callable<Void>() {
			@Override
			public Void call() {
				AppActivity.dict_delete("HttpGetUpdate");
				AppActivity.dict_set_int("HttpGetUpdate", "Id", id);
				AppActivity.dict_set_string("HttpGetUpdate", "Url", url);
				AppActivity.dict_set_string("HttpGetUpdate", "SavePath", savePath);
				AppActivity.dict_set_int("HttpGetUpdate", "Timeout", timeout);
				LuaEvent.HttpGetUpdate();
				return null;
			}
		});
	}

	/** The last HttpGetUpdate answer once it has the state (and, when given, the byte count). */
	private JSONObject awaitUpdateState(final int state, final long current) throws Exception {
		// The match is kept in the reference, so the last poll that matches supplies the returned
		// object.
		final AtomicReference<JSONObject> found = new AtomicReference<JSONObject>();
		assertTrue(helper.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				String result = helper.get("HttpGetUpdate", "HttpGetUpdate_result");
				if (result != null && new JSONObject(result).getInt("State") == state
						&& (current < 0 || new JSONObject(result).getLong("Current") == current)) {
					found.set(new JSONObject(result));
				}
				return found.get() != null;
			}
		}, 5000));
		return found.get();
	}

	/** The event answered failure (CallResult 1) and, when id >= 0, named the request. */
	private void assertFailed(final String event, int id) throws Exception {
		assertTrue(helper.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				// CallResult reads -1 until an answer is written, and 1 marks failure.
				return helper.getInt(event, "CallResult", -1) == 1;
			}
		}, 5000));
		if (id >= 0) {
			assertEquals(id, helper.getInt(event, "Id", -1));
		}
		// A failure leaves no <event>_result entry.
		assertNull(helper.get(event, event + "_result"));
	}

	private void awaitCallLua(final int before) throws Exception {
		assertTrue(helper.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				// Waits until at least one more callLua than the before count has happened.
				return helper.engineCount("callLua") > before;
			}
		}, 5000));
	}

	/**
	 * Takes alternating keys and values. For example, json("a","1","b","2") gives
	 * {"a":"1","b":"2"}. The TreeMap keeps the keys sorted, and an odd argument count throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static String json(String... keyValues) {
		Map<String, String> map = new TreeMap<String, String>();
		for (int i = 0; i < keyValues.length; i += 2) {
			map.put(keyValues[i], keyValues[i + 1]);
		}
		return new JSONObject(map).toString();
	}

	private static byte[] read(InputStream is) throws java.io.IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int len;
		// Reads until -1. On a ZipInputStream that means the end of the current entry only.
		while ((len = is.read(buf)) != -1) {
			bos.write(buf, 0, len);
		}
		return bos.toByteArray();
	}

	private static void reply(HttpExchange ex, int code, byte[] body) throws java.io.IOException {
		// A fixed length equal to body.length is announced before writing, and closing the stream
		// ends the exchange.
		ex.sendResponseHeaders(code, body.length);
		OutputStream os = ex.getResponseBody();
		os.write(body);
		os.close();
	}
}
