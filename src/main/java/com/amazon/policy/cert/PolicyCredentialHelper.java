/*
 * Every certificate result in this package is a Bundle from here, holding exactly two strings: a
 * status constant and a free-text message. The set* methods build a new Bundle on each call and
 * change no shared state.
 */
package com.amazon.policy.cert;

import android.os.Bundle;

/**
 * Builds the status Bundles that the certificate policy reports to the admin.
 */
public class PolicyCredentialHelper {
    public static final String KEY_POLICY_CALLBACK_STATUS = "KEY_POLICY_CALLBACK_STATUS";
    public static final String KEY_POLICY_CALLBACK_MESSAGE = "KEY_POLICY_CALLBACK_MESSAGE";
    public static final String STATUS_SUCCESS = "SUCCESS";
    public static final String STATUS_FAILURE = "FAILURE";

    private PolicyCredentialHelper() {
    }

    public static Bundle setSuccessCallbackBundle(String message) {
        return callbackBundle(STATUS_SUCCESS, message);
    }

    public static Bundle setFailureCallbackBundle(String message) {
        return callbackBundle(STATUS_FAILURE, message);
    }

    /**
     * A fresh Bundle per call, so one caller adding to its result cannot affect another.
     */
    private static Bundle callbackBundle(String status, String message) {
        final Bundle bundle = new Bundle();
        bundle.putString(KEY_POLICY_CALLBACK_STATUS, status);
        bundle.putString(KEY_POLICY_CALLBACK_MESSAGE, message);
        return bundle;
    }
}
