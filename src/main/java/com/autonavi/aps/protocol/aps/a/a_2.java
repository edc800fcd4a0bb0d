package com.autonavi.aps.protocol.aps.a;

/**
 * Builds APS clients.
 */
public class a_2 {
    public static b_2 a(com.autonavi.aps.protocol.aps.authority.a_2 authority) {
        return new b_2(authority);
    }
}
