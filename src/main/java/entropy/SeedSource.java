package entropy;

/**
 * A source of seed material.
 */
public interface SeedSource {
    /** Returns fresh seed bytes. */
    byte[] getBytes();

    boolean isPredictionResistant();

    /** The size of the seed in bits. */
    int size();
}
