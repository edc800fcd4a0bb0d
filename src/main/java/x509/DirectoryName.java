package x509;

import asn1.SequenceValue;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import org.bouncycastle.asn1.x509.X509Name;

/**
 * An X.509 distinguished name; {@link #toString()} gives its string form.
 */
@SuppressWarnings("deprecation")
public class DirectoryName extends X509Name {
    public DirectoryName(String name) {
        super(name);
    }

    public DirectoryName(Vector ordering, Hashtable attributes) {
        super(ordering, attributes);
    }

    public DirectoryName(Vector oids, Vector values) {
        super(oids, values);
    }

    public DirectoryName(SequenceValue sequence) {
        super(sequence);
    }

    public DirectoryName(boolean reverse, String name) {
        super(reverse, name);
    }

    public DirectoryName(boolean reverse, Hashtable lookUp, String name) {
        super(reverse, lookUp, name);
    }

    /** Encodes the name, "DER" for the DER encoding. */
    public byte[] encode(String encoding) throws IOException {
        return getEncoded(encoding);
    }

    public SequenceValue toPrimitive() {
        return SequenceValue.getInstance(toASN1Primitive());
    }
}
