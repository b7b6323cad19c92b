// Stand-in for the vendor framework's RuleAttribute: one named string value of a Rule
// (for example the access point a WIFI rule names). Parcelable, as part of a Policy.
package com.amazon.rule;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

public class RuleAttribute implements Parcelable {

    private final String mName;
    private final String mValue;

    public RuleAttribute(String name, String value) {
        mName = name;
        mValue = value;
    }

    public String getName() {
        return mName;
    }

    public String getString() {
        return mValue;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof RuleAttribute)) {
            return false;
        }
        RuleAttribute other = (RuleAttribute) o;
        return Objects.equals(mName, other.mName) && Objects.equals(mValue, other.mValue);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mName, mValue);
    }

    @Override
    public String toString() {
        return mName + "=" + mValue;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(mName);
        out.writeString(mValue);
    }

    public static final Creator<RuleAttribute> CREATOR = new Creator<RuleAttribute>() {
        @Override
        public RuleAttribute createFromParcel(Parcel in) {
            return new RuleAttribute(in.readString(), in.readString());
        }

        @Override
        public RuleAttribute[] newArray(int size) {
            return new RuleAttribute[size];
        }
    };
}
