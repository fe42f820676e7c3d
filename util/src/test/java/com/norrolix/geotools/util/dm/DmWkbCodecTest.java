/*
 * Round-trips geometries through DmGeo2Util's struct conversion and checks that nothing is lost:
 * curved WKT stays curved, the SRID and the dimension count survive, a measure stays separate from
 * Z, and TIN and polyhedral surface WKB come back as their own geometry subclasses. Input comes
 * from WKTReader2, JTS factories or hand-built WKB, and the output is compared by text or by
 * coordinate values.
 */
package com.norrolix.geotools.util.dm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.sql.Struct;

import org.geotools.geometry.jts.CurvedGeometry;
import org.geotools.geometry.jts.WKTReader2;
import org.junit.Test;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.CoordinateXYM;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LineString;

import dm.jdbc.driver.DmdbBlob;
import dm.jdbc.driver.DmdbConnection;

/**
 * DmWKBWriter and DmWKBReader as dm/DmGeo2Util joins them: WKT or JTS geometry to a database
 * struct and back.
 */
public class DmWkbCodecTest {
    private final DmdbConnection conn = new DmdbConnection();

    private static String text(Geometry g) {
        // Curved geometries are printed with toCurvedText so that arcs are compared as arcs. Plain
        // toText could linearize them and hide a lost curve.
        return g instanceof CurvedGeometry ? ((CurvedGeometry<?>) g).toCurvedText() : g.toText();
    }

    @Test
    public void wktWithCurvesRoundTripsThroughStruct() throws Exception {
        // The list covers a bare arc, arcs mixed with lines, a curved polygon with a straight
        // hole, a mixed multisurface, and a 3D polygon at index 4 that is reused below.
        String[] wkts = {"CIRCULARSTRING(0 0,1 1,2 0)",
                "COMPOUNDCURVE(CIRCULARSTRING(0 0,1 1,2 0),(2 0,3 0))",
                "CURVEPOLYGON(CIRCULARSTRING(0 0,4 0,4 4,0 4,0 0),(1 1,3 3,3 1,1 1))",
                "MULTISURFACE(CURVEPOLYGON(CIRCULARSTRING(0 0,4 0,4 4,0 4,0 0)),((10 10,14 12,11 10,10 10)))",
                "POLYGON((0 0 1,4 0 2,4 4 3,0 0 1))"};
        for (String wkt : wkts) {
            Geometry in = new WKTReader2().read(wkt);
            Geometry out = DmGeo2Util.dmStruct(DmGeo2Util.dmStructFromWkt(wkt, 4326, conn)).toJtsGeo();
            assertEquals(text(in), text(out));
            assertEquals(4326, out.getSRID());
            assertEquals(DmGeo2Util.getGeoDimension(in), DmGeo2Util.getGeoDimension(out));
        }
        Geometry z = DmGeo2Util.dmStruct(DmGeo2Util.dmStructFromWkt(wkts[4], 4326, conn)).toJtsGeo();
        // The third vertex must keep its z of 3, not just the dimension count.
        assertEquals(3.0, z.getCoordinates()[2].getZ(), 0);
    }

    @Test
    public void measuresSurviveToDmStruct() throws Exception {
        LineString line = new GeometryFactory().createLineString(
                new Coordinate[] {new CoordinateXYM(0, 0, 5), new CoordinateXYM(1, 2, 7)});
        Struct struct = DmGeo2Util.dmGeometry(line, conn).toDmStruct(StructType.GEOM);
        LineString back = (LineString) DmGeo2Util.dmStruct(struct).toJtsGeo();
        assertTrue(back.getCoordinateSequence().hasM());
        assertEquals(7.0, back.getCoordinateSequence().getM(1), 0);
        // The M ordinate must come back as M, while Z stays NaN. This catches a measure being read
        // as a Z value.
        assertTrue(Double.isNaN(back.getCoordinateSequence().getZ(1)));
    }

    /**
     * Builds little-endian WKB by hand: an order byte, the collection type and a count of 2, then
     * per face an order byte, faceType, one ring and four XY points.
     */
    private static byte[] faces(int type, int faceType) {
        ByteBuffer buf = ByteBuffer.allocate(200).order(ByteOrder.LITTLE_ENDIAN);
        buf.put((byte) 1).putInt(type).putInt(2);
        for (int f = 0; f < 2; f++) {
            // The second face's x is stretched to 2 so that the two faces print differently.
            buf.put((byte) 1).putInt(faceType).putInt(1).putInt(4);
            for (double[] p : new double[][] {{0, 0}, {f + 1, 0}, {0, 1}, {0, 0}})
                buf.putDouble(p[0]).putDouble(p[1]);
        }
        // The 200-byte buffer has room for about 163 used bytes (9 + 2 × 77), so it is trimmed to
        // its position before being returned.
        byte[] wkb = new byte[buf.position()];
        buf.flip().get(wkb);
        return wkb;
    }

    @Test
    public void tinAndPolyhedralSurfaceComeBackWithTheirKeywords() throws Exception {
        byte[] tinWkb = faces(16, 17);
        byte[] gser = DmGeo2Util.dmWkb(tinWkb).toGserGeom();
        // The struct name must match the WKB type so that the reader picks the TIN subclass.
        Struct struct = conn.createStruct("SYSGEO2.ST_TIN", new Object[] {DmdbBlob.newInstanceOfLocal(gser, conn)});
        Geometry tin = DmGeo2Util.dmStruct(struct).toJtsGeo();
        assertTrue(tin instanceof DmTin);
        assertEquals("TIN (((0 0, 1 0, 0 1, 0 0)), ((0 0, 2 0, 0 1, 0 0)))", tin.toString());

        gser = DmGeo2Util.dmWkb(faces(15, 3)).toGserGeom();
        struct = conn.createStruct("SYSGEO2.ST_POLYHEDRALSURFACE", new Object[] {DmdbBlob.newInstanceOfLocal(gser, conn)});
        Geometry surface = DmGeo2Util.dmStruct(struct).toJtsGeo();
        assertTrue(surface instanceof DmPolyhedralSurface);
        // Only the first face is checked, through the printed prefix.
        assertTrue(surface.toString().startsWith("POLYHEDRALSURFACE (((0 0, 1 0, 0 1, 0 0))"));
    }
}
