package sink;

/**
 * The host's side of the SDK, handed in at init (LocationConnectListener extends it).
 */
public interface LocationSink {
}
