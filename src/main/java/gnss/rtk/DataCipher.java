/*
 * Pairs string-keyed encrypt and decrypt calls that map bytes to bytes.
 */
package gnss.rtk;

public interface DataCipher {

    byte[] decrypt(String key, byte[] data);

    byte[] encrypt(String key, byte[] data);
}
