/*
 * Declares a typed key-value store: put and get pairs for double, float, int, long, String and
 * boolean values, each getter taking a default, plus remove, clear, getAll returning the whole
 * map, and apply.
 */
package app.storage;

import java.util.Map;

public interface KeyValueStore
{
    void apply();
    
    void clear();
    
    void putDouble(String key, double value);
    
    double getDouble(String key, double defValue);
    
    float getFloat(String key, float defValue);
    
    int getInt(String key, int defValue);
    
    long getLong(String key, long defValue);
    
    Map<String, ?> getAll();
    
    String getString(String key, String defValue);
    
    boolean getBoolean(String key, boolean defValue);
    
    void putFloat(String key, float value);
    
    void putInt(String key, int value);
    
    void putLong(String key, long value);
    
    void putString(String key, String value);
    
    void putBoolean(String key, boolean value);
    
    void remove(String key);
}
