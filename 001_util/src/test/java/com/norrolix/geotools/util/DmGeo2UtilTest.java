package com.norrolix.geotools.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.io.ByteOrderValues;
import org.locationtech.jts.io.WKBReader;
import org.locationtech.jts.io.WKBWriter;
import org.locationtech.jts.io.WKTReader;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.util.ByteOrder;

/**
 * The jobs of com.norrolix.geotools.util: gserialized, WKB, WKT and JGeometry conversions.
 */
public class DmGeo2UtilTest {
    private static final String POLYGON_WITH_HOLE = "POLYGON((0 0,10 0,10 10,0 10,0 0),(2 2,4 2,4 4,2 2))";

    @Test
    public void wkbToGserAndBackGivesTheSameBytes() throws Exception {
        Geometry polygon = new WKTReader().read(POLYGON_WITH_HOLE);
        byte[] wkb = new WKBWriter(2, ByteOrderValues.LITTLE_ENDIAN).write(polygon);
        byte[] gser = DmGeo2Util.wkbToGserGeom(wkb);
        assertArrayEquals(wkb, DmGeo2Util.wkbFromGser(gser, DmGeo2Util.NDR));
    }

    @Test
    public void wktToJGeometryToWkb() throws Exception {
        JGeometry geom = new DmWkt().toJGeometry(POLYGON_WITH_HOLE.getBytes());
        byte[] wkb = new DmWkb(ByteOrder.BIG_ENDIAN).fromJGeometry(geom);
        assertTrue(new WKTReader().read(POLYGON_WITH_HOLE).equalsExact(new WKBReader().read(wkb)));
    }
}
