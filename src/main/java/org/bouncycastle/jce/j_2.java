/*
 * An X509Name that also serves as a java.security.Principal: getName returns the toString form and
 * getEncoded returns the DER encoding. The constructors pass their inputs to X509Name: name
 * strings, attribute tables, vectors, existing X500Name or X509Name objects, or raw bytes. The
 * byte constructor parses its input through readSequence, which turns input that is not a sequence
 * into an IOException.
 */
package org.bouncycastle.jce;

import java.io.IOException;
import java.security.Principal;
import java.util.Hashtable;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.X509Name;

@SuppressWarnings("deprecation")
public class j_2 extends X509Name implements Principal {
    public j_2(String str) {
        super(str);
    }

    public static ASN1Sequence readSequence(ASN1InputStream reader) throws IOException {
        try {
            return ASN1Sequence.getInstance(reader.readObject());
        } catch (IllegalArgumentException e) {
            throw new IOException("not an ASN.1 Sequence: " + e);
        }
    }

    @Override
    public byte[] getEncoded() {
        try {
            return getEncoded("DER");
        } catch (IOException e) {
            // Principal's getEncoded declares no checked exception, so an IOException is rethrown
            // as a RuntimeException carrying its text.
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

    public j_2(X500Name name) {
        // Rebuilds from the name's ASN.1 primitive, cast to a sequence before it reaches X509Name.
        super((ASN1Sequence) name.toASN1Primitive());
    }

    public j_2(X509Name name) {
        super((ASN1Sequence) name.toASN1Primitive());
    }

    public j_2(boolean z, String str) {
        super(z, str);
    }

    public j_2(boolean z, Hashtable hashtable, String str) {
        super(z, hashtable, str);
    }

    public j_2(byte[] bytes) throws IOException {
        super(readSequence(new ASN1InputStream(bytes)));
    }
}
