/*
 * Names string keys for parameters, commands, test switches, server settings and device fields as
 * public fields, so each key string is written in one place. Most fields are final. defaultZero
 * and defaultMinusOne hold values rather than key names, and they are not final. A few field names
 * differ from their strings, and matching always goes by the string.
 */
package app.constants;

public class ParamKeys {
	public static final String feedbackEngine = "feedbackengine";
	/**
	 * The string here is "feedbackuptunnel", not the field name. Code that matches keys compares
	 * this string, so renaming the field changes nothing on the wire side, but editing the literal
	 * does.
	 */
	public static final String feedbackPellaZa = "feedbackuptunnel";

	public static final String engineYaw = "engineyaw";
	public static final String engineOriUse = "engineoriuse";
	public static final String engineOriUseType = "engineoriusetype";

	public static final String pellaZaTest = "uptunneltest";
	public static final String cloudTest = "cloudtest";
	public static final String collectionTest = "collectiontest";
	public static final String offlineTest = "offlinetest";
	public static final String nlTest = "nltest";

	public static final String aosServer = "aosserver";
	public static final String apsServer = "apsserver";

	public static final String cmdNavi = "cmdnavi";
	/**
	 * "public final static" and "public static final" mean the same in Java, so the mixed order
	 * across this class has no effect.
	 */
	public final static String cmdTestUrl = "cmdtesturl";
	public final static String cmdAmapCloud = "cmdamapcloud";

	public static final String cmdAppStatus = "cmdappstatus";
	public final static String cmdMainHeartbeat = "cmdmainheartbeat";
	public final static String cmdEngineNaviLink = "cmdenginenavilink";

	public static final String locScene = "loc_scene";
	public static final String cmdAppExit = "cmdappexit";

	public static final String cmdAppIod = "cmdappiod";
	public static final String cornerStatus = "corner_status";
	public static final String filterGps = "filter_gps";
	public static final String filterGpsType = "filter_gps_type";
	public final static String amapRemoteOrder = "amapremoteorder";
	/**
	 * The camel-case part of this key is kept as written. String.equals is case-sensitive, so a
	 * lower-cased "feedback_getlocationhistory" would not match.
	 */
	public final static String feedbackGetLocationHistory = "feedback_getLocationHistory";
	/**
	 * For each of these short keys (dip, div, dibv, die, did, dic, alc, diu, opt, adiu, oaid,
	 * diu2, diu3), the string equals the field name exactly.
	 */
	public final static String dip = "dip";
	public final static String isOverseas = "isoverseas";
	public final static String div = "div";
	public final static String autoLogPath = "auto_log_path";
	public final static String dibv = "dibv";
	/**
	 * Unlike its neighbours this field is not final. Reassigning it changes the value every later
	 * reader of ParamKeys.defaultZero sees; defaultMinusOne below behaves the same way.
	 */
	public static String defaultZero = "0";
	public static final String die = "die";
	public static String defaultMinusOne = "-1";
	public static final String did = "did";
	public final static String locsdkPlugin = "locsdk_plugin";
	public static final String dic = "dic";
	public static final String alc = "alc";
	public static final String diu = "diu";
	public static final String opt = "opt";
	public static final String adiu = "adiu";
	public final static String locsdkGnssRes = "locsdk_gnssres";
	public static final String oaid = "oaid";
	public final static String locsdkBasic = "locsdk_basic";
	public static final String diu2 = "diu2";
	public final static String simpleLog = "simple_log";
	public static final String diu3 = "diu3";

	public static final String optHeartbeat = "opt_heartbeat";
	public static final String cifa = "cifa";
	public static final String roadClass = "road_class";
	public static final String channel = "channel";
	public static final String roadClassType = "road_class_type";
	public static final String from = "from";
	public static final String adcode = "adcode";
	public static final String tid = "tid";
	/**
	 * Holds the same string "loc_scene" as locScene, so both fields name one key.
	 */
	public static final String locSceneName = "loc_scene";
	public static final String driveMode = "drive_mode";
	public static final String autoDiv = "autodiv";
	public static final String appKey = "appkey";
	public static final String autoNaviMode = "autonavimode";
	public static final String lon = "lon";
	public static final String lat = "lat";
	public static final String dir = "dir";
	public static final String ipLSwitch = "iplswitch";
	public static final String adAmt = "adamt";

}
