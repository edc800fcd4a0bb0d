package sink;

import holder.LocationHolder;

/**
 * The host's side of the SDK, handed in at init (LocationConnectListener extends it): after init it
 * is LocationHolder.reporter, the sink of the data the SDK reports to the host.
 */
public interface LocationSink extends LocationHolder.DataSink {
}
