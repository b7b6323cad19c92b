// Stand-in for the vendor framework's Policy: a named set of PolicyAttributes that a device
// admin sets and this app enforces. Parcelable, so it travels as the "policy" extra.
package com.amazon.policy;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public class Policy implements Parcelable {

    /** What the framework does with a policy when it starts a service for it. */
    public enum Action { INSERT, DELETE }

    /** Only its simple name is used, as the key of a Bundle extra for the admin's dialog. */
    public static class DialogData {
    }

    private final String mName;
    private final Map<String, PolicyAttribute> mAttributes =
            new LinkedHashMap<String, PolicyAttribute>();

    public Policy(String name, PolicyAttribute... attributes) {
        this(name, attributes == null ? null : Arrays.asList(attributes));
    }

    /** A later attribute replaces an earlier one of the same name. */
    public Policy(String name, Collection<PolicyAttribute> attributes) {
        mName = name;
        if (attributes != null) {
            for (PolicyAttribute attribute : attributes) {
                mAttributes.put(attribute.getName(), attribute);
            }
        }
    }

    public String getName() {
        return mName;
    }

    /** The attribute of that name, or null. */
    public PolicyAttribute getAttribute(String name) {
        return mAttributes.get(name);
    }

    /** The attributes themselves (not copies), in the order they were given. */
    public Collection<PolicyAttribute> getAllAttributes() {
        return new ArrayList<PolicyAttribute>(mAttributes.values());
    }

    /**
     * An intent for this app's DeviceAdminActivity whose "policy" extra is a policy of this name
     * holding only the given attribute with the given values.
     */
    public Intent getIntentForDeviceAdmin(String attribute, String[] packages) {
        String[] values = packages == null ? new String[0] : packages;
        return newDeviceAdminIntent(new PolicyAttribute(attribute, values));
    }

    public Intent getIntentForDeviceAdmin(String attribute, boolean value) {
        return newDeviceAdminIntent(new PolicyAttribute(attribute, String.valueOf(value)));
    }

    private Intent newDeviceAdminIntent(PolicyAttribute attribute) {
        return new Intent("com.amazon.policy.action.DEVICE_ADMIN")
                .setPackage("com.amazon.devicecontrol")
                .putExtra("policy", new Policy(mName, attribute));
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Policy)) {
            return false;
        }
        Policy other = (Policy) o;
        return Objects.equals(mName, other.mName)
                && new ArrayList<PolicyAttribute>(mAttributes.values())
                        .equals(new ArrayList<PolicyAttribute>(other.mAttributes.values()));
    }

    @Override
    public int hashCode() {
        return Objects.hash(mName, new ArrayList<PolicyAttribute>(mAttributes.values()));
    }

    @Override
    public String toString() {
        return "Policy{" + mName + " " + mAttributes.values() + "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(mName);
        out.writeTypedList(new ArrayList<PolicyAttribute>(mAttributes.values()));
    }

    public static final Creator<Policy> CREATOR = new Creator<Policy>() {
        @Override
        public Policy createFromParcel(Parcel in) {
            String name = in.readString();
            return new Policy(name, in.createTypedArrayList(PolicyAttribute.CREATOR));
        }

        @Override
        public Policy[] newArray(int size) {
            return new Policy[size];
        }
    };
}
