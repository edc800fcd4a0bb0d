package x500;

import asn1.SequenceValue;

import org.bouncycastle.asn1.x500.X500Name;

/**
 * An X.500 distinguished name.
 */
public class DistinguishedName extends X500Name {
    public DistinguishedName(String name) {
        super(name);
    }

    public SequenceValue toPrimitive() {
        return SequenceValue.getInstance(toASN1Primitive());
    }
}
