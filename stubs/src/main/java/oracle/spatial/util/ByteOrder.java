/*
 * Stand-in for Oracle Spatial's oracle.spatial.util.ByteOrder (not served by a public registry),
 * written from this project's callers only: reads and writes WKB numbers in one byte order.
 */
package oracle.spatial.util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

public abstract class ByteOrder {

    public static final ByteOrder BIG_ENDIAN = new ByteOrderBigEndian();

    public static final ByteOrder LITTLE_ENDIAN = new ByteOrderLittleEndian();

    /** Puts a big-endian value read by DataInputStream into this byte order, or back. */
    protected abstract long order(long bigEndian, int bytes);

    public double readDouble(DataInputStream is) {
        try {
            return Double.longBitsToDouble(order(is.readLong(), 8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int readUInt32(DataInputStream is) {
        try {
            return (int) order(is.readInt() & 0xFFFFFFFFL, 4);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void writeDouble(DataOutputStream os, double value) throws GeometryExceptionWithContext {
        try {
            os.writeLong(order(Double.doubleToRawLongBits(value), 8));
        } catch (IOException e) {
            throw new GeometryExceptionWithContext(null, "IOException: " + e, e);
        }
    }

    public void writeUInt32(DataOutputStream os, int value) throws GeometryExceptionWithContext {
        try {
            os.writeInt((int) order(value & 0xFFFFFFFFL, 4));
        } catch (IOException e) {
            throw new GeometryExceptionWithContext(null, "IOException: " + e, e);
        }
    }
}
