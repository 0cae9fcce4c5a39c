/*
 * Chooses camera sizes from a supported list: getBestPictureSize returns the expected picture size
 * when the list has it, otherwise keeps sizes with the preview's aspect ratio and passes them to
 * getBestNearestSize, which picks the height nearest the target and breaks ties using the default
 * size.
 */
package com.lanveria.ddzcamera.core;

import android.hardware.Camera;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 一些算法
 *
 */
public class Algorithm {
	/**
	 * 最大限度采用最接近目标值的大小
	 * @param list
	 * @param target
	 * @param defaultValue 默认值，若没有找到设置默认值
	 * @return
	 */
	public static Camera.Size getBestNearestSize(List<Camera.Size> list, int target, Camera.Size defaultValue) {
		// Stores height minus target for each index; only the absolute value is compared, so
		// heights 40 above and 40 below the target tie.
		Map<Integer, Integer> sizes = new HashMap<>();
		for (int i = 0; i < list.size(); i++) {
			Camera.Size s = list.get(i);
			int temp = s.height - target;
			sizes.put(i, temp);
		}
		int index = 0;
		// Index 0 seeds the minimum, so the list must not be empty. A target of 720 with heights
		// 480, 720, 1080 gives 240, 0, 360 and selects index 1.
		int min = Math.abs(sizes.get(0));
		//避免有多个值相同 将符合条件的全部写到list中
		List<Integer> resultList = new ArrayList<Integer>();
		resultList.add(0);

		for (int i = 1; i < sizes.size(); i++) {
			int temp = Math.abs(sizes.get(i));
			if (min > temp) {
				min = temp;
				index = i;
				resultList.clear();
				resultList.add(i);
			}else if(min == temp)
				resultList.add(i);
		}
		if (resultList.size() == 1) {
			return list.get(index);
		} else {
			// Among ties, the first one from the second onward that equals the default's size or
			// ratio wins; otherwise the first tie is returned.
			float f = (float)defaultValue.width/defaultValue.height;
			Camera.Size size = list.get(resultList.get(0));
			for(int i = 1;i<resultList.size();i++) {
				Camera.Size tempSize = list.get(resultList.get(i));
				if(tempSize.width == defaultValue.width && tempSize.height == defaultValue.height) {
					return tempSize;
				} else {
					if(f == (float)tempSize.width/tempSize.height) {
						return tempSize;
					}
				}
			}
			return size;
		}
	}

	/**
	 * 寻找合理的图片尺寸
	 * @param sizes
	 * @param expectPicture
	 * @param currentPreview
	 * @return
	 */
	public static Camera.Size getBestPictureSize(final List<Camera.Size> sizes, final Camera.Size expectPicture, final Camera.Size currentPreview) {
		// An expected size equal to the preview is returned only when the camera supports it.
		if(currentPreview.width == expectPicture.width && currentPreview.height == expectPicture.height && sizes.contains(expectPicture)) {
			return expectPicture;
		} else {
			for(Camera.Size size : sizes)
				if(size.width == expectPicture.width && size.height == expectPicture.height)
					return expectPicture;
			//取与预览框大小同一比率的尺寸
			List<Camera.Size> sizeList = new ArrayList<Camera.Size>();
			// Ratios are compared as exact floats, so 1280x720 and 1920x1080 match.
			float f1 = (float)currentPreview.width/currentPreview.height;
			for(Camera.Size size : sizes)
				if(f1 == (float)size.width/size.height)
					sizeList.add(size);
			if(sizeList.size() > 0) {
				return getBestNearestSize(sizeList,expectPicture.height,expectPicture);
			} else {
				return getBestNearestSize(sizes, expectPicture.height,expectPicture);}
		}
	}
}
