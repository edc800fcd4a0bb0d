/*
 * EntropySourceProvider whose sources all draw from the one SecureRandom held by the provider;
 * each source returns fresh bytes covering its bit count and reports the provider's
 * prediction-resistance flag.
 */
package org.bouncycastle.util.test;

import java.security.SecureRandom;

import org.bouncycastle.crypto.prng.EntropySource;
import org.bouncycastle.crypto.prng.EntropySourceProvider;

public class e_2 implements EntropySourceProvider {
    public final boolean predictionResistant;
    public final SecureRandom random = new SecureRandom();

    public e_2(boolean predictionResistant) {
        this.predictionResistant = predictionResistant;
    }

    /**
     * bitCount is fixed per returned source; 0 bits gives an empty array on every call.
     */
    @Override
    public EntropySource get(final int bitCount) {
        return new EntropySource() {
            @Override
            public byte[] getEntropy() {
                // Rounds bits up to whole bytes, e.g. 12 bits gives 2 bytes, while entropySize() still
                // reports 12.
                byte[] bytes = new byte[(bitCount + 7) / 8];
                e_2.this.random.nextBytes(bytes);
                return bytes;
            }

            @Override
            public boolean isPredictionResistant() {
                return e_2.this.predictionResistant;
            }

            @Override
            public int entropySize() {
                return bitCount;
            }
        };
    }
}
