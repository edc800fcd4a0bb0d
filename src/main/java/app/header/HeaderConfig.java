/*
 * Holds process-wide request identity and device settings in static fields and turns them into one
 * query string for outgoing requests. Many getters fill an empty field lazily from the
 * DeviceInfoProvider installed with setDataProvider. The diu, tid, imei and adiu setters also push
 * a changed value back into that provider, so the provider should be set before those calls;
 * without it, getters return the stored value or an empty string. buildHeader reads most fields
 * through their getters, signs the result and optionally encodes it. A separate string map,
 * created on first use, serves store, lookup and keys.
 */
package app.header;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import app.provider.DeviceInfoProvider;
import app.net.NetworkTypes;
import app.net.StringUtils;
import app.log.Logger;
import codec.StringCodec;
import app.device.AppContext;
import app.prefs.Preferences;

public class HeaderConfig {
    public static final String TAG = "HeaderConfig";
    /**
     * Each String field below starts non-null, and volatile makes each write visible to threads
     * that read the field later; the getters read these fields without locking.
     */
    public static volatile String from = "";
    public static volatile String autoDiv = "";

    public static volatile String dic = "";

    /**
     * Client type codes that isNetworkSdk compares against sdkType and that getSdkName maps to
     * names.
     */
    public static final byte TYPE_AMAP = 0;
    public static final byte TYPE_FLP = 1;
    public static final byte TYPE_NLP = 2;
    public static final byte TYPE_AUTOSDK = 3;
    public static final byte TYPE_OPENSDK = 4;
    public static final byte TYPE_MANU = 5;
    public static final byte TYPE_BASEON = 6;
    public static final byte TYPE_NLP_SDK = 7;
    public static final byte TYPE_AMAP_CLOUD = 8;
    public static final byte TYPE_AMS = 9;
    public static final byte TYPE_RESERVED_10 = 10;
    public static final byte TYPE_RESERVED_11 = 11;
    public static final byte TYPE_BASEON_MINI = 12;
    public static final byte TYPE_UNKNOWN = -1;
    /**
     * Stays -1 until setSdkType is called, so before that getSdkName gives 'unknow' and
     * isNetworkSdk gives false.
     */
    public static volatile byte sdkType = TYPE_UNKNOWN;

    public static volatile String sdkVersion = "5.3";
    public static volatile String flavor = "0";

    public static volatile String mode = "STANDARD";

    public static volatile String userAgent = "";
    public static volatile String appName = "";
    public static volatile String appId = "";
    public static volatile String buildNumber = "";
    public static volatile String packageName = "";

    public static volatile String language = "zh";

    public static volatile String dlVersion = "";
    public static volatile boolean debug;

    /**
     * When null, the lazy getters cannot fill anything and fall back to the stored field or an
     * empty string.
     */
    public static DeviceInfoProvider dataProvider;


    public static volatile String wifiName = "";
    public static volatile String manufacturer = "";

    public static volatile String adiu = "";
    public static volatile String diu = "";
    public static volatile String tid = "";

    public static volatile String imei = "";
    public static volatile String imsi = "";
    public static volatile String model = "";

    public static volatile String brand = "";

    public static volatile String oaid = "";
    public static volatile String mac = "";
    public static volatile int sdkInt = 0;


    public static volatile String androidId = "";
    public static volatile long sessionStart = 0;
    public static volatile String appVersion = "";
    public static volatile String sdkInfo = "";

    public static volatile String csid = "";
    public static volatile String channel = "";
    public static volatile String sign = "";
    public static volatile String session = "";

    /**
     * Fallback that getInfo uses when no provider is set; setInfo only replaces it with another
     * three-element array, and getSdkInfo reads indices 0 and 2.
     */
    public static String[] info = new String[]{"", "", ""};


    public static volatile String dip = "";

    public static volatile String die = "";

    public static volatile String did = "";

    public static volatile String div = "";

    public static volatile String ssid = "";

    public static volatile String channelDic = "";

    public static volatile String diu2 = "", diu3 = "";

    public static volatile String stepId = "";

    public static volatile String spm = "";

    public static volatile String appKey = "";

    public static volatile String cifa="";

    /**
     * Null until initCache runs; volatile, so a thread that sees it non-null also sees the fully
     * built map.
     */
    public static volatile Map<String, String> valueCache;
    public static final Object lock = new Object();

