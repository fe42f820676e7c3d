/*
 * Tests round trips between WKT or WKB, the gserialized byte form, Oracle JGeometry and database
 * Struct values, and checks each result by exact bytes or exact geometry. The wkb helper makes the
 * reference input with JTS, and gser reads the gserialized bytes back out of a Struct. Every
 * Struct-building call gets the one shared connection field, and no test depends on another's
 * state.
 */
package com.norrolix.geotools.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.Blob;
import java.sql.Struct;
import java.util.Arrays;

import org.junit.Test;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.io.ByteOrderValues;
import org.locationtech.jts.io.WKBReader;
import org.locationtech.jts.io.WKBWriter;
import org.locationtech.jts.io.WKTReader;

import dm.jdbc.driver.DmdbConnection;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.util.ByteOrder;

/**
 * The conversions of com.norrolix.geotools.util: gserialized, WKB, WKT and JGeometry conversions.
 */
public class DmGeo2UtilTest {
    /**
     * One outer ring and one hole, so every conversion has to carry two rings.
     */
    static final String POLYGON_WITH_HOLE = "POLYGON((0 0,10 0,10 10,0 10,0 0),(2 2,4 2,4 4,2 2))";

    private final DmdbConnection conn = new DmdbConnection();

    /**
     * Writes two dimensions in little-endian order, so byte-for-byte asserts hold only where the
     * converter is asked for NDR output.
     */
    static byte[] wkb(String wkt) throws Exception {
        return new WKBWriter(2, ByteOrderValues.LITTLE_ENDIAN).write(new WKTReader().read(wkt));
    }

    /**
     * JDBC Blob positions start at 1, so getBytes(1, length) reads the whole value; the length is
     * cast to int for that call.
     */
    static byte[] gser(Struct struct) throws Exception {
        Blob blob = (Blob) struct.getAttributes()[0];
        return blob.getBytes(1, (int) blob.length());
    }

    @Test
    public void wkbToGserAndBackGivesTheSameBytes() throws Exception {
        byte[] wkb = wkb(POLYGON_WITH_HOLE);
        byte[] gser = DmGeo2Util.wkbToGserGeom(wkb);
        // NDR is requested to match the little-endian input.
        assertArrayEquals(wkb, DmGeo2Util.wkbFromGser(gser, DmGeo2Util.NDR));
    }

    @Test
    public void wktToJGeometryToWkb() throws Exception {
        JGeometry geom = new DmWkt().toJGeometry(POLYGON_WITH_HOLE.getBytes());
        byte[] wkb = new DmWkb(ByteOrder.BIG_ENDIAN).fromJGeometry(geom);
        // The output is big-endian, so it is compared as geometry, not bytes; equalsExact needs
        // the same vertices in the same order.
        assertTrue(new WKTReader().read(POLYGON_WITH_HOLE).equalsExact(new WKBReader().read(wkb)));
    }

    @Test
    public void wkbToOracleStructAndBack() throws Exception {
        byte[] wkb = wkb(POLYGON_WITH_HOLE);
        DmWkb dmWkb = new DmWkb(ByteOrder.LITTLE_ENDIAN);
        Struct struct = dmWkb.toStruct(wkb, conn);
        assertEquals("MDSYS.SDO_GEOMETRY", struct.getSQLTypeName());
        assertArrayEquals(wkb, dmWkb.fromStruct(struct));
    }

    @Test
    public void databaseStructToOracleStructAndBackKeepsTheSrid() throws Exception {
        Struct dmStruct = DmGeo2Util.dmStructFromWkt(POLYGON_WITH_HOLE, 3857, conn);
        Struct oraStruct = DmGeo2Util.oraStructFromDm(dmStruct, conn);
        // The first SDO_GEOMETRY attribute is the gtype, 2003 for a two-dimensional polygon, and
        // the second is the SRID.
        assertEquals(2003, oraStruct.getAttributes()[0]);
        assertEquals(3857, oraStruct.getAttributes()[1]);
        Struct back = DmGeo2Util.oraStructToDm(oraStruct, conn);
        assertEquals("SYSGEO2.ST_GEOMETRY", back.getSQLTypeName());
        // Equal gserialized bytes mean the SRID, flags, box and coordinates all survived both
        // hops.
        assertArrayEquals(gser(dmStruct), gser(back));
    }

