// Stand-in for the maker's common library (com.czhj): the app's activity, context and device/user ids.
package com.czhj.sdk.common;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.WindowInsets;

import java.util.UUID;

public class ClientMetadata {

    private static final ClientMetadata INSTANCE = new ClientMetadata();
    private static final String UID = UUID.randomUUID().toString();
    private static volatile String userId;

    private volatile Activity activity;
    private volatile Context context;
    private volatile WindowInsets windInsets;

    public static ClientMetadata getInstance() {
        return INSTANCE;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
        if (activity != null) {
            this.context = activity.getApplicationContext();
        }
    }

    public Activity getActivity() {
        return activity;
    }

    public Context getContext() {
        return context;
    }

    public static String getUid() {
        return UID;
    }

    public static void setUserId(String id) {
        userId = id;
    }

    public static String getUserId() {
        return userId;
    }

    public static int generateViewId() {
        return View.generateViewId();
    }

    public void setWindInsets(WindowInsets insets) {
        this.windInsets = insets;
    }
}
