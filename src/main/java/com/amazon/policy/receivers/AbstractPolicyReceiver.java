package com.amazon.policy.receivers;

import android.app.IntentService;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.amazon.policy.Policy;
import com.amazon.policy.PolicyMetadata;
import com.amazon.policy.util.LogUtils;

/**
 * Abstract receiver class for policies.
 *
 */
public abstract class AbstractPolicyReceiver extends IntentService {

    private String TAG = "";

    public AbstractPolicyReceiver(String name) {
        super(name);
        // Each subclass passes its own tag as the service name, so the worker thread name and the
        // log tag match.
        TAG = name;
    }

    /**
     * IntentService runs this on its worker thread one intent at a time, so enforcePolicy calls
     * within one service never overlap.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Context ctx = getApplicationContext();
        LogUtils.logi(TAG, "Policy intent recieved.");
        enforcePolicy(ctx, intent);
    }

    protected abstract void enforcePolicy(Context ctx, Intent intent);

    protected Policy.Action getAction(Intent intent) {
        String actionName = intent.getStringExtra("PolicyAction");
        // Stays null when the PolicyAction extra is missing or names no Policy.Action constant;
        // valueOf throws on both and the catch swallows it, so callers must check for null.
        Policy.Action action = null;
        try {
            action = Policy.Action.valueOf(actionName);
        } catch (Exception e) {
            LogUtils.loge(TAG, "Error fetching action, returning null");
        }
        return action;
    }

    /**
     * Returns the policy metadata.
     *
     * @param intent - Receiver intent.
     * @return metadata including the policy information.
     */
    protected PolicyMetadata getMetadata(Intent intent) {
        // Null when the intent carries no policy-metadata extra.
        return intent.getParcelableExtra("policy-metadata");
    }

    /**
     * Returns the basic policy information.
     *
     * @param intent - Receiver intent.
     * @return the policy
     */
    protected Policy getPolicyInfo(Intent intent) {
        return intent.getParcelableExtra("policy");
    }

    /**
     * This method returns the component name for the component which set this policy.
     *
     * @param intent - Receiver intent
     * @return - component name used for registering the policies
     */
    protected ComponentName getCallerInfo(Intent intent) {
        return intent.getParcelableExtra("CALLING_ADMIN");
    }

    static DevicePolicyManager newDPM(final Context context) {
        return (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
    }
}
