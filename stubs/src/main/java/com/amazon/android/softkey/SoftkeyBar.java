// Stand-in for the device's soft-key bar. The device's bar is not rebuilt; this one only keeps
// the ids of the soft keys it was given.
package com.amazon.android.softkey;

import java.util.ArrayList;
import java.util.List;

public class SoftkeyBar {

    private final List<Integer> mSoftkeys = new ArrayList<Integer>();

    public void removeAll() {
        mSoftkeys.clear();
    }

    public void addSoftkey(int id) {
        mSoftkeys.add(id);
    }
}
