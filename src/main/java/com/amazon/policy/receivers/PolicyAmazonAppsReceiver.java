package com.amazon.policy.receivers;

import amazon.content.pm.AmazonPackageManager;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.RemoteException;
import android.text.TextUtils;

import com.amazon.acos.util.AmazonOsUtils;
import com.amazon.devicecontrol.R;
import com.amazon.policy.BlockType;
import com.amazon.policy.Policy;
import com.amazon.policy.PolicyAttribute;
import com.amazon.policy.util.LogUtils;
import com.amazon.policy.util.PolicyUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

/**
 * Receiver for Amazon apps policy.
 */
public class PolicyAmazonAppsReceiver extends AbstractPolicyReceiver {

    private static final String TAG = LogUtils.getTag(PolicyAmazonAppsReceiver.class);

    public PolicyAmazonAppsReceiver() {
        super(TAG);
    }

    @Override
    public void enforcePolicy(Context ctx, Intent intent) {
        // The policy is read through PolicyUtils rather than from the intent extras; the intent
        // only triggers enforcement.
        Policy policy = PolicyUtils.getPolicy(ctx, "POLICY_AMZN_APPS");
        if (policy == null) {
            LogUtils.loge(TAG, ctx.getString(R.string.policy_null));
            return;
        }
        PolicyAttribute disableApps = policy.getAttribute("DISABLED_APPS");
        handleDisableApp(ctx, disableApps);
    }

    private void handleDisableApp(Context ctx, PolicyAttribute disableApps) {
        // With no DISABLED_APPS attribute the request is empty, so every previously disabled app
        // is re-enabled.
        Collection<String> apps = null;
        if (disableApps == null) {
            apps = new ArrayList<String>();
        } else {
            apps = disableApps.getAllStrings();
        }
        Collection<String> disabledAppsPref =
                PolicyUtils.getSettingsList(ctx, "AMZN_DISABLED_APPS");
        // The request is saved before any package changes, so a package that fails below still
        // counts as handled, and the next run compares against this saved list.
        PolicyUtils.setSettingsList(ctx, "AMZN_DISABLED_APPS", apps);

        LogUtils.logd(TAG, "Request to disable apps:" + TextUtils.join(",", apps));
        // disableApps gets a copy of apps because it removes entries in place; enableApps then
        // needs apps whole, and it needs the previous list left unchanged by disableApps.
        LogUtils.logd(TAG, "Already disabled apps:" + TextUtils.join(",", disabledAppsPref));

        // Disable the apps.
        disableApps(ctx, new HashSet<String>(apps), disabledAppsPref);

        // Now reset all other apps.
        enableApps(ctx, apps, disabledAppsPref);
    }

    /**
     * This method enables those 1st/2nd party apps, which were initially disabled but not anymore.
     *
     * @param ctx - context
     * @param newDisabledApps - new list of apps to be disabled
     * @param disabledApps - old list of apps which were disabled
     */
    private void enableApps(Context ctx, Collection<String> newDisabledApps,
            Collection<String> disabledApps) {
        // Keep only the apps that are no longer to be disabled.
        disabledApps.removeAll(newDisabledApps);
        // disabledApps is the caller's list, changed in place, and now holds only entries no
        // longer requested: old {a.b, c.d} with new {c.d, e.f} leaves {a.b}.
        LogUtils.logd(TAG, "enabling apps:" + TextUtils.join(",", disabledApps));

        // Reset everyone else.
        PackageManager pm = ctx.getPackageManager();
        ApplicationInfo appInfo = null;
        for (String pkg : disabledApps) {
            try {
                // Only dotted names belonging to Amazon or platform apps are changed; skipped
                // packages still reach the finally block and are notified.
                if (!isValidPackage(pkg) || !isFirstOrSecondPartyApp(ctx, pkg)) {
                    LogUtils.logd(TAG, ctx.getString(R.string.ignore_non_amzn_pkg, pkg));
                    continue;
                }

                // A UI-blocked (CAC2) app is hidden, so it is found only with uninstalled packages.
                appInfo = pm.getApplicationInfo(pkg, PackageManager.GET_META_DATA | PackageManager.GET_UNINSTALLED_PACKAGES);
                // BLOCK_TYPE from the app's manifest metadata decides how the app was blocked;
                // BlockType.get may yield null, which the checks below allow for.
                BlockType blockType = BlockType.get(appInfo.metaData != null
                        ? appInfo.metaData.getString("com.amazon.kindle.policy.BLOCK_TYPE", "") : "");

                // Both restore paths can run for one package, so a disabled CAC2 app is re-enabled
                // and also unblocked. DEFAULT restores the manifest's own state rather than
                // forcing the app enabled.
                if (appInfo != null && !appInfo.enabled) {
                    // app is disabled and now needs to be re-enabled.
                    pm.setApplicationEnabledSetting(pkg, PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, 0);
                    LogUtils.logd(TAG, String.format("Enabled package %s using stock android api.", pkg));
                }

                if (appInfo != null && blockType != null && blockType == BlockType.CAC2) {
                    // app using CAC2 previously and needs to be re-enabled.
                    LogUtils.logd(TAG, String.format("Enabled package %s using CAC2", pkg));
                    AmazonPackageManager.from(ctx).setApplicationUiBlockedAsUser(pkg, false, ctx.getUserId());
                }
            } catch (Exception e) {
                // For any other reason, we still want to execute other packages.
                LogUtils.logi(TAG, "Error in changing package state");
                LogUtils.logd(TAG, pkg, e);
            } finally {
                // Every package in the list is notified, including skipped and failed ones.
                notify(ctx, pkg, false);
            }
        }
    }

