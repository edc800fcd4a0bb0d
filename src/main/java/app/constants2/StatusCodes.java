/*
 * Holds integer status codes from 0 to 4, declared out of numeric order, together with six empty
 * marker interfaces, an interface with one availability check, and a type annotation for marking
 * classes.
 */
package app.constants2;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

public class StatusCodes {

    public static final int statusZero = 0;

    public static final int statusOne = 1;

    public interface SourceKind {

    }

    public interface SceneKind {

    }

    public interface StateKind {

    }

    public interface FlagKind {

    }

    public interface LevelKind {

    }

    public interface EventKind {

    }

    public static final int statusFour = 4;

    public interface Availability {
        boolean isAvailable();
    }

    /**
     * 声明后台可用的类
     **/
    @java.lang.annotation.Target({ElementType.TYPE})
    @Retention(RetentionPolicy.RUNTIME)
    public @interface BackgroundAware {
        // RUNTIME retention keeps this flag readable through reflection on the annotated type; a
        // class that does not set it gets false.
        boolean availableOnBackground() default false;
    }

    public static final int statusTwo = 2;

    public static final int statusThree = 3;
}
