/*
 * A RelativeLayout that creates a group of TwinkleStar children from the stars_info table and
 * starts them all at once. The constructor stores the area and calls initStarInfo. That method
 * replaces each row's x and y with fractions of the area's width and height, builds a StarConfig
 * from the row, and adds a star view for it. startTwinkle then starts the animation chain of every
 * star.
 */
package com.lanveria.ddzcamera.widget;

import android.content.Context;
import android.graphics.Rect;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

public class TwinkleStarView extends RelativeLayout
{
	/**
	 * Must equal the number of rows in stars_info, since mStars and startTwinkle use this count
	 * while initStarInfo loops over the rows.
	 */
	static final int STARNUM=9;//一个闪烁组免内小星星的个数。
	Animation mScaleToBig;
	Animation mScaleToSmall;
	Animation mRotate;
	TwinkleStar[] mStars=new TwinkleStar[STARNUM];
	Context mContext;
	Rect mStarArea=new Rect();
	/**
	 * The first two columns are overwritten in initStarInfo; the other columns are used as
	 * written.
	 */
	int[][] stars_info=new int[][]{
			//x,y,type,width,height,fromdegree,offsetDegree
			{20,20,1,120,120,60,90},
			{60,100,1,90,90,30,90},
			{200,80,1,100,100,30,90},
			{10,400,1,160,160,10,90},
			{286,10,2,200,200,20,90},
			{16,86,2,160,160,30,90},
			{4,400,0,200,200,-20,90},
			{400,400,0,160,160,40,90},
			{33,45,0,200,200,30,90},
	};
	
	public TwinkleStarView(Context context,Rect starArea)
	{
		super(context);
		mContext=context;
		mStarArea=starArea;
		initStarInfo();
	}

	void initStarInfo(){
		// Only the area's width and height are used, and each result is truncated to int. For
		// example, a 1000x800 area places row 3 at (650, 128) and row 1 at (50, 96).
		stars_info[0][0]=(int)(mStarArea.width()*0.0f);
		stars_info[0][1]=(int)(mStarArea.height()*0.0f);
		stars_info[1][0]=(int)(mStarArea.width()*0.05f);
		stars_info[1][1]=(int)(mStarArea.height()*0.12f);
		stars_info[2][0]=(int)(mStarArea.width()*0.6f);
		stars_info[2][1]=(int)(mStarArea.height()*0.0f);
		stars_info[3][0]=(int)(mStarArea.width()*0.65f);
		stars_info[3][1]=(int)(mStarArea.height()*0.16f);
		stars_info[4][0]=(int)(mStarArea.width()*0.03f);
		stars_info[4][1]=(int)(mStarArea.height()*0.6f);
		stars_info[5][0]=(int)(mStarArea.width()*0.2f);
		stars_info[5][1]=(int)(mStarArea.height()*0.5f);
		stars_info[6][0]=(int)(mStarArea.width()*0.5f);
		stars_info[6][1]=(int)(mStarArea.height()*0.7f);
		stars_info[7][0]=(int)(mStarArea.width()*0.6f);
		stars_info[7][1]=(int)(mStarArea.height()*0.5f);
		stars_info[8][0]=(int)(mStarArea.width()*0.7f);
		stars_info[8][1]=(int)(mStarArea.height()*0.4f);
		// Each row becomes one StarConfig and one child, added in row order, so later stars draw
		// over earlier ones where they overlap.
		StarConfig[] starsConfigs =new StarConfig[stars_info.length];
		for(int i=0;i<starsConfigs.length;i++){
			starsConfigs[i]=new StarConfig();
			starsConfigs[i].setX(stars_info[i][0]);//int x, int y,int type,int width,int height,int fromDegree,int offsetDegree
			starsConfigs[i].setY(stars_info[i][1]);
			starsConfigs[i].setStar_type(stars_info[i][2]);
			starsConfigs[i].setWidth(stars_info[i][3]);
			starsConfigs[i].setHeight(stars_info[i][4]);
			starsConfigs[i].setFromDegree(stars_info[i][5]);
			starsConfigs[i].setOffsetDegree(stars_info[i][6]);
			mStars[i]=new TwinkleStar(mContext,starsConfigs[i]);
			this.addView(mStars[i]);
		}
	}

	public void startTwinkle(){
		// Every star starts in the same frame, and each one hides itself when its own shrink step
		// ends.
		for(int i=0;i<STARNUM;i++){
			mStars[i].twinikle();
		}
	}
}
