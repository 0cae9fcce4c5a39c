/*
 * Follows a head photo from Lua's UploadHeadImage call through the camera screen (LanveriaCamera)
 * and the crop screen (CropImageActivity) to the multipart upload. The test supplies the phone's
 * parts: Robolectric camera infos, storage stats, surface callbacks and a generated JPEG. A local
 * HttpServer records each upload body and answers with reply. Each screen's Intent is taken from
 * the shadow of the activity that started it and built with Robolectric, so the flow advances one
 * screen at a time. setUp resets the camera library's statics first, and reflection reaches
 * private fields to swap the picture callback and to see which bitmap a screen shows.
 */
package com.lanveria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lanveria.app.image.SaveHeadImage;
import com.lanveria.app.image.UploadHeadImage;
import com.lanveria.ddzcamera.CameraSDK;
import com.lanveria.ddzcamera.Config;
import com.lanveria.ddzcamera.R;
import com.lanveria.ddzcamera.core.Algorithm;
import com.lanveria.ddzcamera.ui.BitmapBytes;
import com.lanveria.ddzcamera.ui.CropImageActivity;
import com.lanveria.ddzcamera.ui.LanveriaCamera;
import com.lanveria.ddzcamera.utils.ClickLimit;
import com.lanveria.ddzcamera.widget.CropImageView;
import com.lanveria.ddzcamera.widget.StarConfig;
import com.lanveria.ddzcamera.widget.TwinkleStar;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/** The head photo, from Lua's UploadHeadImage through the camera and crop screens to the upload. */
@RunWith(AppTestRunner.class)
public class HeadPhotoTest {
	private GameTestHelper h;
	private HttpServer server;
	private final List<String> uploads = new ArrayList<String>();
	/**
	 * volatile because the server thread reads it while a test may reassign it.
	 */
	private volatile String reply = "{\"ret\":{\"isSave\":1}}";
	private File dir;

