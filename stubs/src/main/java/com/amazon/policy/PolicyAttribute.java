// Stand-in for the vendor framework's PolicyAttribute: a named attribute of a Policy holding
// string values and, optionally, a RuleExpression that says when it applies. Parcelable.
package com.amazon.policy;

import android.os.Parcel;
import android.os.Parcelable;

import com.amazon.rule.RuleExpression;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

public class PolicyAttribute implements Parcelable {

    private final String mName;
    private final List<String> mValues;
    private final RuleExpression mRuleExpression;

    public PolicyAttribute(String name, String... values) {
        this(name, null, values == null ? null : Arrays.asList(values));
    }

    public PolicyAttribute(String name, RuleExpression ruleExpression, String... values) {
        this(name, ruleExpression, values == null ? null : Arrays.asList(values));
    }

    public PolicyAttribute(String name, RuleExpression ruleExpression, Collection<String> values) {
        mName = name;
        mRuleExpression = ruleExpression;
        mValues = values == null ? new ArrayList<String>() : new ArrayList<String>(values);
    }

    public String getName() {
        return mName;
    }

    /** A new list the caller may change. */
    public List<String> getAllStrings() {
        return new ArrayList<String>(mValues);
    }

    /** The first value as a Boolean; null unless it is "true" or "false" (any case). */
    public Boolean getBoolean() {
        String value = first();
        if ("true".equalsIgnoreCase(value)) {
            return Boolean.TRUE;
        }
        if ("false".equalsIgnoreCase(value)) {
            return Boolean.FALSE;
        }
        return null;
    }

    /** The first value as an Integer; null when there is none or it is not a number. */
    public Integer getInteger() {
        try {
            return Integer.valueOf(first().trim());
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The first value as a Long; null when there is none or it is not a number. */
    public Long getLong() {
        try {
            return Long.valueOf(first().trim());
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** When this attribute applies; null when always. */
    public RuleExpression getRuleExpression() {
        return mRuleExpression;
    }

    private String first() {
        return mValues.isEmpty() ? null : mValues.get(0);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof PolicyAttribute)) {
            return false;
        }
        PolicyAttribute other = (PolicyAttribute) o;
        return Objects.equals(mName, other.mName) && mValues.equals(other.mValues)
                && Objects.equals(mRuleExpression, other.mRuleExpression);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mName, mValues, mRuleExpression);
    }

    @Override
    public String toString() {
        return mName + "=" + mValues + (mRuleExpression == null ? "" : " when " + mRuleExpression);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(mName);
        out.writeStringList(mValues);
        out.writeTypedObject(mRuleExpression, flags);
    }

    public static final Creator<PolicyAttribute> CREATOR = new Creator<PolicyAttribute>() {
        @Override
        public PolicyAttribute createFromParcel(Parcel in) {
            String name = in.readString();
            List<String> values = in.createStringArrayList();
            RuleExpression expression = in.readTypedObject(RuleExpression.CREATOR);
            return new PolicyAttribute(name, expression, values);
        }

        @Override
        public PolicyAttribute[] newArray(int size) {
            return new PolicyAttribute[size];
        }
    };
}
