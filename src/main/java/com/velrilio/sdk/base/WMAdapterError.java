/*
 * Immutable error from an adapter holding the SDK code, a message and the network's own error code
 * as text.
 */
package com.velrilio.sdk.base;

public class WMAdapterError {
    private final int errorCode;
    private final String message;
    private final String externalErrorCode;

    public WMAdapterError(int errorCode, String message) {
        // The external code defaults to an empty string, not null.
        this(errorCode, message, "");
    }

    public WMAdapterError(int errorCode, String message, String externalErrorCode) {
        this.errorCode = errorCode;
        this.message = message;
        this.externalErrorCode = externalErrorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }

    public String getExternalErrorCode() {
        return externalErrorCode;
    }

    @Override
    public String toString() {
        // Example: code 600302, message x and no external code print {code: 600302, message: x,
        // external_code: }.
        return "{code: " + errorCode + ", message: " + message + ", external_code: " + externalErrorCode + "}";
    }
}