    /**
     * This method disables those 1st/2nd party apps, which are not in disabled list but needs to be
     * disabled now.
     *
     * @param ctx - context
     * @param newDisabledApps - new list of apps to be disabled
     * @param disabledApps - old list of apps which were disabled
     */
    private void disableApps(Context ctx, Collection<String> newDisabledApps,
            Collection<String> disabledApps) {
        // Skip the apps that are already disabled.
        newDisabledApps.removeAll(disabledApps);
        // newDisabledApps is changed in place and now holds only packages not already disabled:
        // new {c.d, e.f} with old {a.b, c.d} leaves {e.f}.
        LogUtils.logd(TAG, "disabling apps:" + TextUtils.join(",", newDisabledApps));

        // Disable all in newDisabledApps
        PackageManager pm = ctx.getPackageManager();
        ApplicationInfo appInfo = null;
        for (String pkg : newDisabledApps) {
            try {
                if (!isValidPackage(pkg) || !isFirstOrSecondPartyApp(ctx, pkg)) {
                    LogUtils.logd(TAG, ctx.getString(R.string.ignore_non_amzn_pkg, pkg));
                    continue;
                }

                appInfo = pm.getApplicationInfo(pkg, PackageManager.GET_META_DATA);
                BlockType blockType = BlockType.get(appInfo.metaData != null
                        ? appInfo.metaData.getString("com.amazon.kindle.policy.BLOCK_TYPE", "") : "");
                // CAC2 apps are UI-blocked through AmazonPackageManager, DAC apps only get a log
                // line here, and every other block type is disabled through the enabled setting.
                if (appInfo != null && blockType != null && blockType == BlockType.CAC2) {
                    // app uses CAC2 and is blocked through the Amazon package manager.
                    AmazonPackageManager.from(ctx).setApplicationUiBlockedAsUser(pkg, true, ctx.getUserId());
                    LogUtils.logd(TAG, String.format("Disabled package %s using CAC2.", pkg));
                } else if (appInfo != null && blockType != null
                        && blockType == BlockType.DAC) {
                    LogUtils.logd(TAG, String.format("Disabled package %s using DAC.", pkg));
                } else {
                    pm.setApplicationEnabledSetting(pkg,
                            PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
                    LogUtils.logd(TAG, String.format("Disabled package %s using CAC.", pkg));
                }
            } catch (Exception e) {
                // For any other reason, we still want to execute other packages.
                LogUtils.logi(TAG, "Error in changing package state");
                LogUtils.logd(TAG, pkg, e);
            } finally {
                notify(ctx, pkg, true);
            }
        }
    }

    private boolean isValidPackage(String pkg) {
        // Only a null check and a dot test: "a.b" passes, "ab" fails.
        return pkg != null && pkg.contains(".");
    }

    /***
     * Send a intent to setting app to notify it about the change in permission, which will happen
     * upon enabling/ disabling application
     *
     * @param ctx
     * @param pkg - package to be notified
     * @param disabled - whether package is disabled or not
     */
    private void notify(Context ctx, String pkg, boolean disabled) {
        // broadcast that the policy has changed
        ctx.sendBroadcast(new Intent("com.amazon.policy.AMZN_APPS").setPackage(pkg));
        // notify settings
        ctx.sendBroadcast(new Intent("com.lab126.settings.PARENTAL_CONTROLS_SETTINGS_CHANGED")
                .putExtra("com.lab126.settings.PERMISSION_NAME", pkg)
                .putExtra("com.lab126.settings.PERMISSION_VALUE", disabled));
        LogUtils.logd(TAG, String.format("Notified package %s", pkg));
    }

    private boolean isFirstOrSecondPartyApp(Context ctx, String application)
            throws RemoteException {
        // RemoteException from either lookup is caught by the callers' per-package handler, so one
        // failing package does not stop the loop.
        return AmazonOsUtils.isAmzApp(application)
                || PolicyUtils.isPlatformApp(ctx, application);
    }
}
