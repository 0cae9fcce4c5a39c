/*
 * Calls helper methods that Lua reaches through GameTestHelper and checks the answer each one
 * leaves. Each method reads its input from a JSON parameter or from a named section set
 * beforehand. The answer is a value in a section, an event payload, or CallResult 1 for a failure
 * with no payload. The cases cover substring cutting, Base64 and gzip unpacking, JSON checking,
 * form URL encoding, the debug log switch, folder listing, cache clearing, MD5 checking and
 * unzipping. Test files go under a utiltest folder in the app's files dir, created in setUp.
 */
package com.lanveria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.lanveria.made.AppActivity;
import com.lanveria.made.LuaEvent;
import com.lanveria.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.Callable;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** String, JSON and file utilities that Lua calls. */
@RunWith(AppTestRunner.class)
public class UtilTest {
	private GameTestHelper helper;
	private File dir;

	@Before
	public void setUp() throws Exception {
		helper = GameTestHelper.start();
		dir = new File(helper.game.getFilesDir(), "utiltest");
		dir.mkdirs();
	}

	/**
	 * Creates parent folders first, because tests write into folders that may not exist yet; it
	 * returns the file so a case can use it in one expression.
	 */
	private File write(File file, byte[] data) throws Exception {
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(data);
		out.close();
		return file;
	}

	private String read(File file) throws Exception {
		return new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8");
	}

	/**
	 * Fails the test when no answer came within five seconds, then parses the payload; use it only
	 * for methods that answer with a JSON object.
	 */
	private JSONObject event(String name) throws Exception {
		String result = helper.awaitEvent(name, 5000);
		assertTrue(name + " answered", result != null);
		return new JSONObject(result);
	}

	@Test
	public void substringCutsToTheLengthAndFlagsWhetherItFit() throws Exception {
		// Length 3 of "hello" gives "hel" with length flag 0, meaning the text was cut; length 5
		// of "hi" leaves it whole with flag 1.
		helper.call("substringToLua", "{\"lua_str\":\"hello\",\"lua_str_len\":3}");
		assertEquals("hel", helper.get("substringToLua", "substringToLua_result"));
		assertEquals(0, helper.getInt("substringToLua", "substringToLua_result_len", -1));

		helper.call("substringToLua", "{\"lua_str\":\"hi\",\"lua_str_len\":5}");
		assertEquals("hi", helper.get("substringToLua", "substringToLua_result"));
		assertEquals(1, helper.getInt("substringToLua", "substringToLua_result_len", -1));
	}

	@Test
	public void base64GzipIsUnpackedAndCheckedAsJson() throws Exception {
		// Non-ASCII text checks that the gzip and Base64 round trip keeps UTF-8 text intact.
		String json = "{\"name\":\"牌局\",\"n\":[1,2]}";
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		GZIPOutputStream gzip = new GZIPOutputStream(bytes);
		gzip.write(json.getBytes("UTF-8"));
		gzip.close();
		String method = "syncUnBase64UngzipCheckJsonFormatForLua";

		// NO_WRAP gives Base64 without line breaks.
		helper.call(method, new JSONObject().put("content", Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP)).toString());
		JSONObject result = event(method);
		assertEquals(1, result.getInt("flag"));
		assertEquals(json, result.getString("result"));

		// not gzip: flag 0 and the decoded text itself
		helper.call(method, new JSONObject().put("content", Base64.encodeToString("plain".getBytes("UTF-8"), Base64.NO_WRAP)).toString());
		result = event(method);
		assertEquals(0, result.getInt("flag"));
		assertEquals("plain", result.getString("result"));

