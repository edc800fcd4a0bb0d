/*
 * Holds process-wide limits for the age estimators: a maximum age and a maximum entry count for
 * Wi-Fi and for cells, plus the freshOnly switch. A static block seeds them, and load overwrites
 * them from a JSON object.
 */
package location.age;

import org.json.JSONObject;

public class AgeConfig
{
    public static int wifiMaxAge;
    public static int wifiMaxSize;
    public static int cellMaxAge;
    public static int cellMaxSize;
    public static boolean freshOnly;
    
    static {
        AgeConfig.wifiMaxAge = 60000;
        AgeConfig.wifiMaxSize = 1000;
        AgeConfig.cellMaxAge = 600000;
        AgeConfig.cellMaxSize = 100;
        AgeConfig.freshOnly = true;
    }
    
    /**
     * A null object leaves every field unchanged. Each optInt or optBoolean call falls back to the
     * field's current value, so missing keys keep earlier settings. A throwable partway through
     * keeps the fields already assigned and skips the rest.
     */
    public static void load(final JSONObject jsonObject) {
        if (jsonObject != null) {
            try {
                AgeConfig.wifiMaxAge = jsonObject.optInt("wlt", AgeConfig.wifiMaxAge);
                AgeConfig.wifiMaxSize = jsonObject.optInt("wls", AgeConfig.wifiMaxSize);
                AgeConfig.cellMaxAge = jsonObject.optInt("clt", AgeConfig.cellMaxAge);
                AgeConfig.cellMaxSize = jsonObject.optInt("cls", AgeConfig.cellMaxSize);
                AgeConfig.freshOnly = jsonObject.optBoolean("fresh", AgeConfig.freshOnly);
            }
            catch (Throwable t) {}
        }
    }
}
