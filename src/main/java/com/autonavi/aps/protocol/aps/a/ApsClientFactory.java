/*
 * Makes a new ApsClient around the given authority on each call and keeps no state of its own.
 */
package com.autonavi.aps.protocol.aps.a;

import com.autonavi.aps.protocol.aps.authority.ApsAuthority;

/**
 * Builds APS clients.
 */
public class ApsClientFactory {
    public static ApsClient create(ApsAuthority authority) {
        return new ApsClient(authority);
    }
}
