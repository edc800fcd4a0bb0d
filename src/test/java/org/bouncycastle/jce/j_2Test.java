/*
 * Checks that j_2, built from a string, its own DER encoding, an X500Name or another j_2, gives
 * equal objects and the name without spaces after commas, and that DER holding an INTEGER rather
 * than a SEQUENCE throws IOException.
 */
package org.bouncycastle.jce;

import static org.junit.Assert.assertEquals;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.x500.X500Name;
import org.junit.Test;

public class j_2Test {
  @Test
  public void nameFromStringDerAndOtherNamesReadsBack() throws IOException {
    j_2 name = new j_2("CN=Test User, O=Example Org, C=CN");
    assertEquals("CN=Test User,O=Example Org,C=CN", name.getName());
    j_2 decoded = new j_2(name.getEncoded());
    assertEquals(name, decoded);
    assertEquals(name.getName(), decoded.getName());
    assertEquals(name, new j_2(new X500Name("CN=Test User,O=Example Org,C=CN")));
    assertEquals(name.getName(), new j_2(decoded).getName());
  }

  @Test(expected = IOException.class)
  public void derThatIsNoSequenceIsRefused() throws IOException {
    new j_2(new ASN1Integer(7).getEncoded());
  }
}
