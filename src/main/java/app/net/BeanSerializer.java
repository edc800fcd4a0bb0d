package app.net;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Map;

/**
 * Writes a bean as JSON of its instance fields, those of its superclasses included.
 */
public class BeanSerializer {

    /**
     * UTF-8 bytes of the bean's JSON; null when a field can't be read.
     */
    public static byte[] toBytes(Object bean) {
        try {
            return String.valueOf(toJson(bean)).getBytes(StandardCharsets.UTF_8);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Strings, finite numbers and booleans as they are; arrays, collections and maps as JSON; platform
     * and library objects by their toString; other objects field by field.
     */
    static Object toJson(Object value) {
        if (value == null) {
            return JSONObject.NULL;
        }
        if (value instanceof Number) {
            double number = ((Number) value).doubleValue();
            // JSON has no NaN or infinity: those are written as text.
            return Double.isNaN(number) || Double.isInfinite(number) ? value.toString() : value;
        }
        if (value instanceof String || value instanceof Boolean || value instanceof Character
                || value instanceof Enum) {
            return value;
        }
        if (value.getClass().isArray() || value instanceof Collection) {
            Object[] items = value instanceof Collection ? ((Collection<?>) value).toArray() : null;
            int length = items != null ? items.length : Array.getLength(value);
            JSONArray array = new JSONArray();
            for (int i = 0; i < length; i++) {
                array.put(toJson(items != null ? items[i] : Array.get(value, i)));
            }
            return array;
        }
        try {
            JSONObject object = new JSONObject();
            if (value instanceof Map) {
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                    object.put(String.valueOf(entry.getKey()), toJson(entry.getValue()));
                }
                return object;
            }
            String name = value.getClass().getName();
            if (name.startsWith("java.") || name.startsWith("android.") || name.startsWith("org.")) {
                return value.toString();
            }
            for (Class<?> type = value.getClass(); type != Object.class; type = type.getSuperclass()) {
                for (Field field : type.getDeclaredFields()) {
                    if (!Modifier.isStatic(field.getModifiers()) && !field.isSynthetic()
                            && !object.has(field.getName())) {
                        field.setAccessible(true);
                        object.put(field.getName(), toJson(field.get(value)));
                    }
                }
            }
            return object;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
