/*
 * Gives Android views touch feedback and a grayscale on or off switch. onTouch picks a handler by
 * the view's class, dims the background (and for text, the text colour) on ACTION_DOWN, and
 * restores it on UP, CANCEL or OUTSIDE. The instance fields carry the text colour between those
 * events, so one press must end before the next starts. blackOrRestore is a separate static method
 * that walks a view tree and applies or removes the shared desaturating filter cmcf.
 */
package com.lanveria.widget;

import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

public class ButtonTouchStateListener implements View.OnTouchListener {

	/**
	 * Text colour captured at the start of a press and put back when it ends; flg_color stays true
	 * while no press is under way, which allows a fresh capture.
	 */
	private int tx_color;
	private boolean flg_color = true;

	// 转为黑白或恢复原色
	public static void blackOrRestore(View v, boolean black) {
		// Groups only tint their own background and then recurse into every child, so nested
		// layouts are handled to any depth.
		if (v instanceof ViewGroup) {
			ViewGroup pViewGroup = (ViewGroup) v;
			Drawable bgDraw = pViewGroup.getBackground();
			if (null != bgDraw) {
				// mutate gives this view its own drawable state, so the filter does not reach
				// other views that share the same drawable resource.
				bgDraw.mutate();
				if (black) {
					bgDraw.setColorFilter(cmcf);
				} else {
					bgDraw.clearColorFilter();
				}
				pViewGroup.setBackgroundDrawable(bgDraw);
			}
			int len = pViewGroup.getChildCount();
			for (int i = 0; i < len; i++) {
				View childView = pViewGroup.getChildAt(i);
				blackOrRestore(childView, black);
			}
			return;
		}
		// Button is tested before the TextView branch because Button is a TextView subclass;
		// otherwise it would lose its background handling.
		if (v instanceof Button) {
			Button btn = (Button) v;
			Drawable pDrawable = btn.getBackground();
			if (null != pDrawable) {
				pDrawable.mutate();
				if (black) {
					pDrawable.setColorFilter(cmcf);
				} else {
					pDrawable.clearColorFilter();
				}
				btn.setBackgroundDrawable(pDrawable);
			}
			if (black) {
				int color = btn.getTextColors().getDefaultColor();
				// The original colour is kept in a tag keyed by the view id and read back on
				// restore; two black calls in a row would store DKGRAY over it, so calls must
				// alternate.
				btn.setTag(btn.getId(), color);
				btn.setTextColor(Color.DKGRAY);
			} else {
				Object objColor = btn.getTag(btn.getId());
				if (null != objColor) {

					try {
						btn.setTextColor((Integer) objColor);
					} catch (Exception e) {
					}
				}
			}
		} else if (v instanceof ImageView && !(v instanceof ImageButton)) {
			// ImageButton is excluded here so it reaches its own branch; both branches filter the
			// image and the background.
			ImageView imgv = (ImageView) v;
			Drawable bgDraw = imgv.getDrawable();
			if (bgDraw != null) {
				bgDraw.mutate();
				if (black) {
					bgDraw.setColorFilter(cmcf);
				} else {
					bgDraw.clearColorFilter();

				}
				imgv.setImageDrawable(bgDraw);
			}

			bgDraw = imgv.getBackground();
			if (bgDraw != null) {
				bgDraw.mutate();
				if (black) {

					bgDraw.setColorFilter(cmcf);
				} else {
					bgDraw.clearColorFilter();

				}
				imgv.setBackgroundDrawable(bgDraw);
			}
		} else if (v instanceof ImageButton) {

			ImageButton imgb = (ImageButton) v;

			Drawable bgDraw = imgb.getBackground();
			if (bgDraw != null) {
				bgDraw.mutate();

				if (black) {
					bgDraw.setColorFilter(cmcf);
				} else {
					bgDraw.clearColorFilter();
				}
				imgb.setBackgroundDrawable(bgDraw);
			}

			bgDraw = imgb.getDrawable();
			if (bgDraw != null) {
				bgDraw.mutate();
				if (black) {
					bgDraw.setColorFilter(cmcf);
				} else {
					bgDraw.clearColorFilter();
				}
				imgb.setImageDrawable(bgDraw);
			}
		} else if (v instanceof TextView) {
			// Plain TextViews only swap text colour; their background is left as it is.
			TextView tv = (TextView) v;
			if (black) {
				int color = tv.getTextColors().getDefaultColor();
				tv.setTag(tv.getId(), color);

				tv.setTextColor(Color.DKGRAY);
			} else {
				Object objColor = tv.getTag(tv.getId());
				if (null != objColor) {

					try {
						tv.setTextColor((Integer) objColor);
					} catch (Exception e) {
					}
				}
			}
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Order matters: Button before TextView and ImageButton before ImageView, since each is a
		// subclass of the later type.
		if (v instanceof Button) {
			isButton((Button) v, event);
		} else if (v instanceof ImageButton) {
			isImageButton((ImageButton) v, event);
		} else if (v instanceof ImageView) {
			isImageView((ImageView) v, event);
		} else if (v instanceof TextView) {
			isTextView((TextView) v, event);
		} else {
			defaultView(v, event);
		}

		// Returning false leaves the event unconsumed, so the view's own click handling, such as
		// RechargeDialog's onClick, still runs.
		return false;
	}

	/**
	 * 给按钮加上按下效果
	 * 
	 * @param button
	 * @return 按钮原来的文字颜色，按钮没有背景时返回-1
	 */
	public int buttondowneffect(Button button) {
		Drawable btnDrawable = button.getBackground();
		if (btnDrawable == null) {
			return -1;
		}
		int color = button.getTextColors().getDefaultColor();
		try {
			btnDrawable.mutate();
		} catch (Exception e) {
		}
		// DST_IN keeps the drawable's pixels scaled by the filter colour's alpha, so alpha 100
		// shows the background at about 100/255, roughly 39 percent opacity.
		btnDrawable.setColorFilter(Color.argb(100, 0, 0, 0), PorterDuff.Mode.DST_IN);
		button.setBackgroundDrawable(btnDrawable);
		// Example: text 0xFF336699 becomes 0x64336699, the same colour at alpha 100.
		button.setTextColor(Color.argb(100, Color.red(color), Color.green(color), Color.blue(color)));
		return color;
	}

	/**
	 * 清除按钮的按下效果
	 * 
	 * @param button
	 * @param color
	 *            恢复的文字颜色
	 */
	public void clearbuttoneffect(Button button, int color) {
		// Expects the button to have a background, as after buttondowneffect returned a colour
		// other than -1.
		Drawable btnDrawable = button.getBackground();
		btnDrawable.clearColorFilter();
		button.setBackgroundDrawable(btnDrawable);
		button.setTextColor(color);
	}

	/**
	 * 坐标判定是否位于按钮上
	 * 
	 * @param x
	 *            触屏坐标x
	 * @param y
	 *            触屏坐标y
	 * @param ix
	 *            按钮图像x坐标
	 * @param iy
	 *            按钮图像y坐标
	 * @param width
	 *            按钮图像宽度
	 * @param height
	 *            按钮图像高度
	 * @return 判定结果，位于按钮上，返回真，否则为假。
	 */
	public boolean inbutton(float x, float y, int ix, int iy, int width, int height) {
		// Edges count as inside: with ix 10 and width 20, every x from 10 to 30 inclusive passes.
		if ((ix <= x) && (ix + width >= x) && (iy <= y) && (iy + height >= y)) {
			return true;
		} else {
			return false;
		}
	}

	private boolean isButton(Button v, MotionEvent event) {

		Drawable btnDrawable = v.getBackground();
		if (btnDrawable != null) {
			// Only the first event of a press reads the colour; after DOWN the text already shows
			// the dimmed colour, which must not be saved as the original.
			if (flg_color) {
				tx_color = v.getTextColors().getDefaultColor();
			}
			try {
				btnDrawable.mutate();
			} catch (Exception e) {
			}
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				btnDrawable.setColorFilter(Color.argb(100, 0, 0, 0), PorterDuff.Mode.DST_IN);
				v.setBackgroundDrawable(btnDrawable);
				v.setTextColor(Color.argb(100, Color.red(tx_color), Color.green(tx_color), Color.blue(tx_color)));
				flg_color = false;
				break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_OUTSIDE:
			case MotionEvent.ACTION_UP:
				btnDrawable.clearColorFilter();
				v.setBackgroundDrawable(btnDrawable);
				v.setTextColor(tx_color);
				flg_color = true;
				break;
			default:
				break;
			}
			// true means a background was present and handled; onTouch ignores this value.
			return true;
		}
		return false;
	}

