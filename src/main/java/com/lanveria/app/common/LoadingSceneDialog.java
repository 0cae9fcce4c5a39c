/*
 * Shows a transparent-style loading dialog whose image plays a frame animation and which swallows
 * a first back-key press. onCreate inflates the layout and takes the image's background as the
 * animation, a show listener starts it, and onStop stops it if still running, relying on the field
 * onCreate set.
 */
package com.lanveria.app.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.ImageView;

import com.lanveria.iloveddz.uc.R;

public class LoadingSceneDialog extends AlertDialog {
	private AnimationDrawable mAnimdraw;
	private ImageView mImageView;

	public LoadingSceneDialog(Context context) {
		super(context, R.style.lanveria_iddz_transparent);
	}

	private void recycleAnimBitmaps(AnimationDrawable anim) {
		if (anim != null) {
			int numOfFrames = anim.getNumberOfFrames();
			for (int i = 0; i < numOfFrames; i++) {
				Drawable d = anim.getFrame(i);
				if (d instanceof BitmapDrawable) {
					((BitmapDrawable) d).getBitmap().recycle();
				}
				d.setCallback(null);
			}
			anim.setCallback(null);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.lanveria_iddz_loading_scene);
		mImageView = (ImageView) findViewById(R.id.loading_scene_img);
		mImageView.setBackgroundResource(R.anim.loading_landlord_animlist);
		// The background comes from an animation-list resource, so the cast holds; the animation
		// is kept so it can be started and stopped later.
		mAnimdraw = (AnimationDrawable) mImageView.getBackground();
		setOnShowListener(new OnShowListener() {

			@Override
			public void onShow(DialogInterface dialog) {
				// Started only once the dialog is on screen, not in onCreate.
				mAnimdraw.start();
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Swallow the back key so the loading scene cannot be dismissed
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			// Only the first press is consumed; key repeats from holding the key down go to the
			// default handling.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (mAnimdraw.isRunning()) {
			mAnimdraw.stop();
		}
	}
}
