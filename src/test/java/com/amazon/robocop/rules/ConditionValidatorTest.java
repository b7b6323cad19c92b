/*
 * Checks ConditionValidator.isActive on one-rule and nested RuleExpressions against faked host
 * state. Wi-Fi comes from RuleHandlerServiceTest.hostWifi, and the VPN from a binder service
 * registered with ShadowServiceManager. The helpers build a new validator for every check, so each
 * assertion sees the host state as it was set just before it.
 */
package com.amazon.robocop.rules;

import static android.net.NetworkInfo.State.CONNECTED;
import static com.amazon.robocop.RuleHandlerServiceTest.hostWifi;
import static com.amazon.rule.RuleExpression.Logical.*;
import static org.junit.Assert.*;

import android.app.Application;
import android.content.Context;
import android.net.IVpnManager;

import com.amazon.rule.Rule;
import com.amazon.rule.RuleAttribute;
import com.amazon.rule.RuleExpression;
import com.android.internal.net.VpnConfig;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;

@RunWith(RobolectricTestRunner.class)
public class ConditionValidatorTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private boolean active(RuleExpression.Logical logical, List<Rule> rules,
            List<RuleExpression> nested) {
        return new ConditionValidator(app).isActive(new RuleExpression(logical, rules, nested));
    }

    private boolean single(Rule rule) {
        return active(SINGLE, Arrays.asList(rule), null);
    }

    private static Rule rule(String type, boolean negated, String name, String value) {
        return new Rule(type, negated, new RuleAttribute(name, value));
    }

    @Test
    public void wifiMatchesSsidBareOrQuoted() {
        hostWifi(CONNECTED, "Office");
        assertTrue(single(rule("WIFI", false, "access_point_name", "Office")));
        hostWifi(CONNECTED, "\"Office\"");
        assertTrue(single(rule("WIFI", false, "access_point_name", "Office")));
        // A different SSID does not match.
        assertFalse(single(rule("WIFI", false, "access_point_name", "Home")));
        // Negation makes the rule false while its condition holds.
        assertFalse(single(rule("WIFI", true, "access_point_name", "Office")));
    }

    @Test
    public void vpnMatchesSessionName() {
        // With no VPN manager service registered, no VPN name matches.
        assertFalse(single(rule("VPN", false, "vpn_name", "Corp")));
        // Registers a VPN manager whose getVpnConfig reports a session named Corp for any user id.
        ShadowServiceManager.addBinderService(Context.VPN_MANAGEMENT_SERVICE, IVpnManager.class,
                new IVpnManager.Default() {
                    @Override
                    public VpnConfig getVpnConfig(int userId) {
                        VpnConfig config = new VpnConfig();
                        config.session = "Corp";
                        return config;
                    }
                });
        assertTrue(single(rule("VPN", false, "vpn_name", "Corp")));
        assertFalse(single(rule("VPN", false, "vpn_name", "Home")));
        // Negation turns a name that does not match into a match.
        assertTrue(single(rule("VPN", true, "vpn_name", "Home")));
    }

    @Test
    public void unknownTypesAndEmptyExpressions() {
        // An unknown rule type is false whether or not it is negated, so negation does not flip
        // it.
        assertFalse(single(rule("NFC", false, "name", "x")));
        assertFalse(single(rule("NFC", true, "name", "x")));
        // With no rules and no nested expressions, OR is false and AND is true, like an empty any
        // and an empty all.
        assertFalse(active(OR, null, null));
        assertTrue(active(AND, null, null));
        RuleExpression never = new RuleExpression(OR, null, null);
        // AND over a single nested expression that is always false is false.
        assertFalse(active(AND, null, Arrays.asList(never)));
        // SINGLE with no rules is still true, even next to a nested expression that is false.
        assertTrue(active(SINGLE, null, Arrays.asList(never)));
    }
}
