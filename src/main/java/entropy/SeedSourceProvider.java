package entropy;

/**
 * Makes seed sources of a given size.
 */
public interface SeedSourceProvider {
    SeedSource get(int bitCount);
}
