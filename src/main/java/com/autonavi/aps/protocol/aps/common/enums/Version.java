package com.autonavi.aps.protocol.aps.common.enums;

/**
 * APS protocol versions.
 */
public enum Version {
    V1("1.0");

    public final String value;

    Version(String value) {
        this.value = value;
    }

    /** Null for a version this client does not speak. */
    public static Version fromString(String value) {
        for (Version v : values()) {
            if (v.value.equals(value)) {
                return v;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return value;
    }
}
