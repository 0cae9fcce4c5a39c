/*
 * Shows a captured photo in a crop view so the user can rotate it, brighten or darken it,
 * optionally beautify it, and then hand the cropped result to the SDK or go back to retake.
 * onCreate decodes the picture from the bytes held by BitmapBytes, or reloads it from storage via
 * restoreView, and rotateView turns and scales it once into mSourceBitmap. The beautify path fills
 * mSourceBmpCopy on a worker thread; brightness is always applied to a fresh copy of whichever of
 * the two bitmaps the checkbox selects. Every display change goes through mCropView.setDrawable
 * with the fixed 240x240 frame and the minimum zoom computed in rotate.
 */
package com.lanveria.ddzcamera.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lanveria.ddzcamera.Caculator;
import com.lanveria.ddzcamera.CameraSDK;
import com.lanveria.ddzcamera.Config;
import com.lanveria.ddzcamera.R;
import com.lanveria.ddzcamera.core.LanveriaMopi;
import com.lanveria.ddzcamera.utils.BitmapUtils;
import com.lanveria.ddzcamera.utils.ClickLimit;
import com.lanveria.ddzcamera.utils.PhoneInfo;
import com.lanveria.ddzcamera.widget.CameraProgressDialog;
import com.lanveria.ddzcamera.widget.CropImageView;
import com.lanveria.ddzcamera.widget.TwinkleStarView;

import java.io.IOException;