		// no content: flag 0 and the parameter string
		helper.call(method, "{}");
		result = event(method);
		assertEquals(0, result.getInt("flag"));
		assertEquals("{}", result.getString("result"));
	}

	@Test
	public void jsonValidAcceptsOneObjectOrArrayOnly() throws Exception {
		// Valid means exactly one object or array, with trailing whitespace allowed. The trailing
		// newline passes while a trailing word fails. Bare strings, numbers, empty text, cut-off
		// input, unquoted keys, single quotes and trailing commas all give 0.
		String[] valid = { "{\"a\":1}\n", "[1, {\"b\":[]}]" };
		String[] invalid = { "{\"a\":1} tail", "abc", "\"text\"", "", "{\"a\":", "{a:1}", "['x']", "[1,]", "42" };
		for (String data : valid) {
			helper.set("jsonValid", "json_data", data);
			helper.call("checkJsonValid");
			// The data is the assertion message, so a failure names the case.
			assertEquals(data, 1, helper.getInt("jsonValid", "valid", -1));
		}
		for (String data : invalid) {
			helper.set("jsonValid", "json_data", data);
			helper.call("checkJsonValid");
			assertEquals(data, 0, helper.getInt("jsonValid", "valid", -1));
		}
	}

	@Test
	public void urlEncodeWritesUtf8FormEncodingBack() throws Exception {
		// the method's own section holds the text, so Lua writes it and calls in one go
		helper.onGL(new Callable<Void>() {
			@Override
			public Void call() {
				AppActivity.dict_set_string("checkUrlEncode", "content", "a b&c=牌");
				AppActivity.dict_set_string("LuaCallEvent", "LuaCallEvent", "checkUrlEncode");
				LuaEvent.OnLuaCall();
				return null;
			}
		});
		// Form encoding: the space becomes +, & becomes %26, = becomes %3D, and the last character
		// becomes its three UTF-8 bytes.
		assertEquals("a+b%26c%3D%E7%89%8C", helper.get("checkUrlEncode", "content"));
	}

	@Test
	public void debugFlagOneAloneOpensInfoLogs() throws Exception {
		// Only the text 1 switches info logging on; the second step shows that "true" switches it
		// off again, so the two steps must stay in this order.
		helper.set("debugFlag", "flag", "1");
		helper.call("setDebugFlag");
		// ShadowLog records Android log calls, so a hidden line leaves no entry under its tag.
		Log.i("UtilTestOn", "shown");
		assertEquals(1, ShadowLog.getLogsForTag("UtilTestOn").size());

		helper.set("debugFlag", "flag", "true");
		helper.call("setDebugFlag");
		Log.i("UtilTestOff", "hidden");
		assertTrue(ShadowLog.getLogsForTag("UtilTestOff").isEmpty());
	}

	@Test
	public void fileNamesOfAFolderGoBackToLua() throws Exception {
		write(new File(dir, "a.txt"), new byte[] { 1 });
		write(new File(dir, "b.zip"), new byte[] { 2 });
		// The sub folder is not expected in the answer, so only files are listed.
		new File(dir, "sub").mkdirs();
		helper.call("getFileNameListInDir", new JSONObject().put("dirPath", dir.getPath()).toString());
		JSONArray names = new JSONArray(helper.awaitEvent("getFileNameListInDir", 5000));
		// A set, since the listing order is not pinned.
		HashSet<String> got = new HashSet<String>();
		for (int i = 0; i < names.length(); i++) {
			got.add(names.getString(i));
		}
		assertEquals(new HashSet<String>(Arrays.asList("a.txt", "b.zip")), got);

		// a folder that is not there answers the failure flag
		helper.call("getFileNameListInDir", new JSONObject().put("dirPath", dir.getPath() + "/none").toString());
		assertEquals(null, helper.awaitEvent("getFileNameListInDir", 5000));
		// With no payload, CallResult 1 is the only sign of the failure.
		assertEquals(1, helper.getInt("getFileNameListInDir", "CallResult", -1));
	}

	@Test
	public void clearAppCachesEmptiesBothCacheFolders() throws Exception {
		File cache = helper.game.getCacheDir();
		File external = helper.game.getExternalCacheDir();
		// A nested file checks that clearing goes below the top level.
		write(new File(cache, "img/head.png"), new byte[] { 1 });
		write(new File(external, "x.bin"), new byte[] { 2 });
		helper.call("clearAppCaches");
		// The cache folder itself stays; only its content goes.
		assertTrue(cache.isDirectory());
		assertEquals(0, cache.list().length);
		assertEquals(0, external.list().length);
	}

	@Test
	public void verifyMd5ComparesTheFileWithLuasValue() throws Exception {
		File file = write(new File(dir, "new.apk"), "apk body".getBytes("UTF-8"));
		// Upper-case hex digest of the same bytes. The second case gives a digest of other content
		// and the third a missing file; both are expected to give 0.
		StringBuilder md5 = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest("apk body".getBytes("UTF-8"))) {
			md5.append(String.format("%02X", b));
		}
		String[][] cases = { { file.getPath(), md5.toString(), "1" }, { file.getPath(), "0123456789abcdef0123456789abcdef", "0" },
				{ file.getPath() + ".none", md5.toString(), "0" } };
		for (String[] c : cases) {
			// VerifyMD5 reads both inputs from the patchUpdate section and echoes filePath in its
			// answer, so Lua can tell answers apart.
			helper.set("patchUpdate", "filePath", c[0]);
			helper.set("patchUpdate", "md5", c[1]);
			helper.call("VerifyMD5");
			JSONObject result = event("VerifyMD5");
			assertEquals(Arrays.toString(c), Integer.parseInt(c[2]), result.getInt("result"));
			assertEquals(c[0], result.getString("filePath"));
		}
	}

	@Test
	public void unZipFileForLuaExtractsAndRefusesEntriesOutsideTheFolder() throws Exception {
		File zip = new File(dir, "res.zip");
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
		// A folder entry followed by a file inside it, as zip tools commonly write them.
		out.putNextEntry(new ZipEntry("img/"));
		out.putNextEntry(new ZipEntry("img/card.txt"));
		out.write("ace".getBytes("UTF-8"));
		out.close();
		String dest = dir.getPath() + "/out/";
		helper.call("unZipFileForLua", new JSONObject().put("zipFilePath", zip.getPath()).put("destUnZipPath", dest).toString());
		JSONObject result = event("unZipFileForLua");
		assertEquals(1, result.getInt("result"));
		assertEquals(zip.getPath(), result.getString("zipFilePath"));
		assertEquals(dest, result.getString("destUnZipPath"));
		assertEquals("ace", read(new File(dest, "img/card.txt")));
		// a folder named without the trailing separator gets the entries inside it
		helper.call("unZipFileForLua", new JSONObject().put("zipFilePath", zip.getPath()).put("destUnZipPath", dir.getPath() + "/flat").toString());
		assertEquals(1, event("unZipFileForLua").getInt("result"));
		assertEquals("ace", read(new File(dir, "flat/img/card.txt")));

		// An entry whose name climbs out with ../ must be refused: result 0 and no file beside the
		// target folder.
		File slip = new File(dir, "slip.zip");
		out = new ZipOutputStream(new FileOutputStream(slip));
		out.putNextEntry(new ZipEntry("../evil.txt"));
		out.write(1);
		out.close();
		helper.call("unZipFileForLua", new JSONObject().put("zipFilePath", slip.getPath()).put("destUnZipPath", dest).toString());
		assertEquals(0, event("unZipFileForLua").getInt("result"));
		assertFalse(new File(dir, "evil.txt").exists());

		// A missing zip file also answers result 0.
		helper.call("unZipFileForLua", new JSONObject().put("zipFilePath", dir.getPath() + "/none.zip").put("destUnZipPath", dest).toString());
		assertEquals(0, event("unZipFileForLua").getInt("result"));

		// Unparsable input still gets an answer, with result 0 and an empty zipFilePath.
		helper.call("unZipFileForLua", "not json");
		result = event("unZipFileForLua");
		assertEquals(0, result.getInt("result"));
		assertEquals("", result.getString("zipFilePath"));
	}
}
