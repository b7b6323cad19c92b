/*
 * Sets or clears the device-wide HTTP proxy from the metadata bundles in a policy intent.
 * enforcePolicy runs configureProxy, then removeProxy, and both end in updateSettings.
 * updateSettings hands the ProxyProperties, or null to clear, to ConnectivityManager and records
 * in the global http_proxy_enforced setting whether a proxy is active. An intent without metadata
 * clears the proxy outright.
 */
package com.amazon.policy.receivers;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.ProxyProperties;
import android.os.Bundle;
import android.text.TextUtils;

import com.amazon.policy.PolicyMetadata;
import com.amazon.policy.metrics.MetricsManager;
import com.amazon.policy.util.LogUtils;

import java.util.List;

public class PolicyProxyReceiver extends AbstractPolicyReceiver {
    
    private static final String TAG = LogUtils.getTag(PolicyProxyReceiver.class);

    public PolicyProxyReceiver(){
        super(TAG);
    }

   @Override
    public void enforcePolicy(Context context, Intent intent) {
       PolicyMetadata metadata = intent.getParcelableExtra("policy-metadata");
       
       if(null == metadata) {
           resetProxyConfig(context);
           return;
       }
       
       // Order matters: when the metadata holds both CONFIGURE_PROXY and REMOVE_PROXY, removal
       // runs last and the device ends up with no proxy.
       configureProxy(context, metadata);
       
       removeProxy(context, metadata);
    }

   private void removeProxy(Context context, PolicyMetadata metadata) {
       // Only the presence of this bundle is checked; its contents are never read.
       Bundle bundle = metadata.getBundle("REMOVE_PROXY");
       if (bundle == null) {
           LogUtils.logi(TAG, "Remove proxy bundle is null");
       } else {
           resetProxyConfig(context);
       }
       
   }

   private void resetProxyConfig(Context context) {
       updateSettings(context, null);
       LogUtils.logi(TAG, "Removed global proxy configuration");
   }

   private void configureProxy(Context context, PolicyMetadata metadata) {
       Bundle proxyBundle = metadata.getBundle("CONFIGURE_PROXY");
       if (proxyBundle == null) {
           LogUtils.logi(TAG, "Configure proxy bundle is empty");
           return;
       }
       
       String host = proxyBundle.getString("proxy.host");
       List<String> exclusionList = proxyBundle.getStringArrayList("proxy.exclusion.list");
       // The port falls back to 80 when the bundle has no proxy.port entry.
       int port = proxyBundle.getInt("proxy.port", 80);

       // Exclusions are joined into one comma-separated string, so ["a.com", "b.com"] becomes
       // "a.com,b.com". A missing list gives an empty string.
       String exclusionListString = exclusionList == null ? "" : TextUtils.join(",",exclusionList);
       
       ProxyProperties proxyProperties = null;
       try {
           proxyProperties = new ProxyProperties(host, port, exclusionListString);
           // Invalid properties are neither applied nor cleared here, so the previous global proxy
           // stays in place and only a failure metric is recorded.
           if (!proxyProperties.isValid()) {
               LogUtils.loge(TAG, "Invalid proxy properties, ignoring: " + proxyProperties.toString());
               MetricsManager.recordPolicyFailure(context, "POLICY_GLOBAL_PROXY", "Invalid proxy");
           } else {
               updateSettings(context, proxyProperties);
           }
       } catch (Exception e) {
           LogUtils.loge(TAG, "Proxy setting invalid, aborting...");
           MetricsManager.recordPolicyFailure(context, "POLICY_GLOBAL_PROXY", "Invalid proxy");
       }
   }

   private void updateSettings(Context context, ProxyProperties proxyProperties) {
       ConnectivityManager connectivityMgr = 
               (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
       // Without the connectivity service the http_proxy_enforced flag is also left unchanged,
       // which keeps it in step with the proxy that was not changed.
       if (connectivityMgr == null) {
           LogUtils.logw(TAG, "Cannot set global proxy, connectivity service is down!");
       } else {
           connectivityMgr.setGlobalProxy(proxyProperties);
           ContentResolver res = context.getContentResolver();
           android.provider.Settings.Global.putInt(res, "http_proxy_enforced",
                   proxyProperties == null ? 0 : 1);
           LogUtils.logi(TAG, "Global proxy configuration changed!");
       }
       
   }
}
