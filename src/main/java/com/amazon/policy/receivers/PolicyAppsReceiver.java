/*
 * Enforces app restrictions for third-party packages. The stored POLICY_APPS policy decides which
 * packages are UI-blocked, and the intent's metadata names packages whose user data is cleared and
 * which are force-stopped. enforcePolicy runs blocking first, then clearing, then stopping; a
 * missing metadata extra skips only the last two. Each per-package failure is logged and counted
 * through MetricsManager, and the loop moves on.
 */
package com.amazon.policy.receivers;

import amazon.content.pm.AmazonPackageManager;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.IPackageDataObserver;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.amazon.acos.util.AmazonOsUtils;
import com.amazon.devicecontrol.R;
import com.amazon.policy.Policy;
import com.amazon.policy.PolicyAttribute;
import com.amazon.policy.PolicyMetadata;
import com.amazon.policy.metrics.MetricsManager;
import com.amazon.policy.util.LogUtils;
import com.amazon.policy.util.PolicyUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

public class PolicyAppsReceiver extends AbstractPolicyReceiver {

    private static final String TAG = LogUtils.getTag(PolicyAppsReceiver.class);

    /**
     * Callback handed to each clear-data request; it only logs the per-package outcome reported
     * back by the package manager.
     */
    class ClearUserDataObserver extends IPackageDataObserver.Stub {

        @Override
        public void onRemoveCompleted(String packageName, boolean succeeded) {
            LogUtils.logd(TAG, String.format("Clear user data status=%b for package=%s", succeeded,
                    packageName));
        }
    }

    public PolicyAppsReceiver() {
        super(TAG);
    }

    @Override
    public void enforcePolicy(Context ctx, Intent intent) {
        // Blocking reads the stored policy rather than the intent, so it runs even when the
        // metadata extra is absent.
        handleDisableApp(ctx);
        PolicyMetadata metadata = getMetadata(intent);
        if (metadata == null) {
            LogUtils.loge(TAG, ctx.getString(R.string.policy_metadata_null));
            return;
        }
        handleClearData(ctx, metadata);
        handleKillApp(ctx, metadata);
    }

    /**
     * Force-stops each package under package_list in the KILL_APPS bundle; a missing bundle or
     * list means nothing is stopped.
     */
    private void handleKillApp(Context context, PolicyMetadata metadata) {
        Bundle killAppMap = metadata.getBundle("KILL_APPS");
        if (killAppMap == null) {
            LogUtils.logi(TAG, "kill app bundle is empty");
            return;
        }
        Collection<String> packageList =
                killAppMap.getStringArrayList("package_list");

        if (packageList == null) {
            LogUtils.logw(TAG, "package list to kill-- empty");
            return;
        }

        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (String entry : packageList) {
            try {
                am.forceStopPackage(entry);
                LogUtils.logd(TAG, String.format("Killed package %s", entry));
            } catch (Exception e) {
                LogUtils.logi(TAG, "Error in killing package");
                LogUtils.logd(TAG, entry, e);
                MetricsManager.recordPolicyFailure(context, "POLICY_APPS", "Kill Package");
            }

        }
    }

    /**
     * disableApps gets a HashSet copy of the new list and must run before enableApps, which
     * shrinks the old list in place. Example: old {a,b}, new {b,c}: disabling removes {a,b} from
     * {b,c} and blocks c; enabling removes {b,c} from {a,b} and unblocks a. In the reverse order
     * the old list would already be {a}, and b would be blocked again.
     */
    private void handleDisableApp(Context ctx) {
        Policy policy = PolicyUtils.getPolicy(ctx, "POLICY_APPS");
        if (policy == null) {
            LogUtils.loge(TAG, ctx.getString(R.string.policy_null));
            return;
        }
        PolicyAttribute disableApps = policy.getAttribute("DISABLED_APPS");
        Collection<String> apps = null;
        // No DISABLED_APPS attribute means an empty list, so every previously blocked package is
        // unblocked.
        if (disableApps == null) {
            apps = new ArrayList<String>();
        } else {
            apps = disableApps.getAllStrings();
        }
        // The last applied list is read before the new one is saved, and the save happens before
        // any package changes, so a package that fails below still counts as applied on the next
        // run.
        Collection<String> disabledAppsPref =
                PolicyUtils.getSettingsList(ctx, "DISABLED_APPS");
        PolicyUtils.setSettingsList(ctx, "DISABLED_APPS", apps);

        LogUtils.logd(TAG, "Request to disable apps:" + TextUtils.join(",", apps));
        LogUtils.logd(TAG, "Already disabled apps:" + TextUtils.join(",", disabledAppsPref));

        // Disable the apps.
        disableApps(ctx, new HashSet<String>(apps), disabledAppsPref);

        // Now reset all other apps.
        enableApps(ctx, apps, disabledAppsPref);
    }

