/*
 * Reads enterprise policy attributes, finds packages whose activities declare support for a
 * policy, and stores comma-separated lists in system settings. The policy readers accept a null
 * policy or a missing attribute and return a default or an empty list instead. getSettingsList and
 * setSettingsList pick the store the same way: Settings.Global for user 0 and Settings.Secure for
 * any other user. A list written by one is therefore read back by the other.
 */
package com.amazon.policy.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.UserHandle;
import android.provider.Settings;
import android.text.TextUtils;

import com.amazon.policy.AmazonPolicyManager;
import com.amazon.policy.Policy;
import com.amazon.policy.PolicyAttribute;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@SuppressWarnings("deprecation")
public class PolicyUtils {
    private static final String TAG = LogUtils.getTag(PolicyUtils.class);

    /**
     * Queries the activities that handle the admin view action and reads each one's meta-data
     * entry keyed by the policy name. A package is collected when at least one of the
     * comma-separated names in that entry is an attribute of currentPolicy. The set keeps each
     * package once, even when several of its activities or names match. If the query or the scan
     * throws, the error is logged and the packages found so far are returned.
     */
    public static Collection<String> getUIEnabledAdmins(Context ctx, Policy currentPolicy) {
        Set<String> adminList = new HashSet<String>();

        PackageManager pm = ctx.getPackageManager();
        Intent listEnterprises = new Intent("com.amazon.kindle.admin.ACTION_VIEW");
        // GET_META_DATA is needed for activityInfo.metaData to be filled in; without it every
        // activity would be skipped.
        final int flags = PackageManager.GET_META_DATA | PackageManager.MATCH_DEFAULT_ONLY;
        try {
            List<ResolveInfo> rinfoList = pm.queryIntentActivities(listEnterprises, flags);
            if (rinfoList != null && !rinfoList.isEmpty()) {
                for (ResolveInfo rinfo : rinfoList) {
                    ActivityInfo info = rinfo.activityInfo;
                    Bundle metaData = info != null ? info.metaData : null;
                    if (metaData != null) {
                        final String policyName = currentPolicy.getName();
                        String capabilities = metaData.getString(policyName);
                        if (capabilities != null) {
                            // For example, the meta-data value "a,b" checks attributes "a" and
                            // "b", and either match adds the package.
                            String[] capabilityList = TextUtils.split(capabilities, ",");
                            for (String p : capabilityList) {
                                PolicyAttribute attribute = currentPolicy.getAttribute(p);
                                if (attribute != null && info.packageName != null) {
                                    adminList.add(info.packageName);
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            LogUtils.loge(TAG, "Error in querying intent activities:", e);
        }

        return adminList;
    }

    public static Policy getPolicy(Context context, String name) {
        AmazonPolicyManager policyManager = AmazonPolicyManager.newInstance(context);
        return policyManager.getPolicy(name);
    }

    /**
     * True only when the attribute exists and holds every one of the values. An empty values array
     * gives true whenever the attribute exists, because containsAll of an empty list is true.
     */
    public static boolean contains(Policy policy, String name, String[] values) {
        return (policy != null)
                && (policy.getAttribute(name) != null)
                && (policy.getAttribute(name).getAllStrings().containsAll(Arrays.asList(values)));
    }

    public static Boolean getBoolean(Policy policy, String att, Boolean defaultValue) {
        // The && chain binds tighter than ?:, so the whole chain is the condition. The default is
        // returned when the policy, the attribute or its boolean value is null.
        return (policy != null)
                && (policy.getAttribute(att) != null)
                && (policy.getAttribute(att).getBoolean() != null) ? policy.getAttribute(att)
                        .getBoolean() : defaultValue;
    }

    /**
     * Returns the strings of the given attribute, or an empty list if the policy or the
     * attribute is missing.
     *
     * @param policy Current policy.
     * @param name   Attribute name.
     * @return Attribute string list.
     */
    public static Collection<String> getStringList(Policy policy, String name) {
        PolicyAttribute attr = (policy == null) ? null : policy.getAttribute(name);
        return (attr == null) ? new ArrayList<String>() : attr.getAllStrings();
    }

    public static Collection<String> getSettingsList(Context context, String settingsKey) {
        // User 0 reads Settings.Global and every other user reads Settings.Secure, matching
        // setSettingsList.
        String settingsValue = (0 == UserHandle.myUserId())
                ? Settings.Global.getString(context.getContentResolver(), settingsKey)
                : Settings.Secure.getString(context.getContentResolver(), settingsKey);

        settingsValue = (settingsValue == null) ? "" : settingsValue;
        // A missing setting becomes "", which splits to an empty list; "a,b" gives [a, b]. The
        // result is a new ArrayList, so callers may add to it or remove from it.
        return new ArrayList<String>(Arrays.asList(TextUtils.split(settingsValue, ",")));
    }

    public static void setSettingsList(Context ctx, String settingsKey,
            Collection<String> settingsValue) {
        ContentResolver cr = ctx.getContentResolver();
        // Items are joined with commas, so an item containing a comma reads back as several items.
        // An empty collection stores "".
        String settingsStringValue = TextUtils.join(",", settingsValue);
        if (0 == UserHandle.myUserId()) {
            Settings.Global.putString(cr, settingsKey, settingsStringValue);
        } else {
            Settings.Secure.putString(cr, settingsKey, settingsStringValue);
        }
    }

    public static boolean isPlatformApp(Context ctx, String packageName) {
        PackageManager pm = ctx.getPackageManager();
        // True only when the package is signed with the same certificate as this app. A mismatch
        // or an unknown package gives some other result code, and so false.
        return pm.checkSignatures(packageName, ctx.getPackageName()) == PackageManager.SIGNATURE_MATCH;
    }
}
