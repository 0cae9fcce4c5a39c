/*
 * Lets the player pick a gallery image, saves it as a PNG named "feedback_" plus a timestamp under
 * the app image path, and later uploads a saved image as a multipart POST. openGallery launches
 * the picker. The pick result is handled by onSaveBitmap or onOpenGalleryFailed, which report
 * state "1" with the file name, or state "0", through callLua. uploadFeedImage parses its JSON
 * argument and calls uploadPhoto. uploadPhoto runs uploadVisitorIcon on a worker thread and passes
 * the result code back to the UI callback through a shared PHPResult, which then raises the
 * "uploadFeedImage" Lua event.
 */
package com.lanveria.app.image;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.lanveria.app.common.OnThreadTask;
import com.lanveria.app.common.SDTools;
import com.lanveria.app.common.ThreadTask;
import com.lanveria.app.core.HandlerManager;
import com.lanveria.app.php.PHPResult;
import com.lanveria.engineddz.Game;
import com.lanveria.made.AppActivity;
import com.lanveria.util.JsonUtil;
import com.lanveria.util.StringUtil;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @ClassName: GetImageFromGallery
 * @Description: 调用android相册，获取玩家的游戏意见中需要随意见返回的图片
 */
public class GetImageFromGallery {

    public static final String METHOD_VISITOR_UPLOADICON = "IconAndroid.upload";
    /**
     * Passed to startActivityForResult so the activity's result handling can recognize this
     * gallery pick.
     */
    public static final int PICK_IMAGE_ACTIVITY_REQUEST_CODE = 2001;
    /**
     * Lua event name that receives pick and save results.
     */
    private String funcName = "getImageFromGallery";
    /**
     * Null when the no-argument constructor is used; getPath, openGallery and onSaveBitmap's saves
     * all go through it.
     */
    private Game activity;
    /**
     * State strings that Lua receives: success is "1" and fail is "0".
     */
    private String success = "1";
    private String fail = "0";
    private String imageName = "";
    /**
     * Target for the longer side of a decoded gallery image; it sets the decode sample size.
     */
    private static final int MAXSIZE = 420;// 最大保存宽度
    /**
     * Static, so every instance shares it; onSaveBitmap resets it at the start of each save.
     */
    private static boolean savesucess = false;

    public GetImageFromGallery() {

    }

    public GetImageFromGallery(Game activity) {
        this.activity = activity;
    }

    /**
     * 作用：组装http协议体 输入：名称 内容 前分割线 分割线 换行符 输出：多媒体格式
     */
    private static final String addParam(String name, String info, String prefix, String boundary, String lineEnd) {
        // Builds one multipart text part: "--" plus boundary, a Content-Disposition line, a blank
        // line, then the value, each ended by lineEnd.
        StringBuffer stB = new StringBuffer();
        // With prefix "--" and boundary "*****", the part starts with the line "--*****".
        stB.append(prefix).append(boundary).append(lineEnd);
        stB.append("Content-Disposition: form-data; name=\"").append(name)
                .append("\"").append(lineEnd);
        stB.append(lineEnd);
        stB.append(info).append(lineEnd);
        return stB.toString();
    }

    /**
     * Posts to the Lua thread a JSON object with state and resultInfo, raised as the callbackName
     * event.
     */
    private void callLua(final String strState, final String resultInfo, final String callbackName) {
        AppActivity.mActivity.runOnLuaThread(new Runnable() {

            @Override
            public void run() {
                TreeMap<String, Object> param = new TreeMap<String, Object>();
                param.put("state", strState);
                param.put("resultInfo", resultInfo);
                String call = new JsonUtil(param).toString();
                HandlerManager.getHandlerManager().luaCallEvent(callbackName, call);
            }

        });
    }

    private String getPath(Uri uri) {
        String path = null;

        if (uri == null) {
            Log.e("" + this, "null uri!");
            return path;
        }

        String[] projection = {
            MediaStore.Images.Media.DATA
        };
        Cursor cursor = activity.managedQuery(uri, projection, null, null, null);
        if (cursor == null) {
            String temp = uri.toString();
            Log.d("DEBUG", "uri = " + temp);
            temp = temp.replace("file://", "");
            Log.d("DEBUG", "uri2 = " + temp);
            return temp;
        }
        int columnIndex = cursor
                .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        // Reads the path from the first row of the query result.
        cursor.moveToFirst();
        path = cursor.getString(columnIndex);
        return path;
    }

    /**
     * 打开图片失败
     */
    public void onOpenGalleryFailed() {
        callLua(fail, "", funcName);
    }

