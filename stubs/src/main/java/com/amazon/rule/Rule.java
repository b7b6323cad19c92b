// Stand-in for the vendor framework's Rule: a condition of one type ("WIFI", "VPN", ...),
// possibly negated, with named attributes. Parcelable, as part of a Policy.
package com.amazon.rule;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

public class Rule implements Parcelable {

    private final String mType;
    private final boolean mNegated;
    private final List<RuleAttribute> mAttributes;

    public Rule(String type, boolean negated, RuleAttribute... attributes) {
        this(type, negated, attributes == null ? null : Arrays.asList(attributes));
    }

    public Rule(String type, boolean negated, Collection<RuleAttribute> attributes) {
        mType = type;
        mNegated = negated;
        mAttributes = attributes == null ? new ArrayList<RuleAttribute>()
                : new ArrayList<RuleAttribute>(attributes);
    }

    public String getType() {
        return mType;
    }

    public boolean isNegated() {
        return mNegated;
    }

    /** The attribute of that name, or null. */
    public RuleAttribute getAttribute(String name) {
        for (RuleAttribute attribute : mAttributes) {
            if (Objects.equals(attribute.getName(), name)) {
                return attribute;
            }
        }
        return null;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Rule)) {
            return false;
        }
        Rule other = (Rule) o;
        return Objects.equals(mType, other.mType) && mNegated == other.mNegated
                && mAttributes.equals(other.mAttributes);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mType, mNegated, mAttributes);
    }

    @Override
    public String toString() {
        return "Rule{" + (mNegated ? "!" : "") + mType + " " + mAttributes + "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(mType);
        out.writeInt(mNegated ? 1 : 0);
        out.writeTypedList(mAttributes);
    }

    public static final Creator<Rule> CREATOR = new Creator<Rule>() {
        @Override
        public Rule createFromParcel(Parcel in) {
            String type = in.readString();
            boolean negated = in.readInt() != 0;
            return new Rule(type, negated, in.createTypedArrayList(RuleAttribute.CREATOR));
        }

        @Override
        public Rule[] newArray(int size) {
            return new Rule[size];
        }
    };
}
