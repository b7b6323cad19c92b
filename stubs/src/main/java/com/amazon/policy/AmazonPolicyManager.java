// Stand-in for the vendor framework's policy service and its AmazonPolicyManager client. It keeps
// the policies that device admins set, per application (a new Application starts empty), per user
// and per admin, and starts this app's service registered for a policy when one is set.
package com.amazon.policy;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.UserHandle;
import android.util.Log;

import com.amazon.rule.RuleExpression;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class AmazonPolicyManager {

    private static final String TAG = "AmazonPolicyManager";

    /** The broadcast sendPolicyStatus sends to an admin's package, and its extras. */
    public static final String ACTION_POLICY_STATUS = "com.amazon.policy.action.POLICY_STATUS";
    public static final String EXTRA_POLICY_NAME = "policy-name";
    public static final String EXTRA_POLICY_STATUS = "policy-status";

    /** The store of each application, keyed by its application context. */
    private static final Map<Context, Store> STORES = new WeakHashMap<Context, Store>();

    /** Policies by user, then by admin, then by name; and by user the last one set under a name. */
    private static final class Store {
        final Map<Integer, Map<ComponentName, Map<String, Policy>>> byAdmin =
                new HashMap<Integer, Map<ComponentName, Map<String, Policy>>>();
        final Map<Integer, Map<String, Policy>> lastSet = new HashMap<Integer, Map<String, Policy>>();

        Map<ComponentName, Map<String, Policy>> admins(int userId) {
            Map<ComponentName, Map<String, Policy>> admins = byAdmin.get(userId);
            if (admins == null) {
                admins = new LinkedHashMap<ComponentName, Map<String, Policy>>();
                byAdmin.put(userId, admins);
            }
            return admins;
        }
    }

    private final Context mContext;
    private final Store mStore;

    private AmazonPolicyManager(Context context) {
        Context app = context.getApplicationContext();
        mContext = app != null ? app : context;
        synchronized (STORES) {
            Store store = STORES.get(mContext);
            if (store == null) {
                store = new Store();
                STORES.put(mContext, store);
            }
            mStore = store;
        }
    }

    public static AmazonPolicyManager newInstance(Context context) {
        return new AmazonPolicyManager(context);
    }

    /**
     * Stores the policy for the admin and the current user, then starts each service of this app
     * registered for "com.amazon.policy." + its name, with the policy, the admin and INSERT.
     */
    public void setPolicy(ComponentName admin, Policy policy) {
        if (admin == null || policy == null) {
            throw new IllegalArgumentException("admin and policy must not be null");
        }
        int userId = UserHandle.myUserId();
        synchronized (STORES) {
            Map<ComponentName, Map<String, Policy>> admins = mStore.admins(userId);
            Map<String, Policy> policies = admins.get(admin);
            if (policies == null) {
                policies = new LinkedHashMap<String, Policy>();
                admins.put(admin, policies);
            }
            policies.put(policy.getName(), policy);
            Map<String, Policy> last = mStore.lastSet.get(userId);
            if (last == null) {
                last = new HashMap<String, Policy>();
                mStore.lastSet.put(userId, last);
            }
            last.put(policy.getName(), policy);
        }

        Intent query = new Intent("com.amazon.policy." + policy.getName())
                .setPackage(mContext.getPackageName());
        List<ResolveInfo> services = mContext.getPackageManager().queryIntentServices(query, 0);
        if (services == null) {
            return;
        }
        for (ResolveInfo info : services) {
            ServiceInfo service = info.serviceInfo;
            if (service == null) {
                continue;
            }
            mContext.startService(new Intent(query)
                    .setComponent(new ComponentName(service.packageName, service.name))
                    .putExtra("policy", policy)
                    .putExtra("CALLING_ADMIN", admin)
                    .putExtra("PolicyAction", Policy.Action.INSERT.name()));
        }
    }

    /** The policy of that name as the admin set it for the current user, or null. */
    public Policy getPolicy(ComponentName admin, String name) {
        synchronized (STORES) {
            Map<String, Policy> policies = mStore.admins(UserHandle.myUserId()).get(admin);
            return policies == null ? null : policies.get(name);
        }
    }

    /**
     * The policy in force for the current user: the last one set under that name, less the
     * attributes whose rule expression is not active. Null when none was set.
     */
    public Policy getPolicy(String name) {
        Policy policy;
        synchronized (STORES) {
            Map<String, Policy> last = mStore.lastSet.get(UserHandle.myUserId());
            policy = last == null ? null : last.get(name);
        }
        if (policy == null) {
            return null;
        }
        List<PolicyAttribute> inForce = new ArrayList<PolicyAttribute>();
        for (PolicyAttribute attribute : policy.getAllAttributes()) {
            RuleExpression expression = attribute.getRuleExpression();
            if (expression == null || expression.isActiveCurrently()) {
                inForce.add(attribute);
            }
        }
        return new Policy(policy.getName(), inForce);
    }

    /** The names of the policies the admin set for the current user. */
    public List<String> getActivePolicyNames(ComponentName admin) {
        synchronized (STORES) {
            Map<String, Policy> policies = mStore.admins(UserHandle.myUserId()).get(admin);
            return policies == null ? new ArrayList<String>()
                    : new ArrayList<String>(policies.keySet());
        }
    }

    /** True for an admin that DevicePolicyManager reports active. */
    public boolean isAdminWhitelisted(ComponentName admin) {
        DevicePolicyManager dpm =
                (DevicePolicyManager) mContext.getSystemService(Context.DEVICE_POLICY_SERVICE);
        return admin != null && dpm != null && dpm.isAdminActive(admin);
    }

    /** Package names of the admins that set a policy of this name for the current user. */
    public List<String> getDeviceAdmins(Policy policy) {
        return policy == null ? new ArrayList<String>()
                : adminsWith(UserHandle.myUserId(), policy.getName());
    }

    /**
     * Package names of the admins that set a policy of this name for the owner (user 0), when the
     * current user is another; empty for the owner.
     */
    public List<String> getDeviceAdminsForGlobalPolicy(Policy policy) {
        return policy == null || UserHandle.myUserId() == 0 ? new ArrayList<String>()
                : adminsWith(0, policy.getName());
    }

    private List<String> adminsWith(int userId, String name) {
        List<String> packages = new ArrayList<String>();
        synchronized (STORES) {
            for (Map.Entry<ComponentName, Map<String, Policy>> entry
                    : mStore.admins(userId).entrySet()) {
                String pkg = entry.getKey().getPackageName();
                if (entry.getValue().containsKey(name) && !packages.contains(pkg)) {
                    packages.add(pkg);
                }
            }
        }
        return packages;
    }

    /** Broadcasts the outcome of a policy to the admin's package. */
    public void sendPolicyStatus(ComponentName admin, String policyName, Bundle status) {
        if (admin == null) {
            Log.w(TAG, "sendPolicyStatus: no admin for " + policyName);
            return;
        }
        mContext.sendBroadcast(new Intent(ACTION_POLICY_STATUS)
                .setPackage(admin.getPackageName())
                .putExtra(EXTRA_POLICY_NAME, policyName)
                .putExtra(EXTRA_POLICY_STATUS, status));
    }

    /** The platform service that applies DNS policy is not rebuilt: the request is logged. */
    public void enforceDNSPolicy() {
        Log.i(TAG, "enforceDNSPolicy requested");
    }

    /** The platform service that applies notification policy is not rebuilt: the request is logged. */
    public void enforceDevicePolicy() {
        Log.i(TAG, "enforceDevicePolicy requested");
    }
}