public class CropImageActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Byte cap (2 * 1024 * 1024) passed to the storage loaders when the picture is reloaded from a
     * file.
     */
    private static final int MAX_BITMAP_SIZE = 2097152;
    CropImageView mCropView;
    private Bitmap mSourceBitmap;
    private Button mReTakephoto;
    private Button mUserPhoto;
    private Bitmap mSourceBmpCopy;
    /**
     * Orientation extra from the launching intent, passed unchanged to every setDrawable call.
     */
    private int mOri;
    private int mCameraType;
    /**
     * Smallest zoom that lets the 240-pixel frame fit the bitmap's short side, recomputed on each
     * rotate.
     */
    private float mMinZoomIn;
    private LanveriaMopi mLanveriaMopi;
    /**
     * Crop frame size in pixels; it is also the numerator of mMinZoomIn.
     */
    int mFloatPicWidth = 240;
    int mFloatPicHeight = 240;
    private ImageView mRotateLeft ;
    private ImageView mRotateRight;
    private TextView mRZPrizeTip;
    private SeekBar mLightProgress;
    /**
     * The light bar runs 0..240 and its midpoint 120 means no change, so the offset range is
     * -120..120.
     */
    private int mMaxLight = 240;
    private SeekBar mBeautyProgress;
    private int mMaxProgress = 50;
    /**
     * Beautify strength used while the strength bar stays hidden; its maximum is 50.
     */
    private int mDefaultProgressValue = 15;
    /**
     * Scale-once flag: rotate fits the bitmap to the screen's narrow side only while this is
     * false, and restoreView clears it before a reload.
     */
    boolean isScale = false;
    private CheckBox mBeautyCheckBox;
    private TextView mCheckBoxText;
    CameraProgressDialog mBeautyDlg;
    int previewWidth;
    int previewHeight;
    float scaleSize;
    private boolean enableClick = true;
    private SeekBar.OnSeekBarChangeListener mSeekBarListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Beautify runs only when the drag ends, because each run copies the whole bitmap and
            // shows a progress dialog.
            if(seekBar == mBeautyProgress){
                BeautyPhoto();
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
            if (seekBar == mLightProgress) {
                // Converts bar position to a signed offset, e.g. progress 180 becomes 180 - 120 =
                // 60 and progress 0 becomes -120.
                value = value - mMaxLight/2;
                AdjustLight(value);
            }
        }
    };
    
    /**
     * Works on a copy, so the bitmap returned by getCurrentShowBmp is never changed and moving the
     * bar back to the midpoint restores the original look. Brightness is therefore stacked on the
     * beautified copy when the checkbox is on. Failures, including out-of-memory, only show a
     * toast and return null.
     */
    private Bitmap AdjustLight(int value) {

        Bitmap copy = null;
        try {
            Bitmap bitmap = getCurrentShowBmp();
            // Bar offsets stay within -120..120, so this range check passes for every slider
            // value.
            if (value <= 255 && value >= -255) {
                copy = bitmap.copy(Bitmap.Config.ARGB_8888, false);
                double costime = mLanveriaMopi.adjustLight(copy, value);
                mCropView.setDrawable(copy, mFloatPicWidth, mFloatPicHeight,
                        mOri, mMinZoomIn);
                Log.i("bright", "bright: " + value + "  costime: "
                        + Double.toString(costime));
            }
        } catch (Exception e) {
            e.printStackTrace();
            showToast("抱歉，调整亮度功能出错");
        }catch(OutOfMemoryError e){
            e.printStackTrace();
            showToast("抱歉，调整亮度功能出错");
        }
        
        return copy;
    }

    private Bitmap getCurrentShowBmp() {
        
        // Checked means the beautified copy made by BeautyPhoto is the base for brightness and
        // display.
        return mBeautyCheckBox.isChecked() ? mSourceBmpCopy : mSourceBitmap;
    }
    private CompoundButton.OnCheckedChangeListener mCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            BeautyCheck(isChecked);
            
        }
    };
    /**
     * The checkbox's listener calls this; the text label toggles the checkbox, so it comes through
     * here once as well. Setting the same state again does not re-fire the listener.
     */
    void BeautyCheck(boolean isChecked) {
        // Both branches first show the unprocessed bitmap; when checked, the beautified copy
        // replaces it once the worker finishes.
        mBeautyCheckBox.setChecked(isChecked);
        if(isChecked){
            Caculator.getInstance().add_selectBeauty();
            mCropView.setDrawable(mSourceBitmap,mFloatPicWidth,mFloatPicHeight,mOri,mMinZoomIn);
            BeautyPhoto();
        }else{
            Caculator.getInstance().add_cancelBeauty();
            mCropView.setDrawable(mSourceBitmap,mFloatPicWidth,mFloatPicHeight,mOri,mMinZoomIn);
        }
    }

    /**
     * The dialog is shown on the UI thread before the worker starts. The worker rebuilds
     * mSourceBmpCopy from mSourceBitmap at the current strength. It then posts back to the UI
     * thread for the view update and the dialog dismissal, since views may only be touched there.
     */
    private void BeautyPhoto() {
        mBeautyDlg = CameraProgressDialog.show(this,"正在美化头像,请稍候");
        new Thread(){
            @Override
            public void run() {
                if(mSourceBitmap != null){
                    try {
                        // A new copy each run, so strength changes are always applied to the
                        // untouched source and never stacked.
                        mSourceBmpCopy = mSourceBitmap.copy(Bitmap.Config.ARGB_8888, false);
                        int progress = mBeautyProgress.getProgress();
                        mLanveriaMopi.beepsByStrenthy(mSourceBmpCopy, progress);
                        Log.i("boyaamopi", String.valueOf(progress));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }catch(OutOfMemoryError e){
                        e.printStackTrace();
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The sweep animation is sized to the crop frame's rectangle so it
                            // plays over the picture area only.
                            LightAnimation(mCropView.getFrameRect());
                            mCropView.setDrawable(mSourceBmpCopy, mFloatPicWidth,
                                    mFloatPicHeight, mOri, mMinZoomIn);
                            CameraProgressDialog.dismiss(mBeautyDlg);
                        }
                    });
                   
                }
            }
        }.start();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Intent intent =getIntent();
        // Missing extras fall back to orientation 0, the back camera, a 480x480 preview and scale
        // 1.
        mOri = intent.getIntExtra("ori",0);
        mCameraType = intent.getIntExtra("cameratype",LanveriaCamera.CAMERA_TYPE_BACK);
        previewWidth = intent.getIntExtra("previewWidth",480);
        previewHeight = intent.getIntExtra("previewHeight",480);
        scaleSize = intent.getFloatExtra("scale",1.0f);
        Log.i("Debug","放缩大小"+scaleSize);
        
        setContentView(R.layout.lanveria_iddz_camera_cutpicture_portrait);
        mReTakephoto = (Button) this.findViewById(R.id.backbtn);
        mUserPhoto = (Button) this.findViewById(R.id.useBtn);
        mReTakephoto.setOnClickListener(this);
        mUserPhoto.setOnClickListener(this);
        mCropView = (CropImageView) this.findViewById(R.id.img);
        mRotateLeft = (ImageView) this.findViewById(R.id.rotate_left);
        mRotateRight = (ImageView) this.findViewById(R.id.rotate_right);
        mRotateLeft .setOnClickListener(this);
        mRotateRight.setOnClickListener(this);
        mRZPrizeTip = (TextView) this.findViewById(R.id.rz_prize_text);
       
        // Inserts the award amount, coloured, into the localized tip text; Html.fromHtml turns the
        // font tag into styled text.
        String content = String.format(getString(R.string.lanveria_camera_rezheng_prize_num), "<font color='#ffc600'>" + CameraSDK.renzhengAward + "金币</font>");
        mRZPrizeTip.setText(Html.fromHtml(content));
        mBeautyProgress = (SeekBar) findViewById(R.id.beauty_progress);
        mBeautyProgress.setMax(mMaxProgress);
        mBeautyProgress.setProgress(mDefaultProgressValue);
        mBeautyProgress.setOnSeekBarChangeListener(mSeekBarListener);
        mBeautyProgress.setVisibility(View.GONE);
        mLightProgress = (SeekBar) findViewById(R.id.bright_progress);
        mLightProgress.setMax(mMaxLight);
        // Starting at the midpoint gives an offset of 0, so the first drag begins from the
        // unaltered brightness.
        mLightProgress.setProgress(mMaxLight/2);
        mLightProgress.setOnSeekBarChangeListener(mSeekBarListener);
        
        mLanveriaMopi = new LanveriaMopi();
        mBeautyCheckBox = (CheckBox) findViewById(R.id.cb_beauty);
        // Set before the listener is attached, so this initial state neither triggers beautify nor
        // counts as a user action.
        mBeautyCheckBox.setChecked(false);
        mBeautyCheckBox.setOnCheckedChangeListener(mCheckedChangeListener);
        mCheckBoxText = (TextView) findViewById(R.id.cb_text);
        mCheckBoxText.setOnClickListener(this);
        Caculator.getInstance().add_showCropImageView();
        // The prize tip and its arrow appear only in library mode and only while
        // CameraSDK.isConfirm is false.
        if(Config.isLib){
            if(!CameraSDK.isConfirm){
                mRZPrizeTip.setVisibility(View.VISIBLE);
                findViewById(R.id.prize_arraw).setVisibility(View.VISIBLE);
            }else{
                mRZPrizeTip.setVisibility(View.GONE);
                findViewById(R.id.prize_arraw).setVisibility(View.GONE);
            }
        }else{
            mRZPrizeTip.setVisibility(View.GONE);
            findViewById(R.id.prize_arraw).setVisibility(View.GONE);
        }
        // Bytes left by the camera screen; if they are gone, restoreView tries to reload the saved
        // picture file instead.
        byte[] data = BitmapBytes.getData();
        if(data != null){
            mSourceBitmap = BitmapUtils.decodeData(data);
            rotateView();
        }else{
            restoreView();
        }
    }
    
    @Override
    public void onBackPressed() {
    	// Back returns to the camera screen rather than to whatever launched this activity.
    	startActivity(new Intent(this,LanveriaCamera.class));
    	finish();
    }

    @Override
    public void onClick(View v) {
        
        // enableClick lets other code block every button here, including the checkbox label.
        if(enableClick){
            if(v == mUserPhoto ){//使用照片
                if(ClickLimit.mutipleClick(500))return; //防抖动时间处理
                Caculator.getInstance().add_usephoto();
                // Hands the current crop region from the view to the SDK's completion callback.
                CameraSDK.getInstance().completeListener(this,mCropView.getCropImage());
            }else if(v == mReTakephoto){//重拍
                if(ClickLimit.mutipleClick(500))return; //防抖动时间处理
                Caculator.getInstance().add_retakephoto();
                startActivity(new Intent(this,LanveriaCamera.class));
                finish();
            }else if(v == mRotateLeft){//左旋
                if(ClickLimit.mutipleClick(500))return; //防抖动时间处理
                Caculator.getInstance().add_leftRotate();
                // Both bitmaps are turned so switching the checkbox afterwards shows the same
                // orientation. If no beautified copy exists yet, rotate's null branch loads the
                // saved file into mSourceBmpCopy instead.
                mSourceBmpCopy = rotate(mSourceBmpCopy, -90);
                mSourceBitmap = rotate(mSourceBitmap, -90);
                // Reapplies the current brightness offset, which also redisplays the rotated
                // bitmap.
                AdjustLight(mLightProgress.getProgress() - mMaxLight / 2);
            }else if(v == mRotateRight){//右旋
                if(ClickLimit.mutipleClick(500))return; //防抖动时间处理
                Caculator.getInstance().add_rightRotate();
                mSourceBmpCopy = rotate(mSourceBmpCopy, 90);
                mSourceBitmap= rotate(mSourceBitmap, 90);
                AdjustLight(mLightProgress.getProgress() - mMaxLight / 2);
            }else if(v == mCheckBoxText){
                // Toggling the checkbox fires mCheckedChangeListener, so the label behaves exactly
                // like tapping the box.
                mBeautyCheckBox.setChecked(!mBeautyCheckBox.isChecked());
            }
        }
    }
    /**
     * Sizes and positions the animation view to the crop frame, plays the frame animation once,
     * then hides it and starts the star effect. If loading the frames runs out of memory, the view
     * is hidden and no stars are shown.
     */
    private void LightAnimation(Rect rect){
        final ImageView iv =(ImageView) findViewById(R.id.frameAnim);
        
        try {
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(rect.width(),rect.height());
            iv.setLayoutParams(layoutParams);
            // The params object is already attached to the view, so these margins take effect at
            // the next layout pass.
            layoutParams.leftMargin = rect.left;
            layoutParams.topMargin = rect.top;
            iv.setBackgroundResource(R.anim.light_anim);
        } catch (OutOfMemoryError e) {
            if(iv != null){
                iv.setVisibility(View.GONE);
            }
            return;
        }
        
        final AnimationDrawable frameAnim = (AnimationDrawable) iv.getBackground();
        frameAnim.setOneShot(true);
        frameAnim.start();
        // Created on the UI thread, since BeautyPhoto calls this from runOnUiThread, so the
        // delayed task runs there as well.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            
            @Override
            public void run() {
                iv.setVisibility(View.GONE);
                StarAnimation(rect);
            }
        },frameAnim.getDuration(1) * (frameAnim.getNumberOfFrames() - 4));
    }
    private void StarAnimation(final Rect rect) {
        // Each call adds a new star view over the same rectangle as the sweep animation.
        TwinkleStarView twinkleStarView = new TwinkleStarView(this, rect);
        final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(rect.width(),rect.height());
        layoutParams.leftMargin = rect.left;
        layoutParams.topMargin = rect.top;
        twinkleStarView.setLayoutParams(layoutParams);
        RelativeLayout view=(RelativeLayout) findViewById(R.id.rootView);
        view.addView(twinkleStarView);
        twinkleStarView.startTwinkle();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The beautify dialog may still be open if the activity is destroyed mid-run.
        CameraProgressDialog.dismiss(mBeautyDlg);
        CameraSDK.getInstance().closeCamera();
        exit();
    }

    /**
     * Recycles both bitmaps and nulls the fields so later null checks see them as gone.
     */
    private void exit(){
        if(mSourceBitmap != null){
            mSourceBitmap.recycle();
            mSourceBitmap = null;
        }
        if(mSourceBmpCopy != null){
            mSourceBmpCopy.recycle();
            mSourceBmpCopy = null;
        }
        
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Only a picture that is not in memory is reloaded, so a resume keeps rotation and beautify.
        if(mSourceBitmap == null){
            restoreView();
        }
    }
    /**
     * Reloads only when the in-memory bytes are missing or shorter than 1000 bytes; otherwise
     * nothing is loaded here. The two-second sleep runs on the calling thread, which is the UI
     * thread from onCreate or onResume. An IOException from either store dismisses the dialog and
     * closes the activity.
     */
    private void restoreView(){
        byte[] data = BitmapBytes.getData();
        if(data == null || data.length < 1000){
            CameraProgressDialog dlg = CameraProgressDialog.show(this, "图片数据损坏，正在恢复...");
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                Log.d("Debug", e.getMessage());
                return;
            }
            
            // The storage mode chosen in CameraSDK decides whether the file comes from
            // app-internal storage or the external image path.
            if(CameraSDK.STORAGE_MODEL == CameraSDK.INTERNAL_STORAGE_MODEL){
                try {
                    mSourceBitmap = BitmapUtils.getBitmapFromInternalStorage(this, Config.IMAGE_DEFAULT_NAME , MAX_BITMAP_SIZE);
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.d("Debug", "手机不允许使用内部存储空间");
                    CameraProgressDialog.dismiss(dlg);
                    finish();
                    return ;
                }
            }else{
                try {
                    mSourceBitmap = BitmapUtils.getBitmapFromExternalStorage(Config.IMAGE_PATH, Config.IMAGE_DEFAULT_NAME, MAX_BITMAP_SIZE);
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.d("Debug", "外部存储空间获取图片失败");
                    CameraProgressDialog.dismiss(dlg);
                    finish();
                    return ;
                }
                
            }
            // The reloaded file is full size again, so the one-time screen scaling must run on it
            // too.
            isScale = false;
            rotateView();
            CameraProgressDialog.dismiss(dlg);
        }
    }
    private void rotateView() {
        
        // Front camera pictures turn by CameraSDK.crop_degree, with -1 meaning unset and falling
        // back to 270 degrees; back camera pictures always turn 90 degrees.
        if(mCameraType == LanveriaCamera.CAMERA_TYPE_FRONT){
            if(CameraSDK.crop_degree != -1){
                mSourceBitmap = rotate(mSourceBitmap,CameraSDK.crop_degree);
            }else{
                mSourceBitmap = rotate(mSourceBitmap,270);
            }
        }else{
            mSourceBitmap = rotate(mSourceBitmap,90);
        }
    }
    /**
     * Returns the rotated bitmap, recycles the input when a new one is produced, and shows the
     * result in the crop view. On the first call after isScale is cleared it also scales the short
     * side to the screen's narrow side. For example, 1920x1080 on a 720-pixel-wide screen gives a
     * scale of 720/1080, about 0.667, so turning 90 degrees yields 720x1280.
     */
    public Bitmap rotate(Bitmap source,int rotate){
        Bitmap target = null;
        if(source != null){
            Matrix matrix = new Matrix();  
            matrix.setRotate(rotate);
            if(!isScale){  //只放缩一次
                isScale=true;
                int shortSide = source.getHeight() > source.getWidth() ? source.getWidth() : source.getHeight();
                float scale = (float) PhoneInfo.getNarrowSideSize() / shortSide;
                matrix.postScale(scale, scale);
                Log.d("cropimage", "scalex " + Float.toString(scale));
            }
            try {
                Log.d("cropimage", "屏幕大小：w " + PhoneInfo.getNarrowSideSize() +
                        "  h " + PhoneInfo.getLongSideSize());
                Log.d("cropimage", "放缩前：w " + source.getHeight() +
                        "  h " + source.getWidth());
                // Rotation and scaling happen in one pass; the filter flag smooths the scaled
                // pixels.
                target = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
            } catch (OutOfMemoryError e) {
                if(target != null){
                    target.recycle();
                }
                // On failure the unrotated source is kept and displayed, so the picture stays
                // usable.
                target = source;
            }catch(Exception e){
                target = source;
            }finally{
                // The identity check keeps source alive when no new bitmap was made, including
                // when createBitmap returns the same object.
                if(target != source){
                    source.recycle();
                    source = target;
                }
                Log.d("cropimage", "放缩后：w " + source.getWidth() +
                        "  h " + source.getHeight());
            }
            
            int shortSide = source.getHeight() > source.getWidth() ? source.getWidth() : source.getHeight();
            // With the 720-pixel short side from the example, 240 / 720 gives a minimum zoom of
            // about 0.333, so the frame can cover the whole short side.
            mMinZoomIn = (mFloatPicWidth / (float)shortSide);
            mCropView.setDrawable(source,mFloatPicWidth, mFloatPicHeight,mOri,mMinZoomIn);
        }else{
            // No bitmap in memory: reload the saved picture and rotate that
            try {
                source = BitmapUtils.getBitmapFromExternalStorage(Config.IMAGE_PATH, Config.IMAGE_DEFAULT_NAME, MAX_BITMAP_SIZE);
                if(source != null){
                    // The recursive call takes the non-null branch, which also displays the loaded
                    // picture.
                    source = rotate(source, rotate);
                }else{
                    showToast("图片损坏，无法旋转");
                }
            } catch (IOException e) {
                e.printStackTrace();
                showToast("图片损坏，无法旋转");
            }
        }

        return source;

    }
    /**
     * Lets other code block or re-enable every click handled in onClick.
     */
    public void enableClick(boolean enableClick) {
        
        this.enableClick = enableClick;
    }
}
