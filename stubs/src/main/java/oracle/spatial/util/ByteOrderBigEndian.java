/*
 * Stand-in for Oracle Spatial's oracle.spatial.util.ByteOrderBigEndian (not served by a public
 * registry), written from this project's callers only.
 */
package oracle.spatial.util;

public class ByteOrderBigEndian extends ByteOrder {

    @Override
    protected long order(long bigEndian, int bytes) {
        return bigEndian;
    }
}
