/*
 * Shows a bitmap behind a fixed square crop frame, lets the user pan it with one finger and
 * pinch-zoom it with two, and cuts out the framed area as a bitmap. setDrawable must be called
 * first, because it supplies the bitmap, output size, minimum zoom and every overlay drawable. The
 * first onDraw then lays out all rects once through configureBounds and draws the image, the
 * shaded surround, the frame edges and the hat. Touch handling only moves or resizes mDrawableDst,
 * while mDrawableFloat stays put. getCropImage renders the current image, cuts out the frame and
 * scales the cut to the requested size.
 */
package com.lanveria.ddzcamera.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.lanveria.ddzcamera.R;
import com.lanveria.ddzcamera.utils.PhoneInfo;

public class CropImageView extends View {

	private Drawable mHatDrawable;
	protected Bitmap mBitmap;
	protected Drawable mDrawable;
	protected Context mContext;
	private Drawable mFrameDrawable1, mFrameDrawable2, mFrameDrawable3, mFrameDrawable4;
	private Drawable mFrameOutDrawable1, mFrameOutDrawable2, mFrameOutDrawable3, mFrameOutDrawable4;
	/**
	 * oldX/oldY hold the last single-pointer position, and the four oldx_/oldy_ values hold the
	 * last positions of pointers 0 and 1 for pinch deltas.
	 */
	private float oldX = 0, oldY = 0, oldx_0 = 0,oldy_0 = 0,oldx_1 = 0,oldy_1 = 0;
	private final int STATUS_Touch_SINGLE = 1;
	private final int STATUS_TOUCH_MULTI_START = 2;
	private final int STATUS_TOUCH_MULTI_TOUCHING = 3;
	/**
	 * A pinch needs two events in a row with two pointers before scaling starts: the first records
	 * the start positions and the second moves to TOUCHING.
	 */
	private int mStatus = STATUS_Touch_SINGLE;
	private final int defaultCropWidth = 300;
	private final int defaultCropHeight = 300;
	/**
	 * Output size of getCropImage; it is overwritten by setDrawable and is not the size of the
	 * on-screen frame.
	 */
	private int cropWidth = defaultCropWidth;
	private int cropHeight = defaultCropHeight;
	/**
	 * Width over height of the bitmap, set by configureBounds; pinch zoom derives every new height
	 * from it.
	 */
	protected float oriRationWH = 0;// 原始图片的长宽比
	protected final float maxZoomOut = 1.5f;// 最大放大倍数
	protected float minZoomIn = 0.333333f;// 最大縮小倍数

	protected Rect mDrawableSrc = new Rect();// 原始图
	protected Rect mDrawableDst = new Rect();// 目标图
	protected Rect mDrawableFloat = new Rect();// 裁剪区预览框
	protected Rect mDrawableHat = new Rect();// 帽子
	protected Rect mDrawableBg1 = new Rect();// 预览区外围、并添加阴影
	protected Rect mDrawableBg2 = new Rect();// 预览区外围、并添加阴影
	protected Rect mDrawableBg3 = new Rect();// 预览区外围、并添加阴影
	protected Rect mDrawableBg4 = new Rect();// 预览区外围、并添加阴影
	protected Rect mRtFrame1 = new Rect();// 边框 ,四条边
	protected Rect mRtFrame2 = new Rect();// 边框,四条边
	protected Rect mRtFrame3 = new Rect();// 边框,四条边
	protected Rect mRtFrame4 = new Rect();// 边框,四条边
	/**
	 * Thickness in pixels of each frame strip, drawn inside the frame's edges.
	 */
	protected int FRAMESTRENGTH = 10;// 边框宽度

	public CropImageView(Context context) {
		super(context);
		init(context);
	}

