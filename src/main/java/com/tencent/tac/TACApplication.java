package com.tencent.tac;

import android.content.Context;

import com.tencent.tac.option.TACApplicationOptions;

import org.json.JSONObject;

public final class TACApplication {

    private static volatile Context appContext;
    private static volatile TACApplicationOptions options;

    private TACApplication() { }

    /**
     * Called once, from Application.onCreate. The configuration holds a section per service, as
     * "storage" with its "bucket" and "region", and "enableLogging".
     */
    public static void configure(Context context, JSONObject config) {
        appContext = context.getApplicationContext();
        options = new TACApplicationOptions(appContext, config);
    }

    public static TACApplicationOptions options() {
        return options;
    }

    public static Context getAppContext() {
        return appContext;
    }
}