    /**
     * Removes newDisabledApps from disabledApps in place, leaving only packages that left the
     * block list, and clears the UI block on each for the current user.
     */
    private void enableApps(Context ctx, Collection<String> newDisabledApps,
            Collection<String> disabledApps) {
        // Keep only the apps that are no longer to be disabled.
        disabledApps.removeAll(newDisabledApps);
        LogUtils.logd(TAG, "enabling apps:" + TextUtils.join(",", disabledApps));

        // Reset everyone else.
        for (String pkg : disabledApps) {
            try {
                // Amazon and platform packages are skipped here and in disableApps, so this policy
                // never changes them.
                if (AmazonOsUtils.isAmzApp(pkg) || PolicyUtils.isPlatformApp(ctx, pkg)) {
                    LogUtils.logd(TAG, ctx.getString(R.string.ignore_amzn_pkg, pkg));
                    continue;
                }
                AmazonPackageManager.from(ctx).setApplicationUiBlockedAsUser(pkg, false, ctx.getUserId());
                LogUtils.logd(TAG, String.format("Set default state for package %s", pkg));
            } catch (Exception e) {
                // For any other reason, we still want to execute other packages.
                LogUtils.logi(TAG, "Error in changing package state");
                LogUtils.logd(TAG, pkg, e);
                MetricsManager.recordPolicyFailure(ctx, "POLICY_APPS", "Enable Package");
            }
        }
    }

    /**
     * Removes the old list from newDisabledApps in place, so only packages newly added to the
     * block list are UI-blocked for the current user.
     */
    private void disableApps(Context ctx, Collection<String> newDisabledApps,
            Collection<String> disabledApps) {
        // Skip the apps that are already disabled.
        newDisabledApps.removeAll(disabledApps);
        LogUtils.logd(TAG, "disabling apps:" + TextUtils.join(",", newDisabledApps));

        // Disable all in newDisabledApps
        for (String pkg : newDisabledApps) {
            try {
                if (AmazonOsUtils.isAmzApp(pkg) || PolicyUtils.isPlatformApp(ctx, pkg)) {
                    LogUtils.logd(TAG, ctx.getString(R.string.ignore_amzn_pkg, pkg));
                    continue;
                }
                AmazonPackageManager.from(ctx).setApplicationUiBlockedAsUser(pkg, true, ctx.getUserId());
                LogUtils.logd(TAG, String.format("Disabled package %s", pkg));
            } catch (Exception e) {
                // For any other reason, we still want to execute other packages.
                LogUtils.logi(TAG, "Error in changing package state");
                LogUtils.logd(TAG, pkg, e);
                MetricsManager.recordPolicyFailure(ctx, "POLICY_APPS", "Disable Package");
            }
        }
    }

    /**
     * Requests a user-data wipe for each package under package_list in the CLEAR_DATA_APPS bundle;
     * a missing list returns without logging.
     */
    private void handleClearData(Context context, PolicyMetadata metadata) {
        Bundle clearAppsMap = metadata.getBundle("CLEAR_DATA_APPS");
        if (clearAppsMap == null) {
            LogUtils.logi(TAG, "clear data bundle is empty");
            return;
        }

        Collection<String> packageList =
                clearAppsMap.getStringArrayList("package_list");
        if (packageList == null) {
            return;
        }

        PackageManager packageManager = context.getPackageManager();
        for (String entry : packageList) {
            try {
                // Only an exception thrown here counts as a failure; the success flag arrives
                // later through the observer and is only logged.
                packageManager.clearApplicationUserData(entry, new ClearUserDataObserver());
            } catch (Exception e) {
                LogUtils.logi(TAG, "Error in clear data for package");
                LogUtils.logd(TAG, entry, e);
                MetricsManager.recordPolicyFailure(context, "POLICY_APPS", "Clear Package");
            }
        }
    }
}
