/*
 * Builds the screen as a vertical stack of two containers and starts the ad SDK with app id and
 * server URL from AdConfig. Static helpers push results into the JavaScript runtime by evaluating
 * script strings on window functions. The static AppActivityThis is set in onCreate, so any code
 * that reads it needs onCreate to have run first.
 */
package com.cocos.game;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.cocos.lib.CocosJavascriptJavaBridge;
import com.velrilio.sdk.WindMillAd;

import org.json.JSONObject;

import common.ParamMap;
import config.AdConfig;

public class AppActivity extends Activity {

    /**
     * Null until the first onCreate; after that it holds the most recently created activity.
     */
    public static AppActivity AppActivityThis;

    public RelativeLayout bannerContainer;
    public RelativeLayout nativeContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppActivityThis = this;
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        nativeContainer = new RelativeLayout(this);
        bannerContainer = new RelativeLayout(this);
        // Height 0 with weight 1 makes the native container take all height the wrap-content
        // banner container leaves free.
        layout.addView(nativeContainer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        layout.addView(bannerContainer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(layout);
        // Runs after setContentView and passes this activity, which the SDK keeps and hands out
        // through getActivity.
        WindMillAd.sharedAds().startWithAppId(this, AdConfig.getAppId(), AdConfig.getServerUrl());
    }

    public static void callJsRewardFunction(ParamMap params) {
        CocosJavascriptJavaBridge.evalString("window.callJsRewardFunction(" + params.serialize() + ");");
    }

    public static void callJsFuntion(String name, String json) {
        // Name and json are inserted verbatim, so json must already be valid script text, e.g.
        // name onClose with json {"id":1} evaluates window.onClose({"id":1});.
        CocosJavascriptJavaBridge.evalString("window." + name + "(" + json + ");");
    }

    public static void loadADSuccess(String sdk) {
        // JSONObject.quote wraps the value in double quotes and escapes it, so it arrives in
        // script as a string literal.
        CocosJavascriptJavaBridge.evalString("window.loadADSuccess(" + JSONObject.quote(sdk) + ");");
    }

    public static void callAdOnloadFunction(String state) {
        CocosJavascriptJavaBridge.evalString("window.callAdOnloadFunction(" + JSONObject.quote(state) + ");");
    }
}
