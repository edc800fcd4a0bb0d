package asn1;

import org.bouncycastle.asn1.ASN1InputStream;

/**
 * Reads ASN.1 objects from encoded bytes.
 */
public class Asn1Reader extends ASN1InputStream {
    public Asn1Reader(byte[] input) {
        super(input);
    }
}
