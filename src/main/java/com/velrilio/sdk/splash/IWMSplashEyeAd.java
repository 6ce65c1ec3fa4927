/*
 * Empty marker interface that declares no methods for implementers.
 */
package com.velrilio.sdk.splash;

public interface IWMSplashEyeAd {
}
