/*
 * Applies the certificate policy carried in the intent's policy-metadata: an optional SCEP
 * enrollment bundle, then an INSTALL_CERT bundle, then a DELETE_CERT bundle, all within one
 * enforcePolicy call. Install requests are first turned into an extras intent by
 * createInstallIntent. installCert then resolves a file path when one is given and passes the
 * request to AmazonCertInstaller, while deletions go to PolicyCertDeletion. Results reach the
 * admin through AmazonPolicyManager.sendPolicyStatus under POLICY_CERTIFICATE, and the shared
 * isPublished flag lets only the first result or failure of a call be sent.
 */
package com.amazon.policy.receivers;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.amazon.devicecontrol.R;
import com.amazon.policy.AmazonPolicyManager;
import com.amazon.policy.PolicyMetadata;
import com.amazon.policy.cert.AmazonCertInstaller;
import com.amazon.policy.cert.PolicyCertDeletion;
import com.amazon.policy.cert.PolicyCertUtil;
import com.amazon.policy.cert.PolicyCredentialHelper;
import com.amazon.policy.cert.ScepUtil;
import com.amazon.policy.util.LogUtils;

import java.io.File;
import java.util.UUID;

public class PolicyCertificateReceiver extends AbstractPolicyReceiver {
    final static String TAG = LogUtils.getTag(PolicyCertificateReceiver.class);

    /**
     * Caller component taken from the intent; every status report of this receiver is addressed to
     * it.
     */
    private ComponentName admin;

    /**
     * Reset to false at the start of each enforcePolicy call; once set, later publish calls in the
     * same call are dropped. Example: with both INSTALL_CERT and DELETE_CERT present, only the
     * install result is reported.
     */
    boolean isPublished;

    private AmazonPolicyManager amazonPolicyManager;

    public PolicyCertificateReceiver() {
        super(TAG);
    }

    @Override
    public void enforcePolicy(Context context, Intent intent) {

        final PolicyMetadata metadata = intent.getParcelableExtra("policy-metadata");

        // Both the manager and the caller must be set before the metadata check, because the
        // failure report below uses them.
        amazonPolicyManager = AmazonPolicyManager.newInstance(context);
        admin = getCallerInfo(intent);
        isPublished = false;

        if (metadata == null) {
            LogUtils.loge(TAG, context.getString(R.string.policy_metadata_null));
            publishFailureMessage("No metadata from admin");
            return;
        }

        // The SCEP step does not touch isPublished here, so a later install or delete result is
        // still the one published.
        installCertificateViaScep(metadata, context);
        installCertificate(metadata, context);
        removeCertificate(metadata, context);
    }

    private void installCertificateViaScep(PolicyMetadata metadata, Context context) {
        final String scepCertBundle = "SCEP";
        final Bundle bundle = metadata.getBundle(scepCertBundle);
        if (bundle != null) {
            LogUtils.logi(TAG, "Request to install certificate through scep server.");
            ScepUtil scepUtil = new ScepUtil();
            scepUtil.onHandleIntent(bundle, context);
        }
    }

    private void removeCertificate(PolicyMetadata metadata, Context context) {
        final String removeCertBundleKey = "DELETE_CERT";
        final Bundle bundle = metadata.getBundle(removeCertBundleKey);

        if (bundle != null) {

            // The alias is the only key read for deletion; without it a failure is reported
            // instead of a result.
            final String alias = bundle.getString("cert.alias");
            if (alias != null) {
                LogUtils.logi(TAG, String.format("Request to delete cert alias =%s", alias));

                PolicyCertDeletion certDeletion = new PolicyCertDeletion(context);

                final Bundle callbackBundle = certDeletion.execute(alias);
                
                publishBundle(callbackBundle);
            }else
            {
                LogUtils.loge(TAG, "No alias specified, remove cert failed.");
                publishFailureMessage("No alias specified, remove cert failed");
            }
        }
    }

