/*
 * Forwards each intent it receives to AmazonCertInstaller together with the application context.
 * IntentService runs onHandleIntent on a worker thread, one intent at a time, so the certificate
 * installation stays off the main thread.
 */
package com.amazon.policy.receivers;

import android.app.IntentService;
import android.content.Intent;

import com.amazon.policy.cert.AmazonCertInstaller;

public class ScepInstallService extends IntentService {
    public static final String TAG = ScepInstallService.class.getSimpleName();

    public ScepInstallService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        new AmazonCertInstaller().onHandleIntent(intent, getApplicationContext());
    }

}
