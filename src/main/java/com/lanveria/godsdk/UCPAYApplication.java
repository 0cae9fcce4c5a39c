package com.lanveria.godsdk;

import android.app.Application;

import cn.uc.paysdk.SDKCore;

public class UCPAYApplication extends Application {
    public void onCreate() 
    {
        super.onCreate();
        // This registers the UC pay SDK once at application start, before any activity.
        SDKCore.registerEnvironment(this);
    }
}
