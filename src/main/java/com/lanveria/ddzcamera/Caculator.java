/*
 * Process-wide counters of camera and crop screen events, held in one lazily created instance.
 * Each event method bumps one counter, clear resets them all, and toTreeMap exports the non-zero
 * ones under fixed string keys. CameraSDK.startCamera calls clear before launching the camera, so
 * a map taken later covers a single camera session.
 */
package com.lanveria.ddzcamera;

import java.util.TreeMap;

/**
 * 相机里按钮点击代码统计
 * */
public class Caculator {

	/**
	 * Counters start at zero and only grow until clear runs; in this class only toTreeMap reads
	 * them.
	 */
	private int show_camera_surfaceview_num; // 相机surfaceview显示得次数
	private int show_crop_image_view_num; // 裁剪页面显示得次数
	private int cancel_click_num; // 在拍摄页面取消点击的次数
	private int takephoto_click_num; // 拍摄照片点击得次数
	private int switch_camera_click_num; // 拍摄界面转换摄像头点击的次数
	private int retakephoto_click_num; // 裁剪页面重新拍照点击的次数
	private int usephoto_click_num; // 裁剪页面使用照片点击的次数
	private int rotate_left_click_num; // 裁剪页面左旋转点击的次数
	private int rotate_right_click_num; // 裁剪页面右旋转点击的次数
	private int select_beauty_click_num; // 选中美颜点击的次数
	private int cancel_beauty_click_num; // 取消美颜点击的次数

	private Caculator() {
		show_camera_surfaceview_num = 0; // 相机surfaceview显示得次数
		show_crop_image_view_num = 0; // 裁剪页面显示得次数
		cancel_click_num = 0; // 在拍摄页面取消点击的次数
		takephoto_click_num = 0; // 拍摄照片点击得次数
		switch_camera_click_num = 0; // 拍摄界面转换摄像头点击的次数

		retakephoto_click_num = 0; // 裁剪页面重新拍照点击的次数
		usephoto_click_num = 0; // 裁剪页面使用照片点击的次数
		rotate_left_click_num = 0; // 裁剪页面左旋转点击的次数
		rotate_right_click_num = 0; // 裁剪页面右旋转点击的次数
		select_beauty_click_num = 0; // 选中美颜点击的次数
		cancel_beauty_click_num = 0; // 取消美颜点击的次数
	}

	/**
	 * The instance is built when CaculatorHolder is first touched, which is the first getInstance
	 * call, and JVM class initialization makes that creation happen once.
	 */
	private static class CaculatorHolder {
		public static Caculator instance = new Caculator();
	}

	public static Caculator getInstance() {
		return CaculatorHolder.instance;
	}

	/**
	 * Cancel点击了，就说明用户已经放弃了头像的编辑
	 * */
	public void add_Cancle() {
		cancel_click_num++;
	}

	/**
	 * 用户取消美颜
	 * */
	public void add_cancelBeauty() {
		cancel_beauty_click_num++;
	}

	/**
	 * 左旋转一次
	 * */
	public void add_leftRotate() {
		rotate_left_click_num++;
	}

	/**
	 * 重拍一次
	 * */
	public void add_retakephoto() {
		retakephoto_click_num++;
	}

	/**
	 * 右旋转一次
	 * */
	public void add_rightRotate() {
		rotate_right_click_num++;
	}

	/**
	 * 添加美颜选择
	 * */
	public void add_selectBeauty() {
		select_beauty_click_num++;
	}

	/**
	 * 打开相机
	 * */
	public void add_showCameraSurfaceView() {
		show_camera_surfaceview_num++;
	}
	
	/**
	 * 打开裁剪页面
	 * */
	public void add_showCropImageView() {
		show_crop_image_view_num++;
	}

	/**
	 * 转换拍照模式
	 * */
	public void add_switchCamera() {
		switch_camera_click_num++;
	}

	/**
	 * 拍摄一张照片
	 * */
	public void add_takephoto() {
		takephoto_click_num++;
	}

	/**
	 * 使用当前照片上传服务器
	 * */
	public void add_usephoto() {
		usephoto_click_num++;
	}

	/**
	 * Must zero the same fields as the constructor, since the single instance is reused across
	 * sessions instead of being recreated.
	 */
	public void clear() {
		show_camera_surfaceview_num = 0; // 相机surfaceview显示得次数
		show_crop_image_view_num = 0; // 裁剪页面显示得次数
		cancel_click_num = 0; // 在拍摄页面取消点击的次数
		takephoto_click_num = 0; // 拍摄照片点击得次数
		switch_camera_click_num = 0; // 拍摄界面转换摄像头点击的次数

		retakephoto_click_num = 0; // 裁剪页面重新拍照点击的次数
		usephoto_click_num = 0; // 裁剪页面使用照片点击的次数
		rotate_left_click_num = 0; // 裁剪页面左旋转点击的次数
		rotate_right_click_num = 0; // 裁剪页面右旋转点击的次数
		select_beauty_click_num = 0; // 选中美颜点击的次数
		cancel_beauty_click_num = 0; // 取消美颜点击的次数
	}

	/**
	 * Zero counters are left out, so an untouched session yields an empty map. TreeMap keeps keys
	 * in alphabetical order, so two takephoto calls and one cancel give {PhotoClickBtnID=2,
	 * PhotoCloseBtnID=1}. The values are boxed Integers stored as Object.
	 */
	public TreeMap<String, Object> toTreeMap() {
		TreeMap<String, Object> treemap = new TreeMap<String, Object>();
		if (show_camera_surfaceview_num > 0) {
			treemap.put("ShowCameraSurfaceviewID", show_camera_surfaceview_num);
		}
		if (show_crop_image_view_num > 0) {
			treemap.put("ShowCropImageViewNum", show_crop_image_view_num);
		}
		if (cancel_click_num > 0) {
			treemap.put("PhotoCloseBtnID", cancel_click_num);
		}
		if (takephoto_click_num > 0) {
			treemap.put("PhotoClickBtnID", takephoto_click_num);
		}
		if (switch_camera_click_num > 0) {
			treemap.put("PhotoSwitchCameraBtnID", switch_camera_click_num);
		}
		if (retakephoto_click_num > 0) {
			treemap.put("PhotoReStartBtnID", retakephoto_click_num);
		}
		if (usephoto_click_num > 0) {
			treemap.put("PhotoConfirmBtnID", usephoto_click_num);
		}
		if (rotate_left_click_num > 0) {
			treemap.put("PhotoLeftRotateBtnID", rotate_left_click_num);
		}
		if (rotate_right_click_num > 0) {
			treemap.put("PhotoRightRotateBtnID", rotate_right_click_num);
		}
		if (select_beauty_click_num > 0) {
			treemap.put("PhotoSelectBeautyBtnID", select_beauty_click_num);
		}
		if (cancel_beauty_click_num > 0) {
			treemap.put("PhotoCancelBeautyBtnID", cancel_beauty_click_num);
		}
		return treemap;
	}
}
