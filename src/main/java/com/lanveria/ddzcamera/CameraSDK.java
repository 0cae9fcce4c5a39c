/*
 * Entry point that launches the camera screen and relays its crop result to host-supplied
 * callbacks. startCamera checks storage, stores the three listeners and the bundle in static
 * fields through init, and starts LanveriaCamera. The crop screen then calls completeListener,
 * which shows a progress dialog and hands the bitmap to the upload listener. The host reports back
 * through uploadResult, which closes the crop screen on success, and closeCamera resets the shared
 * state. isClicked blocks a second launch until that reset.
 */
package com.lanveria.ddzcamera;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.Toast;

import com.lanveria.ddzcamera.ui.BitmapBytes;
import com.lanveria.ddzcamera.ui.LanveriaCamera;
import com.lanveria.ddzcamera.ui.CropImageActivity;
import com.lanveria.ddzcamera.utils.PhoneInfo;
import com.lanveria.ddzcamera.utils.StorageUtils;
import com.lanveria.ddzcamera.widget.CameraProgressDialog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 集成SDK开启相机入口是startCamera
 * 用户可以先调用startCamera方法打开拍照界面，
 * 然后截图结束后执行IUploadBitmap里的uploadBitmap方法来上传头像
 * */

public class CameraSDK {

	public static final int INTERNAL_STORAGE_MODEL = 0;
	public static final int EXTERNAL_STORAGE_MODEL = 1;
	public static final int STORAGE_UNAVAILABLE = -1;

	private static IUploadBitmap mResultListener;
	private static ICancelUpload mICancelUpload;
	private static ICloseCameraListener mICloseCamera;
	private CropImageActivity mCropImageActivity; // 裁剪
	private CameraProgressDialog mLanveriaProgressDialog;
	private static Bundle mBundle;
	private static CameraSDK sdk = null;
	private CameraSDK() {
	}
	
	// 检测存储管理，如果外部存储未安装或可用存储小于2M，并且机身可用存储小于2M，返回错误码-1
	private int checkStorage() {
		// 如果外部存储可用
		int result = STORAGE_UNAVAILABLE;
		// The threshold is 2 MiB (2,097,152 bytes), and external storage wins when it is mounted
		// with at least that much free. For example, external with 1 MiB free and internal with 3
		// MiB free gives INTERNAL_STORAGE_MODEL; both below the threshold gives
		// STORAGE_UNAVAILABLE.
		if (StorageUtils.externalMemoryAvailable()) {
			// 如果外部可用的存储小于2M
			if (StorageUtils.getAvailableExternalMemorySize() < 1024 * 1024 * 2) {
				// 如果内部可用的存储大于2M
				if (StorageUtils.getAvailableInternalMemorySize() >= 1024 * 1024 * 2)
					result = INTERNAL_STORAGE_MODEL;
			} else {
				result = EXTERNAL_STORAGE_MODEL;
			}
		} else {
			// 如果内部可用的存储大于2M
			if (StorageUtils.getAvailableInternalMemorySize() >= 1024 * 1024 * 2)
				result = INTERNAL_STORAGE_MODEL;
		}
		return result;
	}

	/**
	 * 获取单例
	 */
	public static CameraSDK getInstance() {
		// Created on the first call, and every caller shares this one object, so fields such as
		// isClicked act as global state.
		if (sdk == null) {
			sdk = new CameraSDK();
		}
		return sdk;
	}

	private static void init(IUploadBitmap mIResultListener,
			ICancelUpload mCancelListener, ICloseCameraListener mCloseListener,
			Bundle bundle) {
		mResultListener = mIResultListener;
		mICancelUpload = mCancelListener;
		mICloseCamera = mCloseListener;
		mBundle = bundle;
		// The bundle's "data" JSON is read only in library mode. Fields are assigned in order, so
		// if a later key is missing, the earlier ones keep their new values and isFirstTakePhoto
		// is forced to false.
		if (Config.isLib) {
			try {
				JSONObject object = new JSONObject((String) bundle.get("data"));
				Config.IMAGE_PATH = object.getString("imagePath");
				isFirstTakePhoto = object.getBoolean("isFirst");
				firstAward = object.getInt("firstAward");
				isConfirm = object.getBoolean("isConfirm");
				renzhengAward = object.getInt("confirmAward");
				camera_degree = object.getInt("camera_degree");
				crop_degree = object.getInt("crop_degree");
			} catch (JSONException e) {
				e.printStackTrace();
				isFirstTakePhoto = false;
			}
		}
	}

	// 取消上传
	private static volatile boolean isCancelUpload = false;

	/**
	 * 判断是否正在上传图片
	 * */
	public boolean isuploading() {
		return isUploading;
	}

	// 取消
	public void cancelUpload() {
		// Set before the dialog is dismissed and the host listener is told; the dialog's own
		// cancel callback also routes here.
		isCancelUpload = true;
		if (mLanveriaProgressDialog != null) {
			mLanveriaProgressDialog.dismiss();
			mLanveriaProgressDialog = null;
		}
		mICancelUpload.cancelUpload();
	}

	private static volatile boolean isUploading = false;

