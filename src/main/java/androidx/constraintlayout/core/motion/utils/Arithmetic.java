package androidx.constraintlayout.core.motion.utils;

/** Outlined arithmetic helper. */
public final class Arithmetic {
    private Arithmetic() {}

    /** Returns a * b * c + d. */
    public static double productPlus(double a, double b, double c, double d) {
        return a * b * c + d;
    }
}