	public CropImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public CropImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	@SuppressLint("NewApi")
	private void init(Context c) {
		this.mContext = c;
		if (PhoneInfo.getSdkVersion() >= Build.VERSION_CODES.HONEYCOMB) {
			// Drawing goes through a software layer when the reported SDK level is Honeycomb or
			// later.
			this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
	}

	// 检查边界
	protected void checkBounds() {
		// Keeps at least the image's edge on screen: left is held between minus its width and the
		// view width, and top likewise. For example, a 720-wide image dragged to left -900 is put
		// back at -720.
		int left = mDrawableDst.left;
		int top = mDrawableDst.top;
		boolean isInvalidate = false;
		if (mDrawableDst.left < -mDrawableDst.width()) {
			left = -mDrawableDst.width();
			isInvalidate = true;
		}
		if (mDrawableDst.top < -mDrawableDst.height()) {
			top = -mDrawableDst.height();
			isInvalidate = true;
		}
		if (mDrawableDst.left > getWidth()) {
			left = getWidth();
			isInvalidate = true;
		}
		if (mDrawableDst.top > getHeight()) {
			top = getHeight();
			isInvalidate = true;
		}

		// offsetTo keeps the size, so only the position changes, and an unchanged rect is set to
		// its own corner.
		mDrawableDst.offsetTo(left, top);
		if (isInvalidate) {
			invalidate();
		}
	}

	/**
	 * Layout is computed only once, on the first draw or a getCropImage before it. Later draws
	 * reuse the rects even if the view size changes.
	 */
	protected boolean isFrist = true;

	// 根据图片的大小设置其显示区域
	protected void configureBounds() {
		// before the first draw, set the bounds for the drawables
		if (isFrist) {
			// The width is scaled from dp to pixels and capped at the view width, and the height
			// follows the aspect ratio. For example, 400x300 at density 2 gives 800, capped to 720
			// in a 720-wide view, so the height is 540.
			oriRationWH = (float) mDrawable.getIntrinsicWidth() / mDrawable.getIntrinsicHeight();
			float density = mContext.getResources().getDisplayMetrics().density;
			int drawableWidth = (int) (mDrawable.getIntrinsicWidth() * density + 0.5f);
			drawableWidth = Math.min(getWidth(), drawableWidth);
			int drawableHeight = (int) (drawableWidth / oriRationWH);

			// Centers the image; in a 720x1280 view the 720x540 image gets top (1280-540)/2 = 370.
			int src_left = (getWidth() - drawableWidth) / 2;
			int src_top = (getHeight() - drawableHeight) / 2;

			Log.i("CropImage", drawableWidth + "," + drawableHeight);
			// 原始图片
			mDrawableSrc.set(src_left, src_top, src_left + drawableWidth, src_top + drawableHeight);
			// 目标图片
			mDrawableDst.set(mDrawableSrc);
			
			// 裁剪预览的宽高
			int diameter = (int) (PhoneInfo.getNarrowSideSize()*0.9F);
			// These locals hide the cropWidth/cropHeight fields, so the frame is 90% of the narrow
			// screen side while the output size stays as given. A 720 narrow side gives 648, with
			// crop_left (720-648)/2 = 36.
			int cropWidth = diameter;
			int cropHeight = diameter;
			
			int crop_left = (getWidth() - cropWidth) / 2;
			int crop_top = (getHeight() - cropHeight) / 2;
			// 裁剪预览
			mDrawableFloat.set(crop_left, crop_top, crop_left + cropWidth, crop_top + cropHeight);
			// 裁剪框外围4边
			mDrawableBg1.set(0, 0, getWidth(), crop_top);// 上
			// The four surround rects tile the whole view outside the frame without overlap:
			// full-width strips above and below, and frame-height strips to its left and right.
			mDrawableBg2.set(0, crop_top, crop_left, crop_top + cropHeight);// 左边
			mDrawableBg3.set(crop_left + cropWidth, crop_top, getWidth(), crop_top
					+ cropHeight);// 右边
			mDrawableBg4.set(0, crop_top + cropHeight, getWidth(), getHeight());// 下边

			//裁剪框4条边
			mRtFrame1.set(crop_left, crop_top, crop_left + cropWidth, crop_top + FRAMESTRENGTH);// 上
			// Each frame strip lies inside the frame along one edge, so the strips overlap at the
			// corners.
			mRtFrame2.set(crop_left, crop_top, crop_left + FRAMESTRENGTH, crop_top + cropHeight);// 左边
			mRtFrame3.set(crop_left + cropWidth - FRAMESTRENGTH, crop_top, crop_left + cropWidth,
					crop_top + cropHeight);// 右边
			mRtFrame4.set(crop_left, crop_top + cropHeight - FRAMESTRENGTH, crop_left + cropWidth,
					crop_top + cropHeight);// 下边
			
			//帽子
			mDrawableHat.set(dipTopx(mContext,20) + crop_left,
					crop_top - (int) (cropWidth * 0.4f), crop_left
							+ cropWidth - dipTopx(mContext,20), dipTopx(mContext,40) + crop_top);
			
			// An image shorter than the frame takes the frame's top and bottom while keeping its
			// width; in the example, 540 < 648, so the image spans the frame's 648 rows.
			if(mDrawableDst.height()<mDrawableFloat.height()){
				mDrawableDst.top = mDrawableFloat.top;
				mDrawableDst.bottom = mDrawableFloat.bottom;
			}

			isFrist = false;
		}
		// Bounds are pushed to the drawables on every call, because touch handling only edits
		// mDrawableDst.
		mDrawable.setBounds(mDrawableDst);

		mFrameOutDrawable1.setBounds(mDrawableBg1);
		mFrameOutDrawable2.setBounds(mDrawableBg2);
		mFrameOutDrawable3.setBounds(mDrawableBg3);
		mFrameOutDrawable4.setBounds(mDrawableBg4);

		mFrameDrawable1.setBounds(mRtFrame1);
		mFrameDrawable2.setBounds(mRtFrame2);
		mFrameDrawable3.setBounds(mRtFrame3);
		mFrameDrawable4.setBounds(mRtFrame4);
		mHatDrawable.setBounds(mDrawableHat);
	}

	public int dipTopx(Context context, float dpValue)

	{

		// Rounds to the nearest pixel, so 20dp at density 2 gives 40.
		float scale = context.getResources().getDisplayMetrics().density;

		return (int) (dpValue * scale + 0.5f);

	}

	/**
	 * 获取裁剪区的bitmap
	 */
	public Bitmap getCropImage() {
		// Renders the image at its current on-screen place into a view-sized bitmap, so the
		// frame's view coordinates can index it directly.
		Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(bitmap);
		if (mDrawable != null) {
			if (isFrist)
				configureBounds();
			mDrawable.draw(canvas);
		}
		Matrix matrix = new Matrix();
		// The cut is scaled by source width over current width, which undoes the user's zoom. For
		// example, with 720 at layout and 1080 now, the scale is 0.667 and a 648 frame becomes 432
		// pixels before the final resize.
		float scale = (float) mDrawableSrc.width() / mDrawableDst.width();
		matrix.postScale(scale, scale);
		// Without a drawable configureBounds has not run and the frame is empty, so it is rebuilt
		// here with the same centered square.
		if(mDrawableFloat.width()<1||mDrawableFloat.height()<1){
			int diameter = (int) (PhoneInfo.getNarrowSideSize()*0.9F);
			int cropWidth = diameter;
			int cropHeight = diameter;
			
			int crop_left = (getWidth() - cropWidth) / 2;
			int crop_top = (getHeight() - cropHeight) / 2;
			mDrawableFloat.set(crop_left, crop_top, crop_left + cropWidth, crop_top + cropHeight);
		}
		// Bitmap.createBitmap needs the frame to lie inside the view-sized bitmap.
		Bitmap cropped = Bitmap.createBitmap(bitmap, mDrawableFloat.left, mDrawableFloat.top,
				mDrawableFloat.width(), mDrawableFloat.height(), matrix, true);
		bitmap.recycle();
		// The output size comes from setDrawable. Both intermediate bitmaps are recycled, unless
		// the cut already has that size and is itself the result; the caller owns the result.
		Bitmap scaled = Bitmap.createScaledBitmap(cropped, cropWidth, cropHeight, false);
		if (scaled != cropped)
			cropped.recycle();
		return scaled;
	}

	/**
	 * Returns the live frame rect, so any change the caller makes to it moves the frame used for
	 * drawing and cropping.
	 */
	public Rect getFrameRect() {
		return mDrawableFloat;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// configureBounds divides by the intrinsic height, so empty drawables are not laid out.
		if (mDrawable == null || mDrawable.getIntrinsicWidth() == 0
				|| mDrawable.getIntrinsicHeight() == 0) {
			return; // nothing to draw (empty bounds)
		}

		// 必须先设置好bound
		configureBounds();

		mDrawable.draw(canvas);

		canvas.save();
		canvas.clipRect(mDrawableFloat, Region.Op.DIFFERENCE);
		canvas.restore();
		
		// 绘制预览区周边边框和调整框
		mFrameOutDrawable1.draw(canvas);
		// Drawn after the image, so the tiled surround shades everything outside the frame.
		mFrameOutDrawable2.draw(canvas);
		mFrameOutDrawable3.draw(canvas);
		mFrameOutDrawable4.draw(canvas);

		mFrameDrawable1.draw(canvas);
		mFrameDrawable2.draw(canvas);
		mFrameDrawable3.draw(canvas);
		mFrameDrawable4.draw(canvas);
		// The hat is drawn last, over the top frame edge; its rect runs from 0.4 times the frame
		// width above the frame top to 40dp below it, inset 20dp on each side.
		mHatDrawable.draw(canvas);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		if (event.getPointerCount() > 1) {
			if (mStatus == STATUS_Touch_SINGLE) {
				mStatus = STATUS_TOUCH_MULTI_START;
				oldx_0 = event.getX(0);
				oldy_0 = event.getY(0);
				oldx_1 = event.getX(1);
				oldy_1 = event.getY(1);
			} else if (mStatus == STATUS_TOUCH_MULTI_START) {
				mStatus = STATUS_TOUCH_MULTI_TOUCHING;
			}
		} else{
			
			// On returning to one pointer, the single-touch origin is set to the current position,
			// so the next move does not jump by the distance travelled during the pinch.
			if(mStatus == STATUS_TOUCH_MULTI_START||mStatus == STATUS_TOUCH_MULTI_TOUCHING){
				oldx_0=0;
				oldy_0=0;
				oldx_1=0;
				oldy_1=0;
				oldX=event.getX();
				oldY=event.getY();
			}
			mStatus = STATUS_Touch_SINGLE;
		}

		// getAction also carries a pointer index for secondary pointer events, and these fall to
		// default.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			oldX = event.getX();
			oldY = event.getY();
			break;
		case MotionEvent.ACTION_MOVE:

			if (mStatus == STATUS_TOUCH_MULTI_TOUCHING) {
				float x_0 = event.getX(0);
				float y_0 = event.getY(0);
				float x_1 = event.getX(1);
				float y_1 = event.getY(1);

				float oldWidth = Math.abs(oldx_1 - oldx_0);
				float oldHeight = Math.abs(oldy_1 - oldy_0);

				float newWidth = Math.abs(x_1 - x_0);
				float newHeight = Math.abs(y_1 - y_0);

				// 取变化较大的一边的缩放比例
				boolean isHeight = Math.abs(newHeight - oldHeight) > Math.abs(newWidth - oldWidth);

				// Uses the axis whose finger distance changed more; for example, fingers moving
				// from 200 to 300 apart horizontally give a factor of 1.5.
				float scaleNum = isHeight ? newHeight / oldHeight : newWidth / oldWidth;

				// 一张图的缩放分为 水平、垂直以及 水平+垂直同时缩放，这里目前只是考虑水平+垂直时的缩放，
				// 线性缩放，宽高等比。
				int centerX = mDrawableDst.centerX();
				int centerY = mDrawableDst.centerY();

				int new_width = (int) (mDrawableDst.width() * scaleNum);
				int new_height = (int) (new_width / oriRationWH);

				// The zoom is measured against the layout-time width and limited to [minZoomIn,
				// maxZoomOut]. With a 720 source width the width stays within 239 to 1080.
				float zoom = (float) new_width / mDrawableSrc.width();
				if (zoom >= maxZoomOut) {
					new_width = (int) (maxZoomOut * mDrawableSrc.width());
					new_height = (int) (new_width / oriRationWH);
				} else if (zoom <= minZoomIn) {
					new_width = (int) (minZoomIn * mDrawableSrc.width());
					new_height = (int) (new_width / oriRationWH);
				}

				int l1 = centerX - new_width / 2;
				int t1 = centerY - new_height / 2;
				int r1 = centerX + new_width / 2;
				int b1 = centerY + new_height / 2;

				// If the zoomed image no longer reaches past the frame on its narrower axis, it is
				// snapped so that axis exactly fills the frame from its top-left, with the other
				// side following the current aspect ratio.
				if(mDrawableDst.width()<=mDrawableDst.height()){
					if (l1 >= mDrawableFloat.left) {
						l1 = mDrawableFloat.left;
						r1 = mDrawableFloat.right;
						t1 = mDrawableFloat.top;
						b1 = t1+mDrawableFloat.width()*mDrawableDst.height()/mDrawableDst.width();
					}
				}else{
					if (t1 >= mDrawableFloat.top) {
						t1 = mDrawableFloat.top;
						b1 = mDrawableFloat.bottom;
						int fitWidth = mDrawableFloat.height()*mDrawableDst.width()/mDrawableDst.height();
						l1 = mDrawableFloat.left;
						r1 = l1+fitWidth;
					}
				}
				

				// Each edge is finally pushed out to at least the frame's edge, so the image never
				// leaves part of the frame uncovered.
				l1 = l1 > mDrawableFloat.left ? mDrawableFloat.left : l1;
				t1 = t1 > mDrawableFloat.top ? mDrawableFloat.top : t1;
				r1 = r1 < mDrawableFloat.right ? mDrawableFloat.right : r1;
				b1 = b1 < mDrawableFloat.bottom ? mDrawableFloat.bottom : b1;

				mDrawableDst.set(l1, t1, r1, b1);

				invalidate();

				Log.v(
						"width():" + mDrawableSrc.width() + "height():" + mDrawableSrc.height(),
						"new width():" + mDrawableDst.width() + "new height():"
								+ mDrawableDst.height());
				Log.v(
						"" + (float) mDrawableSrc.height() / mDrawableSrc.width(),
						"mDrawableDst:" + (float) mDrawableDst.height() / mDrawableDst.width());

				// Pinch deltas are incremental: each move compares against the previous move, not
				// the pinch start.
				oldx_0 = x_0;
				oldy_0 = y_0;
				oldx_1 = x_1;
				oldy_1 = y_1;

			} else if (mStatus == STATUS_Touch_SINGLE) {

				float x = event.getX();
				float y = event.getY();

				int dx = (int) (x - oldX);
				int dy = (int) (y - oldY);
				oldX = x;
				oldY = y;
				// A sub-pixel move truncates to zero and is consumed without redrawing; oldX/oldY
				// have already advanced.
				if (dx == 0&&dy == 0) {
					return true;
				}

				// dx is limited so the image's left edge cannot move right of the frame's left
				// edge. With the frame at 36 and the image at 0, a drag of 50 becomes 36; with
				// both at 36, any rightward drag becomes 0.
				if ((mDrawableFloat.left - mDrawableDst.left <= 0 && dx >= 0)
						|| dx > (mDrawableFloat.left - mDrawableDst.left)) {// 防止一次滑动过大引起的裁剪区域边界检测不准
					dx = mDrawableFloat.left - mDrawableDst.left;
				}
				// The right edge gets the mirror rule: a leftward drag may not pull the image's
				// right edge inside the frame.
				if (dx < (mDrawableFloat.right - mDrawableDst.right)
						|| ((mDrawableFloat.right - mDrawableDst.right) >= 0 && dx < 0)) {
					dx = mDrawableFloat.right - mDrawableDst.right;
				}
				
				// The same two limits are applied vertically against the frame's top and bottom.
				if ((mDrawableFloat.top - mDrawableDst.top <= 0 && dy >= 0)
						|| dy > (mDrawableFloat.top - mDrawableDst.top)) {
					dy = mDrawableFloat.top - mDrawableDst.top;
				}
				if (dy < (mDrawableFloat.bottom - mDrawableDst.bottom)
						|| ((mDrawableFloat.bottom - mDrawableDst.bottom) >= 0 && dy < 0)) {
					dy = mDrawableFloat.bottom - mDrawableDst.bottom;
				}
				
				mDrawableDst.offset(dx, dy);
				invalidate();
			}

			break;
		case MotionEvent.ACTION_UP:
			// Only the lift of the last finger runs the off-screen check; moves are limited by the
			// frame instead.
			checkBounds();
			break;
		default:
			break;
		}

		return true;

	}

