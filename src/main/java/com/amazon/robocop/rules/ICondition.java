/*
 * Base for checks that decide whether one rule currently holds.
 */
package com.amazon.robocop.rules;

import com.amazon.rule.Rule;

public abstract class ICondition {

    public abstract boolean isActive(Rule rule);
}