    /**
     * Each entry is appended to every header built, with its value passed through
     * StringCodec.encode.
     */
    public static volatile Map<String,String> extraParams;


    public static byte getSdkType() {
        return sdkType;
    }

    /**
     * No range check is made; a code with no matching constant yields 'unknow' from getSdkName and
     * false from isNetworkSdk.
     */
    public static void setSdkType(byte sdkType) {
        HeaderConfig.sdkType = sdkType;
    }

    public static Map<String, String> getExtraParams() {
        return extraParams;
    }

    public static void setExtraParams(Map<String, String> extraParams) {
        // Stores the caller's map itself, so later changes to that map show up in the next header.
        HeaderConfig.extraParams = extraParams;
    }

    public static String getDip() {
        return dip;
    }

    public static void setDip(String dip) {
        HeaderConfig.dip = dip;
    }

    public static String getDie() {
        return die;
    }

    public static void setDie(String die) {
        HeaderConfig.die = die;
    }

    public static String getFrom() {
        return from;
    }

    public static void setFrom(String from) {
        HeaderConfig.from = from;
    }

    public static String getDid() {
        return did;
    }

    public static void setDid(String did) {
        HeaderConfig.did = did;
    }

    public static String getDic() {
        return dic == null ? "" : dic;
    }

    public static void setDic(String dic) {
        // Null, empty and unchanged values are ignored, so dic cannot be cleared through this
        // setter.
        if (!isEmpty(dic) && !dic.equals(HeaderConfig.dic)) {
            HeaderConfig.dic = dic;
        }
    }

    public static String getDiu2() {
        return diu2;
    }

    public static void setDiu2(String diu2) {
        HeaderConfig.diu2 = diu2;
    }

    public static String getDiu() {
        // Asks the provider only while the field is empty; if the provider returns null or empty,
        // the next call asks again.
        if (isEmpty(diu) && dataProvider != null) {
            diu = dataProvider.getDiu();
        }
        return diu == null ? "" : diu;
    }

    public static void setDiu(String diu) {
        // The provider is updated before the field, and an equal or empty value skips both writes.
        if (!isEmpty(diu) && !diu.equals(HeaderConfig.diu)) {
            if (dataProvider != null) {
                dataProvider.setDiu(diu);
            }
            HeaderConfig.diu = diu;
        }
    }

    public static String getDiv() {
        return div;
    }

    public static void setDiv(String div) {
        HeaderConfig.div = div;
    }

    public static String getSsid() {
        return ssid;
    }

    public static void setSsid(String ssid) {
        HeaderConfig.ssid = ssid;
    }

    public static String getChannel() {
        return HeaderConfig.channel;
    }

    public static void setChannel(String channel) {
        HeaderConfig.channel = channel;
    }

    public static String getTid() {
        // Same lazy fill as getDiu, using the provider's tid.
        if (isEmpty(tid) && dataProvider != null) {
            tid = dataProvider.getTid();
        }
        return tid == null ? "" : tid;
    }

    public static void setTid(String tid) {
        if (!isEmpty(tid) && !tid.equals(HeaderConfig.tid)) {
            if (dataProvider != null) {
                dataProvider.setTid(tid);
            }

            HeaderConfig.tid = tid;
        }
    }

    public static String getCifa() {
        return cifa;
    }

    public static void setCifa(String cifa) {
        HeaderConfig.cifa = cifa;
    }

    public static String getSign() {
        return sign;
    }

    public static void setSign(String sign) {
        HeaderConfig.sign = sign;
    }

    public static String getChannelDic() {
        // Reads the 'channel_dic' preference only while the field is empty; if the stored
        // preference is empty, it is read again on every call.
        if (channelDic.isEmpty()) {
            channelDic = Preferences.getString("channel_dic", "");
        }
        return channelDic;
    }

    public static void setChannelDic(String channelDic) {
        HeaderConfig.channelDic = channelDic;
    }

    public static String getCsid() {
        return csid == null ? "" : csid;
    }

    public static void setCsid(String csid) {
        // Empty or null values are ignored, so an earlier csid is kept.
        if (!isEmpty(csid)) HeaderConfig.csid = csid;
    }

    public static String getStepId() {
        return stepId;
    }

    public static void setStepId(String stepId) {
        HeaderConfig.stepId = stepId;
    }

    public static String getSpm() {
        return spm;
    }

    public static void setSpm(String spm) {
        HeaderConfig.spm = spm;
    }

