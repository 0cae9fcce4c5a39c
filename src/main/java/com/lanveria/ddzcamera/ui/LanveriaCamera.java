/*
 * An Android activity shows a live camera preview on a SurfaceView and lets the user take one
 * photo, switch between front and back cameras, or cancel. onCreate finds the camera ids and
 * registers this class as the surface callback. surfaceCreated opens a camera, initCamera picks
 * preview and picture sizes and sizes the view, and surfaceChanged starts the preview. A shutter
 * press or the hardware camera key goes through takePic to mPictureCallback, which hands the JPEG
 * bytes and preview geometry to CropImageActivity and finishes this screen. The isTakePhoto flag,
 * the shared mCamera and the static Config.currentCameraId tie these steps together, and exit
 * releases the camera and clears the CameraSDK singleton.
 */
package com.lanveria.ddzcamera.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanveria.ddzcamera.Caculator;
import com.lanveria.ddzcamera.CameraSDK;
import com.lanveria.ddzcamera.Config;
import com.lanveria.ddzcamera.R;
import com.lanveria.ddzcamera.core.Algorithm;
import com.lanveria.ddzcamera.debug.Debug;
import com.lanveria.ddzcamera.utils.BitmapUtils;
import com.lanveria.ddzcamera.utils.ClickLimit;
import com.lanveria.ddzcamera.utils.PhoneInfo;
import com.lanveria.ddzcamera.widget.RotateView;

import java.io.IOException;
import java.lang.reflect.Method;

/**
 * 相机Activity类
 * 
 */
public class LanveriaCamera extends BaseActivity implements View.OnClickListener, SurfaceHolder.Callback, Camera.ErrorCallback {

	private final String TAG = "DDZCAMERA"; // 输出标识
	// 相机操作视图
	private SurfaceHolder surfaceHolder; // SV控制器
	private SurfaceView surfaceView; // 预览视图
	private Camera mCamera; // 相机
	private Camera.Parameters mParameters; // 相机测量数值
	private RotateView mTakePhotoView; // 拍照操作按钮
	private RotateView mSwitchCameraView; // 切换相机操作按钮
	private RotateView mCancelView; // 取消操作按钮
	private RotateView mTipArraw; // 首拍奖励提示箭头
	private TextView mPrizeTipText; // 首拍奖励提示文本
	private Animation mAnimationRight; // 提示文本动画
	private RelativeLayout mTakePhotosLayout; // 拍照操作区域
	private View mPrizeTipLayout; // 首拍奖励提示界面
	// 摄像头参数
	int mNumCamera; // 设备摄像头数目
	/**
	 * Each id is filled by init from Camera.getCameraInfo, and stays -1 when no camera faces that
	 * way.
	 */
	int mFrontCameraId = -1; // 前置摄像头ID，0开始，-1没有
	int mBackCameraId = -1; // 后置摄像头ID，-1没有
	/**
	 * surfaceCreated and the switch button overwrite this sentinel, and mPictureCallback compares
	 * it with mFrontCameraId to choose the cameratype extra.
	 */
	int mCurrentCameraId = -2; // 打开摄像头ID（选取摄像头）,-2表示没有
	/**
	 * These two values are sent as the cameratype extra to CropImageActivity.
	 */
	public static final int CAMERA_TYPE_BACK = 0; // 后置相机
	public static final int CAMERA_TYPE_FRONT = 1; // 前置相机
	// 相机功能参数
	private float mScaleSize; // 缩放比例
	/**
	 * surfaceCreated fills this and the next field from the sized SurfaceView, and both are
	 * forwarded to the crop screen.
	 */
	private int mPreviewWidth; // 相机预览UI宽度
	private int mPreviewHeight; // 相机预览UI高度
	/**
	 * It starts true, so no shot can be taken until surfaceChanged or switchCamera has started a
	 * preview and cleared it. A shot sets it true again, which allows one picture per preview
	 * start.
	 */
	private boolean isTakePhoto = true; // 防重复拍照

