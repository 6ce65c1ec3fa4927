/*
 * SDK error codes, each paired with a default message. Codes are grouped by hundreds: 6001xx for
 * start-up and request checks, 6002xx for network and strategy, 6003xx for loading and 6004xx for
 * playback. Controllers turn them into WMAdapterError objects or event fields through getErrorCode
 * and getMessage.
 */
package com.velrilio.sdk;

public enum WindMillError {
    ERROR_NOT_INIT(600100, "SDK is not initialized"),
    ERROR_PLACEMENT_ID_IS_EMPTY(600101, "placement id is empty"),
    ERROR_GDPR_DENIED(600102, "GDPR consent denied"),
    ERROR_AD_LOAD_FAIL_LOADING(600103, "ad is loading, request intercepted"),
    ERROR_AD_LOAD_FAIL_INTERVAL(600104, "ad load requested too often"),
    ERROR_NETWORK(600200, "network error"),
    ERROR_STRATEGY_REQUEST(600201, "strategy request failed"),
    ERROR_NULL_STRATEGY(600202, "strategy is empty"),
    ERROR_AD_REQUEST(600300, "ad request error"),
    ERROR_NOT_FOUND_ADAPTER(600301, "adapter not found"),
    ERROR_AD_ADAPTER_LOAD(600302, "adapter load error"),
    ERROR_LOAD_AD_TIME_OUT(600303, "ad load timeout"),
    ERROR_CHANNEL_LOAD_AD_TIME_OUT(600304, "network load timeout"),
    ERROR_AD_NO_FILL(600305, "no ad fill"),
    ERROR_AD_NOT_READY(600400, "ad is not ready"),
    ERROR_AD_PLAY(600401, "ad play error"),
    ERROR_AD_PLAY_NETWORK_EXPIRED(600402, "network ad expired"),
    ERROR_AD_PLAY_NETWORK_NOT_READY(600403, "network ad is not ready");

    private final int errorCode;
    /**
     * Not final: setMessage changes the text on the shared enum constant, so every later use of
     * that constant sees the new text.
     */
    private String message;

    WindMillError(int errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