    /**
     * Builds the request header parameters. When the parameter string can be encoded,
     * it is sent as the encoded "in" value instead of the plain parameters.
     */
    public synchronized static String buildHeader(boolean isDebugUrl, String csid, Map<String, String> extraMap) {


        // Synchronized on the class, so concurrent builds run one at a time; the setters are not
        // synchronized and can change fields during a build.
        StringBuilder params = new StringBuilder();
        StringBuilder header = new StringBuilder();

        // Keys come out in this fixed order; for example, dip 'a' and div 'b' with no autodiv
        // start the string as 'dip=a&div=b&adiu='.
        params.append("dip=").append(getDip());
        params.append("&div=").append(getDiv());
        // autodiv, and tid further down, are left out when empty; every other fixed key is always
        // written, even with an empty value.
        if (!StringUtils.isEmpty(HeaderConfig.getAutoDiv())) {
            params.append("&autodiv=").append(HeaderConfig.getAutoDiv());
        }

        params.append("&adiu=").append(getAdiu());

        // The dibv key carries the ssid value.
        params.append("&dibv=").append(getSsid());


        params.append("&die=").append(getDie());
        params.append("&did=").append(getDid());
        // dic is filled from getChannelDic, not from getDic.
        params.append("&dic=").append(getChannelDic());

        params.append("&diu=").append(getDiu());


        params.append("&diu2=").append(getDiu2());
        params.append("&diu3=").append(getDiu3());


        params.append("&channel=").append(getChannel());
        params.append("&cifa=").append(getCifa());

        params.append("&from=").append(getFrom());

        params.append("&session=").append(getSession());

        params.append("&spm=").append(getSpm());
        final String tid = getTid();
        // tid is written only when non-empty, and is encoded with StringCodec as UTF-8.
        if (!StringUtils.isEmpty(tid)) {
            params.append("&tid=").append(StringCodec.encodeWith(tid, "utf-8"));
        }
        params.append("&stepid=").append(getStepId());

        params.append("&client_network_class=").append(NetworkTypes.getNetworkClass());

        String sign = HeaderConfig.getSign();

        // The signature is computed from the channel, the tid read above and the stored sign, with
        // null replaced by ''; only the local variable changes, and the static sign field keeps
        // its value.
        sign = AppContext.signer.sign(getChannel(), tid, sign == null ? "" : sign);

        params.append("&sign=").append(sign);

        // extraParams values are encoded but their keys are not; extraMap entries below are
        // appended with neither key nor value encoded.
        if(extraParams != null) {
            for (Map.Entry<String, String> extra : extraParams.entrySet()) {
                params.append("&").append(extra.getKey()).append("=").append(StringCodec.encode(extra.getValue()));
            }
        }

        if (extraMap != null) {
            Iterator<Map.Entry<String, String>> it = extraMap.entrySet().iterator();

            while (it.hasNext()) {
                Map.Entry<String, String> item = it.next();
                params.append("&").append(item.getKey()).append("=").append(item.getValue());
            }
        }

        String aos = null;
        try {
            // Any exception from encoding is logged and leaves aos null, which selects the plain
            // branch below.
            aos = AosUrlEncoder.encode(params.toString());
        } catch (Exception e) {
            Logger.d(TAG, "aos url error", e);

        }
        // Empty or null aos sends the plain parameter string; ent=2 and is_bin=1 are added only in
        // the encoded branch.
        if (StringUtils.isEmpty(aos)) {
            header.append(params);
        } else {
            header.append("in=").append(StringCodec.encode(aos));
            header.append("&ent=2");
            header.append("&is_bin=1");
        }
        // csid comes from the argument, not from the csid field, and is appended in both branches;
        // a null argument is written as the text 'null' by StringBuilder.
        header.append("&csid=").append(csid);

        // For example, an encoded build with csid X and isDebugUrl true ends as
        // 'in=...&ent=2&is_bin=1&csid=X&appstartid=test'.
        if (isDebugUrl) header.append("&appstartid=test");

        return header.toString();
    }




    public static String getAutoDiv() {
        return autoDiv;
    }

    public static void setAutoDiv(String autoDiv) {
        HeaderConfig.autoDiv = autoDiv;
    }


    public static String getSdkVersion() {
        return sdkVersion;
    }

    public static void setSdkVersion(String sdkVersion) {
        HeaderConfig.sdkVersion = sdkVersion;
    }

