/*
 * Two integer mode values, 1 and 2, held in a nested final class.
 */
package app.constants2;

public class ModeConstants {

    public static final class ModeValues {
        public final static int modeOne = 1;

        public final static int modeTwo = 2;

    }
}
