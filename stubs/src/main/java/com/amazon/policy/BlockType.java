// Stand-in for the vendor framework's BlockType: how an app declares (in its meta-data) that it
// may be blocked by policy.
package com.amazon.policy;

public enum BlockType {
    CAC, CAC2, DAC;

    /** The constant of that name, or null for anything else (null included). */
    public static BlockType get(String name) {
        for (BlockType type : values()) {
            if (type.name().equals(name)) {
                return type;
            }
        }
        return null;
    }
}
