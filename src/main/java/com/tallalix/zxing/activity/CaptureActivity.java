/*
 * Runs a scan loop between the UI thread and a decode thread. Once the camera opens, a
 * restart_preview message asks for one preview frame. onPreviewFrame maps the crop view onto that
 * frame and hands the bytes to the decode thread, which answers with decode_succeeded or
 * decode_failed, and a failure asks for the next frame, so only one frame is in flight at a time.
 * onResume starts a new decode thread and opens the camera once the surface exists; onPause stops
 * that thread and the camera and drops pending UI messages.
 */
package com.tallalix.zxing.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.tallalix.zxing.R;

import java.io.IOException;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

/**
 * 二维码扫描界面：后置摄像头预览，把扫描框内的预览帧交给解码线程用zxing解码。
 * 解码成功播放提示音，以RESULT_OK返回，extra "result"为扫描到的文字；
 * 返回键、返回按钮或相机无法打开时以RESULT_CANCELED返回。
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

	private static final String TAG = "CaptureActivity";

	private SurfaceView mPreview; // 预览视图
	private View mContainer; // 整个界面
	private View mCropView; // 扫描框
	private Camera mCamera;
	/**
	 * Set by the surface callbacks; onResume opens the camera at once when this is true and
	 * otherwise waits for surfaceCreated.
	 */
	private boolean mHasSurface = false;
	/**
	 * volatile because onPreviewFrame writes it and the decode thread reads it.
	 */
	private volatile Rect mCropRect; // 扫描框在预览帧中的位置
	private HandlerThread mDecodeThread;
	private Handler mDecodeHandler; // 解码线程：decode、quit
	/**
	 * Each beep creates a new player that releases itself when it finishes; this field holds only
	 * the most recent one.
	 */
	private MediaPlayer mBeepPlayer;

	/**
	 * UI线程：decode_succeeded、decode_failed、restart_preview、return_scan_result
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == R.id.restart_preview) {
				// 请求一帧预览数据
				if (mCamera != null) {
					// The null check skips a request that arrives after closeCamera or after a
					// failed open.
					mCamera.setOneShotPreviewCallback(CaptureActivity.this);
				}
			} else if (msg.what == R.id.decode_failed) {
				// A failed frame just asks for the next one, so decoding goes on until a code is
				// found or the activity pauses.
				sendEmptyMessage(R.id.restart_preview);
			} else if (msg.what == R.id.decode_succeeded) {
				playBeep();
				// The beep starts before return_scan_result finishes the activity.
				obtainMessage(R.id.return_scan_result, msg.obj).sendToTarget();
			} else if (msg.what == R.id.return_scan_result) {
				// The decoded text arrives from the decode thread as msg.obj.
				setResult(RESULT_OK, new Intent().putExtra("result", (String) msg.obj));
				finish();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.lanveria_iddz_zxing_activity_capture);
		mPreview = (SurfaceView) findViewById(R.id.capture_preview);
		mContainer = findViewById(R.id.capture_container);
		mCropView = findViewById(R.id.capture_crop_view);
		// 扫描线在扫描框内上下移动
		TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0f,
				Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f,
				Animation.RELATIVE_TO_PARENT, 0.9f);
		// The line moves from the top of its parent to 90% of the parent's height in 4.5 seconds,
		// then jumps back and repeats.
		animation.setDuration(4500);
		animation.setRepeatCount(Animation.INFINITE);
		animation.setRepeatMode(Animation.RESTART);
		findViewById(R.id.capture_scan_line).startAnimation(animation);
		findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Finishing without setting a result gives the caller RESULT_CANCELED.
				finish();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A new thread is started on each resume, because onPause quits the previous looper and a
		// quit looper cannot be restarted.
		mDecodeThread = new HandlerThread("decode");
		mDecodeThread.start();
		mDecodeHandler = new DecodeHandler(mDecodeThread.getLooper());
		SurfaceHolder holder = mPreview.getHolder();
		if (mHasSurface) {
			initCamera(holder);
		} else {
			holder.addCallback(this);
		}
	}

	@Override
	protected void onPause() {
		// The quit message queues behind any pending decode, so the current frame finishes first;
		// join waits at most 500 ms.
		mDecodeHandler.sendEmptyMessage(R.id.quit);
		try {
			mDecodeThread.join(500);
		} catch (InterruptedException e) {
			// 不再等待解码线程
		}
		// Drops queued restart_preview and result messages, so none of them run after pause.
		mHandler.removeCallbacksAndMessages(null);
		closeCamera();
		// When the surface exists the callback stays registered, so surfaceDestroyed can still
		// reset mHasSurface.
		if (!mHasSurface) {
			mPreview.getHolder().removeCallback(this);
		}
		super.onPause();
	}

	private void initCamera(SurfaceHolder holder) {
		// Prevents opening the camera twice when both onResume and surfaceCreated reach this
		// method.
		if (mCamera != null) {
			return;
		}
		try {
			int backId = -1;
			Camera.CameraInfo info = new Camera.CameraInfo();
			// Uses the first back-facing camera; a device with only a front camera takes the error
			// path.
			for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
				Camera.getCameraInfo(i, info);
				if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
					backId = i;
					break;
				}
			}
			if (backId == -1) {
				throw new IOException("no back camera");
			}
			mCamera = Camera.open(backId);
			mCamera.setPreviewDisplay(holder);
			mCamera.startPreview();
		} catch (IOException e) {
			cameraError(e);
			return;
		} catch (RuntimeException e) {
			// Camera.open throws a RuntimeException when the camera cannot be opened, for example
			// without permission or while another app holds it.
			cameraError(e);
			return;
		}
		// The first frame is requested only after the preview has started.
		mHandler.sendEmptyMessage(R.id.restart_preview);
	}

	private void cameraError(Exception e) {
		Log.e(TAG, "open camera failed: " + e);
		closeCamera();
		Toast.makeText(this, "相机无法打开，请检查相机权限", Toast.LENGTH_LONG).show();
		// Finishing here leaves the default canceled result.
		finish();
	}

	private void closeCamera() {
		if (mCamera != null) {
			// Clears any pending one-shot frame request before the preview stops and the camera is
			// released.
			mCamera.setOneShotPreviewCallback(null);
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}

	/**
	 * 扫描框在界面中的位置按比例换算到预览帧上
	 */
	private Rect getCropRect(int previewWidth, int previewHeight) {
		Rect rect = new Rect(0, 0, previewWidth, previewHeight);
		int width = mContainer.getWidth();
		int height = mContainer.getHeight();
		// Before layout the container has zero size, so the whole frame is used as the crop.
		if (width > 0 && height > 0) {
			// Each axis is scaled separately with integer division: in a 1080x1920 container, a
			// crop view at 240,600,840,1200 on a 1920x1080 preview becomes 426,337,1493,675.
			rect.set(mCropView.getLeft() * previewWidth / width, mCropView.getTop() * previewHeight / height,
					mCropView.getRight() * previewWidth / width, mCropView.getBottom() * previewHeight / height);
			// intersect clips a crop that extends past the frame back to the frame's bounds.
			rect.intersect(0, 0, previewWidth, previewHeight);
		}
		return rect;
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// The frame size is read on every frame and sent as arg1 and arg2, so the decode thread
		// uses the same size the crop was computed from.
		Camera.Size size = camera.getParameters().getPreviewSize();
		mCropRect = getCropRect(size.width, size.height);
		mDecodeHandler.obtainMessage(R.id.decode, size.width, size.height, data).sendToTarget();
	}

	private void playBeep() {
		// MediaPlayer.create returns null when the sound cannot be prepared, and the beep is then
		// skipped.
		mBeepPlayer = MediaPlayer.create(this, R.raw.beep);
		if (mBeepPlayer != null) {
			mBeepPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					mp.release();
				}
			});
			mBeepPlayer.start();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (!mHasSurface) {
			mHasSurface = true;
			initCamera(holder);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// The next onResume then waits for surfaceCreated before opening the camera.
		mHasSurface = false;
	}

	/**
	 * 解码线程的Handler
	 */
	private class DecodeHandler extends Handler {
		/**
		 * Used only on the decode thread.
		 */
		private final MultiFormatReader mReader = new MultiFormatReader();

		DecodeHandler(Looper looper) {
			super(looper);
			Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
			hints.put(DecodeHintType.POSSIBLE_FORMATS, EnumSet.of(BarcodeFormat.QR_CODE));
			// Only QR codes are searched for, and text that declares no encoding is read as UTF-8.
			hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
			mReader.setHints(hints);
		}

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == R.id.decode) {
				decode((byte[]) msg.obj, msg.arg1, msg.arg2);
			} else if (msg.what == R.id.quit) {
				// Quitting the looper lets the decode thread end, which lets the join in onPause
				// return.
				getLooper().quit();
			}
		}

		private void decode(byte[] data, int width, int height) {
			Result result = null;
			// The crop is read into a local once, so it cannot change partway through decoding
			// this frame.
			Rect rect = mCropRect;
			try {
				// Reads only the luminance plane of the preview frame, cropped to rect; false
				// means no horizontal flip.
				PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, rect.left,
						rect.top, rect.width(), rect.height(), false);
				// decodeWithState reuses the hints set in the constructor instead of setting them
				// again for each frame.
				result = mReader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
			} catch (ReaderException e) {
				// 这一帧里没有二维码
			} catch (RuntimeException e) {
				Log.e(TAG, "decode failed: " + e);
			} finally {
				// Clears the reader's state after every attempt, whether it succeeded or not.
				mReader.reset();
			}
			if (result != null) {
				mHandler.obtainMessage(R.id.decode_succeeded, result.getText()).sendToTarget();
			} else {
				// Every frame gets exactly one reply, which keeps the one-frame-at-a-time loop
				// going.
				mHandler.sendEmptyMessage(R.id.decode_failed);
			}
		}
	}
}