	/**
	 * 相机拍照回调接口
	 */
	Camera.PictureCallback mPictureCallback = new Camera.PictureCallback() {
		// The JPEG bytes, preview size, scale and camera type all go to CropImageActivity, and
		// this activity finishes straight away.
		@Override
		public void onPictureTaken(final byte[] data, Camera camera) {

			Intent intent = new Intent();
			intent.setClass(LanveriaCamera.this, CropImageActivity.class);
			intent.putExtra("ori", 1);
			intent.putExtra("previewWidth", mPreviewWidth);
			intent.putExtra("previewHeight", mPreviewHeight);
			intent.putExtra("scale", mScaleSize);
			intent.putExtra("cameratype", mCurrentCameraId == mFrontCameraId ? CAMERA_TYPE_FRONT : CAMERA_TYPE_BACK);
			// The large byte array is parked in the static BitmapBytes holder instead of
			// travelling as an Intent extra.
			BitmapBytes.setData(data); // Bitmap数据专用内存消耗较大，不能用Parcelable传输
			// 存储图片
			new Thread() {
				public void run() {
					// The decode and save run on a separate thread in parallel with the crop
					// screen starting, so the UI thread is not blocked by storeBitmap.
					Debug.begin(5);
					storeBitmap(data);
					Debug.end(5);
				};
			}.start();
			// finish follows startActivity, so the camera screen is not left on the back stack.
			LanveriaCamera.this.startActivity(intent);
			LanveriaCamera.this.finish();
		}
	};

