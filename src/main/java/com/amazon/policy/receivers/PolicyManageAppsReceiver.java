/*
 * Installs and uninstalls apps listed in the INSTALL_APPS and UNINSTALL_APPS bundles of the
 * intent's policy metadata. Each install is checked against the PREVENT_INSTALL_APPS list of the
 * stored POLICY_MANAGE_APPS policy. Both steps hand each package to the platform asynchronously,
 * and the two observer classes only log the result code each callback delivers. Installs are
 * issued before uninstalls within one call.
 */
package com.amazon.policy.receivers;

import amazon.content.pm.AmazonPackageManager;

import android.content.Context;
import android.content.Intent;
import android.content.pm.IPackageDeleteObserver;
import android.content.pm.IPackageInstallObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;

import com.amazon.devicecontrol.R;
import com.amazon.policy.Policy;
import com.amazon.policy.PolicyMetadata;
import com.amazon.policy.util.LogUtils;
import com.amazon.policy.util.PolicyUtils;

import java.util.Collection;

public class PolicyManageAppsReceiver extends AbstractPolicyReceiver {
    private static final String TAG = LogUtils.getTag(PolicyManageAppsReceiver.class);

    public PolicyManageAppsReceiver() {
        super(TAG);
    }

    @Override
    public void enforcePolicy(Context context, Intent intent) {

        final PolicyMetadata metadata = intent.getParcelableExtra("policy-metadata");

        final Policy policy = PolicyUtils.getPolicy(context, "POLICY_MANAGE_APPS");
        // Both the stored policy and the metadata are required; if either is missing, the call
        // ends with nothing installed or removed.
        if (policy == null) {
            LogUtils.loge(TAG, context.getString(R.string.policy_null));
            return;
        }

        if (metadata == null) {
            LogUtils.loge(TAG, context.getString(R.string.policy_metadata_null));
            return;
        }

        installApps(context, policy, metadata);
        uninstallApps(context, policy, metadata);
    }

    private void uninstallApps(final Context context, Policy policy, PolicyMetadata metadata) {

        final String UNINSTALL_APPS_BUNDLE = "UNINSTALL_APPS";
        final Bundle uninstallBundle = metadata.getBundle(UNINSTALL_APPS_BUNDLE);

        if (uninstallBundle == null) {
            LogUtils.logi(TAG, "uninstall apps bundle is empty");
        } else {
            // A bundle without package_list is ignored silently.
            final Collection<String> list = uninstallBundle.getStringArrayList("package_list");

            if (list != null) {
                LogUtils.logd(TAG, "Request to uninstall apps:" + TextUtils.join(",", list));
                final PackageManager pm = context.getPackageManager();
                for (String pkg : list) {
                    // Each delete is requested with flags 0, and its outcome arrives later in
                    // DeletePackageObserver; this loop does not wait for it.
                    pm.deletePackage(pkg, new DeletePackageObserver(), 0);
                }
            }
        }
    }

    private void installApps(final Context context, Policy policy, PolicyMetadata metadata) {

        final String INSTALL_APPS_BUNDLE = "INSTALL_APPS";
        final Bundle installBundle = metadata.getBundle(INSTALL_APPS_BUNDLE);

        if (installBundle == null) {
            LogUtils.logi(TAG, "install apps bundle is empty");
        } else {
            // Entries are URI strings; each is parsed twice, once for its path and once for
            // installation.
            final Collection<String> list = installBundle.getStringArrayList("uri_list");

            if (list != null) {
                LogUtils.logd(TAG, "Request to install apps:" + TextUtils.join(",", list));
                final PackageManager pm = context.getPackageManager();
                final Collection<String> preventInstallList = PolicyUtils
                        .getStringList(policy, "PREVENT_INSTALL_APPS");

                for (String packageURI : list) {
                    try {
                        PackageInfo pi = pm.getPackageArchiveInfo(Uri.parse(packageURI).getPath(), 0);
                        // Skip packages the device admin has blocked
                        if (pi != null && preventInstallList.contains(pi.packageName)) {
                            LogUtils.logi(TAG, "Not installing package as it is blocked by device-admin");
                            LogUtils.logd(TAG, "Package name = " + pi.packageName);
                            continue;
                        }
                        // Also reached when the archive could not be parsed, since a null
                        // PackageInfo bypasses the block check. INSTALL_REPLACE_EXISTING lets an
                        // already installed package be updated.
                        AmazonPackageManager.from(context).installPackage(Uri.parse(packageURI), new InstallPackageObserver(),
                                PackageManager.INSTALL_REPLACE_EXISTING, null);
                    } catch (Exception e) {
                        // Each URI has its own try block, so a failure is logged and the loop
                        // moves on to the next entry.
                        LogUtils.logi(TAG, "Unable to install package");
                        LogUtils.logd(TAG, packageURI, e);
                    }
                }
            }
        }
    }

    /**
     * Receives the asynchronous install result and only logs the package name and return code.
     */
    class InstallPackageObserver extends IPackageInstallObserver.Stub {
        @Override
        public void packageInstalled(String packageName, int returnCode) throws RemoteException {

            LogUtils.logd(TAG, String.format(
                    "Installed package %s with return code=%d:", packageName, returnCode));
        }
    }

    /**
     * Delete counterpart of InstallPackageObserver; it only logs.
     */
    class DeletePackageObserver extends IPackageDeleteObserver.Stub {

        @Override
        public void packageDeleted(String packageName, int returnCode) throws RemoteException {
            LogUtils.logd(TAG, String.format(
                    "Deleted package %s with return code=%d:", packageName, returnCode));

        }
    }
}
