/*
 * Lets the user take a head image with the camera or choose one from the gallery, saves it under a
 * folder the caller names, records it and uploads it, and tells Lua when saving fails.
 * doPickPhotoAction and doPickPhotoFromGallery first copy url, mid, token and imagePath from a
 * JSON string into fields. doTakePhoto writes the camera shot to a timestamped file under
 * imagePath, and doCropPhoto must come after it because it crops the file held in
 * mCurrentPhotoFile. onSaveBitmap takes the returned Intent, saves the image, replaces the stored
 * latest image name and starts the upload, or fires the Lua event named by strDicName with null.
 */
package com.lanveria.app.image;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Toast;

import com.lanveria.app.common.SDTools;
import com.lanveria.app.common.SharedPreferencesTools;
import com.lanveria.app.core.HandlerManager;
import com.lanveria.engineddz.Game;
import com.lanveria.iloveddz.uc.R;
import com.lanveria.made.AppActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class SaveHeadImage {

	public static final int PHOTO_PICKED_WITH_DATA = 1001; //从相册选择照片
	/**
	 * Request code for crop and gallery results; doCropPhoto and doPickPhotoFromGallery both start
	 * their activities with it.
	 */
	public static final int HEAD_PICKED_WITH_DATA = 1002;
	public static final int CAMERA_PICKED_WITH_DATA = 1003; //拍照返回

	/**
	 * Target for the longer side when a file-based result is decoded; see the inSampleSize step in
	 * onSaveBitmap.
	 */
	private static final int MAXSIZE = 384;
	/**
	 * Static, so every instance shares it; onSaveBitmap resets it on every call.
	 */
	private static boolean savesucess = false;
	/**
	 * Set only by doTakePhoto, and doCropPhoto reads it, so the crop always works on the last file
	 * this instance asked the camera to write.
	 */
	private File mCurrentPhotoFile;//照相机拍照得到的图片
	/**
	 * Replaced by a timestamp in doTakePhoto (with .jpg) and again in onSaveBitmap (without an
	 * extension).
	 */
	private String imageName = "headIcon03";
	private Game activity;
	private String strDicName;
	/**
	 * These keep their empty defaults, or values from an earlier call, for any key the JSON lacks,
	 * since the first JSONException stops all later reads.
	 */
	private String url ="";
	private String mid ="";
	private String token = "";
	private String imagePath = "";

	public SaveHeadImage() {
	}

	public SaveHeadImage(Game activity,String id) {
		this.activity = activity;
		strDicName = id;
	}


	/**
	 * Square 1:1 crop to 300x300, with return-data asking the cropper to put the bitmap in the
	 * result's data extra instead of a file.
	 */
	public static Intent getCropImageIntent(Uri data) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(data, "image/*");
		intent.putExtra("crop", "true");// 可裁剪
		// aspectX aspectY 是宽高的比例，这里设置的是正方形（长宽比为1:1）
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 300);
		intent.putExtra("outputY", 300);
		intent.putExtra("return-data", true);
		intent.putExtra("android.intent.extra.screenOrientation", ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);// 横屏
		return intent;
	}
	
	public static Intent getTakePickIntent(File f) {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
		intent.putExtra("camerasensortype", 2);
		intent.putExtra("android.intent.extras.CAMERA_FACING",
				android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT);  
		intent.putExtra("autofocus", true);//自动对焦  
		intent.putExtra("fullScreen", true);//全屏  
		intent.putExtra("showActionIcons", false);//是否显示拍照图标
		intent.putExtra("android.intent.extra.screenOrientation", ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);// 横屏
		
		return intent;
	}

	/**  
     * 将imageUri转换为绝对路径    
     */    
    private String getPath(Uri imageUri) {     
        String path = null;    
        if (imageUri != null) {    
            String[] pojo = {MediaStore.Images.Media.DATA };    
            Cursor cursor = null; 
            
            try{
            	cursor = activity.getContentResolver().query(imageUri, pojo, null, null, null);    
            	if(cursor == null){
                	//查询不到时直接使用去掉 file:// 前缀的路径
                	path = imageUri.toString();
                	path = path.replace("file://", "");
                }else{
                	// getColumnIndexOrThrow throws IllegalArgumentException when the provider has
                	// no DATA column, and the catch below handles it.
                	int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);  
                	cursor.moveToFirst();    
                	path = cursor.getString(columnIndex);  //获取照片路径
                }                	
            }catch(SecurityException e){
            	// 返回已取得的路径
            }catch(IllegalArgumentException e){
            	// 返回已取得的路径
            }finally{
            	if( cursor != null ){
            		cursor.close();
            	}
            }

        }    
        return path;    
    }    
	
	
	
	/**
     * 调用系统相机拍照
     * */
    public void doTakePhoto() {
        try {
        	// Twelve digits, two per field down to seconds, so two shots within the same second
        	// get the same file name.
        	SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmss");
			imageName = sdf.format(new Date())+".jpg";
                // 启动相机拍照
            	File dirFile = new File(imagePath);
            	// Creates imagePath and any missing parent folders before the camera is told to
            	// write into it.
            	dirFile.mkdirs();
            	mCurrentPhotoFile = new File(dirFile, imageName);// 照片名称为时间戳.jpg
            	Intent intent = getTakePickIntent(mCurrentPhotoFile);
            	// Started on AppActivity.mActivity with code 1003, so the result is delivered to
            	// that activity.
            	AppActivity.mActivity.startActivityForResult(intent, CAMERA_PICKED_WITH_DATA); 

        } catch (ActivityNotFoundException e) {
            // Only a missing camera app is caught; other failures propagate to the caller.
            Toast.makeText(AppActivity.mActivity, "存储照片失败",Toast.LENGTH_LONG).show();
        }
    }
	
	/**
     * 拍照后裁剪照片
     * @param data
     */
    public void doCropPhoto(Intent data) {
    	try {
               // 对拍摄的照片调用系统裁剪
    		Intent intent = getCropImageIntent(Uri.fromFile(mCurrentPhotoFile));
        	activity.startActivityForResult(intent, HEAD_PICKED_WITH_DATA);
        } catch (Exception e) {
        	Toast.makeText(activity, "sdfsd", Toast.LENGTH_LONG).show();
        }
    }
    
    
        /**
         * 从相机选择照片
         * @param str 上传参数的JSON字符串
         */
    public void doPickPhotoAction(final String str) {
    	// Checked before parsing, so when storage is not writable the fields keep their old values
    	// and no camera starts.
    	if(!SDTools.isExternalStorageWriteable()){
    	    Toast.makeText(activity, R.string.lanveria_sdIsExternalStorageWriteable, Toast.LENGTH_SHORT). show();
    	        return;
    	} 
		        
        try {
        	// getString throws on a missing key, so the keys after it are skipped, but doTakePhoto
        	// still runs with whatever was read.
        	JSONObject obj = new JSONObject(str);
			url = obj.getString("url");
			mid = obj.getString("mid");
			token = obj.getString("token");
			imagePath = obj.getString("imagePath");
		
		} catch (JSONException e) {
			
		}
        doTakePhoto();
        	        
	}

	
	public void doPickPhotoFromGallery(String str) { // 从相册选择照片
		try {
			JSONObject obj = new JSONObject(str);
			url = obj.getString("url");
			mid = obj.getString("mid");
			token = obj.getString("token");
			imagePath = obj.getString("imagePath");
		} catch (JSONException e) {
		}
    	final Intent intent = new  Intent();
    	/* 开启Pictures screen Type设定为image */
		intent.setType("image/*");
		/* 使用Intent.ACTION_GET_CONTENT this Action */
		intent.setAction(Intent.ACTION_GET_CONTENT);
		intent.putExtra("crop", "true");// 可裁剪
		// aspectX aspectY 是宽高的比例，这里设置的是正方形（长宽比为1:1）
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 300);
		intent.putExtra("outputY", 300);
		intent.putExtra("return-data", true);
		// No storage check on this path; the chooser result comes back under code 1002 with the
		// same crop extras as getCropImageIntent.
		activity.startActivityForResult(Intent.createChooser(intent, "请选择头像"), HEAD_PICKED_WITH_DATA);
    }
	
	public void onSaveBitmap(Intent data){ 
		// Timestamp without an extension; the recorded and uploaded paths below append .png to it.
		imageName  = new SimpleDateFormat("yyMMddHHmmss").format(new Date());
		savesucess = false;
		
		// With return-data the result carries the cropped bitmap here; when it is absent only a
		// Uri comes back and the file branch below is used.
		Bitmap bitmap = data.getParcelableExtra("data");
			if (null != bitmap) {
				savesucess = SDTools.saveBitmap(activity, imagePath, imageName, bitmap);
				// Recycled and set to null right after saving, so uploadPhoto below receives null
				// as its bitmap argument in either branch.
				bitmap.recycle();
				bitmap =null;
			}else { //用户手动裁剪图片
				//获取图片路径
				
				Uri uri = data.getData();
				if(null != uri){
					String path = getPath(uri);
					if (path == null) {
						savesucess = false;
					}
					
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inJustDecodeBounds = true;
					// First pass with inJustDecodeBounds only fills outWidth and outHeight,
					// without allocating pixels.
					BitmapFactory.decodeFile(path, options);
					// Longer side integer-divided by MAXSIZE, e.g. 1600x1200 gives 1600/384 = 4;
					// any image whose longer side is under 384 gives 0, which the decoder treats
					// as 1.
					options.inSampleSize = (options.outHeight > options.outWidth ? options.outHeight:options.outWidth)/MAXSIZE;
					options.inJustDecodeBounds = false;//修改可缩放的尺寸
					bitmap = BitmapFactory.decodeFile(path, options);//按缩放比例解码图片
					if( null != bitmap){
						savesucess = SDTools.saveBitmap(activity, imagePath, imageName, bitmap);
						bitmap.recycle();
						bitmap =null;
					}
				}
			}
		
		if(savesucess){
			// Only after a successful save is the previous image entry removed and the new path
			// stored.
			SharedPreferencesTools.deleteLastestImageNames(activity); //移除上一次头像
			SharedPreferencesTools.saveLastestImageName2Local(activity, imagePath + imageName + ".png");
			String path = imagePath + imageName +".png";
			
			UploadHeadImage.uploadPhoto(activity, bitmap, path, mid, token, strDicName, imageName+".png",url);
		}else{
			// Failure is reported on the Lua thread as the strDicName event with a null payload.
			activity.runOnLuaThread(new Runnable() {		//通知Lua保存失败
				@Override
				public void run() {
					HandlerManager.getHandlerManager().luaCallEvent(strDicName, null);
					
				}
			});
		}
	}
}
