/*
 * Re-evaluates the rule conditions on each active policy of every active, whitelisted device
 * admin, and writes a policy back only when something changed. onHandleIntent builds fresh
 * managers and one ConditionValidator for each intent, gathers admins through getWhitelistedAdmin,
 * then calls setPoliciesForAdmin for each one. For each policy attribute, the validator's verdict
 * is stored on that attribute's rule expression. setPolicy runs only if some expression flipped
 * its active state or the intent marks a user switch. The VPN and Wi-Fi receivers start this
 * service when network state changes.
 */
package com.amazon.robocop;

import android.app.IntentService;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.amazon.policy.AmazonPolicyManager;
import com.amazon.policy.Policy;
import com.amazon.policy.PolicyAttribute;
import com.amazon.policy.util.LogUtils;
import com.amazon.robocop.rules.ConditionValidator;
import com.amazon.rule.RuleExpression;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RuleHandlerService extends IntentService {

    private static final String TAG =  LogUtils.getTag(RuleHandlerService.class);

    private DevicePolicyManager mDevicePolicyManager;
    private AmazonPolicyManager mAmazonPolicyManager;
    /**
     * Read from the "is_user_switch" extra on each intent; when it is true, every non-null active
     * policy is re-applied even if no rule flipped.
     */
    private boolean mUserSwitch = false;

    public RuleHandlerService(){
        // IntentService handles intents one at a time on a worker thread named with TAG, so the
        // fields are reassigned per intent without overlap.
        super(TAG);
    }

    public static Intent getLaunchIntent(Context ctx) {
        return new Intent(ctx, RuleHandlerService.class);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        LogUtils.logi(TAG, "onReceive");
        mDevicePolicyManager = (DevicePolicyManager) getApplicationContext().getSystemService(Context.DEVICE_POLICY_SERVICE);
        mAmazonPolicyManager = AmazonPolicyManager.newInstance(getApplicationContext());
        mUserSwitch = intent.getBooleanExtra("is_user_switch", false);
        // One validator is shared across all admins, so each condition type takes its network
        // snapshot at most once per intent.
        ConditionValidator conditionValidator = new ConditionValidator(getApplicationContext());
        Collection<ComponentName> componentNames = getWhitelistedAdmin();
        for (ComponentName componentName : componentNames) {
            setPoliciesForAdmin(componentName, conditionValidator);
        }
    }

    private void setPoliciesForAdmin(ComponentName who, ConditionValidator conditionValidator) {

        Collection<String> policyNames = mAmazonPolicyManager.getActivePolicyNames(who);
        for (String policyName : policyNames) {

            boolean shouldSetPolicyCalled = false;

            Policy policy = mAmazonPolicyManager.getPolicy(who, policyName);
            if (null != policy) {
                for (PolicyAttribute attribute: policy.getAllAttributes()) {
                    RuleExpression ruleExpression = attribute.getRuleExpression();
                    // This is evaluated before the null check; the validator reports a null
                    // expression as active, but that result is then unused.
                    boolean isRuleExpressionActive = conditionValidator.isActive(ruleExpression);
                    if (null != ruleExpression) {
                        boolean isActiveBefore = ruleExpression.isActiveCurrently();
                        // The new state is stored on the expression inside this policy object, and
                        // that object is what setPolicy sends below.
                        ruleExpression.setActive(isRuleExpressionActive);

                        // Set the flag if 'active' state changes.
                        shouldSetPolicyCalled |= (isActiveBefore != isRuleExpressionActive);
                    }
                }

                // Set policy if any rule state changed or on user switch
                if (shouldSetPolicyCalled || mUserSwitch) {
                    mAmazonPolicyManager.setPolicy(who, policy);
                    LogUtils.logi(TAG, String.format("RuleHandler setPolicy=%s for admin=%s", policy, who));
                }
            }
            else{
                Log.e(TAG, policyName + " is null");
            }

        }
    }

    private Collection<ComponentName> getWhitelistedAdmin() {

        // getActiveAdmins returns null when no admin is active; that case yields an empty set and
        // the service does nothing.
        final List<ComponentName> componentNames = mDevicePolicyManager.getActiveAdmins();
        // A set drops duplicate component names, so no admin is processed twice.
        final Set<ComponentName> whiteListedComponent = new HashSet<ComponentName>();

        if (componentNames != null) {
            for (ComponentName componentName : componentNames){
                if (mAmazonPolicyManager.isAdminWhitelisted(componentName))
                    whiteListedComponent.add(componentName);
            }
        }

        return whiteListedComponent;
    }
}