    public static String getFlavor() {
        return flavor;
    }

    public static void setFlavor(String flavor) {
        HeaderConfig.flavor = flavor;
    }


    public static String getManufacturer() {

        return manufacturer == null ? "" : manufacturer;
    }

    public static void setManufacturer(String manufacturer) {
        // Null is ignored, so this field and the others guarded the same way never become null
        // through their setters; the getter's null check still covers direct writes to the public
        // field.
        if (manufacturer != null) {
            HeaderConfig.manufacturer = manufacturer;
        }
    }

    public static String getUserAgent() {

        return HeaderConfig.userAgent == null ? "" : HeaderConfig.userAgent;
    }

    public static void setUserAgent(String userAgent) {
        if (userAgent != null) {
            HeaderConfig.userAgent = userAgent;
        }
    }

    public static String getAppId() {

        return HeaderConfig.appId == null ? "" : HeaderConfig.appId;
    }

    public static void setAppKey(String appKey){
        HeaderConfig.appKey = appKey;
    }

    public static String getAppKey(){
        return appKey;
    }

    public static void setAppId(String appId) {
        if (appId != null) {
            HeaderConfig.appId = appId;
        }
    }

    public static String getAppName() {

        return HeaderConfig.appName == null ? "" : HeaderConfig.appName;
    }

    public static void setAppName(String appName) {
        if (appName != null) {
            HeaderConfig.appName = appName;
        }
    }

    public static String getBuildNumber() {

        return HeaderConfig.buildNumber == null ? "" : HeaderConfig.buildNumber;
    }

    public static void setBuildNumber(String buildNumber) {
        if (buildNumber != null) {
            HeaderConfig.buildNumber = buildNumber;
        }
    }

    public static String getPackageName() {
        // Filled from the provider while empty; a null answer from the provider keeps the check
        // active for later calls.
        if (isEmpty(packageName) && dataProvider != null) packageName = dataProvider.getPackageName();
        return HeaderConfig.packageName == null ? "" : HeaderConfig.packageName;
    }

    public static void setPackageName(String packageName) {
        if (packageName != null) {
            HeaderConfig.packageName = packageName;
        }
    }

    public static String getDlVersion() {

        return HeaderConfig.dlVersion == null ? "" : HeaderConfig.dlVersion;
    }

    public static void setDlVersion(String dlVersion) {
        if (dlVersion != null) {
            HeaderConfig.dlVersion = dlVersion;
        }
    }

    public static boolean getDebug() {
        return HeaderConfig.debug;
    }

    public static void setDebug(boolean debug) {
        HeaderConfig.debug = debug;
    }

    public static String getLanguage() {
        return HeaderConfig.language;
    }

    public static void setLanguage(String language) {
        HeaderConfig.language = language;
    }

    public static DeviceInfoProvider getDataProvider() {
        return HeaderConfig.dataProvider;
    }

    /**
     * Install the provider before reading identifiers, because each lazy getter keeps the first
     * non-empty answer and stops asking.
     */
    public static void setDataProvider(DeviceInfoProvider dataProvider) {
        HeaderConfig.dataProvider = dataProvider;
    }


    public static String getWifiName() {

        return HeaderConfig.wifiName == null ? "" : HeaderConfig.wifiName;
    }

    public static void setWifiName(String wifiName) {
        if (wifiName != null) {
            HeaderConfig.wifiName = wifiName;
        }
    }

    public static String getImei() {
        if (HeaderConfig.isEmpty(HeaderConfig.imei) && HeaderConfig.dataProvider != null) {
            HeaderConfig.imei = HeaderConfig.dataProvider.getImei();
        }

        return HeaderConfig.imei == null ? "" : HeaderConfig.imei;
    }

    public static void setImei(String imei) {
        // Like setDiu, a new non-empty imei is also pushed to the provider.
        if (!isEmpty(imei) && !imei.equals(HeaderConfig.imei)) {
            if (dataProvider != null) {
                dataProvider.setImei(imei);
            }

            HeaderConfig.imei = imei;
        }
    }

    public static String getImsi() {
        if (HeaderConfig.isEmpty(HeaderConfig.imsi) && HeaderConfig.dataProvider != null) {
            HeaderConfig.imsi = HeaderConfig.dataProvider.getImsi();
        }

        return HeaderConfig.imsi == null ? "" : HeaderConfig.imsi;
    }

