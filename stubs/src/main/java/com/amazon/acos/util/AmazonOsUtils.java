// Stand-in for the vendor OS's AmazonOsUtils: tells the vendor's own apps by package name.
package com.amazon.acos.util;

public class AmazonOsUtils {

    private AmazonOsUtils() {
    }

    /** True for packages named under "com.amazon.". */
    public static boolean isAmzApp(String packageName) {
        return packageName != null && packageName.startsWith("com.amazon.");
    }
}
