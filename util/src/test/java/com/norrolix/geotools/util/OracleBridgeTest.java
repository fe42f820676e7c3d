package com.norrolix.geotools.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assume.assumeFalse;
import static org.junit.Assume.assumeTrue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.util.GeometryExceptionWithContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameter;
import org.junit.runners.Parameterized.Parameters;

/** Cases of the Oracle bridge, run through DmWkt and DmWkb of the util and the ora package. */
@RunWith(Parameterized.class)
public class OracleBridgeTest {

    @Parameters(name = "{0}")
    public static Object[][] adapters() {
        return new Object[][] {
            {"util WKT", new DmWkt()},
            {"util WKB", new DmWkb()},
            {"ora WKT", new com.norrolix.geotools.util.ora.DmWkt()},
            {"ora WKB", new com.norrolix.geotools.util.ora.DmWkb()},
        };
    }

    @Parameter(0)
    public String name;

    @Parameter(1)
    public Object adapter;

    private boolean isText() {
        return adapter instanceof DmWkt || adapter instanceof com.norrolix.geotools.util.ora.DmWkt;
    }

    private byte[] from(JGeometry geom) throws GeometryExceptionWithContext {
        return adapter instanceof DmWKAdapter ? ((DmWKAdapter) adapter).fromJGeometry(geom)
                : ((com.norrolix.geotools.util.ora.DmWKAdapter) adapter).fromJGeometry(geom);
    }

    private JGeometry to(byte[] data) throws GeometryExceptionWithContext {
        return adapter instanceof DmWKAdapter ? ((DmWKAdapter) adapter).toJGeometry(data)
                : ((com.norrolix.geotools.util.ora.DmWKAdapter) adapter).toJGeometry(data);
    }

    private static void assertSame(JGeometry expected, JGeometry actual) {
        assertEquals(expected.getType(), actual.getType());
        assertArrayEquals(expected.getElemInfo(), actual.getElemInfo());
        assertArrayEquals(expected.getOrdinatesArray(), actual.getOrdinatesArray(), 0);
    }

    private void assertRoundTrip(JGeometry geom) throws GeometryExceptionWithContext {
        assertSame(geom, to(from(geom)));
    }

    /** A curve polygon with a compound outer ring (and an inner ring) followed by a point. */
    @Test
    public void collectionHoldsCurvePolygonWithCompoundRing() throws Exception {
        assertRoundTrip(new JGeometry(2004, 0, new int[] {1, 1005, 2, 1, 2, 1, 3, 2, 2, 9, 2003, 1, 17, 1, 1},
                new double[] {0, 0, 2, 0, 1, 1, 0, 0, 0.5, 0.2, 1.5, 0.2, 1, 0.5, 0.5, 0.2, 7, 7}));
    }

    /** The WKT reader must close a curve polygon whose last ring is compound. */
    @Test
    public void wktCurvePolygonEndingInCompoundRingInsideMultiSurface() throws Exception {
        assumeTrue(isText());
        assertRoundTrip(new JGeometry(2007, 0, new int[] {1, 1005, 2, 1, 2, 1, 3, 2, 2, 9, 1003, 1},
                new double[] {0, 0, 2, 0, 1, 1, 0, 0, 5, 5, 6, 5, 6, 6, 5, 5}));
    }

    /** The interpretation of a 1005 ring is its subelement count, not a label choice. */
    @Test
    public void multiSurfaceWithFourSubelementRing() throws Exception {
        assertRoundTrip(new JGeometry(2007, 0, new int[] {1, 1005, 4, 1, 2, 1, 3, 2, 1, 5, 2, 1, 7, 2, 1},
                new double[] {0, 0, 2, 0, 2, 2, 0, 2, 0, 0}));
    }

    /** A NURBS curve element must not stall the collection writer. */
    @Test(timeout = 3000)
    public void collectionWithNurbsCurveEnds() throws Exception {
        from(new JGeometry(2004, 0, new int[] {1, 1, 1, 3, 2, 3}, new double[] {7, 7, 0, 0, 1, 1, 2, 0}));
    }

    /** A point geometry with further records is refused. */
    @Test(expected = GeometryExceptionWithContext.class)
    public void pointWithExtraRecordsIsRefused() throws Exception {
        from(new JGeometry(2001, 0, new int[] {1, 1, 1, 3, 1, 1}, new double[] {1, 2, 3, 4}));
    }

    /** A compound curve of one line subelement makes the multi geometry a MULTICURVE. */
    @Test
    public void compoundCurveOfOneLineGivesMultiCurve() throws Exception {
        byte[] out = from(new JGeometry(2006, 0, new int[] {1, 4, 1, 1, 2, 1, 5, 2, 1},
                new double[] {0, 0, 1, 1, 5, 5, 6, 6}));
        Object type = isText() ? new String(out).split(" ")[0]
                : ByteBuffer.wrap(out, 1, 4).order(out[0] == 1 ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN).getInt();
        assertEquals(isText() ? "MULTICURVE" : (Object) 11, type);
    }

    /** Each ring and each segment is read in its own byte order. */
    @Test
    public void wkbMembersInOtherByteOrder() throws Exception {
        assumeFalse(isText());
        ByteBuffer wkb = ByteBuffer.allocate(116).order(ByteOrder.LITTLE_ENDIAN);
        wkb.put((byte) 1).putInt(10).putInt(1);
        wkb.order(ByteOrder.BIG_ENDIAN).put((byte) 0).putInt(9).putInt(2);
        wkb.order(ByteOrder.LITTLE_ENDIAN).put((byte) 1).putInt(2).putInt(2);
        wkb.putDouble(0).putDouble(0).putDouble(2).putDouble(0);
        wkb.put((byte) 1).putInt(8).putInt(3);
        wkb.putDouble(2).putDouble(0).putDouble(1).putDouble(1).putDouble(0).putDouble(0);
        assertSame(new JGeometry(2003, 0, new int[] {1, 1005, 2, 1, 2, 1, 3, 2, 2}, new double[] {0, 0, 2, 0, 1, 1, 0, 0}),
                to(Arrays.copyOf(wkb.array(), wkb.position())));
    }
}