    public static void setImsi(String imsi) {
        // Only the field changes here; unlike setImei, the provider is not updated.
        if (imsi != null) {
            HeaderConfig.imsi = imsi;
        }
    }

    public static String getModel() {
        if (HeaderConfig.isEmpty(HeaderConfig.model) && HeaderConfig.dataProvider != null) {
            HeaderConfig.model = HeaderConfig.dataProvider.getModel();
        }

        return HeaderConfig.model == null ? "" : HeaderConfig.model;
    }

    public static void setModel(String model) {
        if (model != null) {
            HeaderConfig.model = model;
        }
    }

    public static String getBrand() {
        if (HeaderConfig.isEmpty(HeaderConfig.brand) && dataProvider != null) {
            HeaderConfig.brand = dataProvider.getBrand();
        }

        return HeaderConfig.brand == null ? "" : HeaderConfig.brand;
    }

    public static void setBrand(String brand) {
        if (brand != null) {
            HeaderConfig.brand = brand;
        }
    }

    public static String getOaid() {
        if (HeaderConfig.isEmpty(HeaderConfig.oaid) && HeaderConfig.dataProvider != null) {
            HeaderConfig.oaid = HeaderConfig.dataProvider.getOaid();
        }

        return HeaderConfig.oaid == null ? "" : HeaderConfig.oaid;
    }

    public static void setOaid(String oaid) {
        if (oaid != null) {
            HeaderConfig.oaid = oaid;
        }
    }

    public static String getMac() {
        if (HeaderConfig.isEmpty(HeaderConfig.mac) && HeaderConfig.dataProvider != null) {
            HeaderConfig.mac = HeaderConfig.dataProvider.getMacAddress();
        }

        return HeaderConfig.mac == null ? "" : HeaderConfig.mac;
    }

    public static void setMac(String mac) {
        if (mac != null) {
            HeaderConfig.mac = mac;
        }
    }

    public static int getSdkInt() {
        // Overwrites the field from the provider on every call, so a value given to setSdkInt only
        // lasts while no provider is set.
        if (HeaderConfig.dataProvider != null) {
            HeaderConfig.sdkInt = HeaderConfig.dataProvider.getSdkInt();
        }

        return HeaderConfig.sdkInt;
    }

    public static void setSdkInt(int sdkInt) {
        HeaderConfig.sdkInt = sdkInt;
    }

    public static String getAndroidId() {
        if (HeaderConfig.isEmpty(HeaderConfig.androidId) && HeaderConfig.dataProvider != null) {
            HeaderConfig.androidId = HeaderConfig.dataProvider.getAndroidId();
        }

        return HeaderConfig.androidId == null ? "" : HeaderConfig.androidId;
    }

    public static void setAndroidId(String androidId) {
        if (androidId != null) {
            HeaderConfig.androidId = androidId;
        }
    }

    /**
     * Re-read from the provider on every call, like getSdkInt.
     */
    public static long getSessionStart() {
        if (HeaderConfig.dataProvider != null) {
            // The value comes from the provider's getReserved, and any value given to
            // setSessionStart is likewise overwritten while a provider is set.
            HeaderConfig.sessionStart = HeaderConfig.dataProvider.getReserved();
        }

        return HeaderConfig.sessionStart;
    }

    public static void setSessionStart(long sessionStart) {
        HeaderConfig.sessionStart = sessionStart;
    }

    public static String getAppVersion() {
        if (HeaderConfig.isEmpty(HeaderConfig.appVersion) && HeaderConfig.dataProvider != null) {
            // Takes element 0 of the provider's version array, the same array that getInfo
            // returns.
            HeaderConfig.appVersion = HeaderConfig.dataProvider.getAppVersion()[0];
        }

        return HeaderConfig.appVersion == null ? "" : HeaderConfig.appVersion;
    }

    public static void setAppVersion(String appVersion) {
        if (appVersion != null) {
            HeaderConfig.appVersion = appVersion;
        }
    }

    public static String getSdkInfo() {
        // Built once and then cached as info[2], then info[0], a comma and the package name; for
        // example, {'5.3', '', 'lib'} with package 'p' gives 'lib5.3,p'. A null or shorter array
        // leaves it empty, and it is tried again on the next call.
        if (StringUtils.isEmpty(HeaderConfig.sdkInfo)) {
            String[] info = HeaderConfig.getInfo();
            if (info != null && info.length >= 3) {
                HeaderConfig.sdkInfo = info[2] + info[0] + "," + getPackageName();
            }
        }

        return HeaderConfig.sdkInfo;
    }

