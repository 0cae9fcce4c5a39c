/*
 * Tests the QR scan round trip: Lua's startCapture starts CaptureActivity for a result, and the
 * test builds that activity under Robolectric and gives it its preview surface. It then feeds
 * synthetic NV21 frames into the camera's preview callback, reading the callback by reflection
 * from the camera shadow. The scanner's result intent is handed back to the game activity, which
 * must raise the startCapture event with the text and a state. A frame without a code must make
 * the scanner ask for another frame, and back or a missing camera must answer state 0.
 */
package com.lanveria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.tallalix.zxing.R;
import com.tallalix.zxing.activity.CaptureActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Arrays;

/** Lua's startCapture opens the scanner; the scanned text comes back as event startCapture. */
@RunWith(AppTestRunner.class)
public class QrScanTest {
	private static final int W = 640, H = 480; // the camera's preview size
	private GameTestHelper h;

	@Before
	public void setUp() throws Exception {
		h = GameTestHelper.start();
		// the phone plays any sound it is given
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(100, 0));
	}

	@Test
	public void startCaptureScansAQrCodeAndAnswersItsText() throws Exception {
		addBackCamera();
		ShadowActivity.IntentForResult request = startCapture();
		CaptureActivity scanner = openScanner(request.intent);
		Camera camera = (Camera) field(scanner, "mCamera");

		deliver(camera, frame(null)); // a frame without a code: the scanner asks for the next one
		// deliver cleared the old callback, so a non-null one means the scanner registered a fresh
		// callback for the next frame.
		assertTrue(h.waitFor(() -> previewCallback(camera) != null, 5000));
		assertFalse(scanner.isFinishing());
		deliver(camera, frame("https://example.org/invite?id=42"));
		// Decoding finishes asynchronously, so the test waits for the activity to finish instead
		// of checking right away.
		assertTrue(h.waitFor(() -> scanner.isFinishing(), 5000));

		MediaPlayer beep = (MediaPlayer) field(scanner, "mBeepPlayer");
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(beep).getState());
		assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
		assertEquals("https://example.org/invite?id=42", shadowOf(scanner).getResultIntent().getStringExtra("result"));
		// This plays the result's delivery to the game, which must answer Lua with the text,
		// slashes escaped in the JSON, and state "1".
		shadowOf(h.game).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(scanner).getResultIntent());
		assertEquals("{\"resultInfo\":\"https:\\/\\/example.org\\/invite?id=42\",\"state\":\"1\"}",
				h.awaitEvent("startCapture", 5000));
	}

	@Test
	public void theBackButtonOrAMissingCameraAnswersStateZero() throws Exception {
		addBackCamera();
		ShadowActivity.IntentForResult request = startCapture();
		CaptureActivity scanner = openScanner(request.intent);
		scanner.findViewById(R.id.back_btn).performClick();
		assertTrue(scanner.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(scanner).getResultCode());
		shadowOf(h.game).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
		assertEquals("{\"resultInfo\":\"\",\"state\":\"0\"}", h.awaitEvent("startCapture", 5000));

		// With no camera registered, the scanner finishes at once as cancelled and shows the
		// camera-permission toast.
		ShadowCamera.clearCameraInfo();
		request = startCapture();
		scanner = openScanner(request.intent);
		assertTrue(scanner.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(scanner).getResultCode());
		assertEquals("相机无法打开，请检查相机权限", ShadowToast.getTextOfLatestToast());
	}

	private ShadowActivity.IntentForResult startCapture() throws Exception {
		h.call("startCapture");
		ShadowActivity.IntentForResult request = shadowOf(h.game).getNextStartedActivityForResult();
		assertEquals(CaptureActivity.class.getName(), request.intent.getComponent().getClassName());
		assertEquals(4, request.requestCode);
		return request;
	}

	/** Starts the scanner and gives it its preview surface, as the phone would. */
	private CaptureActivity openScanner(Intent intent) throws Exception {
		// setup() takes the activity through create, start and resume. Then each callback the
		// scanner put on its holder is told the surface was created and changed to 640×480, and
		// idle runs whatever they posted.
		CaptureActivity scanner = Robolectric.buildActivity(CaptureActivity.class, intent).setup().get();
		SurfaceView preview = (SurfaceView) scanner.findViewById(R.id.capture_preview);
		SurfaceHolder holder = preview.getHolder();
		for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(holder);
			callback.surfaceChanged(holder, PixelFormat.RGBA_8888, W, H);
		}
		h.idle();
		return scanner;
	}

	private static void addBackCamera() {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, info);
	}

	/** An NV21 preview frame: light grey, with a 160-pixel QR code of the text in its middle (none if null). */
	private static byte[] frame(String text) throws Exception {
		// NV21 holds W×H luma bytes followed by W×H/2 interleaved chroma bytes: 307,200 + 153,600
		// = 460,800 for 640×480. Chroma 128 is neutral, so the frame has no colour.
		byte[] nv21 = new byte[W * H * 3 / 2];
		Arrays.fill(nv21, 0, W * H, (byte) 200);
		Arrays.fill(nv21, W * H, nv21.length, (byte) 128);
		if (text != null) {
			BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 160, 160);
			for (int y = 0; y < 160; y++) {
				for (int x = 0; x < 160; x++) {
					if (code.get(x, y)) {
						// Only luma is written: dark modules become 20. The top-left corner is at
						// (640/2−80, 480/2−80) = (240, 160), which centres the square.
						nv21[(H / 2 - 80 + y) * W + W / 2 - 80 + x] = 20;
					}
				}
			}
		}
		return nv21;
	}

	/** The camera driver hands a one-shot preview callback one frame and then forgets the callback. */
	private static void deliver(Camera camera, byte[] frame) throws Exception {
		Camera.PreviewCallback callback = previewCallback(camera);
		Field f = ShadowCamera.class.getDeclaredField("previewCallback");
		f.setAccessible(true);
		// The stored callback is cleared before it is called, so a callback the scanner sets
		// during onPreviewFrame survives for the next frame.
		f.set(shadowOf(camera), null);
		callback.onPreviewFrame(frame, camera);
	}

	private static Camera.PreviewCallback previewCallback(Camera camera) throws Exception {
		return (Camera.PreviewCallback) field(shadowOf(camera), "previewCallback");
	}

	private static Object field(Object owner, String name) throws Exception {
		// getDeclaredField only finds fields declared on the object's own class, not inherited
		// ones.
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}
}
