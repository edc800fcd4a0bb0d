package com.amap.location.sdk.api;

/**
 * The host's start-up parameters: a, the session uuid; h, true when the SDK is to create no
 * service; i, the name of the service to create.
 */
public class AutoNaviLocationParam implements Cloneable {
    public String a = "";
    public boolean h;
    public String i = "";

    @Override
    public AutoNaviLocationParam clone() {
        try {
            return (AutoNaviLocationParam) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
