/*
 * Supplies fixed ids for the app, each ad format, the user and the order. The server URL is read
 * from the ad.server system property.
 */
package config;

public class AdConfig {

    public static String getAppId() {
        return "backend_app";
    }

    public static String getRewardId() {
        return "reward_main";
    }

    public static String getInterstitialId() {
        return "interstitial_main";
    }

    public static String getBannerId() {
        return "banner_main";
    }

    public static String getNativeId() {
        return "native_main";
    }

    public static String getUserId() {
        return "user_1";
    }

    public static String getOrderNo() {
        return "order_1";
    }

    /**
     * When ad.server is unset, this returns an empty string rather than null.
     */
    public static String getServerUrl() {
        return System.getProperty("ad.server", "");
    }
}
