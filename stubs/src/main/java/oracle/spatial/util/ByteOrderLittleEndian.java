/*
 * Stand-in for Oracle Spatial's oracle.spatial.util.ByteOrderLittleEndian (not served by a public
 * registry), written from this project's callers only.
 */
package oracle.spatial.util;

public class ByteOrderLittleEndian extends ByteOrder {

    @Override
    protected long order(long bigEndian, int bytes) {
        return bytes == 8 ? Long.reverseBytes(bigEndian) : Integer.reverseBytes((int) bigEndian) & 0xFFFFFFFFL;
    }
}
