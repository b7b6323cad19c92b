/*
 * Writes or empties the Kerberos configuration file at a fixed system path, driven by the
 * INSTALL_KERBEROS_CONFIG and DELETE_KERBEROS_CONFIG bundles of the intent's policy metadata.
 * Install runs before removal, so when both bundles arrive the file ends up empty.
 */
package com.amazon.policy.receivers;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.amazon.policy.PolicyMetadata;
import com.amazon.policy.util.LogUtils;

import java.io.Closeable;
import java.io.File;
import java.io.PrintWriter;

/**
 * Installs or clears the Kerberos configuration file.
 */
public class PolicyKerberosConfigReceiver extends AbstractPolicyReceiver {
    private static final String TAG = PolicyKerberosConfigReceiver.class.getSimpleName();

    public PolicyKerberosConfigReceiver() {
        super(TAG);
    }

    @Override
    public void enforcePolicy(Context context, Intent intent) {

        final PolicyMetadata metadata = intent.getParcelableExtra("policy-metadata");

        if (metadata == null) {
            LogUtils.logw(TAG, "policyMetaData is null");
            return;
        }

        installConfiguration(metadata);
        removeConfiguration(metadata);
    }


    private void removeConfiguration(PolicyMetadata metadata) {

        final String removeConfigBundle = "DELETE_KERBEROS_CONFIG";
        final Bundle bundle = metadata.getBundle(removeConfigBundle);
        if (bundle != null) {
            // Removal overwrites the file with empty content rather than deleting it, so the file
            // stays in place.
            writeConfigFile("");
        }
    }


    private void installConfiguration(PolicyMetadata metadata) {

        final String installConfigBundle = "INSTALL_KERBEROS_CONFIG";
        final Bundle bundle = metadata.getBundle(installConfigBundle);
        if (bundle != null) {

            String krb5Content = bundle.getString("krb5.content");
            // A null krb5.content is only logged, while an empty string is still written.
            if (krb5Content != null) {
                LogUtils.logi(TAG, "Request to install kerberos config file");
                writeConfigFile(krb5Content);
            } else {
                LogUtils.logw(TAG, "No content specified, cant setup krb5.conf");
            }
        }
    }


    private void writeConfigFile(String krb5Content) {
        PrintWriter pw = null;
        try {
            File krb5conf = new File("/data/system/kerberos/krb5.conf");
            // Missing parent directories are created first; otherwise PrintWriter would fail to
            // open the file.
            if (!krb5conf.getParentFile().exists()) {
                krb5conf.getParentFile().mkdirs();
            }
            
            if( !krb5conf.exists() ){
                krb5conf.createNewFile();
            }

            // Opening a PrintWriter on the file truncates any previous content, so each write
            // replaces the whole configuration.
            pw = new PrintWriter(krb5conf);
            pw.write(krb5Content);

            // After writing, read permission is granted to all users; the false argument drops the
            // owner-only restriction.
            krb5conf.setReadable(true, false);
        } catch (Exception e) {
            LogUtils.loge(TAG, "error writing kerberos config file", e);
        }finally{
            closeQuietly(pw);
        }
    }
    
    /**
     * Errors from closing are logged and not rethrown. PrintWriter itself records write errors
     * instead of throwing them, so a failed write is not reported here.
     */
    private void closeQuietly(Closeable pw) {
        try {
            if (pw != null) {
                pw.close();
            }
        } catch (Throwable t) {
            LogUtils.loge(TAG, "error closing writer to kerberos config file", t);
        }

    }
}
