package asn1;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERSequence;

/**
 * An ASN.1 SEQUENCE.
 */
public class SequenceValue extends DERSequence {
    public SequenceValue(ASN1Encodable[] elements) {
        super(elements);
    }

    /** Throws IllegalArgumentException when obj is not a sequence. */
    public static SequenceValue getInstance(Object obj) {
        if (obj instanceof SequenceValue) {
            return (SequenceValue) obj;
        }
        return new SequenceValue(ASN1Sequence.getInstance(obj).toArray());
    }
}
