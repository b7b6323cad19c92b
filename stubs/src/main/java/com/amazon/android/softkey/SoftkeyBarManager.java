// Stand-in for the device's "softkeybar" service client. The host has no such service, so
// getSystemService("softkeybar") gives null; a manager built here holds one SoftkeyBar.
package com.amazon.android.softkey;

public class SoftkeyBarManager {

    private final SoftkeyBar mSoftkeyBar = new SoftkeyBar();

    public SoftkeyBar getSoftkeyBar() {
        return mSoftkeyBar;
    }
}
