/*
 * Matches a rule's access_point_name attribute against the Wi-Fi network that was connected when
 * the condition was built. The constructor snapshots the extra info of the Wi-Fi NetworkInfo once,
 * and every later isActive call compares against that value.
 */
package com.amazon.robocop.rules.wifi;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.amazon.policy.util.LogUtils;
import com.amazon.policy.util.PolicyWifiUtils;
import com.amazon.robocop.rules.ICondition;
import com.amazon.rule.Rule;
import com.amazon.rule.RuleAttribute;

public class WifiCondition extends ICondition {

    private static final String TAG = LogUtils.getTag(WifiCondition.class);

    private String activeAccessPoint;

    public WifiCondition(Context context){

        activeAccessPoint = null;

        ConnectivityManager connManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // When Wi-Fi is not connected, the snapshot stays null and every rule of this type is
        // inactive.
        if (!networkInfo.isConnected()) {
            LogUtils.logd(TAG, "No active wifi access point.");
        } else {
            activeAccessPoint = networkInfo.getExtraInfo();
            LogUtils.logd(TAG, "Active SSID=" + activeAccessPoint);
        }
    }

    @Override
    public boolean isActive(Rule rule) {
        RuleAttribute ruleAttribute = rule.getAttribute("access_point_name");
        String givenAccessPoint = ruleAttribute.getString();
        LogUtils.logd(TAG, "Given SSID=" + givenAccessPoint);
        // The given name matches either as written or in the form getQuotedString produces, so one
        // rule value covers both spellings the extra info might use.
        return (null!=activeAccessPoint) && ((givenAccessPoint.equals(activeAccessPoint))
                || PolicyWifiUtils.getQuotedString(givenAccessPoint).equals(activeAccessPoint));
    }
}