    /**
     * 保存图片
     */
    public void onSaveBitmap(Intent data) {
        String imgPath = AppActivity.mActivity.getImagePath();
        SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmss"); // 格式化，精确到秒

        // When the result carries a Bitmap under the "data" extra, it is saved as is, without
        // scaling. Otherwise the image is decoded from the picked Uri's file.
        Bitmap big = data.getParcelableExtra("data");
        // Builds names of the form feedback_ plus 12 timestamp digits; ".png" is appended when
        // saving.
        imageName = "feedback_" + sdf.format(new Date());
        savesucess = false;

        if (big != null) {
            Log.d("DEBUG", "big width = " + big.getWidth() + " height = " + big.getHeight());
            savesucess = SDTools.saveBitmap(activity, imgPath, imageName, big);
            big.recycle();
        } else {
            Uri uri = data.getData();

            if (uri != null) {
                String path = getPath(uri);

                if (path == null) {
                    savesucess = false;
                }

                BitmapFactory.Options op = new BitmapFactory.Options();
                // This first decode only fills outWidth and outHeight and returns no bitmap.
                op.inJustDecodeBounds = true;
                Bitmap bmp = BitmapFactory.decodeFile(path, op);

                // The longer side is divided by 420 with integer division. For a 3000x2000 image
                // that gives 7, which the decoder rounds down to a power of two, 4, yielding
                // 750x500. Sides under 420 give 0, which the decoder treats as 1.
                if (op.outHeight > op.outWidth) {
                    op.inSampleSize = op.outHeight / MAXSIZE;
                } else {
                    op.inSampleSize = op.outWidth / MAXSIZE;
                }

                op.inJustDecodeBounds = false;
                bmp = BitmapFactory.decodeFile(path, op);

                // If decoding fails, savesucess stays false and the failure path runs.
                if (bmp != null) {
                    Log.d("DEBUG", "big width = " + bmp.getWidth() + " height = " + bmp.getHeight());
                    savesucess = SDTools.saveBitmap(activity, imgPath, imageName, bmp);
                    bmp.recycle();
                }
            }

        }

        // On success Lua receives the file name with ".png", not the full path.
        if (savesucess) {
            String filepath = imgPath + imageName + ".png";
            callLua(success, imageName + ".png", funcName);
        } else {
            onOpenGalleryFailed();
        }

    }

    /**
     * 打开相册
     */
    public void openGallery() {
        // Asks for any app that can pick an item of an image type.
        Intent getLocalImage = new Intent();
        getLocalImage.setType("image/*");
        getLocalImage.setAction(Intent.ACTION_PICK);

        activity.startActivityForResult(getLocalImage, PICK_IMAGE_ACTIVITY_REQUEST_CODE);
    }