	@Before
	public void setUp() throws Exception {
		newCameraProcess();
		h = GameTestHelper.start();
		// Port 0 lets the system choose a free port; param and the upload tests read it back
		// through getAddress.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/upload", exchange -> {
			// ISO-8859-1 maps every byte to one char, so the PNG signature and the form fields
			// stay searchable in the text.
			uploads.add(new String(readAll(exchange.getRequestBody()), "ISO-8859-1"));
			byte[] body = reply.getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		// External storage is mounted, and both it and the data directory report 5000 free blocks,
		// so the storage check before the camera opens passes.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		dir = new File(Environment.getExternalStorageDirectory(), "head");
		dir.mkdirs();
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 10000, 5000, 5000);
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 10000, 5000, 5000);
		// A back camera with id 0 and a front camera with id 1; the camera screen opens 1 first.
		addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
		addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
	}

	@After
	public void tearDown() {
		// stop(0) closes at once without waiting for open exchanges.
		server.stop(0);
	}

	@Test
	public void uploadHeadImageTakesCropsBeautifiesAndUploads() throws Exception {
		CropImageActivity crop = takePhoto(openCamera(param(true)));
		crop.findViewById(R.id.cb_text).performClick(); // the label toggles the box: one beautify
		// Beautifying finishes asynchronously; the wait ends when the crop view shows the
		// mSourceBmpCopy bitmap.
		assertTrue(h.waitFor(() -> shownBitmap(crop) == field(crop, "mSourceBmpCopy"), 10000));
		use(crop);

		// The result counts each step the player took (surface shown, shutter, crop shown,
		// beautify, confirm), each exactly once.
		JSONObject result = new JSONObject(h.awaitEvent("UploadHeadImage", 10000));
		assertEquals(1, result.getInt("isUploadSuccess"));
		assertEquals(1, result.getInt("ShowCameraSurfaceviewID"));
		assertEquals(1, result.getInt("PhotoClickBtnID"));
		assertEquals(1, result.getInt("ShowCropImageViewNum"));
		assertEquals(1, result.getInt("PhotoSelectBeautyBtnID"));
		assertEquals(1, result.getInt("PhotoConfirmBtnID"));
		// The confirm award of 15000 from param appears on the crop screen.
		assertTrue(((TextView) crop.findViewById(R.id.rz_prize_text)).getText().toString().contains("15000金币"));
		assertEquals(reply, result.getString("Info"));
		String name = result.getString("Name");
		// Twelve digits plus .png, saved in the imagePath directory.
		assertTrue(name, name.matches("\\d{12}\\.png"));
		assertTrue(new File(dir, name).exists());
		String upload = uploads.get(0);
		// Multipart form data: mid and token as plain fields, and the picture as a file part that
		// carries the PNG signature.
		assertTrue(upload.contains("name=\"mid\"\r\n\r\n10001\r\n"));
		assertTrue(upload.contains("name=\"token\"\r\n\r\ntk\r\n"));
		assertTrue(upload.contains("filename=\"" + name + "\""));
		assertTrue(upload.contains("\u0089PNG"));
		// After a successful upload the crop screen closes.
		assertTrue(h.waitFor(() -> crop.isFinishing(), 3000));
	}

	@Test
	public void cropToolsSmoothBrightenAndRotateThePicture() throws Exception {
		CropImageActivity crop = takePhoto(openCamera(param(true)));
		crop.findViewById(R.id.cb_beauty).performClick();
		assertTrue(h.waitFor(() -> shownBitmap(crop) == field(crop, "mSourceBmpCopy"), 10000));
		// mSourceBitmap is the unbeautified picture that the smoothed one is compared against.
		Bitmap plain = (Bitmap) field(crop, "mSourceBitmap");
		Bitmap smooth = shownBitmap(crop);
		// the noise inside each half is smoothed away, the edge between the halves stays
		assertTrue(noise(smooth) < noise(plain) / 2);
		// The edge between the halves must keep at least 80% of its contrast.
		assertTrue(edge(smooth) > edge(plain) * 0.8);

		int before = smooth.getPixel(10, 10);
		((SeekBar) crop.findViewById(R.id.bright_progress)).setProgress(200); // 120 is unchanged: +80
		int brighter = shownBitmap(crop).getPixel(10, 10);
		// Each channel is clamped at 255, and alpha stays fully opaque.
		assertEquals(Math.min(255, Color.red(before) + 80), Color.red(brighter));
		assertEquals(Math.min(255, Color.blue(before) + 80), Color.blue(brighter));
		assertEquals(255, Color.alpha(brighter));

		// 600 ms of looper time pass between taps, as use() also does.
		idleFor(600);
		crop.findViewById(R.id.rotate_left).performClick();
		Bitmap turned = shownBitmap(crop);
		// A quarter turn swaps width and height.
		assertEquals(smooth.getHeight(), turned.getWidth());
		assertEquals(smooth.getWidth(), turned.getHeight());
	}

	@Test
	public void aTwinklingStarGrowsAsWideAsHigh() {
		StarConfig config = new StarConfig();
		config.setWidth(100);
		config.setHeight(100);
		TwinkleStar star = new TwinkleStar(h.game, config);
		star.twinikle();
		Animation grow = star.getAnimation();
		Transformation t = new Transformation();
		grow.initialize(100, 100, 100, 100);
		grow.getTransformation(0, t);
		// Read at 300 ms into the animation, where the X and Y scales must both be 1, so a square
		// star grows evenly.
		grow.getTransformation(300, t);
		float[] m = new float[9];
		t.getMatrix().getValues(m);
		assertEquals(1f, m[Matrix.MSCALE_Y], 0.001f);
		assertEquals(1f, m[Matrix.MSCALE_X], 0.001f);
	}

	@Test
	public void aCropBeforeTheFirstDrawHoldsThePicture() throws Exception {
		// The view is laid out but never drawn before the crop is taken.
		CropImageView view = new CropImageView(h.game);
		view.layout(0, 0, 320, 400);
		Bitmap red = Bitmap.createBitmap(320, 400, Bitmap.Config.ARGB_8888);
		red.eraseColor(Color.RED);
		view.setDrawable(red, 288, 288, 1, 0.3f); // the frame is 0.9 of the narrow side 320: 288
		Bitmap cut = view.getCropImage();
		// The cut is still usable and red at 144,144, the centre of the 288 frame.
		assertFalse(cut.isRecycled());
		assertEquals(Color.RED, cut.getPixel(144, 144));
	}

	@Test
	public void aCropScreenWithoutItsDataReloadsTheSavedPictureOnce() throws Exception {
		CropImageActivity crop = takePhoto(openCamera(param(true)));
		// The camera screen also saves the picture under Config.IMAGE_DEFAULT_NAME with .jpg in
		// the head directory; the wait lasts until that file decodes.
		File saved = new File(dir, Config.IMAGE_DEFAULT_NAME + ".jpg");
		assertTrue(h.waitFor(() -> BitmapFactory.decodeFile(saved.getPath()) != null, 5000));
		BitmapBytes.clearData(); // the phone brings the screen back without the camera's data
		// Rebuilt from the same intent, the screen must load the picture from that file.
		ActivityController<CropImageActivity> again = Robolectric.buildActivity(CropImageActivity.class, crop.getIntent()).setup();
		again.get().findViewById(R.id.rotate_left).performClick();
		Bitmap turned = (Bitmap) field(again.get(), "mSourceBitmap");
		again.pause().resume();
		// The same object after pause and resume shows that the file was loaded only once and the
		// rotation was kept.
		assertTrue(turned == field(again.get(), "mSourceBitmap"));
	}

	@Test
	public void theCameraKeyTakesOnePicturePerPreview() throws Exception {
		LanveriaCamera camera = openCamera(param(true));
		KeyEvent key = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAMERA);
		// Two key presses during one preview start only one crop screen.
		camera.onKeyDown(KeyEvent.KEYCODE_CAMERA, key);
		camera.onKeyDown(KeyEvent.KEYCODE_CAMERA, key);
		assertEquals(CropImageActivity.class.getName(), shadowOf(camera).getNextStartedActivity().getComponent().getClassName());
		assertNull(shadowOf(camera).getNextStartedActivity());
	}

	@Test
	public void theCameraOpensAgainWhenThePlayerComesBack() throws Exception {
		LanveriaCamera camera = openCamera(param(true));
		SurfaceView view = (SurfaceView) camera.findViewById(R.id.camera_surfaceview);
		for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(
				shadowOf(view).getFakeSurfaceHolder().getCallbacks())) {
			callback.surfaceDestroyed(view.getHolder()); // to the background
		}
		surface(camera); // and back
		takePhoto(camera);
	}

	@Test
	public void theBestPictureSizeIsOneTheCameraSupports() {
		Camera camera = Camera.open(0);
		Camera.Size preview = camera.new Size(800, 600);
		List<Camera.Size> supported = new ArrayList<Camera.Size>();
		supported.add(camera.new Size(1600, 1200));
		supported.add(camera.new Size(640, 480));
		camera.release();
		// Opened only so that Size objects, which are inner instances of Camera, can be built.
		Camera.Size best = Algorithm.getBestPictureSize(supported, camera.new Size(800, 600), preview);
		// The result must be one of the supported sizes and not the requested 800x600.
		assertTrue(best.width + "x" + best.height, supported.contains(best));
	}

	@Test
	public void switchingAndCancellingTheCameraAnswersMinusOneOnce() throws Exception {
		LanveriaCamera camera = openCamera(param(true));
		TextView tip = (TextView) camera.findViewById(R.id.prize_tip_text);
		assertEquals(View.VISIBLE, camera.findViewById(R.id.first_takephoto_prize_layout).getVisibility());
		assertTrue(tip.getText().toString(), tip.getText().toString().contains("5000金币"));
		assertEquals(1, ShadowCamera.getLastOpenedCameraId()); // the front camera first
		camera.findViewById(R.id.op_switch_model).performClick();
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		// Config.currentCameraId follows the switch; newCameraProcess sets it back to -1 for the
		// next test.
		assertEquals(0, Config.currentCameraId);

		idleFor(2100);
		// Counts the engine's callLua calls so far, so that the cancel is shown to add exactly
		// one.
		int calls = h.engineCount("callLua");
		camera.findViewById(R.id.op_cancel).performClick();
		JSONObject result = new JSONObject(h.awaitEvent("UploadHeadImage", 5000));
		// Cancel answers isUploadSuccess -1 and records the switch and close taps.
		assertEquals(-1, result.getInt("isUploadSuccess"));
		assertEquals(1, result.getInt("PhotoSwitchCameraBtnID"));
		assertEquals(1, result.getInt("PhotoCloseBtnID"));
		assertEquals(calls + 1, h.engineCount("callLua"));
		assertTrue(camera.isFinishing());
	}

	@Test
	public void aParameterWithoutUrlAnswersZero() throws Exception {
		// Without a url no upload is attempted and the answer is 0.
		use(takePhoto(openCamera(param(false))));
		JSONObject result = new JSONObject(h.awaitEvent("UploadHeadImage", 10000));
		assertEquals(0, result.getInt("isUploadSuccess"));
		assertTrue(uploads.isEmpty());
	}

	@Test
	public void aRefusedUploadOnlyTellsThePlayer() throws Exception {
		// isSave 0 counts as a refused upload: a toast tells the player, no event reaches Lua
		// within 300 ms and the crop screen stays open.
		reply = "{\"ret\":{\"isSave\":0}}";
		CropImageActivity crop = takePhoto(openCamera(param(true)));
		use(crop);
		assertTrue(h.waitFor(() -> "网络不给力，上传不成功，请重试".equals(toastText()), 10000));
		assertNull(h.awaitEvent("UploadHeadImage", 300));
		assertFalse(crop.isFinishing());
	}

	@Test
	public void noStorageOrNoCameraKeepsTheCameraClosed() throws Exception {
		// External storage is removed and the data directory has no free blocks, so the call only
		// shows a toast and starts nothing.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 10000, 0, 0);
		h.call("UploadHeadImage", param(true));
		assertEquals("无SD卡或SD卡存储空间不够，无法使用此功能！", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(h.game).getNextStartedActivity());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// With no camera infos the camera screen still starts, then shows a toast and finishes
		// itself.
		ShadowCamera.clearCameraInfo();
		h.call("UploadHeadImage", param(true));
		Intent intent = shadowOf(h.game).getNextStartedActivity();
		LanveriaCamera camera = Robolectric.buildActivity(LanveriaCamera.class, intent).setup().get();
		assertEquals("小地主温馨提示：您的设备还没有摄像头，无法使用此功能", toastText());
		assertTrue(camera.isFinishing());
	}

	@Test
	public void uploadPhotoUploadsAFileAndAnswers() throws Exception {
		// A 300x300 PNG written to the head directory and uploaded directly, without the camera.
		File png = new File(dir, "head.png");
		FileOutputStream out = new FileOutputStream(png);
		Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/upload";
		// The answer comes on the given event name, with the given file name as Name.
		UploadHeadImage.uploadPhoto(h.game, null, png.getPath(), "10001", "tk", "UploadHeadImage", "head.png", url);
		JSONObject result = new JSONObject(h.awaitEvent("UploadHeadImage", 10000));
		assertEquals(1, result.getInt("isUploadSuccess"));
		assertEquals("head.png", result.getString("Name"));
		assertEquals(reply, result.getString("Info"));
		assertTrue(uploads.get(0).contains("name=\"token\"\r\n\r\ntk\r\n"));

		h.clear("UploadHeadImage");
		// A missing file answers isUploadSuccess 0, and the server receives nothing more.
		UploadHeadImage.uploadPhoto(h.game, null, dir + "/none.png", "10001", "tk", "UploadHeadImage", "none.png", url);
		assertEquals("{\"isUploadSuccess\":0}", h.awaitEvent("UploadHeadImage", 10000));
		assertEquals(1, uploads.size());
	}

	@Test
	public void withoutSdCardTheCameraPictureIsUploadedFromInternalStorage() throws Exception {
		CropImageActivity crop = takePhoto(openCamera(param(true)));
		// External storage is removed after the photo is taken, so the picture is saved in the
		// app's files directory and is still uploaded from there.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		use(crop);
		JSONObject result = new JSONObject(h.awaitEvent("UploadHeadImage", 10000));
		assertEquals(1, result.getInt("isUploadSuccess"));
		assertTrue(new File(h.game.getFilesDir(), result.getString("Name")).exists());
		assertTrue(uploads.get(0).contains("\u0089PNG"));
	}

	@Test
	public void aGalleryHeadImageIsUploadedWithItsParametersAndAnEmptyCropFails() throws Exception {
		SaveHeadImage head = new SaveHeadImage(h.game, "UploadHeadImage");
		// Keeps the parameters, among them the token, that onSaveBitmap later uploads with.
		head.doPickPhotoFromGallery(param(true));
		// the phone's gallery names the picked picture's file
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DISPLAY_NAME, "picked.png");
		// Inserted through the content resolver so that the Uri resolves to real PNG bytes under a
		// display name.
		Uri picked = h.game.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		OutputStream gallery = h.game.getContentResolver().openOutputStream(picked);
		Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, gallery);
		gallery.close();
		head.onSaveBitmap(new Intent().setData(picked));
		JSONObject result = new JSONObject(h.awaitEvent("UploadHeadImage", 10000));
		assertEquals(1, result.getInt("isUploadSuccess"));
		assertTrue(new File(dir, result.getString("Name")).exists());
		assertTrue(uploads.get(0).contains("name=\"token\"\r\n\r\ntk\r\n"));

		// a crop that returns no picture fails, and nothing more is uploaded
		h.clear("UploadHeadImage");
		// An Intent with no data sends no event, stores CallResult 1 and uploads nothing more.
		head.onSaveBitmap(new Intent());
		assertNull(h.awaitEvent("UploadHeadImage", 5000));
		assertEquals(1, h.getInt("UploadHeadImage", "CallResult", -1));
		assertEquals(1, uploads.size());
	}

	// ---- the phone's part: camera driver, surfaces and the player's taps

	private String param(boolean withUrl) throws Exception {
		// imagePath ends with a slash so that file names can be appended. crop_degree 0 keeps the
		// crop screen from turning the picture, which jpeg() relies on. mid and token are carried
		// in the upload form.
		JSONObject p = new JSONObject().put("imagePath", dir.getPath() + "/").put("isFirst", true)
				.put("firstAward", 5000).put("isConfirm", false).put("confirmAward", 15000)
				.put("camera_degree", -1).put("crop_degree", 0).put("mid", "10001").put("token", "tk");
		if (withUrl) {
			p.put("url", "http://127.0.0.1:" + server.getAddress().getPort() + "/upload");
		}
		return p.toString();
	}

	private LanveriaCamera openCamera(String param) throws Exception {
		h.call("UploadHeadImage", param);
		// UploadHeadImage starts the camera screen from the game; its Intent is taken and built
		// into a running activity.
		Intent intent = shadowOf(h.game).getNextStartedActivity();
		assertEquals(LanveriaCamera.class.getName(), intent.getComponent().getClassName());
		LanveriaCamera camera = Robolectric.buildActivity(LanveriaCamera.class, intent).setup().get();
		surface(camera);
		return camera;
	}

	/** The preview's surface appears. */
	private void surface(LanveriaCamera camera) {
		SurfaceView view = (SurfaceView) camera.findViewById(R.id.camera_surfaceview);
		SurfaceHolder holder = view.getHolder();
		// A copy is iterated so that a callback changing the holder's callback list does not
		// disturb the loop.
		for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(
				shadowOf(view).getFakeSurfaceHolder().getCallbacks())) {
			callback.surfaceCreated(holder);
			// Created and then changed to 640x480, the order in which a surface reports itself;
			// idle then runs what the screen posted.
			callback.surfaceChanged(holder, PixelFormat.RGBA_8888, 640, 480);
		}
		h.idle();
	}

	/** The shutter; the camera driver hands the picture callback a real JPEG. */
	private CropImageActivity takePhoto(LanveriaCamera camera) throws Exception {
		Field callback = LanveriaCamera.class.getDeclaredField("mPictureCallback");
		callback.setAccessible(true);
		// The app's own callback is kept and wrapped, so whatever data the camera passes is
		// replaced by jpeg()'s bytes.
		final Camera.PictureCallback app = (Camera.PictureCallback) callback.get(camera);
		final byte[] jpeg = jpeg();
		callback.set(camera, (Camera.PictureCallback) (data, c) -> app.onPictureTaken(jpeg, c));
		camera.findViewById(R.id.op_takephotos).performClick();
		Intent intent = shadowOf(camera).getNextStartedActivity();
		assertEquals(CropImageActivity.class.getName(), intent.getComponent().getClassName());
		CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, intent).setup().get();
		// Idling lets the crop screen finish loading the picture.
		h.idle();
		return crop;
	}

	private void use(CropImageActivity crop) {
		idleFor(600);
		crop.findViewById(R.id.useBtn).performClick();
	}

	/**
	 * A 427x320 photo with a dark and a light half, both noisy. Its short side is the screen's narrow
	 * side and crop_degree is 0, so the crop screen shows it unscaled and unturned: Robolectric's
	 * bitmaps keep their pixels only through untransformed copies.
	 */
	private static byte[] jpeg() {
		// A fixed seed makes the noise the same on every run.
		Random random = new Random(1);
		int[] pixels = new int[427 * 320];
		for (int i = 0; i < pixels.length; i++) {
			// Rows 0 to 159 are dark at 60 and rows 160 to 319 are light at 190, each with noise
			// of plus or minus 20, so the values lie in 40..80 and 170..210.
			int v = (i / 427 < 160 ? 60 : 190) + random.nextInt(41) - 20;
			pixels[i] = Color.rgb(v, v, v);
		}
		Bitmap bitmap = Bitmap.createBitmap(pixels, 427, 320, Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
		return out.toByteArray();
	}

	/** Mean absolute difference of neighbouring pixels in a row (inside one half). */
	private static double noise(Bitmap b) {
		// Samples every 4th row and every 3rd column. The halves differ by at least 90, so a step
		// across the edge exceeds 60 and is skipped, while noise inside a half is at most 40
		// before compression.
		double sum = 0;
		int n = 0;
		for (int y = 0; y < b.getHeight(); y += 4) {
			for (int x = 0; x + 1 < b.getWidth(); x += 3) {
				int d = Math.abs(Color.red(b.getPixel(x, y)) - Color.red(b.getPixel(x + 1, y)));
				if (d < 60) {
					sum += d;
					n++;
				}
			}
		}
		return sum / n;
	}

	/** Difference between the means of the first and the last quarter of rows. */
	private static double edge(Bitmap b) {
		// For the 320-row photo this compares rows 0..79 in the dark half with rows 240..319 in
		// the light half, about 130 apart before smoothing.
		return Math.abs(rowsMean(b, 0, b.getHeight() / 4) - rowsMean(b, b.getHeight() * 3 / 4, b.getHeight()));
	}

	private static double rowsMean(Bitmap b, int from, int to) {
		double sum = 0;
		int n = 0;
		// Samples every second row and column, reading only red because the pixels are grey.
		for (int y = from; y < to; y += 2) {
			for (int x = 0; x < b.getWidth(); x += 2) {
				sum += Color.red(b.getPixel(x, y));
				n++;
			}
		}
		return sum / n;
	}

	private static Bitmap shownBitmap(CropImageActivity crop) throws Exception {
		CropImageView view = (CropImageView) crop.findViewById(R.id.img);
		// mBitmap is the bitmap the CropImageView currently draws.
		Field bitmap = CropImageView.class.getDeclaredField("mBitmap");
		bitmap.setAccessible(true);
		return (Bitmap) bitmap.get(view);
	}

	private static Object field(Object owner, String name) throws Exception {
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	private static String toastText() {
		Toast toast = ShadowToast.getLatestToast();
		// Reads the text from the toast's custom view at R.id.tips, and returns null when no toast
		// has been shown.
		return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.tips)).getText().toString();
	}

	/** A camera of the phone, with the JPEG quality that a real driver reports among its parameters. */
	private static void addCamera(int id, int facing) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = facing;
		ShadowCamera.addCameraInfo(id, info);
		Camera camera = Camera.open(id);
		Camera.Parameters parameters = camera.getParameters();
		parameters.setJpegQuality(90);
		camera.setParameters(parameters);
		camera.release();
	}

	private static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private static byte[] readAll(InputStream in) throws java.io.IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int read;
		// Copies the request body to its end in 8 KB chunks.
		while ((read = in.read(buffer)) > 0) {
			out.write(buffer, 0, read);
		}
		return out.toByteArray();
	}

	/** The camera library's statics outlive a test in this JVM; a new process on the phone starts them afresh. */
	private static void newCameraProcess() {
		// Clearing the SDK instance, the uploading flag, the last click time, the camera id and
		// the saved picture bytes means nothing from a previous test carries into this one.
		ReflectionHelpers.setStaticField(CameraSDK.class, "sdk", null);
		ReflectionHelpers.setStaticField(CameraSDK.class, "isUploading", false);
		ReflectionHelpers.setStaticField(ClickLimit.class, "mLastClickTime", 0L);
		Config.currentCameraId = -1;
		BitmapBytes.clearData();
	}
}
