/*
 * Process-wide privacy flags: adult and personalized default to true, and GDPR consent starts
 * unset.
 */
package com.velrilio.sdk.control;

public class PrivacySettings {
    private static final PrivacySettings INSTANCE = new PrivacySettings();

    private boolean adult = true;
    private boolean personalized = true;
    /**
     * Boxed so that unset (null) differs from an explicit false.
     */
    private Boolean gdprConsent;

    public static PrivacySettings getInstance() {
        return INSTANCE;
    }

    public boolean isAdult() {
        return adult;
    }

    public void setAdult(boolean adult) {
        this.adult = adult;
    }

    public boolean isPersonalized() {
        return personalized;
    }

    public void setPersonalized(boolean personalized) {
        this.personalized = personalized;
    }

    public void setGdprConsent(boolean consent) {
        this.gdprConsent = consent;
    }

    /**
     * True only after setGdprConsent(false); unset or true count as not denied, so filterRequest
     * lets requests through before any consent is given.
     */
    public boolean isGdprDenied() {
        return gdprConsent != null && !gdprConsent;
    }
}
