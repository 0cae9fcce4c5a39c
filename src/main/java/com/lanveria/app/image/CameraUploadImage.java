/*
 * Saves a captured Bitmap as a PNG and uploads it, reporting the outcome to Lua under the
 * "UploadHeadImage" event and to CameraSDK.uploadResult. saveBitmap is the entry point. It parses
 * the JSON held in the Bundle's "data" entry and builds a timestamped file name. It saves to
 * external storage when that is writable, otherwise to app-private internal storage, then recycles
 * the bitmap. It records the file path in SharedPreferences and calls uploadPhoto. Every failure
 * sends the Caculator tree map with isUploadSuccess 0.
 */
package com.lanveria.app.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.lanveria.app.common.OnThreadTask;
import com.lanveria.app.common.SDTools;
import com.lanveria.app.common.SharedPreferencesTools;
import com.lanveria.app.common.ThreadTask;
import com.lanveria.app.core.HandlerManager;
import com.lanveria.app.php.PHPResult;
import com.lanveria.ddzcamera.Caculator;
import com.lanveria.ddzcamera.CameraSDK;
import com.lanveria.engineddz.Game;
import com.lanveria.made.AppActivity;
import com.lanveria.util.JsonUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @ClassName: CameraUploadImage
 * @Description: 封装了JAVA上传玩家拍摄的图片的功能
 */
public class CameraUploadImage {

    /**
     * Serves as the Context for file writes and preferences and as the host activity for
     * ThreadTask.
     */
    private AppActivity mActivity;

    public CameraUploadImage(AppActivity activity) {
        mActivity = activity;
    }

    /**
     * @Title: TreeMap2String
     * @Description: 把{@link TreeMap}装换成{@link String}
     */
    private String TreeMap2String(TreeMap<String, Object> param, boolean isSuccess) {
        // Serializes param through JsonUtil with an added isUploadSuccess key: 1 when isSuccess is
        // true, 0 otherwise.
        JsonUtil jsonUtil = new JsonUtil(param);
        if (isSuccess) {
            jsonUtil.put("isUploadSuccess", 1);
        } else {
            jsonUtil.put("isUploadSuccess", 0);
        }
        return jsonUtil.toString();
    }

    /**
     * @Title: uploadPhoto
     * @Description: 异步上传图片文件
     * @param imageName 文件名
     */
    private void uploadPhoto(final String filepath, final String mid, final String token,
            final String strDicName, final String imageName, final String uri) {
        ThreadTask.start(mActivity, "上传图片", true, new OnThreadTask() {
            // Shared between the worker callback, which fills it, and the UI callback, which reads
            // code and json after the upload returns.
            PHPResult result = new PHPResult();

            @Override
            public void onThreadRun() {
                UploadHeadImage.uploadVisitorIcon(filepath, mid, token, result, uri);
            }

            @Override
            public void onAfterUIRun() {
                // Only code 0 counts as success. Lua then receives Name (file name only), Info
                // (the raw server response) and isUploadSuccess 1. Any other code only tells
                // CameraSDK false and sends no Lua event from here.
                if (result.code == 0) {
                    Game.mActivity.runOnLuaThread(new Runnable() {

                        @Override
                        public void run() {
                            TreeMap<String, Object> param = Caculator.getInstance().toTreeMap();
                            param.put("Name", imageName);
                            param.put("Info", result.json);
                            param.put("isUploadSuccess", 1);
                            String call = new JsonUtil(param).toString();
                            HandlerManager.getHandlerManager().luaCallEvent(strDicName, call);
                        }

                    });
                    ((Game)Game.mActivity).showBackgroundDialog();
                    CameraSDK.getInstance().uploadResult(true);
                } else {
                    CameraSDK.getInstance().uploadResult(false);
                }
            }

            @Override
            public void onUIBackPressed() {
                // Backing out of the progress UI reports failure to Lua with isUploadSuccess 0.
                Game.mActivity.runOnLuaThread(new Runnable() {

                    @Override
                    public void run() {
                        String call = TreeMap2String(Caculator.getInstance().toTreeMap(), false);
                        HandlerManager.getHandlerManager().luaCallEvent(strDicName, call);
                    }

                });

            }
        });
    }

