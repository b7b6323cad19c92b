/*
 * Decides whether a rule expression's conditions currently hold. The public isActive walks the
 * expression tree recursively: OR succeeds on the first true rule or nested expression, AND fails
 * on the first false one, SINGLE checks only its direct rules, and any other operator yields
 * false. Leaf rules go to an ICondition chosen by rule type and created lazily. Each condition
 * snapshots network state when it is built and is cached for the validator's lifetime, so a new
 * validator is needed to see fresh state.
 */
package com.amazon.robocop.rules;

import android.content.Context;

import com.amazon.policy.util.LogUtils;
import com.amazon.robocop.rules.vpn.VpnCondition;
import com.amazon.robocop.rules.wifi.WifiCondition;
import com.amazon.rule.Rule;
import com.amazon.rule.RuleExpression;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class ConditionValidator {

    private static final String TAG = LogUtils.getTag(ConditionValidator.class);

    private Map<String, ICondition> conditionMap;
    private Context mContext;

    public ConditionValidator(Context context) {
        conditionMap = new HashMap<String, ICondition>();
        mContext = context;
    }

    public boolean isActive(RuleExpression ruleExpression) {

        // A null expression, and an AND or SINGLE with nothing inside, stays true.
        boolean result = true;

        if (null != ruleExpression) {

            Collection<Rule> ruleList = ruleExpression.getAllRule();
            Collection<RuleExpression> ruleExpressionList = ruleExpression.getAllRuleExpression();

            switch (ruleExpression.getLogical()) {
                case OR: {

                    // OR starts from false, so an OR with no rules and no nested expressions
                    // evaluates to false.
                    result = false;

                    for (Rule rule : ruleList){
                        if (isActive(rule)){
                            LogUtils.logd(TAG, "Active rule=" + rule);
                            result = true;
                            break;
                        }
                        else{
                            LogUtils.logd(TAG, "Inactive rule=" + rule);
                        }
                    }

                    // Nested expressions are only checked if no rule was active
                    if (!result) {
                        for (RuleExpression expression : ruleExpressionList){
                            if (isActive(expression)){
                                LogUtils.logd(TAG, "Active ruleExpression=" + expression);
                                result = true;
                                break;
                            }
                            else{
                                LogUtils.logd(TAG, "Inactive ruleExpression=" + expression);
                            }
                        }
                    }
                    break;
                }
                case AND: {

                    for (Rule rule : ruleList){
                        if (!isActive(rule)){
                            LogUtils.logd(TAG, "Inactive rule=" + rule);
                            result = false;
                            break;
                        }
                        else{
                            LogUtils.logd(TAG, "Active rule=" + rule);
                        }
                    }

                    // Nested expressions are only checked if all rules were active
                    if (result) {
                        for (RuleExpression expression : ruleExpressionList){
                            if (!isActive(expression)){
                                LogUtils.logd(TAG, "Inactive ruleExpression=" + expression);
                                result = false;
                                break;
                            }
                            else{
                                LogUtils.logd(TAG, "Active ruleExpression=" + expression);
                            }
                        }
                    }
                    break;
                }
                case SINGLE: {

                    // SINGLE ignores nested expressions and needs every direct rule to hold, like
                    // AND limited to rules.
                    for (Rule rule : ruleList){
                        if (!isActive(rule)){
                            LogUtils.logd(TAG, "Inactive rule=" + rule);
                            result = false;
                            break;
                        }
                        else{
                            LogUtils.logd(TAG, "Active rule=" + rule);
                        }
                    }
                    break;
                }
                default: {

                    result = false;
                    break;
                }
            }
        }

        return result;
    }

    private boolean isActive(Rule rule) {
        boolean result;
        String type = rule.getType();

        ICondition condition = getCondition(type);
        // An unknown type counts as false before negation is applied, so a negated rule of an
        // unknown type is still false.
        if (null == condition) {
            return false;
        }
        result = condition.isActive(rule);

        // Negation flips the condition's answer: a WIFI rule that matches the current network
        // gives true, and false once negated.
        if (rule.isNegated()){
            result = !result;
        }
        return result;
    }

    /**
     * Unknown types are never stored, so the warning repeats on every lookup and get returns null
     * for them.
     */
    private ICondition getCondition(String type) {
        if (!conditionMap.containsKey(type)) {
            // Type names are matched case-sensitively against "WIFI" and "VPN".
            if (type.equals("WIFI")) {
                conditionMap.put(type, new WifiCondition(mContext));
            } else if (type.equals("VPN")) {
                conditionMap.put(type, new VpnCondition(mContext));
            } else {
                LogUtils.logw(TAG, "Invalid rule-type=" + type);
            }
        }
        return conditionMap.get(type);
    }
}