    /**
     * 上传意见图片
     */
    public void uploadFeedImage(String args) {
        // Requires the keys imagePath, info, url, imageName and method. If any is missing, the
        // trace is printed and no Lua event is raised.
        try {
            JSONObject json = new JSONObject(args);
            String imagePath = json.getString("imagePath");
            String info = json.getString("info");
            String url = json.getString("url");
            String imageName = json.getString("imageName");
            String method = json.getString("method");

            // info travels as the "api" form field; results go to the "uploadFeedImage" event.
            uploadPhoto(activity, imagePath, info, url, method, "uploadFeedImage", imageName);

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * @Title: uploadPhoto
     * @Description: 异步上传图片文件
     * @param imageName 文件名
     */
    public void uploadPhoto(final Game activity, final String filepath, final String api, final String url,
            final String method, final String strDicName, final String imageName) {

        ThreadTask.start(activity, "上传图片", false, new OnThreadTask() {
            PHPResult result = new PHPResult();

            @Override
            public void onThreadRun() {
                // The file path is filepath + imageName with nothing between them, so imagePath
                // must end with a separator, as in "/dir/" + "feedback_X.png".
                uploadVisitorIcon(filepath + imageName, url, method, api, result);
            }

            @Override
            public void onAfterUIRun() {
                activity.runOnLuaThread(new Runnable() {

                    @Override
                    public void run() {
                        // Only code 0, set when the server replies isSave 1, reports state "1".
                        // Codes -2 and -3 report "0".
                        if (result.code == 0) {
                            TreeMap<String, Object> param = new TreeMap<String, Object>();
                            param.put("state", success);
                            String call = new JsonUtil(param).toString();
                            HandlerManager.getHandlerManager().luaCallEvent(strDicName, call);
                        } else {
                            TreeMap<String, Object> param = new TreeMap<String, Object>();
                            param.put("state", fail);
                            String call = new JsonUtil(param).toString();
                            HandlerManager.getHandlerManager().luaCallEvent(strDicName, call);
                        }
                    }

                });

            }

            @Override
            public void onUIBackPressed() {
                // Backing out of the progress UI reports state "0" to the same event.
                activity.runOnLuaThread(new Runnable() {

                    @Override
                    public void run() {
                        TreeMap<String, Object> param = new TreeMap<String, Object>();
                        param.put("state", fail);
                        String call = new JsonUtil(param).toString();
                        HandlerManager.getHandlerManager().luaCallEvent(strDicName, call);
                    }

                });
            }
        });
    }

    /**
     * @Title: uploadVisitorIcon
     * @Description: 向服务器上传头像文件
     */
    public boolean uploadVisitorIcon(String filename, String urlName, String method, String apiInfo,
            PHPResult result) {
        // The file is opened before any connection is made; a missing file sets code -2 and
        // returns false. Code 0 means the server saved the upload, -3 means it replied with isSave
        // other than 1, and -2 covers I/O, URL and JSON failures. The method returns true for any
        // parsed 200 reply.
        FileInputStream fStream = null;
        try {
            File file = new File(filename);
            fStream = new FileInputStream(file);
        } catch (FileNotFoundException ex) {
            result.code = -2;
            return false;
        }

        HttpURLConnection conn;
        try {
            // The body is a "mothod" part and an "api" part, then a file part named "pfile" with
            // file name "pfile.png", closed by "--*****--".
            String BOUNDRY = "*****";
            String PREFIX = "--", LINEND = "\r\n";
            String MULTIPART_FROM_DATA = "multipart/form-data";

            URL url = new URL(urlName);
            conn = (HttpURLConnection)url.openConnection();
            // Connect timeout is 10 seconds.
            conn.setConnectTimeout(10 * 1000);
            conn.setDoInput(true);// 允许输入流
            conn.setDoOutput(true);// 允许输出流
            conn.setUseCaches(false); // 不允许使用缓存
            conn.setRequestMethod("POST"); // 请求方式
            conn.setRequestProperty("Connection", "Keep-Alive");// 维持长链接
            conn.setRequestProperty("Content-Type", MULTIPART_FROM_DATA + ";"
                    + "boundary=" + BOUNDRY);

            DataOutputStream ds = new DataOutputStream(conn.getOutputStream());

            // Converted before writing because writeBytes keeps only the low byte of each char.
            String api = StringUtil.nonAsciiToUnicode(apiInfo);

            // 向服务器添加参数
            ds.writeBytes(addParam("mothod", method, PREFIX, BOUNDRY, LINEND));
            ds.writeBytes(addParam("api", api, PREFIX, BOUNDRY, LINEND));

            ds.writeBytes(PREFIX + BOUNDRY + LINEND);
            // 参数信息
            StringBuffer stB = new StringBuffer();
            stB.append("Content-Disposition: form-data; name=\"pfile\";filename=\"")
                    .append("pfile.png").append("\"").append(LINEND);
            stB.append("Content-Type: image/png").append(LINEND);
            stB.append("Content-Transfer-Encoding: binary")
                    .append(LINEND);
            stB.append(LINEND);
            ds.writeBytes(stB.toString());
            // The file is copied in chunks of at most 1 MiB, sized from available(). For a 2.5 MiB
            // file the buffer is 1 MiB and the reads return 1, 1 and 0.5 MiB. The loop stops when
            // a read returns 0 or -1.
            int bufferSize = 1024 * 1024;
            int available = fStream.available();
            int length = available > bufferSize ? bufferSize : available; // 每次请求的数据长度
            byte[] buffer = new byte[length]; // 数据缓存

            // 循环读入数据包
            int read = fStream.read(buffer, 0, length);
            while (read > 0) {
                ds.write(buffer, 0, read);
                available = fStream.available();
                bufferSize = 1024 * 1024;
                length = available > bufferSize ? bufferSize : available;
                read = fStream.read(buffer, 0, length);
            }
            // A CRLF ends the file bytes, then the closing delimiter "--*****--" ends the body.
            ds.writeBytes(LINEND);
            ds.writeBytes(PREFIX + BOUNDRY + PREFIX + LINEND);
            // 关闭文件流
            fStream.close();

            ds.flush(); // 刷新缓存
            ds.close();
        } catch (MalformedURLException ex) {
            result.code = -2;
            return false;
        } catch (IOException ex) {
            result.code = -2;
            return false;
        } finally {
            // Runs on the error paths as well; closing a FileInputStream a second time has no
            // effect.
            try {
                fStream.close();
            } catch (IOException e) {
                // 关闭失败时忽略
            }
        }

        try {
            // A status other than 200 skips parsing and returns false, leaving result.code as it
            // was.
            int code = conn.getResponseCode();
            StringBuilder sb = new StringBuilder();
            if (code == HttpURLConnection.HTTP_OK) {
                InputStream inStr = conn.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(inStr));
                String s;
                while ((s = reader.readLine()) != null) {
                    sb.append(s);
                }
                reader.close();
                conn.disconnect();
                JSONObject jo = new JSONObject(sb.toString());
                // A missing "ret" object or a malformed body throws JSONException, which sets -2.
                JSONObject ret = jo.getJSONObject("ret");
                if (ret != null) {
                    if (ret.getInt("isSave") == 1) {
                        result.code = 0;
                    } else {
                        result.code = -3;
                    }
                } else {
                    result.code = -2;
                }

                // The raw response body is stored even when isSave is not 1.
                result.json = sb.toString();
                return true;
            }

        } catch (IOException ex) {
            result.code = -2;
        } catch (JSONException e) {
            result.code = -2;
            e.printStackTrace();
        } finally {
            // Runs on every path after the request, including the early return on HTTP 200.
            conn.disconnect();
        }
        return false;
    }
}
