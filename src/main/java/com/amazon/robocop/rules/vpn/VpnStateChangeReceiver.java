/*
 * Starts RuleHandlerService on every broadcast it receives, without reading the intent, so all
 * rule expressions are re-evaluated against current state. The launch intent carries no
 * user-switch extra, so policies are re-applied only when a rule's state flips.
 */
package com.amazon.robocop.rules.vpn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.amazon.policy.util.LogUtils;
import com.amazon.robocop.RuleHandlerService;

public class VpnStateChangeReceiver extends BroadcastReceiver {

    private static final String TAG = LogUtils.getTag(VpnStateChangeReceiver.class);

    @Override
    public void onReceive(Context context, Intent intent) {
        LogUtils.logd(TAG, "onReceive");
        context.startService(RuleHandlerService.getLaunchIntent(context));
    }

}
