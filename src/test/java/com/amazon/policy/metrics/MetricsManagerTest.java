/*
 * Checks what metrics recording produces by reading Robolectric's captured log. A Wi-Fi profile
 * without an SSID must record one PolicyFailure counter, while a null policy name or message must
 * record nothing and log a warning instead.
 */
package com.amazon.policy.metrics;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Bundle;

import com.amazon.devicecontrol.Jobs;
import com.amazon.policy.PolicyMetadata;
import com.amazon.policy.receivers.PolicyWifiReceiver;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MetricsManagerTest {
    private static List<String> logs(String tag) {
        // Each entry becomes priority plus message; 4 is Log.INFO and 5 is Log.WARN, matching the
        // strings asserted below.
        return ShadowLog.getLogsForTag(tag).stream().map(l -> l.type + " " + l.msg).toList();
    }

    @Test
    public void wifiProfileWithoutSsidRecordsPolicyFailure() {
        Jobs.run(PolicyWifiReceiver.class, new Intent("com.amazon.policy.POLICY_WIFI")
                .putExtra("policy-metadata", new PolicyMetadata("CONFIGURE_PROFILE", new Bundle())));
        // The counter key joins the policy name and the error text with -Error:, and the count is
        // 1.0.
        assertEquals(List.of("4 record program=KindleDevicePolicyManager source=PolicyFailure counters="
                + "{POLICY_WIFI-Error: Invalid WIFI configuration, SSID is missing.=1.0}"),
                logs("AndroidMetricsFactoryImpl"));
    }

    @Test
    public void nullNameOrMessageRecordsNothing() {
        MetricsManager.recordPolicyFailure(RuntimeEnvironment.getApplication(), null, "m");
        MetricsManager.recordPolicyFailure(RuntimeEnvironment.getApplication(), "POLICY_WIFI", null);
        assertEquals(List.of(), logs("AndroidMetricsFactoryImpl"));
        String warning = "5 Empty policy or failure message";
        assertEquals(List.of(warning, warning), logs("MetricsManager"));
    }
}
