/*
 * Reboots the device when a policy intent carries the INSERT action, by starting the ACTION_REBOOT
 * activity. Other actions only log a warning, because a reboot cannot be reversed.
 */
package com.amazon.policy.receivers;

import android.content.Context;
import android.content.Intent;

import com.amazon.policy.Policy;
import com.amazon.policy.util.LogUtils;

public class PolicyRebootReceiver extends AbstractPolicyReceiver {
    private static final String TAG = LogUtils.getTag(PolicyRebootReceiver.class);

    public PolicyRebootReceiver() {
        super(TAG);
    }

    @Override
    public void enforcePolicy(final Context context, final Intent intent) {
        Policy.Action action = getAction(intent);
        if (action != null && action == Policy.Action.INSERT) {
            // FLAG_ACTIVITY_NEW_TASK is required because the context passed here is not an
            // Activity.
            Intent i = new Intent(Intent.ACTION_REBOOT).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        } else { // no undo action
            LogUtils.logw(TAG, String.format("Cannot process action: %s", action));
        }
    }
}
