/*
 * Receives results from WifiManager actions and only logs them: a failure as a warning with its
 * reason code, a success as info.
 */
package com.amazon.policy.util;

import android.net.wifi.WifiManager;

public class PolicyWifiActionListener implements WifiManager.ActionListener {

    private static final String TAG = LogUtils.getTag(PolicyWifiActionListener.class);

    @Override
    public void onFailure(int reason) {
        LogUtils.logw(TAG, "onFailure=" + reason);
    }

    @Override
    public void onSuccess() {
        LogUtils.logi(TAG, "onSuccess");
    }
}
