package app.net;

import java.lang.reflect.Method;

/**
 * Calls platform methods that the compile-time SDK does not offer. Failures are thrown.
 */
public class ReflectionUtil {

    public static Object invokeStaticMethod(String className, String methodName, Object[] args,
                                            Class<?>[] paramTypes) throws Exception {
        return Class.forName(className).getMethod(methodName, paramTypes).invoke(null, args);
    }

    /**
     * Calls the first public method of target with this name whose parameters take args.
     */
    public static Object invokeMethod(Object target, String methodName, Object... args)
            throws Exception {
        for (Method method : target.getClass().getMethods()) {
            if (method.getName().equals(methodName) && accepts(method.getParameterTypes(), args)) {
                return method.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(target.getClass().getName() + "." + methodName);
    }

    private static boolean accepts(Class<?>[] types, Object[] args) {
        if (types.length != args.length) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            if (args[i] != null && !types[i].isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }
}
