package org.bouncycastle.jce;

import asn1.Asn1Reader;
import asn1.SequenceValue;

import java.io.IOException;
import java.security.Principal;
import java.util.Hashtable;
import java.util.Vector;

import x500.DistinguishedName;
import x509.DirectoryName;

/**
 * Name that implements Principal: the name is its string form and the encoding is DER.
 */
public class j_2 extends DirectoryName implements Principal {
    public j_2(String str) {
        super(str);
    }

    /**
     * Any IllegalArgumentException from the sequence conversion becomes an IOException, so the
     * byte[] constructor reports bad input as an I/O failure.
     */
    public static SequenceValue D(Asn1Reader reader) throws IOException {
        try {
            return SequenceValue.getInstance(reader.readObject());
        } catch (IllegalArgumentException e) {
            throw new IOException("not an ASN.1 Sequence: " + e);
        }
    }

    /**
     * getEncoded cannot throw checked exceptions, so a DER encoding failure is rethrown unchecked.
     */
    @Override
    public byte[] getEncoded() {
        try {
            return encode("DER");
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
    }

    @Override
    public String getName() {
        return toString();
    }

    public j_2(Hashtable hashtable) {
        super(null, hashtable);
    }

    public j_2(Vector vector, Hashtable hashtable) {
        super(vector, hashtable);
    }

    public j_2(Vector vector, Vector vector2) {
        super(vector, vector2);
    }

    public j_2(DistinguishedName name) {
        super((SequenceValue) name.toPrimitive());
    }

    public j_2(DirectoryName directoryName) {
        super((SequenceValue) directoryName.toPrimitive());
    }

    public j_2(boolean z, String str) {
        super(z, str);
    }

    public j_2(boolean z, Hashtable hashtable, String str) {
        super(z, hashtable, str);
    }

    /**
     * The top-level ASN.1 object must be a sequence, otherwise this throws IOException.
     */
    public j_2(byte[] bytes) throws IOException {
        super(D(new Asn1Reader(bytes)));
    }
}
