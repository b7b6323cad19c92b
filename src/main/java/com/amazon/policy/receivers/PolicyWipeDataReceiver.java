/*
 * Erases the device through DevicePolicyManager when a policy intent carries the INSERT action.
 * Every other action, including null, does nothing, since a wipe cannot be undone.
 */
package com.amazon.policy.receivers;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.amazon.policy.Policy;
import com.amazon.policy.util.LogUtils;

public class PolicyWipeDataReceiver extends AbstractPolicyReceiver {
    private static final String TAG = LogUtils.getTag(PolicyWipeDataReceiver.class);

    public PolicyWipeDataReceiver() {
        super(TAG);
    }

    @Override
    public void enforcePolicy(final Context context, final Intent intent) {
        final Policy policy = getPolicyInfo(intent);
        final ComponentName who = getCallerInfo(intent);
        final Policy.Action action = getAction(intent);
        LogUtils.logi(TAG, "enforcePolicy - policy = " + policy
                + " who = " + who + " Action: " + action);

        // WIPE_EXTERNAL_STORAGE extends the factory reset to external storage as well. The policy
        // and caller read above are used only for the log line.
        if (action != null && action == Policy.Action.INSERT) {
            //Wipe Device
            newDPM(context).wipeData(DevicePolicyManager.WIPE_EXTERNAL_STORAGE);
        }
    }
}
