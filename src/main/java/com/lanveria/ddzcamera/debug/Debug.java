/*
 * Measures the time between begin and end calls and logs it in milliseconds, only while
 * Config.isDebug is set. Start times sit in one static SparseArray keyed by an int, with -1 used
 * by the no-argument pair.
 */
package com.lanveria.ddzcamera.debug;

import android.util.Log;
import android.util.SparseArray;

import com.lanveria.ddzcamera.Config;

public class Debug {

    private static final String Tag = "Debug";

    private static SparseArray<Long> timeCollector = new SparseArray<Long>();

    public static void begin(){
        if(Config.isDebug){
            timeCollector.put(-1,System.currentTimeMillis());
        }
    }

    public static void begin(int i){
        if(Config.isDebug){
            timeCollector.put(i,System.currentTimeMillis());
        }
    }

    public static void end(){
        if(Config.isDebug){
            Long start = timeCollector.get(-1);
            // An end with no earlier begin finds null and logs nothing.
            if(start != null){
                String msg = "默认代码块" + (System.currentTimeMillis() - start.longValue()) + "毫秒";
                Log.i(Tag,msg);
            }
        }
    }

    public static void end(int i){
        if(Config.isDebug){
            // The entry is not removed, so a second end reports time since the same begin.
            Long start = timeCollector.get(i);
            if(start != null){
                String msg = "代码块 " + i + " 耗时" + (System.currentTimeMillis() - start.longValue()) + "毫秒";
                Log.i(Tag,msg);
            }
        }
    }

}