	/**
	 * 完成裁剪操作后就会上传图片
	 * 
	 * @param activity
	 * @param bmp
	 *            ：裁剪的图片
	 */
	public void completeListener(CropImageActivity activity, Bitmap bmp) {
		mCropImageActivity = activity;
		mLanveriaProgressDialog = CameraProgressDialog.show(mCropImageActivity,
				"上传图片");
		mLanveriaProgressDialog
				.setOnCancelListener(new CameraProgressDialog.onCancelListener() {
					@Override
					public void onCancel() {
						cancelUpload();
					}
				});
		// Marked before the host callback runs, so isuploading reports true until uploadResult or
		// closeCamera clears it.
		isUploading = true;
		mResultListener.uploadBitmap(bmp, mBundle);
	}

	/**
	 * 上传结果
	 * 
	 * @param res
	 *            上传结果
	 * */
	public void uploadResult(boolean res) {
		CameraProgressDialog.dismiss(mLanveriaProgressDialog);
		isUploading = false;
		if (res) {
			if (mCropImageActivity.isFinishing() == false) {
				mCropImageActivity.enableClick(false);
				mCropImageActivity.showToast("上传头像成功！");
				// The half-second pause runs on the calling thread so that the toast is seen. The
				// finally block posts the finish even if the sleep is interrupted, so closeCamera
				// then runs on the UI thread after the crop screen is finished.
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				} finally {
					mCropImageActivity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							mCropImageActivity.finish();
							mCropImageActivity.enableClick(true);
							closeCamera();
						}

					});
				}
			}
		} else {
			// On failure the crop screen stays open so the user can retry, and only a toast is
			// shown.
			if (null != mCropImageActivity
					&& mCropImageActivity.isFinishing() == false) {
				mCropImageActivity.showToast("网络不给力，上传不成功，请重试");

			}
		}
	}

	/**
	 * 清除缓存的图片数据
	 * */
	public void clear() {
		BitmapBytes.clearData();
	}

	/**
	 * 关闭相机释放资源
	 * */
	public void closeCamera() {
		if (mLanveriaProgressDialog != null) {
			mLanveriaProgressDialog.dismiss();
			mLanveriaProgressDialog = null;
		}
		isUploading = false;
		clear();
		// Re-enables startCamera; without this reset, every later startCamera call would be
		// skipped by the isClicked guard.
		getInstance().isClicked = false;
	}

	/**
	 * 退出相机，关闭相机界面
	 * */
	public void CancelCamera() {
		// Delegates to the host's close listener stored by init, so startCamera must have run
		// first.
		mICloseCamera.closeCamera();
	}

	public static boolean isFirstTakePhoto = true;// 是否第一次拍照，得奖金
	public static boolean isConfirm = false; // 用户是否已经认证
	public static int firstAward = 5000; // 第一次拍照奖励
	public static int renzhengAward = 15000; // 实名认证送的奖励
	public static int camera_degree = -1; // 拍摄角度
	public static int crop_degree = -1; // 裁剪角度

	public boolean isClicked = false;

	/**
	 * 打开相机
	 * 
	 * @param activity
	 *            ：相机所在activity上下文
	 * @param mIResultListener
	 *            ：用户编辑完成头像后上传时的回调接口
	 * @param mCancelListener
	 *            ：取消上传接口
	 * @param mCloseListener
	 *            ：退出相机回调
	 * @param bundle
	 *            ：首次拍照标记，首次拍照赠送奖金，传入参数为“data”，是一段json字符串，例如：
	 *            {"imagePath":"/sdcard/mopiphoto.JPG"
	 *            ,"isFirst":true,"firstAward":5000
	 *            ,"isConfirm":true,"confirmAward":15000}
	 *            ：imagePath, 图片保存路经;
	 *            isFirst,是否第一次拍照，如果第一次拍照赠送奖金，true，false则不赠送;firstAward,奖金赠送数量;
	 *            isConfirm,是否实名认证，如果未实名认证，则会提示user实名认证后赠送的奖金，true，则能领取奖金；false，则提示领取奖金;confirmAward,实名认证奖金
	 * */
	public void startCamera(Activity activity,
			IUploadBitmap mIResultListener, ICancelUpload mCancelListener,
			ICloseCameraListener mCloseListener, Bundle bundle) {
		if (isClicked == false) {
			isClicked = true;
			// Outside library mode the storage check result is overridden, so the camera always
			// launches there.
			STORAGE_MODEL = checkStorage();
			if (Config.isLib == false) { // 如果不是集成SDK，就只有外部存储卡
				STORAGE_MODEL = EXTERNAL_STORAGE_MODEL;
			}
			if (STORAGE_MODEL == EXTERNAL_STORAGE_MODEL) {
				PhoneInfo.init(activity);
				init(mIResultListener, mCancelListener, mCloseListener, bundle);
				// Counters are cleared on each launch so that the statistics map covers only this
				// session.
				Caculator.getInstance().clear();
				Intent intent = new Intent();
				intent.setClass(activity, LanveriaCamera.class);
				activity.startActivity(intent);
			} else {
				Toast.makeText(activity, "无SD卡或SD卡存储空间不够，无法使用此功能！",
						Toast.LENGTH_LONG).show();
				// Reset here because no camera screen opened, so nothing else would clear the
				// guard.
				isClicked = false;
			}
		}

	}

	/**
	 * Holds the last checkStorage result, or EXTERNAL_STORAGE_MODEL outside library mode, and is
	 * updated on each accepted startCamera call.
	 */
	public static int STORAGE_MODEL = STORAGE_UNAVAILABLE;
	
}
