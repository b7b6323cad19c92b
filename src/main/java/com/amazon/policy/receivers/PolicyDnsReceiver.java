/*
 * Reads the BLACKLIST string list from the stored POLICY_DNS policy, checks each entry, then asks
 * AmazonPolicyManager to enforce the DNS policy.
 */
package com.amazon.policy.receivers;

import android.content.Context;
import android.content.Intent;
import android.net.NetworkUtils;
import android.text.TextUtils;

import com.amazon.policy.AmazonPolicyManager;
import com.amazon.policy.Policy;
import com.amazon.policy.util.LogUtils;
import com.amazon.policy.util.PolicyUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class PolicyDnsReceiver extends AbstractPolicyReceiver
{

    private static final String TAG = LogUtils.getTag(PolicyDnsReceiver.class);

    public PolicyDnsReceiver()
    {
        super(TAG);
    }

    @Override
    protected void enforcePolicy(Context context, Intent intent)
    {
        Policy policy = PolicyUtils.getPolicy(context, "POLICY_DNS");
        Collection<String> dnsToBlacklist = PolicyUtils.getStringList(policy, "BLACKLIST");
        LogUtils.logd(TAG, String.format("Request to blacklist dns = %s", TextUtils.join(":", dnsToBlacklist)));

        // validate dns
        List<String> dnsBlacklist = new ArrayList<>();
        // An entry is kept only if NetworkUtils parses it as a numeric IP address; one that fails
        // is logged and skipped, so a single bad entry does not stop the rest.
        for (String dns : dnsToBlacklist)
        {
            try
            {
                NetworkUtils.numericToInetAddress(dns);
                dnsBlacklist.add(dns);
            } catch (Exception e)
            {
                LogUtils.loge(TAG, "Invalid dns:" + dns, e);
            }
        }

        // Failures of enforceDNSPolicy are logged and not rethrown, so the receiver still returns
        // normally.
        try
        {
            AmazonPolicyManager.newInstance(context).enforceDNSPolicy();
        } catch (Exception e)
        {
            LogUtils.loge(TAG, "Error in blacklisting DNS using connectivity service:", e);
        }

    }
}
