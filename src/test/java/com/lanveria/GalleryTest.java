/*
 * Drives the game's picture features: picking an image for upload, picking a gallery photo for
 * feedback, posting a feedback picture to a local HTTP server, and saving the GL frame as a
 * screenshot. start() launches the game with storage mounted and points the game's storage_images
 * key at a folder under its files directory. Results are read from that folder or from the
 * MediaStore. Pickers are answered by handing back a result for the intent the game started.
 * feedbackServer keeps the last request body for inspection, and its server is stopped after each
 * test.
 */
package com.lanveria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.lanveria.iloveddz.uc.R;
import com.lanveria.made.AppActivity;
import com.lanveria.made.LuaEvent;
import com.lanveria.standin.StandInGL10;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

/** Gallery pictures, feedback image upload and screenshots. */
@RunWith(AppTestRunner.class)
public class GalleryTest {
	private GameTestHelper helper;
	private File images;
	/**
	 * Set only by feedbackServer. stopServer stops it after each test in which one was made.
	 */
	private HttpServer server;

	@After
	public void stopServer() {
		if (server != null) {
			server.stop(0);
		}
	}

	/** Starts the game with the phone's storage mounted; the engine's part names the image folder. */
	private void start() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		helper = GameTestHelper.start();
		// The folder every saved picture must land in. Its path reaches the game through the
		// storage_images key.
		images = new File(helper.game.getFilesDir(), "images");
		images.mkdirs();
		helper.onGL(() -> AppActivity.sys_set_string("storage_images", images.getPath()));
		// The surface is played again once storage_images is set, at the size
		// GameTestHelper.start() used.
		helper.surface(StandInGL10.RENDERER, GameTestHelper.WIDTH, GameTestHelper.HEIGHT);
	}

	/** Lua's part for methods that read named keys of their own section. */
	private void lua(String method, String... keysAndValues) throws Exception {
		// GameTestHelper.call writes one <method>_parm JSON string; this writes each key and value
		// as its own string entry of the method's section instead. keysAndValues must therefore
		// have an even length.
		helper.onGL(() -> {
			AppActivity.dict_delete(method);
			for (int i = 0; i < keysAndValues.length; i += 2) {
				AppActivity.dict_set_string(method, keysAndValues[i], keysAndValues[i + 1]);
			}
			AppActivity.dict_set_string("LuaCallEvent", "LuaCallEvent", method);
			LuaEvent.OnLuaCall();
			return null;
		});
		// Idling runs any work the call posted to the main looper before the test looks for its
		// effects.
		helper.idle();
	}

	/**
	 * Takes the next activity the game started for a result and checks its request code. In these
	 * tests the code is 1001 for UploadImage and 2001 for getImageFromGallery.
	 */
	private ShadowActivity.IntentForResult picker(int requestCode) {
		ShadowActivity.IntentForResult pick = shadowOf(helper.game).getNextStartedActivityForResult();
		assertEquals(requestCode, pick.requestCode);
		return pick;
	}

	/**
	 * Writes a blank RGB PNG of the given size into the images folder.
	 */
	private File png(String name, int width, int height) throws Exception {
		File file = new File(images, name);
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
		return file;
	}

	@Test
	public void uploadImageSavesTheCroppedPicture() throws Exception {
		start();
		lua("UploadImage", "mid", "7", "token", "t", "Api", "IconAndroid.upload", "Url", "http://127.0.0.1/icon");
		ShadowActivity.IntentForResult pick = picker(1001);
		// The started intent wraps the GET_CONTENT request in EXTRA_INTENT, as a chooser does.
		Intent content = pick.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, content.getAction());
		assertEquals("image/*", content.getType());

		shadowOf(helper.game).receiveResult(pick.intent, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888)));
		JSONObject result = new JSONObject(helper.awaitEvent("UploadImage", 5000));
		assertEquals("http://127.0.0.1/icon", result.getString("Url"));
		assertEquals(300, ImageIO.read(new File(images, result.getString("Name"))).getWidth());
	}

	@Test
	public void uploadImageFailsWithoutStorageOrPicture() throws Exception {
		start();
		// Storage is unmounted after start(), so the game shows the not-writeable toast and starts
		// no picker.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		lua("UploadImage", "Url", "u");
		assertEquals(helper.game.getString(R.string.lanveria_sdIsExternalStorageWriteable),
				ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(helper.game).getNextStartedActivityForResult());

		// A good pick, then one that returns no picture: the second answers failure.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		lua("UploadImage", "Url", "u");
		shadowOf(helper.game).receiveResult(picker(1001).intent, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
		assertTrue(helper.awaitEvent("UploadImage", 5000).contains("\"Name\""));
		lua("UploadImage", "Url", "u");
		shadowOf(helper.game).receiveResult(picker(1001).intent, Activity.RESULT_OK, new Intent());
		assertNull(helper.awaitEvent("UploadImage", 5000));
		// The result carried no picture, so the game writes CallResult 1 and no result string, and
		// awaitEvent returns null.
		assertEquals(1, helper.getInt("UploadImage", "CallResult", -1));
	}

	@Test
	public void getImageFromGallerySavesADownsampledFeedbackPicture() throws Exception {
		start();
		// A 1680 x 1260 photo must be saved as 420 x 315, a quarter of each side.
		File photo = png("photo.png", 1680, 1260);
		helper.call("getImageFromGallery");
		ShadowActivity.IntentForResult pick = picker(2001);
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());

		// The picked photo comes back as a file Uri in the result's data.
		shadowOf(helper.game).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		JSONObject result = new JSONObject(helper.awaitEvent("getImageFromGallery", 5000));
		assertEquals("1", result.getString("state"));
		String name = result.getString("resultInfo");
		// The saved name is "feedback_" followed by twelve digits and ".png".
		assertTrue(name, name.matches("feedback_\\d{12}\\.png"));
		BufferedImage saved = ImageIO.read(new File(images, name));
		assertEquals(420, saved.getWidth());
		assertEquals(315, saved.getHeight());
	}

	@Test
	public void getImageFromGalleryAnswersZeroWhenNothingIsPicked() throws Exception {
		start();
		helper.call("getImageFromGallery");
		// A cancelled pick with no data answers state "0" with an empty resultInfo.
		shadowOf(helper.game).receiveResult(picker(2001).intent, Activity.RESULT_CANCELED, null);
		assertEquals("{\"resultInfo\":\"\",\"state\":\"0\"}", helper.awaitEvent("getImageFromGallery", 5000));
	}

	/** A feedback server on 127.0.0.1 that keeps the last request body and answers the given reply. */
	private String feedbackServer(String reply, AtomicReference<String> body) throws Exception {
		// Port 0 lets the system choose a free port, and the returned URL carries the port it
		// chose.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/feedback", exchange -> {
			ByteArrayOutputStream in = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			// Reads until read returns 0 or -1. The body is then kept as ISO-8859-1, which maps
			// each byte to one char, so the PNG's bytes can be found with contains.
			for (int n; (n = exchange.getRequestBody().read(buffer)) > 0;) {
				in.write(buffer, 0, n);
			}
			body.set(in.toString("ISO-8859-1"));
			byte[] out = reply.getBytes("UTF-8");
			// The reply is sent with its exact UTF-8 byte length.
			exchange.sendResponseHeaders(200, out.length);
			exchange.getResponseBody().write(out);
			exchange.close();
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/feedback";
	}

	private String feedParam(String url, String imageName) throws Exception {
		// imagePath gets a trailing slash and imageName names the file in it. method and info are
		// the values checked in the form parts.
		return new JSONObject().put("imagePath", images.getPath() + "/").put("info", "反馈")
				.put("url", url).put("imageName", imageName).put("method", "Feedback.send").toString();
	}

	@Test
	public void uploadFeedImagePostsThePicture() throws Exception {
		start();
		File picture = png("feedback_1.png", 20, 10);
		AtomicReference<String> body = new AtomicReference<String>();
		// isSave 1 in the reply makes the game answer state "1"; uploadFeedImageFailures uses 0.
		String url = feedbackServer("{\"ret\":{\"isSave\":1}}", body);

		helper.call("uploadFeedImage", feedParam(url, "feedback_1.png"));
		assertEquals("{\"state\":\"1\"}", helper.awaitEvent("uploadFeedImage", 10000));
		String sent = body.get();
		assertTrue(sent, sent.contains("name=\"mothod\"\r\n\r\nFeedback.send\r\n"));
		assertTrue(sent, sent.contains("name=\"api\"\r\n\r\n\\u53cd\\u9988\r\n"));
		assertTrue(sent.contains(new String(Files.readAllBytes(picture.toPath()), "ISO-8859-1")));
		assertTrue(sent.endsWith("--*****--\r\n"));
	}

	@Test
	public void uploadFeedImageFailures() throws Exception {
		start();
		png("feedback_1.png", 20, 10);
		String url = feedbackServer("{\"ret\":{\"isSave\":0}}", new AtomicReference<String>());
		helper.call("uploadFeedImage", feedParam(url, "feedback_1.png"));
		assertEquals("{\"state\":\"0\"}", helper.awaitEvent("uploadFeedImage", 10000));

		// The picture is not there: nothing is sent.
		helper.call("uploadFeedImage", feedParam(url, "missing.png"));
		assertEquals("{\"state\":\"0\"}", helper.awaitEvent("uploadFeedImage", 10000));

		// A parameter without "url" gives no answer.
		helper.call("uploadFeedImage", "{\"imagePath\":\"/\"}");
		// The short wait only shows that CallResult stays unset.
		assertNull(helper.awaitEvent("uploadFeedImage", 300));
	}

	@Test
	public void takeScreenShotSavesTheGLFrameToTheGallery() throws Exception {
		start();
		helper.call("takeScreenShotAndSaveToLocal", "{\"title\":\"牌局\",\"desc\":\"d\"}");
		// A flag of 1 does not mean a picture was saved: takeScreenShotWithoutTitleAddsNothing
		// gets 1 as well. That is why the gallery is polled below.
		assertEquals("{\"flag\":1}", helper.awaitEvent("takeScreenShotCallback", 5000));

		// The phone's gallery: the picture named by the title, once it is no longer pending.
		ContentResolver gallery = helper.game.getContentResolver();
		AtomicReference<Uri> picture = new AtomicReference<Uri>();
		assertTrue(helper.waitFor(() -> {
			// Polls the MediaStore for a row whose display name starts with the title and is no
			// longer pending, and keeps that row's content Uri.
			try (Cursor c = gallery.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null,
					"_display_name LIKE '牌局%' AND is_pending = 0", null, null)) {
				if (c.moveToFirst()) {
					picture.set(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
							c.getLong(c.getColumnIndexOrThrow(MediaStore.Images.Media._ID))));
				}
				return picture.get() != null;
			}
		}, 5000));
		BufferedImage shot = ImageIO.read(gallery.openInputStream(picture.get()));

		// The stand-in GPU's frame has red = row from the bottom: the picture shows it upright.
		int height = helper.game.mHeight;
		assertEquals(helper.game.mWidth, shot.getWidth());
		assertEquals(height, shot.getHeight());
		// The top row of the saved picture holds the frame's last row. With a height of 720, its
		// red is 719 & 0xff = 207, and the bottom row's red is 0. Each check allows a difference
		// of 8.
		assertEquals((height - 1) & 0xff, (shot.getRGB(2, 0) >> 16) & 0xff, 8);
		assertEquals(0, (shot.getRGB(2, height - 1) >> 16) & 0xff, 8);
	}

	@Test
	public void takeScreenShotWithoutTitleAddsNothing() throws Exception {
		start();
		helper.call("takeScreenShotAndSaveToLocal", "{\"desc\":\"d\"}");
		assertEquals("{\"flag\":1}", helper.awaitEvent("takeScreenShotCallback", 5000));
		// Waits 300 ms before counting, so a late save would have had time to appear.
		Thread.sleep(300);
		try (Cursor c = helper.game.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null,
				null, null, null)) {
			assertEquals(0, c.getCount());
		}
	}
}
