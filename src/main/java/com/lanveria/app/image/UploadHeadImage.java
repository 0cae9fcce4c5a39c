/*
 * Uploads a stored head image and reports the outcome to Lua. uploadPhoto hands uploadVisitorIcon
 * to a ThreadTask worker, which fills a shared PHPResult; after the worker ends, onAfterUIRun
 * reads that result on the UI thread and posts the event to the Lua thread. A back press instead
 * posts a failure event at once. uploadVisitorIcon writes the multipart body by hand and maps
 * every outcome to a code in PHPResult.
 */
package com.lanveria.app.image;

import android.graphics.Bitmap;

import com.lanveria.app.common.OnThreadTask;
import com.lanveria.app.common.ThreadTask;
import com.lanveria.app.core.HandlerManager;
import com.lanveria.app.php.PHPResult;
import com.lanveria.engineddz.Game;
import com.lanveria.util.JsonUtil;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @ClassName: UploadHeadImage
 * @Description: 把玩家的头像文件连同mid、token上传到服务器
 */
public class UploadHeadImage {

    /**
     * @Title: uploadPhoto
     * @Description: 异步上传头像文件，结束后以strDicName事件通知Lua：
     *               {Name, Info, isUploadSuccess:1}，失败或取消时{isUploadSuccess:0}
     * @param bitmap 未使用，上传的是filePath指向的文件
     */
    public static void uploadPhoto(final Game activity, Bitmap bitmap, final String filePath, final String mid,
            final String token, final String strDicName, final String imageName, final String url) {
        ThreadTask.start(activity, "上传图片", true, new OnThreadTask() {
            // Filled by onThreadRun on the worker and read by onAfterUIRun, which the OnThreadTask
            // contract runs after the thread ends.
            PHPResult result = new PHPResult();

            @Override
            public void onThreadRun() {
                uploadVisitorIcon(filePath, mid, token, result, url);
            }

            @Override
            public void onAfterUIRun() {
                final TreeMap<String, Object> param = new TreeMap<String, Object>();
                // Only code 0 counts as success; -2 and -3 from uploadVisitorIcon, and the initial
                // -1, all send isUploadSuccess 0.
                if (result.code == 0) {
                    param.put("Name", imageName);
                    param.put("Info", result.json);
                    param.put("isUploadSuccess", 1);
                } else {
                    param.put("isUploadSuccess", 0);
                }
                // The map is built on the UI thread and serialised later on the Lua thread.
                activity.runOnLuaThread(new Runnable() {

                    @Override
                    public void run() {
                        HandlerManager.getHandlerManager().luaCallEvent(strDicName, new JsonUtil(param).toString());
                    }
                });
            }

            @Override
            public void onUIBackPressed() {
                activity.runOnLuaThread(new Runnable() {

                    @Override
                    public void run() {
                        TreeMap<String, Object> param = new TreeMap<String, Object>();
                        param.put("isUploadSuccess", 0);
                        HandlerManager.getHandlerManager().luaCallEvent(strDicName, new JsonUtil(param).toString());
                    }
                });
            }
        });
    }

    /**
     * @Title: uploadVisitorIcon
     * @Description: 以multipart表单POST头像文件（字段pfile）与mid、token到url。
     *               服务器返回{"ret":{"isSave":1}}时result.code为0，result.json为服务器返回的原文
     */
    public static boolean uploadVisitorIcon(String filePath, String mid, String token, PHPResult result,
            String url) {
        // Part separator: each part starts with "--" plus this value, and the body ends with it
        // wrapped in "--" on both sides.
        String BOUNDRY = "*****";
        String PREFIX = "--", LINEND = "\r\n";
        FileInputStream fStream = null;
        try {
            File file = new File(filePath);
            fStream = new FileInputStream(file);

            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(10 * 1000);
            conn.setReadTimeout(30 * 1000);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + BOUNDRY);

            // writeBytes keeps only the low byte of each char, so mid, token and the file name
            // must be ASCII to arrive intact.
            DataOutputStream ds = new DataOutputStream(conn.getOutputStream());
            ds.writeBytes(PREFIX + BOUNDRY + LINEND + "Content-Disposition: form-data; name=\"mid\"" + LINEND
                    + LINEND + mid + LINEND);
            ds.writeBytes(PREFIX + BOUNDRY + LINEND + "Content-Disposition: form-data; name=\"token\"" + LINEND
                    + LINEND + token + LINEND);
            // The file part is declared image/png whatever the file holds; its raw bytes follow
            // the blank line.
            ds.writeBytes(PREFIX + BOUNDRY + LINEND + "Content-Disposition: form-data; name=\"pfile\";filename=\""
                    + file.getName() + "\"" + LINEND + "Content-Type: image/png" + LINEND + LINEND);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = fStream.read(buffer)) > 0) {
                ds.write(buffer, 0, read);
            }
            // Writes CRLF, then --*****--, then CRLF, which closes the form.
            ds.writeBytes(LINEND + PREFIX + BOUNDRY + PREFIX + LINEND);
            ds.flush();
            ds.close();

            // Any status other than 200 gives -2 without reading the body.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                result.code = -2;
                conn.disconnect();
                return false;
            }
            StringBuilder sb = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            String s;
            // readLine drops the line breaks, so a multi-line reply is joined into one string.
            while ((s = reader.readLine()) != null) {
                sb.append(s);
            }
            reader.close();
            conn.disconnect();
            result.json = sb.toString();
            JSONObject ret = new JSONObject(result.json).getJSONObject("ret");
            // For example {"ret":{"isSave":1}} gives 0 and {"ret":{"isSave":0}} gives -3; a
            // missing ret or isSave throws and becomes -2.
            result.code = ret.getInt("isSave") == 1 ? 0 : -3;
            return result.code == 0;
        } catch (IOException e) {
            e.printStackTrace();
            result.code = -2;
        } catch (JSONException e) {
            e.printStackTrace();
            result.code = -2;
        } finally {
            // Closes the file on every path, including failures before the connection opened.
            if (fStream != null) {
                try {
                    fStream.close();
                } catch (IOException e) {
                    // 关闭失败时忽略
                }
            }
        }
        return false;
    }
}
