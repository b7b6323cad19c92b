/*
 * Re-runs rule evaluation when a connectivity broadcast reports a network reaching CONNECTED or
 * DISCONNECTED. Intermediate states such as CONNECTING are ignored, so the service runs only on
 * settled transitions.
 */
package com.amazon.robocop.rules.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.amazon.policy.util.LogUtils;
import com.amazon.robocop.RuleHandlerService;

public class WifiStateChangeReceiver extends BroadcastReceiver {

    private static final String TAG = LogUtils.getTag(WifiStateChangeReceiver.class);

    @Override
    public void onReceive(Context context, Intent intent) {
        LogUtils.logd(TAG, "onReceive");
        // Expects the broadcast to carry a NetworkInfo under EXTRA_NETWORK_INFO.
        NetworkInfo info = (NetworkInfo)intent.getExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
        LogUtils.logd(TAG, "NetworkInfo.getState() = " + info.getState().name());
        if (info.getState() == NetworkInfo.State.CONNECTED
                || info.getState() == NetworkInfo.State.DISCONNECTED) {
            context.startService(RuleHandlerService.getLaunchIntent(context));
        }
    }
}
