/*
 * A location sink that is also told when service setup finishes.
 */
package app.location2;

import sink.LocationSink;

public interface LocationConnectListener extends LocationSink {
    public abstract void onConnected();
}