	public void setDrawable(Bitmap bitmap, int width, int height,int ratio,float minZoomIn) {
		this.mBitmap = bitmap;
		// Every overlay drawable is created here, and configureBounds and onDraw use them without
		// a null check, so this call has to come before the view draws with a bitmap.
		mDrawable = new BitmapDrawable(bitmap);
		// Sets the final output size of getCropImage, independent of the frame size on screen.
		this.cropWidth = width;
		this.cropHeight = height;

		mHatDrawable = mContext.getResources().getDrawable(R.drawable.lanveria_iddz_camera_camera_hat);

		// Four separate instances are loaded, one for each surround rect; each is tiled in both
		// directions so the texture repeats rather than stretches.
		mFrameOutDrawable1 = mContext.getResources().getDrawable(R.drawable.lanveria_iddz_camera_frameoutbg);
		mFrameOutDrawable2 = mContext.getResources().getDrawable(R.drawable.lanveria_iddz_camera_frameoutbg);
		mFrameOutDrawable3 = mContext.getResources().getDrawable(R.drawable.lanveria_iddz_camera_frameoutbg);
		mFrameOutDrawable4 = mContext.getResources().getDrawable(R.drawable.lanveria_iddz_camera_frameoutbg);
		((BitmapDrawable) mFrameOutDrawable1).setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		mFrameOutDrawable1.setDither(true);
		((BitmapDrawable) mFrameOutDrawable2).setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		mFrameOutDrawable2.setDither(true);
		((BitmapDrawable) mFrameOutDrawable3).setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		mFrameOutDrawable3.setDither(true);
		((BitmapDrawable) mFrameOutDrawable4).setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		mFrameOutDrawable4.setDither(true);

		mFrameDrawable1 = mContext.getResources().getDrawable(R.drawable.lanveria_iddz_camera_frame_point);
		mFrameDrawable2 = mContext.getResources().getDrawable(R.drawable.lanveria_iddz_camera_frame_point);
		mFrameDrawable3 = mContext.getResources().getDrawable(R.drawable.lanveria_iddz_camera_frame_point);
		mFrameDrawable4 = mContext.getResources().getDrawable(R.drawable.lanveria_iddz_camera_frame_point);
		
		// This becomes the lower zoom limit as a fraction of the layout-time width. Because
		// isFrist is not reset, a later call keeps the earlier layout rects.
		this.minZoomIn = minZoomIn;
		invalidate();
	}
}
