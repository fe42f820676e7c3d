package com.norrolix.geotools.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.junit.Test;
import org.locationtech.jts.io.ByteOrderValues;
import org.locationtech.jts.io.WKBWriter;
import org.locationtech.jts.io.WKTReader;

import com.norrolix.geotools.util.dm.ByteEndian;

/** The gserialized parser of the util and dm packages: boxes, counts and empty members. */
public class GserializedParserTest {

    private static byte[] wkb(String wkt) throws Exception {
        return new WKBWriter(2, ByteOrderValues.LITTLE_ENDIAN).write(new WKTReader().read(wkt));
    }

    /** Little-endian WKB: the order byte, then each part as a byte, an int or a double. */
    private static byte[] wkb(Object... parts) {
        ByteBuffer buf = ByteBuffer.allocate(1024).order(ByteOrder.LITTLE_ENDIAN);
        buf.put((byte) 1);
        for (Object part : parts) {
            if (part instanceof Byte)
                buf.put((Byte) part);
            else if (part instanceof Integer)
                buf.putInt((Integer) part);
            else
                buf.putDouble((Double) part);
        }
        byte[] out = new byte[buf.position()];
        buf.flip().get(out);
        return out;
    }

    /** The first n box floats, right after the size word, SRID and flag byte. */
    private static float[] box(byte[] gser, int n) {
        ByteBuffer buf = ByteBuffer.wrap(gser).order(ByteOrder.LITTLE_ENDIAN);
        buf.position(8);
        float[] box = new float[n];
        for (int i = 0; i < n; i++)
            box[i] = buf.getFloat();
        return box;
    }

    private static byte[] utilGeom(byte[] wkb) throws Exception {
        return DmGeo2Util.wkbToGserGeom(wkb);
    }

    private static byte[] dmGeom(byte[] wkb) throws Exception {
        return com.norrolix.geotools.util.dm.DmGeo2Util.dmWkb(wkb).toGserGeom();
    }

    @Test
    public void polygonHolesAreSkippedInsideACollection() throws Exception {
        byte[] wkb = wkb("MULTIPOLYGON(((0 0,10 0,10 10,0 0),(1 1,2 1,2 2,1 1)),((20 20,30 20,30 30,20 20)))");
        assertArrayEquals(new float[]{0, 30, 0, 30}, box(utilGeom(wkb), 4), 0f);
    }

    @Test
    public void emptyMembersLeaveTheBoxAlone() throws Exception {
        byte[] line = wkb("GEOMETRYCOLLECTION(LINESTRING EMPTY, POINT(1 2))");
        byte[] polygon = wkb("GEOMETRYCOLLECTION(POLYGON EMPTY, POINT(1 2))");
        byte[] pole = wkb("GEOMETRYCOLLECTION(LINESTRING EMPTY, POINT(0 90))");
        assertArrayEquals(new float[]{1, 1, 2, 2}, box(utilGeom(line), 4), 0f);
        assertArrayEquals(new float[]{1, 1, 2, 2}, box(dmGeom(line), 4), 0f);
        assertArrayEquals(new float[]{1, 1, 2, 2}, box(utilGeom(polygon), 4), 0f);
        assertArrayEquals(new float[]{1, 1, 2, 2}, box(dmGeom(polygon), 4), 0f);
        // The geodetic box is on the unit sphere: the pole has z 1, so zmin must stay 1.
        assertEquals(1f, box(DmGeo2Util.wkbToGserGeog(pole), 6)[4], 0f);
        assertEquals(1f, box(com.norrolix.geotools.util.dm.DmGeo2Util.dmWkb(pole).toGserGeog(), 6)[4], 0f);
    }