	private boolean isImageButton(ImageButton v, MotionEvent event) {
		Drawable btnDrawable = v.getBackground();
		Drawable imgDrawable = v.getDrawable();
		// Needs both the background and the image; an ImageButton missing either gets no feedback.
		if (btnDrawable != null && imgDrawable != null) {
			try {
				btnDrawable.mutate();
				imgDrawable.mutate();
			} catch (Exception e) {
			}
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				btnDrawable.setColorFilter(Color.argb(100, 0, 0, 0), PorterDuff.Mode.DST_IN);
				v.setBackgroundDrawable(btnDrawable);
				imgDrawable.setColorFilter(Color.argb(100, 0, 0, 0), PorterDuff.Mode.DST_IN);
				v.setImageDrawable(imgDrawable);
				break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_OUTSIDE:
			case MotionEvent.ACTION_UP:
				btnDrawable.clearColorFilter();
				v.setBackgroundDrawable(btnDrawable);
				imgDrawable.clearColorFilter();
				v.setImageDrawable(imgDrawable);
				break;
			default:
				break;
			}
			return true;
		}
		return false;
	}

	private boolean isImageView(ImageView v, MotionEvent event) {
		Drawable btnDrawable = v.getBackground();
		if (btnDrawable != null) {
			try {
				btnDrawable.mutate();
			} catch (Exception e) {
			}
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				btnDrawable.setColorFilter(Color.argb(100, 0, 0, 0), PorterDuff.Mode.DST_IN);
				v.setBackgroundDrawable(btnDrawable);
				break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_OUTSIDE:
			case MotionEvent.ACTION_UP:
				btnDrawable.clearColorFilter();
				v.setBackgroundDrawable(btnDrawable);
				break;
			default:
				break;
			}
			return true;
		}
		return false;
	}

	private boolean defaultView(View v, MotionEvent event) {
		Drawable btnDrawable = v.getBackground();
		if (btnDrawable != null) {
			try {
				btnDrawable.mutate();
			} catch (Exception e) {
			}
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				btnDrawable.setColorFilter(Color.argb(100, 0, 0, 0), PorterDuff.Mode.DST_IN);
				v.setBackgroundDrawable(btnDrawable);
				break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_OUTSIDE:
			case MotionEvent.ACTION_UP:
				btnDrawable.clearColorFilter();
				v.setBackgroundDrawable(btnDrawable);
				break;
			default:
				break;
			}
			return true;
		}
		return false;
	}

	private void isTextView(TextView v, MotionEvent event) {
		// Index 1 of getCompoundDrawables is the top drawable; it is filtered in place and not set
		// again on the view.
		Drawable btnDrawable = v.getCompoundDrawables()[1];

		if (flg_color) {
			tx_color = v.getTextColors().getDefaultColor();
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:// 点击

			v.setTextColor(Color.argb(100, Color.red(tx_color), Color.green(tx_color), Color.blue(tx_color)));
			flg_color = false;
			if (btnDrawable != null) {
				btnDrawable.setColorFilter(Color.argb(100, 0, 0, 0), PorterDuff.Mode.DST_IN);
			}
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_OUTSIDE:
		case MotionEvent.ACTION_UP:
			v.setTextColor(tx_color);
			flg_color = true;
			if (btnDrawable != null) {
				btnDrawable.clearColorFilter();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Saturation 0 turns every colour to gray; this single filter is shared by all views that
	 * blackOrRestore grays.
	 */
	private static ColorMatrixColorFilter cmcf = null;
	static {
		ColorMatrix cm = new ColorMatrix();
		cm.setSaturation(0);
		cmcf = new ColorMatrixColorFilter(cm);

	}
}
