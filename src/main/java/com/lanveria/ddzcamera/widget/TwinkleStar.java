/*
 * An ImageView for one star: it shows an image chosen by the config's type, rotated up front by
 * the config's starting angle, and sets its size and left/top margins in a RelativeLayout.
 * twinikle runs three 300 ms steps in a chain: grow from nothing, turn by the offset angle, then
 * shrink back to nothing, after which the view is set GONE. A single listener moves from one step
 * to the next by checking which animation has just ended.
 */
package com.lanveria.ddzcamera.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lanveria.ddzcamera.R;

public class TwinkleStar extends ImageView
{
	Animation mScaleToBig;
	Animation mScaleToSmall;
	Animation mRotate;
	/**
	 * Supplies the type, size, margins and both angles; both initAnimation and buildStar read it,
	 * so it is assigned first.
	 */
	private StarConfig mStarConfig;
	private Context mContext;
	
	public TwinkleStar(Context context,final StarConfig starConfig)
	{
		super(context);
		mContext=context;
		mStarConfig=starConfig;
		// mAnimationListener is already set at this point, because field initializers run before
		// the constructor body.
		initAnimation();
		buildStar();
	}

	void buildStar(){
		int drawResId=0;
		// Types other than 0, 1 and 2 leave drawResId at 0, so no image is set, but the size and
		// margins are still applied.
		switch(mStarConfig.getStar_type()){
		case 0:
			drawResId = R.drawable.lanveria_iddz_camera_star;
			break;
		case 1:
			drawResId = R.drawable.lanveria_iddz_camera_blue_star;
			break;
		case 2:
			drawResId = R.drawable.lanveria_iddz_camera_purple_star;
			break;
		}
		if(drawResId!=0){
			Bitmap originalBm=BitmapFactory.decodeResource(getResources(), drawResId);
			Bitmap rotatedBm=rotate(originalBm, mStarConfig.getFromDegree());
			setImageBitmap(rotatedBm);
		}
		// Position is expressed as left and top margins, so the placement only holds inside a
		// RelativeLayout parent.
		RelativeLayout.LayoutParams layoutParams=new RelativeLayout.LayoutParams(mStarConfig.getWidth(),mStarConfig.getHeight());
		layoutParams.leftMargin=mStarConfig.getX();
		layoutParams.topMargin=mStarConfig.getY();
		setLayoutParams(layoutParams);
	}
	void initAnimation(){
		// Both scale steps and the turn pivot on the view's own centre (0.5 of its size), so the
		// star grows, turns and shrinks in place.
		mScaleToBig=new ScaleAnimation(0.0f,1.00f,0.0f,1.00f,Animation.RELATIVE_TO_SELF, 0.5f,Animation.RELATIVE_TO_SELF, 0.5f);
		mScaleToSmall=new ScaleAnimation(1.0f,0.0f,1.0f,0.0f,Animation.RELATIVE_TO_SELF, 0.5f,Animation.RELATIVE_TO_SELF, 0.5f);
		mRotate=new RotateAnimation(0, mStarConfig.getOffsetDegree(),Animation.RELATIVE_TO_SELF, 0.5f,Animation.RELATIVE_TO_SELF,0.5f);
		mScaleToBig.setDuration(300);
		mRotate.setDuration(300);
		mScaleToSmall.setDuration(300);

		mScaleToBig.setAnimationListener(mAnimationListener);
		mRotate.setAnimationListener(mAnimationListener);
		mScaleToSmall.setAnimationListener(mAnimationListener);

	}
	
	// Chains the animations: grow, then rotate, then shrink and hide.
	private Animation.AnimationListener mAnimationListener = new Animation.AnimationListener()
	{
		@Override
		public void onAnimationStart(Animation animation)
		{
		}
		
		@Override
		public void onAnimationRepeat(Animation animation)
		{
			
		}
		@Override
		public void onAnimationEnd(Animation animation)
		{
			// Animations are compared by identity to find which step ended; the shrink step is the
			// last one and hides the view.
			if(animation==mScaleToBig){
				startAnimation(mRotate);
			}else if(animation==mRotate){
				startAnimation(mScaleToSmall);
			}else if(animation==mScaleToSmall){
				setVisibility(View.GONE);
			}
		}
	};
	
	/**
	 * Returns a filtered, rotated copy; for angles that are not multiples of 90, the copy is the
	 * larger box enclosing the turned image. A null bitmap gives null.
	 */
	public Bitmap rotate(Bitmap bitmap,final int degrees){
		if(bitmap!=null){
			Matrix matrix=new Matrix();
			matrix.setRotate(degrees);
			return Bitmap.createBitmap(bitmap,0,0, bitmap.getWidth(),bitmap.getHeight(),matrix,true);
		}
		return null;
	}
	public void twinikle(){
		// Starts only the grow step; the listener chains the remaining two.
		startAnimation(mScaleToBig);
	}

}