    @Test
    public void arcBoxKeepsZForCollinearAndClosedArcs() throws Exception {
        byte[] collinear = wkb(1008, 3, 0.0, 0.0, 5.0, 1.0, 1.0, 6.0, 2.0, 2.0, 7.0);
        byte[] closed = wkb(1008, 3, 0.0, 0.0, 5.0, 2.0, 0.0, 6.0, 0.0, 0.0, 7.0);
        // CIRCULARSTRING Z; the Z range is the third pair of box floats.
        for (byte[] arc : new byte[][]{collinear, closed}) {
            assertArrayEquals(new float[]{5, 7}, Arrays.copyOfRange(box(utilGeom(arc), 6), 4, 6), 0f);
            assertArrayEquals(new float[]{5, 7}, Arrays.copyOfRange(box(dmGeom(arc), 6), 4, 6), 0f);
        }
    }

    @Test
    public void xymBoxStoresAndMergesM() throws Exception {
        // LINESTRING M and MULTILINESTRING M; an XYM box stores x, y and then m.
        byte[] line = wkb(2002, 3, 0.0, 0.0, 3.0, 1.0, 1.0, 9.0, 2.0, 0.0, 4.0);
        byte[] multiLine = wkb(2005, 2, (byte) 1, 2002, 2, 0.0, 0.0, 3.0, 1.0, 1.0, 9.0,
                (byte) 1, 2002, 2, 5.0, 5.0, -2.0, 6.0, 6.0, 1.0);
        assertArrayEquals(new float[]{0, 2, 0, 1, 3, 9}, box(dmGeom(line), 6), 0f);
        assertArrayEquals(new float[]{0, 6, 0, 6, -2, 9}, box(dmGeom(multiLine), 6), 0f);
        // CIRCULARSTRING M: an arc's m range comes from its end points, in both copies
        byte[] arc = wkb(2008, 3, 0.0, 0.0, 3.0, 1.0, 1.0, 9.0, 2.0, 0.0, 4.0);
        assertArrayEquals(new float[]{3, 4}, Arrays.copyOfRange(box(utilGeom(arc), 6), 4, 6), 0f);
        assertArrayEquals(new float[]{3, 4}, Arrays.copyOfRange(box(dmGeom(arc), 6), 4, 6), 0f);
    }

    @Test
    public void emptyLastRingOfAnEvenRingCountSurvivesTheRoundTrip() throws Exception {
        // POLYGON with an outer ring and an empty second ring.
        byte[] wkb = wkb(3, 2, 4, 0.0, 0.0, 10.0, 0.0, 10.0, 10.0, 0.0, 0.0, 0);
        assertArrayEquals(wkb, DmGeo2Util.wkbFromGser(utilGeom(wkb), DmGeo2Util.NDR));
        assertArrayEquals(wkb, com.norrolix.geotools.util.dm.DmGeo2Util.gserialized(dmGeom(wkb)).toWkb(ByteEndian.NDR));
    }

    @Test
    public void emptyTriangleInsideACollectionSurvivesTheRoundTrip() throws Exception {
        // GEOMETRYCOLLECTION(TRIANGLE EMPTY, POINT(1 2)).
        byte[] wkb = wkb(7, 2, (byte) 1, 17, 0, (byte) 1, 1, 1.0, 2.0);
        assertArrayEquals(wkb, DmGeo2Util.wkbFromGser(utilGeom(wkb), DmGeo2Util.NDR));
        assertArrayEquals(wkb, com.norrolix.geotools.util.dm.DmGeo2Util.gserialized(dmGeom(wkb)).toWkb(ByteEndian.NDR));
    }

    @Test
    public void geoNumReadsTheWholeCount() throws Exception {
        StringBuilder wkt = new StringBuilder("LINESTRING(0 0");
        for (int i = 1; i < 300; i++)
            wkt.append(", ").append(i).append(' ').append(i);
        byte[] gser = dmGeom(wkb(wkt.append(')').toString()));
        assertEquals(300, com.norrolix.geotools.util.dm.DmGeo2Util.gserialized(gser).geoNum());
    }
}
