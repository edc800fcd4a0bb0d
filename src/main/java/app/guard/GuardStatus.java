/*
 * Holds one snapshot of the guard's state as six numbers: the time, a fix type code, an error or
 * result code, a satellite quality level, and two bit-flag sets for authorization and device
 * state. key() joins the five codes with dashes and leaves out time, so two snapshots taken at
 * different times with equal codes share a key. toJson and fromJson write and read all six fields
 * under the KEY_ names.
 */
package app.guard;

import org.json.JSONObject;

import app.log.Logger;

/**
 * 守护器的工作状态
 */
public class GuardStatus {

	public static final String KEY_TIME = "time";
	public static final String KEY_TYPE = "type";
	public static final String KEY_GNSS_ERROR = "gnssError";
	public static final String KEY_SATELLITE = "satellite";
	public static final String KEY_AUTH = "auth";
	public static final String KEY_DEV = "dev";

	/**
	 * LocationGuarder counts any type from TYPE_SPECIAL_BDS up to, but not including,
	 * TYPE_NETWORK_50M as a locked fix. That range covers indoor and coarse GPS; the network types
	 * and TYPE_OTHER fall outside it.
	 */
	public static final int TYPE_NO_FIX = -1;

	public static final int TYPE_OTHER = 0;
	public static final int TYPE_SPECIAL_BDS = 100;
	public static final int TYPE_SPECIAL = 101;
	public static final int TYPE_GPS_BDS = 200;
	public static final int TYPE_GPS_10M = 201;
	public static final int TYPE_GPS_50M = 202;
	public static final int TYPE_GPS_500M = 203;
	public static final int TYPE_GPS_COARSE = 204;
	public static final int TYPE_INDOOR = 300;
	public static final int TYPE_NETWORK_50M = 400;
	public static final int TYPE_NETWORK_500M = 401;
	public static final int TYPE_NETWORK_COARSE = 402;

	/**
	 * ERROR_FIXED is the only positive code and is set only for a locked fix. The negative codes
	 * are reasons picked in a fixed priority order, and ERROR_OTHER stays when no reason matches.
	 */
	public static final int ERROR_FIXED = 1;
	public static final int ERROR_OTHER = 0;
	public static final int ERROR_NOT_AUTHORIZED = -100;
	public static final int ERROR_GNSS_SWITCH = -101;
	public static final int ERROR_HW_LOCATION_DISABLED = -200;
	public static final int ERROR_MATCH = -300;
	public static final int ERROR_LINK_TYPE_TWO = -301;
	public static final int ERROR_WEAK_LINK_SCORE = -302;
	public static final int ERROR_PARKING = -303;
	public static final int ERROR_HIGH_CONFIDENCE = -304;
	public static final int ERROR_NETWORK_BLOCKED = -400;
	public static final int ERROR_RECENT_LINK = -401;
	public static final int ERROR_TRACKER_READY = -500;

	/**
	 * Levels rise with signal evidence, from no satellite list at all up to a fix that uses a
	 * satellite of the BDS system type.
	 */
	public static final int SATELLITE_NONE = 0;
	public static final int SATELLITE_INVISIBLE = 1;
	public static final int SATELLITE_FEW = 2;
	public static final int SATELLITE_WEAK = 3;
	public static final int SATELLITE_GOOD = 4;
	public static final int SATELLITE_USED = 5;
	public static final int SATELLITE_USED_BDS = 6;

	/**
	 * Each flag is a distinct bit, so adding flags gives the same result as OR-ing them. For
	 * example, authorized, GNSS, supported and option together give 1+2+8+16 = 27.
	 */
	public static final int AUTH_AUTHORIZED = 1 << 0;
	public static final int AUTH_GNSS = 1 << 1;
	public static final int AUTH_FLAG_4 = 1 << 2;
	public static final int AUTH_SUPPORTED = 1 << 3;
	public static final int AUTH_OPTION = 1 << 4;
	public static final int AUTH_EXTENDED = 1 << 5;

	/**
	 * Device flags combine the same way as the auth flags. Hardware location, network and
	 * screen-on mode give 1+2+32 = 35.
	 */
	public static final int DEV_HW_LOCATION = 1 << 0;
	public static final int DEV_NETWORK = 1 << 1;
	public static final int DEV_SENSOR8 = 1 << 2;
	public static final int DEV_SENSOR = 1 << 3;
	public static final int DEV_MODE_TWO = 1 << 4;
	public static final int DEV_MODE_ONE = 1 << 5;
	public static final int DEV_FLAG_64 = 1 << 6;
	public static final int DEV_TRACKER = 1 << 7;
	public static final int DEV_LOCKED = 1 << 8;
	public static final int DEV_FLAG_512 = 1 << 9;
	public static final int DEV_FLAG_1024 = 1 << 10;

	public long time;
	public int type;
	public int gnssError;
	public int satellite;
	public int auth;
	public int dev;

	public GuardStatus(long time, int type, int gnssError, int satellite, int auth, int dev) {
		this.time = time;
		this.type = type;
		this.gnssError = gnssError;
		this.satellite = satellite;
		this.auth = auth;
		this.dev = dev;
	}

	/**
	 * Time is excluded, so the key identifies the state and not the moment. For type 201, error 1,
	 * satellite 5, auth 27 and dev 35, the key is "201-1-5-27-35".
	 */
	public String key() {
		return type + "-" + gnssError + "-" + satellite + "-" + auth + "-" + dev;
	}

	public String describe() {
		return key();
	}

	/**
	 * Any exception from put is logged and swallowed, so the caller always gets an object back. It
	 * may be partial if a put fails partway.
	 */
	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			json.put(KEY_TIME, time);
			json.put(KEY_TYPE, type);
			json.put(KEY_GNSS_ERROR, gnssError);
			json.put(KEY_SATELLITE, satellite);
			json.put(KEY_AUTH, auth);
			json.put(KEY_DEV, dev);
		} catch (Exception e) {
			Logger.error(e);
		}
		return json;
	}

	/**
	 * Returns null for a null argument or when any of the six keys is missing or not numeric; that
	 * failure is logged. No partial object is ever built.
	 */
	public static GuardStatus fromJson(JSONObject json) {
		if (json != null) {
			try {
				long time = json.getLong(KEY_TIME);
				int type = json.getInt(KEY_TYPE);
				int gnssError = json.getInt(KEY_GNSS_ERROR);
				int satellite = json.getInt(KEY_SATELLITE);
				int auth = json.getInt(KEY_AUTH);
				int dev = json.getInt(KEY_DEV);
				return new GuardStatus(time, type, gnssError, satellite, auth, dev);
			} catch (Exception e) {
				Logger.error(e);
			}
		}
		return null;
	}
}