	/**
	 * 关闭相机实例
	 */
	private void closeCamera() {
		// 防止未初始化完成就退出
		if (mCamera != null) {
			Debug.begin(100);
			// Set mCamera to null only after a release that succeeds, so later null checks in
			// takePic and surfaceChanged skip the dead camera.
			try {
				mCamera.stopPreview();
				mCamera.release();
				mCamera = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
			Debug.end(100);
			Log.i("Debug", "Camera Destoryed!");
		}
	}

	/**
	 * 退出相机页面
	 */
	private void exit() {
		// The surface callback is removed before the camera closes, so a later surfaceDestroyed or
		// surfaceChanged does not act on this activity again.
		if (surfaceView != null) {
			// 解除和surfaceView的回调，防止内存泄漏
			surfaceView.getHolder().removeCallback(this);
		}
		// 关闭相机
		closeCamera();

		// CameraSDK中置空单例
		CameraSDK.getInstance().clear();
		finish(); // 防止其他地方强制exit(),Activity未执行释放资源
	}

	/**
	 * 初始化摄像头
	 */
	private void init() {
		// 检查API,根据系统版本来处理摄像头问题
		if (PhoneInfo.getSdkVersion() >= Build.VERSION_CODES.GINGERBREAD_MR1) {
			// 查找摄像头
			mNumCamera = Camera.getNumberOfCameras();
			// One CameraInfo is reused for every index. When several cameras face the same way,
			// the highest index wins.
			Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
			// 摄像机计算
			for (int i = 0; i < mNumCamera; ++i) {
				Camera.getCameraInfo(i, cameraInfo);
				if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
					mFrontCameraId = i;
				} else if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
					mBackCameraId = i;
				}
			}
			// With no front and no back camera the screen exits. With exactly one of them, the
			// switch button is hidden, because onClick toggles between the two ids.
			if (mFrontCameraId == -1 && mBackCameraId == -1) {
				showToast("小地主温馨提示：您的设备还没有摄像头，无法使用此功能");
				exit();
				return;
			} else if (mFrontCameraId == -1 || mBackCameraId == -1) {
				// 存在其中一台摄像头，就隐藏切换按钮
				mSwitchCameraView.setVisibility(View.GONE);
			}
		} else {
			// Below API 10 the screen exits, although onCreate still goes on to register the
			// surface callback.
			showToast("抱歉，内置相机暂不支持2.3及以下版本Android系统");
			exit();
		}
	}

	/**
	 * 初始化相机相应属性
	 * 
	 * @param surfaceHolder
	 *            相机的surfaceHolder视图
	 */
	private void initCamera(SurfaceHolder surfaceHolder) {
		// Both the IOException from setPreviewDisplay and a RuntimeException from the camera calls
		// lead to a toast and exit.
		try {
			if (mCamera != null) {
				mCamera.setPreviewDisplay(surfaceHolder);
				mCamera.setErrorCallback(this); // 相机回调
				// 设置相机属性
				Debug.begin(2);
				mParameters = mCamera.getParameters();
				// 拍照显示方向
				if (CameraSDK.camera_degree != -1) {
					// A camera_degree of -1 means none was supplied, and then 0 is used.
					setDisplayOrientation(mCamera, CameraSDK.camera_degree); // 底层兼容处理
				} else {
					setDisplayOrientation(mCamera, 0); // 默认方向
				}
				// 预览/图片尺寸大小
				Camera.Size previewSize = mParameters.getPreviewSize();
				Camera.Size pictureSize = mParameters.getPictureSize();
				Log.d("Debug", "图片质量：" + mParameters.getJpegQuality());
				Log.d("Debug", "刚开始的Previewsize" + previewSize.width + ":" + previewSize.height);
				Log.d("Debug", "刚开始的pictureSize" + pictureSize.width + ":" + pictureSize.height);
				Debug.begin(3);
				// 预览与图片尺寸相同且均不超过800时沿用原尺寸
				if ((previewSize.height == pictureSize.height && previewSize.width == pictureSize.width && (pictureSize.height <= 800 && pictureSize.width <= 800))) { // 两则相等
					// Both branches write the sizes back into mParameters, which surfaceChanged
					// reuses. Here the heights are equal, so using the preview height for the
					// picture changes nothing: for example, 640x480 preview and picture stay
					// 640x480.
					mParameters.setPreviewSize(previewSize.width, previewSize.height);
					mParameters.setPictureSize(pictureSize.width, previewSize.height); // 此处高度取预览高度
				} else {
					// 预览高度超过1000时改用屏幕高度
					int picHeight = previewSize.height;
					// For example, a 1920x1080 preview exceeds 1000, so the target height becomes
					// the screen height from PhoneInfo.
					if (previewSize.height > 1000) {
						picHeight = PhoneInfo.getHeight();
					}
					// 获取跟PreviewSize最接近同比例的新尺寸
					Camera.Size newPreviewSize = Algorithm.getBestNearestSize(mParameters.getSupportedPreviewSizes(), picHeight, previewSize);
					Log.d("Debug", "新Previewsize" + newPreviewSize.width + ":" + newPreviewSize.height);
					// 通过预览尺寸跟图片尺寸筛选出分辨率接近预览等比例的图片尺寸
					Camera.Size newPictureSize = Algorithm.getBestPictureSize(mParameters.getSupportedPictureSizes(), newPreviewSize, pictureSize);
					// The sizes are applied only when Algorithm returns both. Otherwise the
					// camera's current sizes stay.
					if (newPreviewSize != null && newPictureSize != null) {
						mParameters.setPreviewSize(newPreviewSize.width, newPreviewSize.height);
						mParameters.setPictureSize(newPictureSize.width, newPictureSize.height);
					}
					Log.d("Debug", "newPictureSize" + newPictureSize.width + ":" + newPictureSize.height);
				}

				// This scale is screen height divided by final picture height. For example, a
				// screen height of 1080 and a picture height of 2160 give 0.5, which is passed to
				// the crop screen as scale.
				mScaleSize = (float) PhoneInfo.getHeight() / mParameters.getPictureSize().height; // 图片与屏幕的比例
				mCamera.setParameters(mParameters);
				Debug.end(3);
				Debug.end(2);
			}
		} catch (IOException e) {
			Log.e("Debug", "预览出错:" + e.getMessage());
			showToast("小地主温馨提示：相机异常，请重试！");
			exit(); // 退出界面
		} catch (RuntimeException exception) {
			// A RuntimeException here usually comes from getParameters or setParameters rejecting
			// the chosen sizes.
			Log.e("Debug", "预览出错:" + exception.getMessage());
			showToast("小地主温馨提示：相机异常，请重试！");
			exit();
		}

	}

	/**
	 * 初始化View
	 */
	private void initView() {
		// 得到操作区域布局
		mTakePhotosLayout = (RelativeLayout) findViewById(R.id.takephotos_area);
		// 首拍奖励提示界面
		mPrizeTipLayout = findViewById(R.id.first_takephoto_prize_layout);
		mTakePhotoView = (RotateView) findViewById(R.id.op_takephotos); // 点击操作拍照
		mSwitchCameraView = (RotateView) findViewById(R.id.op_switch_model); // 点击操作切换
		mCancelView = (RotateView) findViewById(R.id.op_cancel); // 点击取消
		mTipArraw = (RotateView) findViewById(R.id.first_takephoto_prize_arraw); // 首拍操作提示箭头view
		mPrizeTipText = (TextView) findViewById(R.id.prize_tip_text); // 提示步骤一文本
		// The award amount is wrapped in an orange font tag, and Html.fromHtml renders it inside
		// the formatted string resource.
		String tip = String.format(getString(R.string.lanveria_camera_prize_num), "<font color='#ffc600'>" + CameraSDK.firstAward + "金币</font>");
		mPrizeTipText.setText(Html.fromHtml(tip));

		// 提示文本动画设置
		mAnimationRight = AnimationUtils.loadAnimation(this, R.anim.rotate_text);
		mAnimationRight.setFillAfter(true);
		mPrizeTipText.setAnimation(mAnimationRight);
		// 首拍奖励是否可显示
		if (!CameraSDK.getInstance().isFirstTakePhoto) {
			mPrizeTipLayout.setVisibility(View.GONE);
		}
		// 实验测试，通过窄边/8设置
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mPrizeTipText.getLayoutParams();
		// For example, a narrow side of 1080 pixels gives a top margin of 135.
		layoutParams.topMargin = PhoneInfo.getNarrowSideSize() / 8;
		mPrizeTipText.setLayoutParams(layoutParams);

		mTakePhotoView.setOnClickListener(this);
		mSwitchCameraView.setOnClickListener(this);
		mCancelView.setOnClickListener(this);

		// 初始化旋转角度
		mTipArraw.setOrientation(90, false);
		mCancelView.setOrientation(90, false);
		mSwitchCameraView.setOrientation(90, false);
	}

	/**
	 * 获取相机实例
	 * 
	 * @param cameraId
	 * @return
	 */
	private Camera openCamera(int cameraId) {
		// It returns null when opening fails with no camera instance held, after exit has already
		// been called.
		Camera camera = null;
		try {
			if (mCamera != null) { // 先释放已打开的相机
				mCamera.setPreviewCallback(null);
				mCamera.stopPreview();
				mCamera.release();
				mCamera = null;
			}
			// API 9及以上才有多摄像头判断,获取相机实例
			if (PhoneInfo.getSdkVersion() >= Build.VERSION_CODES.GINGERBREAD && cameraId != -1) {
				// The id-based open is used only from API 9 and only when a real id is given.
				// Camera.open() without an id opens the first back-facing camera.
				camera = Camera.open(cameraId);
			} else {
				// 获取相机
				camera = Camera.open();
			}
		} catch (RuntimeException e) {
			// 释放其他占用
			if (camera != null) {
				camera.stopPreview();
				camera.release();
				if (PhoneInfo.getSdkVersion() >= Build.VERSION_CODES.GINGERBREAD && cameraId != -1) {
					camera = Camera.open(cameraId);
				} else {
					// 获取相机
					camera = Camera.open();
				}
			} else {
				// In this branch the activity is exiting and the method returns null, so callers
				// must check mCamera.
				Log.e("Camera", e.getLocalizedMessage());
				showToast("小地主温馨提示：相机被占用，请关闭其他相机后使用。");
				exit();
			}
		}
		return camera;
	}

	/**
	 * 存储图片
	 * 
	 * @param data
	 *            Jpeg格式数据
	 */
	private void storeBitmap(byte[] data) {

		// When storage is unavailable, nothing is decoded. Otherwise the JPEG is decoded and saved
		// to external or internal storage under the default name from Config.
		if (CameraSDK.STORAGE_MODEL == CameraSDK.STORAGE_UNAVAILABLE) {
			return; // 不保留图片
		}

		// 根据Jpeg数据得到Bitmap
		Bitmap bitmap = BitmapUtils.decodeData(data);
		if (bitmap != null) {
			if (CameraSDK.STORAGE_MODEL == CameraSDK.EXTERNAL_STORAGE_MODEL) {
				BitmapUtils.Bitmap2ExternalStorage(this, Config.IMAGE_PATH, Config.IMAGE_DEFAULT_NAME, bitmap);
				// 分开显示信息
				Log.d("Debug", "使用外部存储空间");
			} else if (CameraSDK.STORAGE_MODEL == CameraSDK.INTERNAL_STORAGE_MODEL) {
				BitmapUtils.bitmap2InternalStorage(LanveriaCamera.this, bitmap, Config.IMAGE_DEFAULT_NAME);
				Log.d("Debug", "使用内部存储空间");
			}
		}
	}

	/**
	 * 切换摄像头
	 */
	private void switchCamera(int cameraId) {

		// openCamera releases the current camera before opening the new one. The SurfaceView size
		// is not recomputed here, so mPreviewWidth and mPreviewHeight keep their surfaceCreated
		// values.
		mCamera = openCamera(cameraId);
		// Storing the id statically lets surfaceCreated reopen the same camera when the surface is
		// recreated, for example after the app returns from the background.
		Config.currentCameraId = cameraId;
		initCamera(surfaceHolder);
		try {
			mCamera.setPreviewDisplay(surfaceHolder);
			mCamera.startPreview();
			// A fresh preview re-enables the shutter for one more shot.
			isTakePhoto = false;
		} catch (Exception e) {
			e.printStackTrace();
			if (null != mCamera) {
				mCamera.release();
				mCamera = null;
			}
			showToast("小地主温馨提示：相机预览出错，请重试！");
			exit();
		}
	}

	/**
	 * 拍照
	 */
	private void takePic() {
		// The null check covers a camera that failed to open or was already released. Only the
		// JPEG callback is passed, with no shutter or raw callback.
		if (mCamera != null) {
			mCamera.takePicture(null, null, mPictureCallback);
		} else {
			Log.e("cm", "相机未准备就绪！");
		}
	}

	/**
	 * 监听返回键
	 */
	@Override
	public void onBackPressed() {
		// The cancel is reported to CameraSDK before exit releases the camera and super finishes
		// the activity.
		CameraSDK.getInstance().CancelCamera(); // 回调取消
		exit();
		// 一旦监听是调用父类的返回键监听，那么activity将会返回。
		super.onBackPressed();
	}

	/**
	 * 监听的点击事件
	 */
	@Override
	public void onClick(View v) {
		// The Caculator counter is bumped on every click that passes ClickLimit, even when
		// isTakePhoto blocks the shot.
		if (v == mTakePhotoView) {
			// 拍照时长限制为500ms,防止快速重复拍照
			if (!ClickLimit.mutipleClick(500)) {
				Caculator.getInstance().add_takephoto();
				if (!isTakePhoto) {
					isTakePhoto = true;
					takePic();// 拍照
				}
			}
			// 相机切换限制时长为2000ms
		} else if (v == mSwitchCameraView) {
			if (!ClickLimit.mutipleClick(2000)) {
				Caculator.getInstance().add_switchCamera();
				// For example, with front 1 and back 0, a current id of 1 switches to 0, and any
				// other value switches to 1.
				if (mFrontCameraId != -1) { // 存在前置摄像头
					mCurrentCameraId = mCurrentCameraId == mFrontCameraId ? mBackCameraId : mFrontCameraId;
					switchCamera(mCurrentCameraId);// 相机切换
				}
			}
		} else if (v == mCancelView) {
			// The cancel button reuses onBackPressed, so it takes the same path as the back key.
			if (!ClickLimit.mutipleClick(2000)) {
				Caculator.getInstance().add_Cancle();
				// 取消时
				// 主动判断取消拍照界面退出，onBackPressed里回调相机取消
				onBackPressed();
			}
		}
	}

	/**
	 * 界面生命周期：onCreate
	 * 
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.i("lifetime", "oncreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lanveria_iddz_camera_camera); // 载入布局
		// initView must run first, because init may hide mSwitchCameraView, which initView looks
		// up.
		initView(); // 初始化加载视图
		init(); // 初始化相机相关

		// 预览界面
		surfaceView = (SurfaceView) findViewById(R.id.camera_surfaceview);
		surfaceHolder = surfaceView.getHolder();// 获取SVController
		Caculator.getInstance().add_showCameraSurfaceView();
		// 注册回调
		surfaceHolder.addCallback(this);
		// 旧版本系统需要设置推送缓冲类型
		if (PhoneInfo.getSdkVersion() <= Build.VERSION_CODES.HONEYCOMB) {
			// Up to API 11 the holder is set to push buffers for the camera preview.
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}

	}

	/**
	 * 界面生命周期: onDestroy
	 */
	@Override
	protected void onDestroy() {
		Log.i("lifetime", "ondestroy");
		super.onDestroy();
		// 重置点击标志，允许再次开启相机
		CameraSDK.getInstance().isClicked = false;
	}

	/**
	 * 相机错误回调
	 */
	@Override
	public void onError(int error, Camera camera) {
		// Errors are only logged. The camera is not released or reopened here.
		Log.e("Camera", "" + error + "," + camera.toString());
	}

	/**
	 * 监听按键事件
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		switch (keyCode) {
		// Like the on-screen button, the isTakePhoto flag allows one picture per preview start.
		case KeyEvent.KEYCODE_CAMERA: // 硬件拍照键
			if (!isTakePhoto) {
				isTakePhoto = true;
				takePic();// 拍照
			}
			break;
		default:
			break;
		}
		// The key event is always passed to super, including after a capture.
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		Log.i("lifetime", "onpause");
		super.onPause();
	}

	@Override
	protected void onResume() {
		Log.i("lifetime", "onresume");
		super.onResume();
	}

	/**
	 * 设置显示方向，通过反射调用
	 * 
	 * @param camera
	 *            相机
	 * @param degree
	 *            旋转角度
	 */
	protected void setDisplayOrientation(Camera camera, int degree) {
		Method downPolymorphic;
		try {
			// The method is looked up and invoked by reflection. If the lookup or call throws, the
			// catch calls it directly.
			downPolymorphic = camera.getClass().getMethod("setDisplayOrientation", new Class[] { int.class });
			if (downPolymorphic != null) {
				downPolymorphic.invoke(camera, degree);
			}
		} catch (Exception e) {
			camera.setDisplayOrientation(degree);
		}
	}

	/**
	 * 预览更新回调
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

		// This relies on surfaceCreated having run initCamera, which sets mParameters. If either
		// it or the camera is missing, the screen exits.
		if (mCamera != null && mParameters != null) {

			Camera.Parameters parameters = mParameters;
			try {
				mCamera.setPreviewDisplay(holder);
				// JPEG format is set before the parameters are applied, because onPictureTaken
				// treats the data as JPEG.
				parameters.setPictureFormat(ImageFormat.JPEG);
				mCamera.setParameters(parameters);
				mCamera.startPreview();
				// The shutter is re-enabled only after startPreview succeeds.
				isTakePhoto = false;
			} catch (RuntimeException e) {
				e.printStackTrace();
				Log.e("Debug", "预览出错:" + e.getMessage());
				showToast("小地主温馨提示：相机异常，请重试！");
				exit(); // 退出界面
			} catch (Exception e) {
				e.printStackTrace();
				Log.e("Debug", "预览出错:" + e.getMessage());
				showToast("小地主温馨提示：相机异常，请重试！");
				exit(); // 退出界面
			}
		} else {
			showToast("小地主温馨提示：拍照失败，请重试！");
			exit(); // 退出界面
		}
	}

	/**
	 * 相机预览创建回调
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {

		try {
			// 监听创建
			Log.i("Debug", "Camera Created");

			Debug.begin(4); // OpenCamera时间计算
			// A camera chosen by an earlier switch takes priority, then the front camera, then the
			// default open with id -1.
			if (Config.currentCameraId != -1) {
				// 之前有操作切换了摄像头
				mCamera = openCamera(Config.currentCameraId);
				mCurrentCameraId = Config.currentCameraId;
			} else if (mFrontCameraId != -1) {
				// 默认首选前置摄像头
				mCamera = openCamera(mFrontCameraId);
				mCurrentCameraId = mFrontCameraId;
			} else { // --只有后置摄像头或无摄像头
				// Passing -1 makes openCamera call Camera.open() without an id. mCurrentCameraId
				// then records the back id, which may itself be -1.
				mCamera = openCamera(-1);
				mCurrentCameraId = mBackCameraId;
			}
			Debug.end(4);

			// 相机初始化相关参数准备
			initCamera(holder);

			if (surfaceView != null && mCamera != null) {
				// 设置预览视图显示大小
				FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) surfaceView.getLayoutParams();
				if (mCamera == null) {
					showToast("小地主温馨提示：相机被占用，请关闭其他相机后使用。");
					exit(); // 退出界面
				} else {
					Camera.Size size = mCamera.getParameters().getPreviewSize();
					if (layoutParams == null || size == null) {
						// 防止出现特殊异常，导致空指针异常崩溃
						showToast("小地主温馨提示：相机暂时无法使用，请稍后再试。");
						exit();
					} else {
						// The view height is the screen's narrow side, and its width keeps the
						// preview ratio. For example, a narrow side of 1080 and a 1280x720 preview
						// give 1920 by 1080.
						layoutParams.width = PhoneInfo.getNarrowSideSize() * size.width / size.height;
						layoutParams.height = PhoneInfo.getNarrowSideSize();
						// 将相机预览UI宽高保存以备裁切UI使用
						mPreviewWidth = layoutParams.width;
						mPreviewHeight = layoutParams.height;
						surfaceView.setLayoutParams(layoutParams);
					}
				}

			} else {
				showToast("小地主温馨提示：相机暂时无法使用，请稍后再试。");
				exit();
			}

		} catch (RuntimeException e) {
			showToast("小地主温馨提示：相机暂时无法使用，请稍后再试。");
			exit();
			e.printStackTrace();
		}
	}

	/**
	 * 预览destroy回调
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// The callback is removed only when finishing. When the activity is only going to the
		// background, it is kept, so surfaceCreated can reopen the camera on return.
		if (surfaceView != null && isFinishing()) {
			// 界面关闭时解除和surfaceView的回调，防止内存泄漏
			// 切到后台时保留回调，回到前台后surfaceCreated重新打开相机
			surfaceView.getHolder().removeCallback(this);
		}
		// 关闭相机
		if (mCamera != null) {
			// The camera is released on every surface loss, so another app can use it while this
			// screen is hidden.
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}

}
