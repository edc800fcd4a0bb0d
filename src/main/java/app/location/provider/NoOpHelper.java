/*
 * Offers one static method whose body is empty.
 */
package app.location.provider;

public final class NoOpHelper {
    public static void doNothing() {}
}
