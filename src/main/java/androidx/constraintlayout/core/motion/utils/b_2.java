package androidx.constraintlayout.core.motion.utils;

/** Outlined arithmetic helper. */
public final class b_2 {
    private b_2() {}

    /** Returns a * b * c + d. */
    public static double a(double a, double b, double c, double d) {
        return a * b * c + d;
    }
}
