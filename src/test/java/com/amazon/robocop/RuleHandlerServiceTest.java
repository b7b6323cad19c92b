/*
 * Drives rule handling end to end under Robolectric. A policy whose attribute carries a
 * RuleExpression is set through AmazonPolicyManager, and Wi-Fi broadcasts make the app start
 * RuleHandlerService. Each started service intent is then run by hand through Jobs.run, so the
 * test fixes the order in which the rule check and PolicyUsbReceiver run. Started services are
 * taken from the shadow application's queue in order, and the ADB state is read from
 * Settings.Global. hostWifi is shared with ConditionValidatorTest to fake the host's Wi-Fi.
 */
package com.amazon.robocop;

import static android.net.NetworkInfo.State.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;

import com.amazon.devicecontrol.Jobs;
import com.amazon.policy.AmazonPolicyManager;
import com.amazon.policy.Policy;
import com.amazon.policy.PolicyAttribute;
import com.amazon.policy.receivers.PolicyUsbReceiver;
import com.amazon.rule.Rule;
import com.amazon.rule.RuleAttribute;
import com.amazon.rule.RuleExpression;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class RuleHandlerServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ComponentName admin = new ComponentName("com.example.admin", "Admin");
    private final AmazonPolicyManager apm = AmazonPolicyManager.newInstance(app);

    /**
     * Takes the next queued started service and fails unless it targets that class. If nothing was
     * started, intent is null and the call throws a NullPointerException.
     */
    private Intent started(Class<?> service) {
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(service.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        // Broadcasts are delivered on the main looper, so idling it runs the receivers before this
        // method returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The host reports Wi-Fi in that state with that extra info. */
    public static NetworkInfo hostWifi(NetworkInfo.State state, String extraInfo) {
        // The detailed state is taken by name from the coarse one, so CONNECTED gives
        // DetailedState.CONNECTED; UNKNOWN has no DetailedState of that name, so valueOf would
        // throw. The info is typed Wi-Fi, with subtype 0, and is available.
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.valueOf(state.name()),
                ConnectivityManager.TYPE_WIFI, 0, true, state);
        shadowOf(info).setExtraInfo(extraInfo);
        // Also registers the info with the shadow ConnectivityManager, so code that queries the
        // connectivity service sees the same network as the broadcast extra.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class))
                .setNetworkInfo(ConnectivityManager.TYPE_WIFI, info);
        return info;
    }

    private void wifi(NetworkInfo.State state, String extraInfo) {
        broadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, hostWifi(state, extraInfo)));
    }

    private void activate(ComponentName who) {
        shadowOf(app.getSystemService(DevicePolicyManager.class)).setActiveAdmin(who);
    }

    private int adb() {
        return Settings.Global.getInt(app.getContentResolver(), Settings.Global.ADB_ENABLED, 0);
    }

    @Test
    public void officeRuleTurnsAdbOnAndOff() {
        activate(admin);
        // A single rule that holds while the host is connected to the access point named Office.
        RuleExpression office = new RuleExpression(RuleExpression.Logical.SINGLE, Arrays.asList(
                new Rule("WIFI", false, new RuleAttribute("access_point_name", "Office"))), null);
        apm.setPolicy(admin, new Policy("POLICY_USB",
                new PolicyAttribute("ENABLE_ADB_DEBUGGING", office, "true")));
        // setPolicy queues a PolicyUsbReceiver start. Running it before any Wi-Fi change leaves
        // ADB at 0, because the rule is not active yet.
        Jobs.run(PolicyUsbReceiver.class, started(PolicyUsbReceiver.class));
        assertEquals(0, adb());

        // The SSID is given quoted here, and the bare Office in the rule must still match it.
        wifi(CONNECTED, "\"Office\"");
        // The broadcast only queues RuleHandlerService. Running it evaluates the rule and in turn
        // queues PolicyUsbReceiver, which is why the receiver runs after it.
        Jobs.run(RuleHandlerService.class, started(RuleHandlerService.class));
        assertTrue(office.isActiveCurrently());
        Jobs.run(PolicyUsbReceiver.class, started(PolicyUsbReceiver.class));
        assertEquals(1, adb());

        wifi(DISCONNECTED, null);
        Jobs.run(RuleHandlerService.class, started(RuleHandlerService.class));
        Jobs.run(PolicyUsbReceiver.class, started(PolicyUsbReceiver.class));
        assertFalse(office.isActiveCurrently());
        // Once the rule is inactive, the attribute is gone from the stored policy entirely, not
        // just set to false.
        assertNull(apm.getPolicy("POLICY_USB").getAttribute("ENABLE_ADB_DEBUGGING"));
    }

    @Test
    public void userSwitchSetsWhitelistedAdminsPoliciesAgain() {
        activate(admin);
        Policy usb = new Policy("POLICY_USB", new PolicyAttribute("ENABLE_ADB_DEBUGGING", "true"));
        apm.setPolicy(admin, usb);
        // The same policy is also set for an admin that was never activated.
        apm.setPolicy(new ComponentName("com.example.other", "Other"), usb);
        // Drops the receiver starts queued by setPolicy, so the checks below see only what
        // RuleHandlerService queues.
        shadowOf(app).clearStartedServices();

        Jobs.run(RuleHandlerService.class, new Intent());
        // Without the is_user_switch extra, no policy is set again and nothing is started.
        assertNull(shadowOf(app).getNextStartedService());
        Jobs.run(RuleHandlerService.class, new Intent().putExtra("is_user_switch", true));
        // On a user switch, only the active admin's policy reaches the receiver, with that admin
        // in CALLING_ADMIN. The inactive admin's copy queues nothing.
        assertEquals(admin, started(PolicyUsbReceiver.class).getParcelableExtra("CALLING_ADMIN"));
        assertNull(shadowOf(app).getNextStartedService());
    }

    /**
     * Robolectric shadow that makes AmazonPolicyManager report an active policy name with no
     * stored policy behind it. The Config on the test below instruments that class so that the
     * shadow applies.
     */
    @Implements(AmazonPolicyManager.class)
    public static class NameWithoutPolicy {
        @Implementation
        protected List<String> getActivePolicyNames(ComponentName who) {
            return Arrays.asList("POLICY_GONE");
        }
    }

    @Test
    @Config(instrumentedPackages = "com.amazon.policy.AmazonPolicyManager",
            shadows = NameWithoutPolicy.class)
    public void missingPolicyIsLogged() {
        activate(admin);
        Jobs.run(RuleHandlerService.class, new Intent());
        // Jobs.run returns normally; the missing policy shows up only as a log line under the
        // service's tag.
        assertTrue(ShadowLog.getLogsForTag("Enterprise.RuleHandlerService").stream()
                .anyMatch(log -> log.msg.equals("POLICY_GONE is null")));
    }

    @Test
    public void receiversStartRuleCheck() {
        // A CONNECTING Wi-Fi change starts nothing.
        wifi(CONNECTING, null);
        assertNull(shadowOf(app).getNextStartedService());
        // A Wi-Fi disconnect and a general connectivity change each start one rule check.
        wifi(DISCONNECTED, null);
        started(RuleHandlerService.class);
        broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        started(RuleHandlerService.class);
    }
}
