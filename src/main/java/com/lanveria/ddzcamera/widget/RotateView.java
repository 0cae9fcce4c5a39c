/*
 * An ImageView that draws its drawable rotated about the centre of the padded area, turning toward
 * a requested angle at a fixed angular speed, and crossfades between successive thumbnails.
 * setOrientation stores the target angle, start time, direction and end time. onDraw then works
 * out the current angle from the elapsed time and calls invalidate until the end time passes.
 * setBitmap scales each incoming bitmap to the layout size minus padding, and either shows it
 * directly or fades to it from the previous one. setEnabled dims the view when disabled, unless
 * enableFilter turned that off.
 */
package com.lanveria.ddzcamera.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.lanveria.ddzcamera.utils.PhoneInfo;

public class RotateView extends ImageView implements Rotatable {
	private static final String TAG = "RotateImageView";

	/**
	 * Degrees the drawn angle moves per second of animation; onDraw and setOrientation both divide
	 * by 1000 to work in milliseconds.
	 */
	private static final int ANIMATION_SPEED = 270; // 270 degrees per second.
	/**
	 * Angle actually drawn right now; onDraw moves it toward mTargetDegree while an animation
	 * runs.
	 */
	private int mCurrentDegree = 0;
	private int mStartDegree = 0;
	private int mTargetDegree = 0;
	/**
	 * True when the animation moves toward larger angles; setOrientation picks the shorter way
	 * round.
	 */
	private boolean mClockwise = false;
	private boolean mEnableAnimation = true;
	private long mAnimationStartTime = 0;
	private long mAnimationEndTime = 0;

	/**
	 * Alpha set by setEnabled(false) while mFilterEnabled is true.
	 */
	private final float DISABLED_ALPHA = 0.40f;
	private boolean mFilterEnabled = true;

	public void enableFilter(boolean enabled) {
		mFilterEnabled = enabled;
	}

	public RotateView(Context context) {
		super(context);
	}

	public RotateView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Returns the requested angle, which can differ from the one being drawn while an animation is
	 * still running.
	 */
	protected int getDegree() {
		return mTargetDegree;
	}

	private Bitmap mThumb;
	private Drawable[] mThumbs;
	private TransitionDrawable mThumbTransition;

	@Override
	protected void onDraw(Canvas canvas) {
		Drawable drawable = getDrawable();
		if (drawable == null) {
			Log.e(TAG, "drawable == null, return");
			return;
		}

		Rect bounds = drawable.getBounds();
		int w = bounds.right - bounds.left;
		int h = bounds.bottom - bounds.top;

		if (w == 0 || h == 0) {
			Log.e(TAG, "w == 0 || h == 0, return");
			return; // nothing to draw
		}

		if (mCurrentDegree != mTargetDegree) {
			long time = AnimationUtils.currentAnimationTimeMillis();
			if (time < mAnimationEndTime) {
				int deltaTime = (int) (time - mAnimationStartTime);
				// Angle from elapsed time, multiplied before the integer division. For example,
				// starting at 0 and turning clockwise, 200 ms gives 0 + 200*270/1000 = 54.
				// Counter-clockwise from 10 gives 10 - 54 = -44, which the next line wraps to 316.
				int degree = mStartDegree
						+ (mClockwise ? deltaTime : -deltaTime)
						* ANIMATION_SPEED / 1000;
				degree = degree >= 0 ? degree % 360 : degree % 360 + 360;
				mCurrentDegree = degree;
				// Asks for another frame; without it the rotation would freeze at this angle until
				// something else redraws the view.
				invalidate();
			} else {
				// Once the end time has passed, the angle snaps to the target, so a late frame
				// never overshoots.
				mCurrentDegree = mTargetDegree;
			}
		}

		int pl = getPaddingLeft();
		int pr = getPaddingRight();
		int pt = getPaddingTop();
		int pb = getPaddingBottom();

		int widthSpec = getWidth() - pl - pr;
		int heightSpec = getHeight() - pt - pb;

		int saveCount = canvas.save();
		ScaleType scaleType = getScaleType();

		// Only shrinks a drawable that is larger than the padded area, keeping its aspect ratio; a
		// smaller drawable is drawn at its own size.
		if (scaleType == ScaleType.FIT_CENTER) {
			if ((widthSpec < w) || (heightSpec < h)) {
				float scale = Math.min((float) widthSpec / w,
						(float) heightSpec / h);
				canvas.scale(scale, scale, widthSpec / 2.0f, heightSpec / 2.0f);
			}
		}

		// Moves the origin to the centre of the padded area, rotates there, then shifts back by
		// half the drawable, so the drawable turns about its own centre; the order of these three
		// calls matters.
		canvas.translate(pl + widthSpec / 2, pt + heightSpec / 2);
		canvas.rotate(-mCurrentDegree);
		canvas.translate(-w / 2, -h / 2);

		drawable.draw(canvas);

		// Undoes the scale, translations and rotation so later drawing on this canvas is
		// unaffected.
		canvas.restoreToCount(saveCount);
	}