    /**
     * Builds the extras that installCert consumes, or returns null when the bundle names no
     * certificate source. The source order is a non-empty cert.path, then CERT bytes, then PKCS12
     * bytes; only the first one found is copied, so a bundle with both a path and CERT forwards
     * just the path.
     */
    private Intent createInstallIntent(Bundle bundle) {
        final Intent intent = new Intent();

        String certPath = bundle.getString("cert.path");
        
        if(!TextUtils.isEmpty(certPath))
        {
            LogUtils.logd(TAG, String.format("Request to install cert=%s", certPath));
            intent.putExtra("c_file", certPath);
        }
        // CERT is byte-array of certificate file contents
        else if (bundle.containsKey("CERT")) {
            intent.putExtra("CERT", bundle
                    .getByteArray("CERT"));
            LogUtils.logi(TAG, "Request to install byte-array from CERT");
        }

        // PKCS12 is byte-array of certificate .p12 file content
        else if (bundle.containsKey("PKCS12")) {
            intent.putExtra("PKCS12", bundle
                    .getByteArray("PKCS12"));
            LogUtils.logi(TAG, "Request to install byte-array from PKCS12");
        } else {
            LogUtils.loge(TAG, "Neither file path nor file content is specified.");
            return null;
        }

        String alias = bundle.getString("cert.alias");
        if (TextUtils.isEmpty(alias)) {
            // A missing or empty alias is replaced by a random UUID, so the installed entry always
            // has a name.
            alias = UUID.randomUUID().toString();
        }

        intent.putExtra("name", alias);
        
        //Password to decrypt scep cert or p12 file.
        intent.putExtra("scepPassword", bundle.getString("scepPassword"));
        
        // The Wi-Fi flag is forwarded only when the key exists, so the installer sees no extra at
        // all, rather than false, when it is absent.
        if(bundle.containsKey("cert.type.wifi"))
        {
            intent.putExtra("cert.type.wifi",bundle.getBoolean("cert.type.wifi"));
            LogUtils.logd(TAG, "Cert Type Detected : Wi-Fi");
        }

        return intent;
    }

    private void installCertificate(PolicyMetadata metadata, Context context) {
        final String installCertBundle = "INSTALL_CERT";

        final Bundle bundle = metadata.getBundle(installCertBundle);
        if (bundle != null) {
            try {
                final Intent intent = createInstallIntent(bundle);
                if (intent != null) {
                    installCert(intent, context);
                } else {
                    publishFailureMessage("Neither file path nor file content is specified");
                }
            } catch (Exception e) {
                // Exceptions here are only logged; failures inside installCert publish their own
                // status.
                LogUtils.loge(TAG, "Cannot install cert", e);
            }
        }
    }

    /**
     * A c_file path naming an existing regular file is loaded into installIntent by
     * PolicyCertUtil, the file is deleted, and CERT and PKCS12 are stripped so only the loaded
     * content is forwarded; the remaining request extras are then copied over and the installer's
     * result bundle is published.
     */
    public void installCert(Intent request, Context context) {
        final Bundle extras = request.getExtras();
        final Intent installIntent = new Intent();
        String certPath = extras.getString("c_file");
        if(!TextUtils.isEmpty(certPath)){
            LogUtils.logi(TAG, "cert file path is available.");
            File cert = new File(certPath);
            // Removed before the extras are copied, so the path itself is never handed to the
            // installer.
            request.removeExtra("c_file");
            if(cert != null && cert.exists() && !cert.isDirectory())
            {
                boolean isSuccess = PolicyCertUtil.getInstallFromFileBundle(installIntent, cert);
                // A file that cannot be loaded ends the install here, before the file would be
                // deleted.
                if(!isSuccess){
                    LogUtils.loge(TAG, "Failed to Install Cert. File is invalid");
                    publishFailureMessage("Failed to Install Cert. File is invalid");
                    return;
                }
                PolicyCertUtil.deleteFile(cert);
                LogUtils.logd(TAG, "Cert file deleted");
                request.removeExtra("CERT");
                request.removeExtra("PKCS12");
            }
        }
        installIntent.putExtras(request);
        try {

            publishBundle(new AmazonCertInstaller().onHandleIntent(installIntent, context));

        } catch (Exception e) {
            publishFailureMessage("Failed to Install Cert");
            LogUtils.loge(TAG, "Error in installing cert.", e);
        }
    }

    private void publishFailureMessage(String message) {
        if (!isPublished) {
            isPublished = true;
            LogUtils.logi(TAG, message);
            amazonPolicyManager.sendPolicyStatus(admin, "POLICY_CERTIFICATE",
                    PolicyCredentialHelper.setFailureCallbackBundle(message));
        }

    }

    private void publishBundle(Bundle bundle) {
        if (!isPublished) {
            isPublished = true;
            LogUtils.logi(TAG, bundle.getString("KEY_POLICY_CALLBACK_STATUS"));
            amazonPolicyManager.sendPolicyStatus(admin, "POLICY_CERTIFICATE", bundle);
        }
    }

}
