/*
 * Registers with the GNSS NMEA source while any listener exists and rebroadcasts every received
 * sentence as event type 1, with its time split into two ints. It also keeps the latest sentence
 * containing "GGA" with its time, so getSentenceParts can hand out that sentence's comma-separated
 * fields near that time.
 */
package app.nmea;

import app.location.api.NmeaCallback;

import app.net.StringUtils;

import app.net.ByteUtils;

import app.dispatch.BaseForwarder;

import app.dispatch.BaseManager;

import handler.LooperHandle;

import app.device.AppContext;

/**
 * nmea 管理类
 */
public class NmeaManager extends BaseManager implements NmeaCallback {

	public String tag = "nmeamgr";

	public String sentence;
	public long sentenceTime = 0;

	@Override
	public BaseForwarder createForwarder(Object callback, LooperHandle config) {
		return createHandler((NmeaCallback) callback, config);
	}

	@Override
	public void updateRegistration() {
		// Registers with the GNSS provider only when the first listener appears and unregisters after
		// the last one leaves, so repeated calls do nothing.
		if (getListenerCount() > 0 && !registered) {
			// registered takes the result of addNmeaListener, so a failed add leaves it false and
			// is retried on the next call.
			registered = AppContext.nmeaSource.getGnss().addNmeaListener(this, AppContext.workerLooper);
		} else if (getListenerCount() == 0 && registered) {
			registered = false;
			AppContext.nmeaSource.getGnss().removeNmeaListener(this);
		}
	}

	public BaseForwarder<NmeaCallback> createHandler(NmeaCallback callback, LooperHandle config) {
		// The cast selects NmeaForwarder's Object-typed constructor.
		return new NmeaForwarder((Object) callback, config);
	}

	@Override
	public void onNmeaReceived(long utcTime, String nmea) {
		if (!StringUtils.isEmpty(nmea) && nmea.contains("GGA")) {
			this.sentence = nmea;
			this.sentenceTime = utcTime;
		}
		// The long time is split into two ints because broadcast takes int fields; NmeaForwarder
		// rejoins them with combineInts. Sentences that are not GGA, and even empty ones, are
		// still broadcast.
		int[] time = ByteUtils.longToInts(utcTime);
		broadcast(1, time[0], time[1], nmea);
	}

	/**
	 * Returns fields only when the requested time is within 1000 of the stored GGA time, in either
	 * direction. With the sentence stored at 5000, a request at 5800 gets the parts and one at
	 * 6200 gets null.
	 */
	public String[] getSentenceParts(long time) {
		if (!StringUtils.isEmpty(sentence) && Math.abs(time - sentenceTime) <= 1000) {
			return sentence.split(",");
		}
		return null;
	}
}
