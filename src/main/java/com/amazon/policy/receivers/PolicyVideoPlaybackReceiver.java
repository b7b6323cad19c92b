/*
 * Reads the stored POLICY_VIDEO_PLAYBACK policy and broadcasts the resulting video playback
 * restriction to the settings app as a parental controls change. DISABLE takes precedence: when it
 * is present its value is sent and PASSWORD_PROTECT is not consulted. Otherwise the value of
 * PASSWORD_PROTECT is sent. With neither attribute, nothing is broadcast.
 */
package com.amazon.policy.receivers;

import android.content.Context;
import android.content.Intent;

import com.amazon.devicecontrol.R;
import com.amazon.policy.Policy;
import com.amazon.policy.PolicyAttribute;
import com.amazon.policy.util.LogUtils;
import com.amazon.policy.util.PolicyUtils;

public class PolicyVideoPlaybackReceiver extends AbstractPolicyReceiver {
    private static final String TAG = LogUtils.getTag(PolicyVideoPlaybackReceiver.class);

    public PolicyVideoPlaybackReceiver() {
        super(TAG);
    }

    @Override
    public void enforcePolicy(final Context context, final Intent policyIntent) {
        final Policy policy = PolicyUtils.getPolicy(context, "POLICY_VIDEO_PLAYBACK");
        if (policy == null) {
            LogUtils.loge(TAG, context.getString(R.string.policy_null));
            return;
        }
        PolicyAttribute attr = policy.getAttribute("DISABLE");
        if (attr != null) {
            Boolean disable = PolicyUtils.getBoolean(policy, "DISABLE", false);
            notify(context, disable);
            return;
        }
        attr = policy.getAttribute("PASSWORD_PROTECT");
        if (attr != null) {
            // PASSWORD_PROTECT is sent under the same permission name as DISABLE, so both
            // attributes drive one stored value.
            Boolean disable = attr.getBoolean();
            notify(context, disable);
            return;
        }
    }

    /**
     * Broadcasts the parental controls permission value for video playback,
     * so the settings app updates its stored value to the one sent here.
     */
    private void notify(Context context, boolean disable) {
        String action = "com.lab126.settings.PARENTAL_CONTROLS_SETTINGS_CHANGED";
        // The value travels as a boolean extra, keyed by the protect.settings.video_playback
        // permission name, inside a settings-changed broadcast.
        Intent intent = new Intent(action)
                .putExtra("com.lab126.settings.PERMISSION_NAME","protect.settings.video_playback")
                .putExtra("com.lab126.settings.PERMISSION_VALUE", disable);

        context.sendBroadcast(intent);
        LogUtils.logi(TAG, String.format("Notified  Video Playback %s", disable));
    }
}
