package com.autonavi.aps.protocol.aps.common.enums;

/**
 * Status of an APS response; the wire value is the ordinal.
 */
public enum Status {
    SUCCESS, FAILURE;

    public static Status fromCode(int code) {
        return code >= 0 && code < values().length ? values()[code] : FAILURE;
    }
}
