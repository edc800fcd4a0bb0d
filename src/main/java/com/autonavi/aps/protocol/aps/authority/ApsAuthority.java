package com.autonavi.aps.protocol.aps.authority;

import com.autonavi.aps.protocol.aps.common.enums.Version;

import java.util.HashMap;
import java.util.Map;

/**
 * The verification keys an APS client is built with, one per protocol version. Held as given;
 * nothing here checks them.
 */
public class ApsAuthority {
    public final Map<Version, String> keys = new HashMap<>();

    public void addVerificationKeys(HashMap<Version, String> verificationKeys) {
        keys.putAll(verificationKeys);
    }
}
