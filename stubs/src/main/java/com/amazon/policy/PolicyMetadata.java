// Stand-in for the vendor framework's PolicyMetadata: the named Bundles an admin sends along with
// a policy (profiles to configure or remove, apps to install, ...). Parcelable, so it travels as
// the "policy-metadata" extra.
package com.amazon.policy;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.LinkedHashMap;
import java.util.Map;

public class PolicyMetadata implements Parcelable {

    private final Map<String, Bundle> mBundles = new LinkedHashMap<String, Bundle>();

    public PolicyMetadata(String key, Bundle bundle) {
        mBundles.put(key, bundle);
    }

    public PolicyMetadata(Map<String, Bundle> bundles) {
        if (bundles != null) {
            mBundles.putAll(bundles);
        }
    }

    /** The Bundle of that name, or null. */
    public Bundle getBundle(String key) {
        return mBundles.get(key);
    }

    @Override
    public String toString() {
        return "PolicyMetadata" + mBundles.keySet();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(mBundles.size());
        for (Map.Entry<String, Bundle> entry : mBundles.entrySet()) {
            out.writeString(entry.getKey());
            out.writeBundle(entry.getValue());
        }
    }

    public static final Creator<PolicyMetadata> CREATOR = new Creator<PolicyMetadata>() {
        @Override
        public PolicyMetadata createFromParcel(Parcel in) {
            Map<String, Bundle> bundles = new LinkedHashMap<String, Bundle>();
            for (int i = in.readInt(); i > 0; i--) {
                String key = in.readString();
                bundles.put(key, in.readBundle(PolicyMetadata.class.getClassLoader()));
            }
            return new PolicyMetadata(bundles);
        }

        @Override
        public PolicyMetadata[] newArray(int size) {
            return new PolicyMetadata[size];
        }
    };
}
