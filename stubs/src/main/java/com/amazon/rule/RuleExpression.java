// Stand-in for the vendor framework's RuleExpression: rules and nested expressions joined by a
// logical operator, plus whether the expression currently holds (set by the app's rule handler;
// a new expression is inactive). Parcelable, as part of a Policy.
package com.amazon.rule;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

public class RuleExpression implements Parcelable {

    public enum Logical { OR, AND, SINGLE }

    private final Logical mLogical;
    private final List<Rule> mRules;
    private final List<RuleExpression> mExpressions;
    private boolean mActive;

    public RuleExpression(Logical logical, Collection<Rule> rules,
            Collection<RuleExpression> expressions) {
        mLogical = logical;
        mRules = rules == null ? new ArrayList<Rule>() : new ArrayList<Rule>(rules);
        mExpressions = expressions == null ? new ArrayList<RuleExpression>()
                : new ArrayList<RuleExpression>(expressions);
    }

    public Logical getLogical() {
        return mLogical;
    }

    public Collection<Rule> getAllRule() {
        return mRules;
    }

    public Collection<RuleExpression> getAllRuleExpression() {
        return mExpressions;
    }

    public boolean isActiveCurrently() {
        return mActive;
    }

    public void setActive(boolean active) {
        mActive = active;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof RuleExpression)) {
            return false;
        }
        RuleExpression other = (RuleExpression) o;
        return mLogical == other.mLogical && mActive == other.mActive
                && mRules.equals(other.mRules) && mExpressions.equals(other.mExpressions);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mLogical, mActive, mRules, mExpressions);
    }

    @Override
    public String toString() {
        return "RuleExpression{" + mLogical + " active=" + mActive + " rules=" + mRules
                + " expressions=" + mExpressions + "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(mLogical == null ? null : mLogical.name());
        out.writeTypedList(mRules);
        out.writeTypedList(mExpressions);
        out.writeInt(mActive ? 1 : 0);
    }

    public static final Creator<RuleExpression> CREATOR = new Creator<RuleExpression>() {
        @Override
        public RuleExpression createFromParcel(Parcel in) {
            String logical = in.readString();
            List<Rule> rules = in.createTypedArrayList(Rule.CREATOR);
            List<RuleExpression> expressions = in.createTypedArrayList(RuleExpression.CREATOR);
            RuleExpression expression = new RuleExpression(
                    logical == null ? null : Logical.valueOf(logical), rules, expressions);
            expression.setActive(in.readInt() != 0);
            return expression;
        }

        @Override
        public RuleExpression[] newArray(int size) {
            return new RuleExpression[size];
        }
    };
}