	/**
	 * Null hides the view and drops the stored thumbnails, so the next bitmap appears without a
	 * fade.
	 */
	public void setBitmap(Bitmap thumb) {
		if (thumb == null) {
			mThumb = null;
			mThumbs = null;
			setImageDrawable(null);
			setVisibility(View.GONE);
		} else {
			// The cast requires ViewPager.LayoutParams; their width and height, minus padding,
			// become the centre-cropped thumbnail size.
			ViewPager.LayoutParams mLayoutParams = (ViewPager.LayoutParams) getLayoutParams();
			mThumb = ThumbnailUtils.extractThumbnail(thumb, mLayoutParams.width
					- getPaddingLeft() - getPaddingRight(),
					mLayoutParams.height - getPaddingTop() - getPaddingBottom());
			// With an earlier thumbnail and animation on, the old image becomes the start layer
			// and the new one the end layer of a 500 ms crossfade. Otherwise a new two-slot array
			// holds only the new image in slot 1, ready to be the start layer next time.
			if (mThumbs != null && mEnableAnimation) {
				mThumbs[0] = mThumbs[1];
				mThumbs[1] = new BitmapDrawable(getContext().getResources(),
						mThumb);
				mThumbTransition = new TransitionDrawable(mThumbs);
				setImageDrawable(mThumbTransition);
				mThumbTransition.startTransition(500);
			} else {
				mThumbs = new Drawable[2];
				mThumbs[1] = new BitmapDrawable(getContext().getResources(),
						mThumb);
				setImageDrawable(mThumbs[1]);
			}
			setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// The alpha changes only above GINGERBREAD_MR1 and only while mFilterEnabled is true, so
		// View.setAlpha(float) is never called on older versions.
		if (PhoneInfo.getSdkVersion() >= Build.VERSION_CODES.GINGERBREAD) {
			if (PhoneInfo.getSdkVersion() > Build.VERSION_CODES.GINGERBREAD_MR1) {
				if (mFilterEnabled) {
					if (enabled) {
						// 设置控件完全不透明
						this.setAlpha(1.0f);
					} else {
						this.setAlpha(DISABLED_ALPHA);
					}
				}
			}
		}
	}

	@Override
	public void setOrientation(int orientation, boolean animation) {
		mEnableAnimation = animation;
		// Wraps the angle, for example -90 to 270 and 450 to 90; an unchanged target returns
		// early, leaving any running animation as it is.
		orientation = orientation >= 0 ? orientation % 360 : orientation % 360
				+ 360;
		if (orientation == mTargetDegree) {
			return;
		}
		mTargetDegree = orientation;
		if (mEnableAnimation) {
			mStartDegree = mCurrentDegree;
			mAnimationStartTime = AnimationUtils.currentAnimationTimeMillis();

			// Example: at 350 with a target of 10, diff is -340, then 20, so the turn is clockwise
			// over 20*1000/270 = 74 ms. At 90 with a target of 10, diff is 280, then -80, so the
			// turn is counter-clockwise over 296 ms.
			int diff = mTargetDegree - mCurrentDegree;
			diff = diff >= 0 ? diff : 360 + diff; // make it in range [0, 360).
			// Make it in range (-180, 180]. That's the shortest distance between
			// the two angles
			diff = diff > 180 ? diff - 360 : diff;

			mClockwise = diff >= 0;
			mAnimationEndTime = mAnimationStartTime + Math.abs((diff))
					* 1000 / ANIMATION_SPEED;
		} else {
			// Without animation, the next frame draws the new angle directly.
			mCurrentDegree = mTargetDegree;
		}

		invalidate();
	}
}
