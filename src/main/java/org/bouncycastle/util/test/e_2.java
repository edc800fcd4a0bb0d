package org.bouncycastle.util.test;

import java.security.SecureRandom;

import entropy.SeedSource;
import entropy.SeedSourceProvider;

public class e_2 implements SeedSourceProvider {
    /**
     * Every source from this provider shares one SecureRandom and one prediction-resistance flag.
     */
    public final boolean b;
    public final SecureRandom a = new SecureRandom();

    public e_2(boolean predictionResistant) {
        this.b = predictionResistant;
    }

    @Override
    public SeedSource get(final int bitCount) {
        return new SeedSource() {
            @Override
            public byte[] getBytes() {
                // Rounds bits up to whole bytes, e.g. 12 bits gives 2 bytes, while size() still
                // reports 12.
                byte[] bytes = new byte[(bitCount + 7) / 8];
                e_2.this.a.nextBytes(bytes);
                return bytes;
            }

            @Override
            public boolean isPredictionResistant() {
                return e_2.this.b;
            }

            @Override
            public int size() {
                return bitCount;
            }
        };
    }
}