    public static String[] getInfo() {
        // The provider's array is used instead of the static fallback whenever a provider is set.
        return dataProvider != null ? dataProvider.getAppVersion() : info;
    }

    public static void setInfo(String[] info) {
        // The array is kept by reference, not copied, and only when its length is three.
        if (info != null && info.length == HeaderConfig.info.length) {
            HeaderConfig.info = info;
        }
    }

    public static String getSession() {
        return session;
    }

    public static void setSession(String session) {
        HeaderConfig.session = session;
    }

    public static String getAdiu() {
        // Same lazy pattern as getDiu.
        if (isEmpty(adiu) && dataProvider != null) {
            adiu = dataProvider.getAdiu();
        }
        return adiu == null ? "" : adiu;
    }

    public static void setAdiu(String adiu) {
        // Same provider-first update as setDiu.
        if (!isEmpty(adiu) && !adiu.equals(HeaderConfig.adiu)) {
            if (dataProvider != null) {
                dataProvider.setAdiu(adiu);
            }
            HeaderConfig.adiu = adiu;
        }
    }

    public static String getMode() {
        return mode;
    }

    public static void setMode(String mode) {
        if (mode != null) {
            HeaderConfig.mode = mode;
        }
    }


    public static boolean isEmpty(String str) {
        // Null and the zero-length string both count as empty; whitespace does not.
        return str == null || str.length() == 0;
    }

    public static String nullToEmpty(String str) {
        return str == null ? "" : str;
    }

    public static void initCache() {
        // Double-checked locking: the unlocked check skips the lock once the map exists, and the
        // locked check stops two threads from each creating one.
        if (valueCache == null) {
            synchronized (lock) {
                if (valueCache == null) {
                    // Initial capacity 100; ConcurrentHashMap lets store and lookup run without
                    // this lock.
                    valueCache = new ConcurrentHashMap<>(100);
                }
            }
        }
    }

    public static void store(String key, String value) {
        initCache();
        // ConcurrentHashMap rejects a null key or value with a NullPointerException, and a
        // repeated key replaces the old value.
        valueCache.put(key, value);
    }

    public static String lookup(String key) {
        initCache();
        // Returns null for a key that was never stored.
        return valueCache.get(key);
    }

    public static String emptyIfNull(String str) {
        return str == null ? "" : str;
    }

    public static Set<String> keys() {
        initCache();
        // A live view backed by the map, so later store calls show up in it.
        return valueCache.keySet();
    }
    
    public static boolean isNetworkSdk(){
        // True for exactly five codes: 0, 2, 4, 7 and 12.
        return sdkType == TYPE_AMAP || sdkType == TYPE_NLP
                || sdkType == TYPE_NLP_SDK
                || sdkType == TYPE_BASEON_MINI
                || sdkType == TYPE_OPENSDK;
    }

    public static String getSdkName(){

        String sdkName = "unknow";
        // Codes 10, 11 and -1, and any value without a case, keep the default 'unknow'.
        switch (sdkType){
            case TYPE_AMAP:
                sdkName = "amapsdk";
                break;
            case TYPE_AUTOSDK:
                sdkName = "autosdk";
                break;
            case TYPE_BASEON:
                sdkName =  "baseon";
                break;
            case TYPE_BASEON_MINI:
                sdkName =  "baseon_mini";
                break;
            case TYPE_FLP:
                sdkName =  "flp";
                break;

            case TYPE_NLP:
                sdkName =  "nlp";
                break;

            case TYPE_NLP_SDK:
                sdkName =  "nlp-sdk";
                break;

            case TYPE_AMS:
                sdkName =  "ams";
                break;

            case TYPE_OPENSDK:
                sdkName =  "opensdk";
                break;
            case TYPE_MANU:
                sdkName =  "manu";
                break;
            case TYPE_AMAP_CLOUD:
                sdkName =  "amapsdkcloud";
                break;
            case TYPE_RESERVED_10:
                break;
            case TYPE_RESERVED_11:
                break;

        }

        return sdkName;
    }

    /**
     * diu3 is sent under its own key by buildHeader.
     */
    public static String getDiu3() {
        return diu3;
    }

    public static void setDiu3(String diu3) {
        HeaderConfig.diu3 = diu3;
    }
}
