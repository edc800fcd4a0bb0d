/*
 * Delivers NMEA events to its callback: a type 1 event carries the timestamp split across what and
 * extra, which combineInts rejoins, with the sentence in data. Other types and null data are
 * dropped.
 */
package app.nmea;

import app.location.api.NmeaCallback;

import app.dispatch.BaseForwarder;

import app.net.ByteUtils;

import handler.LooperHandle;

/**
 * 代理分发
 */
public class NmeaForwarder extends BaseForwarder<NmeaCallback> {

	public NmeaForwarder(NmeaCallback callback, LooperHandle config) {
		super(callback, config);
	}

	@Override
	public void onEvent(int type, int what, int extra, Object data) {
		if (type == 1) {
			long time = ByteUtils.combineInts(what, extra);
			if (data != null) {
				callbackRef().onNmeaReceived(time, (String) data);
			}
		}
	}

	public NmeaForwarder(Object callback, LooperHandle config) {
		super(callback, config);
	}
}
