package app.net;

/**
 * String helpers of the SDK.
 */
public class StringUtils {

    /**
     * True for null and "".
     */
    public static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }

    /**
     * Readable text of an object for logs and records: a bean is written as JSON of its fields.
     * Null gives defaultValue.
     */
    public static String describe(Object object, String defaultValue) {
        if (object == null) {
            return defaultValue;
        }
        return String.valueOf(BeanSerializer.toJson(object));
    }
}
