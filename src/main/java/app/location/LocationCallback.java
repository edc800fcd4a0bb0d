/*
 * Abstract type that joins BaseLocationCallback with LocationListener, so one anonymous instance
 * can act as both.
 */
package app.location;

import app.callback.BaseLocationCallback;

public abstract class LocationCallback extends BaseLocationCallback implements LocationListener {
}
