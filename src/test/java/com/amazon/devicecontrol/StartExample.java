/*
 * End-to-end test of one policy. Setting POLICY_USB with ENABLE_ADB_DEBUGGING through the policy
 * manager must start PolicyUsbReceiver, and running that service must set the global ADB setting
 * to 1. The printlns show the values before and after in the test output.
 */
package com.amazon.devicecontrol;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.provider.Settings;

import com.amazon.policy.AmazonPolicyManager;
import com.amazon.policy.Policy;
import com.amazon.policy.PolicyAttribute;
import com.amazon.policy.receivers.PolicyUsbReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The README's example: an admin sets POLICY_USB and the service the framework starts applies it. */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void adminEnablesAdb() {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("adb_enabled before: "
                + Settings.Global.getInt(app.getContentResolver(), Settings.Global.ADB_ENABLED, 0));

        AmazonPolicyManager.newInstance(app).setPolicy(new ComponentName("com.example.admin", "Admin"),
                new Policy("POLICY_USB", new PolicyAttribute("ENABLE_ADB_DEBUGGING", "true")));
        // Taking the next started service both checks the routing and yields the exact intent that
        // Jobs.run then delivers.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(PolicyUsbReceiver.class.getName(), started.getComponent().getClassName());
        Jobs.run(PolicyUsbReceiver.class, started);

        // The default 0 applies when the setting is absent, so reading 1 proves the service wrote
        // it.
        int after = Settings.Global.getInt(app.getContentResolver(), Settings.Global.ADB_ENABLED, 0);
        System.out.println("adb_enabled after: " + after);
        assertEquals(1, after);
    }
}
