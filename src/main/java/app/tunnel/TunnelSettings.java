package app.tunnel;

import tunnelconfig.TunnelConfig;
import tunnelconfig.TunnelParams;

/**
 * Holds the header and four parameter sets that TunnelManager.init passes to PellaZaManager.
 */
public class TunnelSettings {

    public TunnelConfig header;

    public TunnelParams heartbeatParams;

    public TunnelParams controlParams;

    public TunnelParams uploadParams;

    public TunnelParams downloadParams;

    public TunnelSettings() {}

    public TunnelSettings(int i) {}
}
