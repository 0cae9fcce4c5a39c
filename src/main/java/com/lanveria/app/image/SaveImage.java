/*
 * Lets the user choose an image from the gallery, saves it into the app's image folder under a
 * timestamped name, and reports the result to Lua. doPickPhotoFromGallery reads Api and Url from a
 * JSON string and opens a square-crop chooser. onSaveBitmap then takes the returned Intent, saves
 * either the bitmap it carries or a downscaled decode of the file behind its Uri, and records the
 * saved path. On the Lua thread it sends Url and the file name to the event named by strDicName,
 * or null when nothing was saved.
 */
package com.lanveria.app.image;

import android.content.Intent;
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
import com.lanveria.util.JsonUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SaveImage {

	/**
	 * Request code for the chooser result; the same value as PHOTO_PICKED_WITH_DATA in
	 * SaveHeadImage.
	 */
	public static final int PHOTO_PICKED_WITH_DATA = 1001; //从相册选择照片
	private static final int MAXSIZE = 384;
	/**
	 * Static, so every instance shares it; onSaveBitmap resets it on every call.
	 */
	private static boolean savesucess = false;
	private Game activity;
	
	/**
	 * Overwritten with a timestamp on each onSaveBitmap call; the success Runnable reads it when
	 * it runs on the Lua thread.
	 */
	private String imageName = "headIcon03";
	private String Api = "";
	/**
	 * Passed back to Lua unchanged in the success payload.
	 */
	private String Url = "";
	private String strDicName;
	
	public SaveImage() {
	}

	public SaveImage(Game activity, String id) {
		this.activity = activity;
		strDicName = id;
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
         * 从相册选择照片
         * @param str 参数的JSON字符串
         */
    public void doPickPhotoFromGallery(String str) {
    	if(!SDTools.isExternalStorageWriteable()){
    	    Toast.makeText(activity, R.string.lanveria_sdIsExternalStorageWriteable, 2000). show();
    	        return;
    	} 
        try {
        	JSONObject obj = new JSONObject(str);
			// A missing Api key throws before Url is read, so both keep their old values; the
			// chooser opens regardless.
			Api = obj.getString("Api");
			Url = obj.getString("Url");
		} catch (JSONException e) {
			
		}
        final Intent intent = new Intent();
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
			// The chooser result handler is expected to pass its Intent to onSaveBitmap, which
			// accepts either a bitmap in the data extra or a plain Uri.
			activity.startActivityForResult(Intent.createChooser(intent, "请选择头像"), PHOTO_PICKED_WITH_DATA);
	}
	
	public void onSaveBitmap(Intent data){ 
		// The save folder comes from the activity here, not from the JSON as in SaveHeadImage.
		String imagePath = AppActivity.mActivity.getImagePath();
		imageName  = new SimpleDateFormat("yyMMddHHmmss").format(new Date());
		savesucess = false;

		Bitmap bitmap = data.getParcelableExtra("data");
		if (null != bitmap) {
			savesucess = SDTools.saveBitmap(activity, imagePath, imageName, bitmap);
			bitmap.recycle();
			if(savesucess){
				// The latest image name is recorded only after a successful save; unlike
				// SaveHeadImage, the previous entry is not deleted first.
				SharedPreferencesTools.saveLastestImageName2Local(AppActivity.mActivity, imagePath+imageName+".png");
			}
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
				BitmapFactory.decodeFile(path, options);
				// Same rule as SaveHeadImage: for 2000x1000 the sample size is 2000/384 = 5, which
				// the decoder rounds down to the power of two 4; a result of 0 means decoding at
				// full size.
				options.inSampleSize = (options.outHeight > options.outWidth ? options.outHeight:options.outWidth)/MAXSIZE;
				options.inJustDecodeBounds = false;//修改可缩放的尺寸
				Bitmap temp = BitmapFactory.decodeFile(path, options);//按缩放比例解码图片
				if( null != temp){
					savesucess = SDTools.saveBitmap(activity, imagePath, imageName, temp);
					temp.recycle();
					if(savesucess){
						SharedPreferencesTools.saveLastestImageName2Local(AppActivity.mActivity, imagePath+imageName+".png");
					}
				}
			}
		}
		
		if(savesucess){
				final String path = imagePath + imageName +".png";
				
				activity.runOnLuaThread(new Runnable() {		//把图片信息回传给Lua
							@Override
							public void run() {
								// TreeMap sorts its keys, so Name comes before Url in the map.
								TreeMap<Object, Object> map = new TreeMap<Object,Object>();
								
								map.put("Url", Url);
								map.put("Name", imageName+".png");
								
								// Sends Url and the file name with .png appended, as JSON, to the
								// Lua event named by strDicName.
								HandlerManager.getHandlerManager().luaCallEvent(strDicName, new JsonUtil(map).toString());
								
							}
						});
				}else{
					activity.runOnLuaThread(new Runnable() {		//通知Lua保存失败
						@Override
						public void run() {
							// A null payload is the failure signal to Lua.
							HandlerManager.getHandlerManager().luaCallEvent(strDicName, null);
						}
				});
			}
	}

}