    @Test
    public void wktToDatabaseStruct() throws Exception {
        Struct struct = DmGeo2Util.dmStructFromWkt("LINESTRING(0 0,1 1,2 3)", 4326, conn);
        assertEquals("SYSGEO2.ST_GEOMETRY", struct.getSQLTypeName());
        byte[] gser = gser(struct);
        assertEquals(4326, DmGeo2Util.sridFromGser(gser));
        // The endian name is also accepted in lower case.
        assertArrayEquals(wkb("LINESTRING(0 0,1 1,2 3)"), DmGeo2Util.wkbFromGser(gser, "ndr"));
    }

    @Test
    public void ewkbKeepsItsSridAndGeographyDefaultsTo4326() throws Exception {
        Geometry line = new WKTReader().read("LINESTRING(0 0 1,1 1 2,2 3 4)");
        line.setSRID(3857);
        // The true flag writes the SRID into the WKB (EWKB), and dimension 3 keeps z.
        byte[] ewkb = new WKBWriter(3, ByteOrderValues.BIG_ENDIAN, true).write(line);
        assertArrayEquals(ewkb, DmGeo2Util.eWkbFromGser(DmGeo2Util.eWkbToGserGeom(ewkb), DmGeo2Util.XDR));
        assertEquals(3857, DmGeo2Util.sridFromGser(DmGeo2Util.eWkbToGserGeog(ewkb)));
        // Geography without an SRID gets 4326, and an explicit SRID such as 7 overrides that for
        // both geography and geometry.
        assertEquals(4326, DmGeo2Util.sridFromGser(DmGeo2Util.wkbToGserGeog(wkb("POINT(1 2)"))));
        assertEquals(7, DmGeo2Util.sridFromGser(DmGeo2Util.wkbToGserGeog(wkb("POINT(1 2)"), 7)));
        assertEquals(7, DmGeo2Util.sridFromGser(DmGeo2Util.wkbToGserGeom(wkb("POINT(1 2)"), 7)));
    }

    @Test
    public void gserializedFactsAndForms() throws Exception {
        // a TIN of one triangle, written by hand: JTS has no TIN
        byte[] tin = DmGeo2Util.hexStringToBytes("0110000000010000000111000000010000000400000000000000000000000000000000000000"
                + "000000000000F03F00000000000000000000000000000000000000000000F03F00000000000000000000000000000000");
        byte[] gser = DmGeo2Util.wkbToGserGeom(tin, 4326);
        assertEquals(4326, DmGeo2Util.sridFromGser(gser));
        assertEquals(15, DmGeo2Util.getGserType(gser));
        assertFalse(DmGeo2Util.gserIsEmpty(gser));
        assertTrue(DmGeo2Util.gserIsEmpty(DmGeo2Util.wkbToGserGeom(wkb("LINESTRING EMPTY"))));
        // The test expects the one-triangle TIN to come back as a multipolygon of one closed ring.
        byte[] multiPolygon = DmGeo2Util.transformGser(gser);
        assertEquals(6, DmGeo2Util.getGserType(multiPolygon));
        assertEquals("MULTIPOLYGON (((0 0, 1 0, 0 1, 0 0)))",
                new WKBReader().read(DmGeo2Util.wkbFromGser(multiPolygon, "NDR")).toText());
        byte[] withHead = DmGeo2Util.gserAddHead(gser);
        // gserAddHead puts exactly 30 bytes in front and leaves the original bytes unchanged after
        // them.
        assertEquals(gser.length + 30, withHead.length);
        assertArrayEquals(gser, Arrays.copyOfRange(withHead, 30, withHead.length));
    }

    @Test
    public void boxesFromTextAndBack() throws Exception {
        // Lower case and swapped corners are accepted; the result is min corner then max corner,
        // printed as doubles.
        assertEquals("BOX(1.0 2.0,3.0 4.0)", DmGeo2Util.box2dToString(DmGeo2Util.box2dFromString("box(3 4, 1 2)")));
        // A corner given without z gets 0.0.
        assertEquals("BOX3D(1.0 2.0 0.0,4.0 5.0 6.0)",
                DmGeo2Util.box3dToString(DmGeo2Util.box3dFromString("BOX3D(1 2,4 5 6)")));
        // the box slots are doubles, whether handed in as an int or a double
        ByteWriter writer = new ByteWriter();
        writer.writeDouble(7);
        assertEquals(7.0, new ByteReader(writer.toByteArray()).readDouble(), 0);
    }

    @Test
    public void hexStringToBytes() {
        assertArrayEquals(new byte[] {1, -1, 0x1F}, DmGeo2Util.hexStringToBytes("01ff1F"));
        // An empty hex string gives null, not an empty array.
        assertNull(DmGeo2Util.hexStringToBytes(""));
    }
}
