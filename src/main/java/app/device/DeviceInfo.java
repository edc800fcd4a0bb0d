/*
 * Implements DeviceInfoProvider with hardware strings from android.os.Build and fixed empty values
 * for IMEI, IMSI, serial, MAC and Android ID. The tid, diu, adiu, adcode and oaid identifiers are
 * kept in the "sp_common" key-value store from AppContext.storeFactory. Each setter passes its
 * value through Codec.encode before storing it, and each getter reads it back through
 * Codec.decode. Version details come from AppVersion.
 */
package app.device;

import android.os.Build;

import app.net.Codec;
import app.net.StringUtils;
import app.provider.DeviceInfoProvider;
import app.storage.KeyValueStore;

public class DeviceInfo implements DeviceInfoProvider {
    public Config config;

    /**
     * Static, so every DeviceInfo instance shares one store; getPrefs() opens it on first use and
     * then reuses it.
     */
    public static KeyValueStore prefs;

    public static KeyValueStore getPrefs() {
        if (prefs == null) {
            prefs = AppContext.storeFactory.getStore("sp_common");
        }
        return prefs;
    }

    public static class Config {
        /**
         * 为 false 时 getTid 返回空字符串
         */
        public boolean enabled = true;

        public boolean verbose = false;
    }

    public DeviceInfo(Config config) {
        // A null config falls back to the defaults, enabled true and verbose false.
        this.config = config == null ? new Config() : config;
    }

    @Override
    public String getModel() {
        // Null Build fields are turned into "" so callers need no null check; getModel,
        // getManufacturer and getBrand all follow this pattern.
        String model = Build.MODEL;
        return model == null ? "" : model;
    }

    @Override
    public String getManufacturer() {
        String manu = Build.MANUFACTURER;
        return manu == null ? "" : manu;
    }

    @Override
    public String getBrand() {
        String brand = Build.BRAND;
        return brand == null ? "" : brand;
    }

    @Override
    public String getImei() {
        return "";
    }

    @Override
    public void setImei(String imei) {

    }

    @Override
    public String getImsi() {
        return "";
    }

    @Override
    public String getOsVersion() {
        // Unlike the Build getters above, this returns RELEASE unchanged, with no empty-string
        // fallback.
        return Build.VERSION.RELEASE;

    }

    @Override
    public int getSdkInt() {
        return Build.VERSION.SDK_INT;
    }

    @Override
    public void setSerialNumber(String serialNumber) {

    }

    @Override
    public String getSerialNumber() {
        return "";
    }

    @Override
    public String getMacAddress() {
        return "";
    }

    @Override
    public String getAndroidId() {
        return "";
    }

    @Override
    public void setTid(String tid) {
        // Input that StringUtils.isEmpty rejects is dropped, so a value already stored is kept
        // rather than overwritten.
        if (!StringUtils.isEmpty(tid)) {
            try {
                // putString is followed by apply(). Any exception from either call is swallowed,
                // so the setter never throws to its caller.
                getPrefs().putString("tid", Codec.encode(tid));
                getPrefs().apply();
            } catch (Exception ignored) {

            }
        }
    }

    @Override
    public String getTid() {
        // Only reading is gated by enabled; setTid still stores a tid while it is false.
        if (config.enabled) {
            try {
                // A missing key gives null from getString, and that null goes straight into
                // Codec.decode. If decoding throws, the method falls through to "".
                return Codec.decode(getPrefs().getString("tid", null));
            } catch (Exception ignored) {
            }
        }
        return "";
    }

    @Override
    public String getDiu() {
        try {
            return Codec.decode(getPrefs().getString("diu", null));
        } catch (Exception ignored) {
        }
        return "";
    }

    @Override
    public void setDiu(String diu) {
        if (!StringUtils.isEmpty(diu)) {
            try {
                getPrefs().putString("diu", Codec.encode(diu));
                getPrefs().apply();
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public String getAdiu() {
        try {
            return Codec.decode(getPrefs().getString("adiu", null));
        } catch (Exception ignored) {
        }
        return "";
    }

    @Override
    public void setAdiu(String adiu) {
        if (!StringUtils.isEmpty(adiu)) {
            try {
                getPrefs().putString("adiu", Codec.encode(adiu));
                getPrefs().apply();
            } catch (Exception ignored) {

            }
        }
    }

    /**
     * Still read and written under the "adcode" key in the same way as the other identifiers.
     */
    @Deprecated
    @Override
    public String getAdcode() {
        try {
            return Codec.decode(getPrefs().getString("adcode", null));
        } catch (Exception ignored) {
        }
        return "";
    }


    @Deprecated
    @Override
    public void setAdcode(String adcode) {
        if (!StringUtils.isEmpty(adcode)) {
            try {
                getPrefs().putString("adcode", Codec.encode(adcode));
                getPrefs().apply();
            } catch (Exception ignored) {

            }
        }
    }

    @Override
    public String getOaid() {
        try {
            return Codec.decode(getPrefs().getString("oaid", null));
        } catch (Exception ignored) {
        }
        return "";
    }

    @Override
    public void setOaid(String oaid) {
        if (!StringUtils.isEmpty(oaid)) {
            try {
                getPrefs().putString("oaid", Codec.encode(oaid));
                getPrefs().apply();
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public String[] getAppVersion() {
        // Returns AppVersion's shared array itself, not a copy, so writing into it changes what
        // every later call sees.
        return AppVersion.getVersionInfo();
    }

    @Override
    public long getReserved() {
        return 0;
    }

    @Override
    public String getPackageName() {
        try {
            // Any exception, such as appContext still being null before start-up, yields "".
            return AppContext.appContext.getPackageName();
        } catch (Exception ignored) {
            return "";
        }
    }
}