    /**
     * @Title: bitmap2InternalStorage
     * @Description: 把Bitmap对象存到手机内部存储器中
     * @param bm Bitmap对象
     * @return true代表保存成功
     */
    public boolean bitmap2InternalStorage(Context context, Bitmap bm, String name) {
        // Writes name + ".png" to the app's private files directory; for example, name "abc"
        // creates abc.png. It returns false for a null bitmap, a failed compress or an
        // IOException. The finally block closes the stream on every path, including the early
        // returns. PNG is lossless, so the quality value 85 does not change the output.
        boolean isSuccess = false;
        if (bm != null) {
            FileOutputStream fos = null;
            try {
                fos = context.openFileOutput(name + ".png", Context.MODE_PRIVATE);
                if (!bm.compress(Bitmap.CompressFormat.PNG, 85, fos)) {
                    return isSuccess;
                }
            } catch (IOException io) {
                return isSuccess;
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException ioe) {
                        // 关闭失败时忽略
                    }
                }
            }

            // Reached only when compress returned true and no exception was thrown.
            isSuccess = true;
        }
        return isSuccess;
    }

    /**
     * @Title: saveBitmap
     * @Description: 保存Bitmap对象到内部或外部存储器中并上传到服务器 <br />
     * @param bitmap Bitmap对象
     * @param args 用来构造请求URL的参数
     */
    public void saveBitmap(Bitmap bitmap, Bundle args) {
        String strDicName = "";
        String url = "";
        String mid = "";
        String token = "";
        String strLocalPath = "";
        try {
            // The "data" entry must be a JSON string with url, mid, token and imagePath. A missing
            // key throws, which reports failure and returns before anything is saved.
            JSONObject jo = new JSONObject((String)args.get("data"));
            strDicName = "UploadHeadImage";
            url = jo.getString("url");
            mid = jo.getString("mid");
            token = jo.getString("token");
            strLocalPath = jo.getString("imagePath");

            // CameraSDK is cleared only once every key has parsed.
            CameraSDK.getInstance().clear();
        } catch (JSONException e) {
            Game.mActivity.runOnLuaThread(new Runnable() {

                @Override
                public void run() {
                    CameraSDK.getInstance().uploadResult(false);
                    HandlerManager.getHandlerManager().luaCallEvent(
                            "UploadHeadImage",
                            TreeMap2String(Caculator.getInstance().toTreeMap(), false));
                }

            });
            return;
        }
        boolean isSuccess = false;
        // Produces a 12-digit name with second resolution, which doubles as the file name stem.
        SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmss"); // 格式化，精确到秒
        String strDate = sdf.format(new Date()); // 文件名
        if (SDTools.isExternalStorageWriteable()) {
            // 将图片保存到sd卡
            isSuccess = SDTools.saveBitmap(mActivity, strLocalPath, strDate, bitmap);
        } else {
            // 将图片保存到内部存储空间
            isSuccess = bitmap2InternalStorage(mActivity, bitmap, strDate);
            // Internal saves land in the files directory, so the path is replaced by that
            // directory plus a separator. This keeps strLocalPath + strDate + ".png" pointing at
            // the written file.
            strLocalPath = mActivity.getFilesDir().getPath() + File.separator;
        }
        // The bitmap is recycled after saving and before uploading, because the upload reads the
        // file, not the bitmap.
        if (bitmap != null) {
            // 要记得回收bitmap
            bitmap.recycle();
        }
        if (isSuccess) {
            // 若保存图片到sd卡或内部存储成功
            // 清空上次保存的图片信息
            SharedPreferencesTools.deleteLastestImageNames(mActivity);
            // 保存图片名称到SharedPreferences中
            SharedPreferencesTools.saveLastestImageName2Local(mActivity,
                    strLocalPath + strDate + ".png");
            // Passes the full path, for example dir/ + D + ".png", as the file to send and just D
            // + ".png" as the name returned to Lua; url becomes the upload target.
            uploadPhoto(strLocalPath + strDate + ".png", mid, token, strDicName, strDate + ".png", url);
        } else {
            Game.mActivity.runOnLuaThread(new Runnable() {

                @Override
                public void run() {
                    CameraSDK.getInstance().uploadResult(false);
                    HandlerManager.getHandlerManager().luaCallEvent(
                            "UploadHeadImage",
                            TreeMap2String(Caculator.getInstance().toTreeMap(), false));
                }

            });
        }
    }

}
