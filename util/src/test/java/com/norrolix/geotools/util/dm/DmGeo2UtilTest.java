/*
 * Exercises the conversions in DmGeo2Util from start to finish: WKB is packed into gserialized
 * bytes, parsed back into a Gserialized view, and turned into WKB, EWKB, boxes, JTS or Geolatte
 * geometries and database structs. Every test builds its input with the JTS WKTReader or WKBWriter
 * or with hex strings, and then checks the header facts, byte-for-byte equality or WKT text. The
 * structs come from one DmdbConnection field, which each test uses locally without a database
 * round trip.
 */
package com.norrolix.geotools.util.dm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.Struct;
import java.util.Arrays;

import javax.sql.rowset.serial.SerialBlob;

import org.junit.Test;
import org.locationtech.jts.geom.CoordinateFilter;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.Polygon;
import org.locationtech.jts.io.ByteOrderValues;
import org.locationtech.jts.io.WKBWriter;
import org.locationtech.jts.io.WKTReader;

import dm.jdbc.driver.DmdbBlob;
import dm.jdbc.driver.DmdbConnection;

/**
 * The conversions of com.norrolix.geotools.util.dm: gserialized facts, WKB, boxes and structs.
 */
public class DmGeo2UtilTest {
    private final DmdbConnection conn = new DmdbConnection();

    /**
     * Parses the WKT and stamps the SRID on it, so the tests can check SRID handling separately
     * from the geometry text.
     */
    private static Geometry read(String wkt, int srid) throws Exception {
        Geometry geometry = new WKTReader().read(wkt);
        geometry.setSRID(srid);
        return geometry;
    }

    @Test
    public void gserializedFacts() throws Exception {
        // The writer is set to three output dimensions, so the Z values are kept in the WKB and
        // the later hasZ check has something to detect.
        byte[] wkb = new WKBWriter(3, ByteOrderValues.LITTLE_ENDIAN).write(read("LINESTRING(0 0 1,1 1 2,2 3 4)", 0));
        byte[] bytes = DmGeo2Util.dmWkb(wkb, 3857).toGserGeom();
        DmGeo2Util.Gserialized gser = DmGeo2Util.gserialized(bytes);
        assertEquals(3857, gser.getSrid());
        assertTrue(gser.hasZ());
        assertFalse(gser.hasM());
        // geoNum is expected to be 3 for this three-vertex line, and the type code is expected to
        // be 2.
        assertEquals(3, gser.geoNum());
        assertEquals(2, gser.getType());
        assertFalse(gser.isEmpty());
        byte[] withHead = gser.addHead();
        // addHead must leave the serialized body untouched after a 30-byte prefix, so only the
        // prefix may differ.
        assertArrayEquals(bytes, Arrays.copyOfRange(withHead, 30, withHead.length));

        byte[] triangle = DmGeo2Util.hexStringToBytes("01110000000100000004000000000000000000000000000000000000000000000000"
                + "00F03F00000000000000000000000000000000000000000000F03F00000000000000000000000000000000");
        // The bytes from transform are fed straight back into gserialized, which proves they form
        // a valid serialized geometry of type 3.
        DmGeo2Util.Gserialized polygon = DmGeo2Util.gserialized(DmGeo2Util.gserialized(
                DmGeo2Util.dmWkb(triangle).toGserGeom()).transform());
        assertEquals(3, polygon.getType());
    }

    @Test
    public void gserializedToWkbAndEwkb() throws Exception {
        Geometry polygon = read("POLYGON((0 0,10 0,10 10,0 0))", 4326);
        byte[] wkb = new WKBWriter(2, ByteOrderValues.BIG_ENDIAN).write(polygon);
        DmGeo2Util.Gserialized gser = DmGeo2Util.gserialized(DmGeo2Util.dmWkb(wkb, 4326).toGserGeom());
        // A big-endian round trip must give back the writer's WKB exactly. That means the SRID has
        // to stay out of plain WKB output.
        assertArrayEquals(wkb, gser.toWkb(ByteEndian.XDR));
        // With its third argument true, the JTS writer embeds the SRID, so toEwkb must write 4326
        // in the same position and little-endian order.
        assertArrayEquals(new WKBWriter(2, ByteOrderValues.LITTLE_ENDIAN, true).write(polygon),
                gser.toEwkb(ByteEndian.NDR));
    }

    @Test
    public void wkbToGeometryAndGeography() throws Exception {
        byte[] wkb = new WKBWriter().write(read("LINESTRING(0 0,1 1,2 3)", 0));
        // The WKB has no SRID and none is passed, so the geometry path keeps 0.
        assertEquals(0, DmGeo2Util.gserialized(DmGeo2Util.dmWkb(wkb).toGserGeom()).getSrid());
        byte[] geog = DmGeo2Util.dmWkb(wkb).toGserGeog();
        // The geography path falls back to 4326 when no SRID is given, unlike the geometry path
        // above.
        assertEquals(4326, DmGeo2Util.gserialized(geog).getSrid());
        // The flag byte must have the bit with value 8 set for geography output.
        assertEquals(8, new JtsBinaryParser().getGserFlag(geog) & 8);
    }

    @Test
    public void boxesFromTextOrBytes() throws Exception {
        DmGeo2Util.Box2D box2d = DmGeo2Util.box2d("BOX(1 2,3 4)");
        // Numbers parsed from text print as doubles, so "1" comes back as "1.0". A trip through
        // toBytes must not change the values.
        assertEquals("BOX(1.0 2.0,3.0 4.0)", DmGeo2Util.box2d(box2d.toBytes()).toString());
        // The JTS box ring starts at the minimum corner and climbs in y first: (1 2), (1 4), (3
        // 4), (3 2), and then closes.
        assertEquals(read("POLYGON((1 2,1 4,3 4,3 2,1 2))", 0).toText(),
                ((DmJtsBox2D) box2d.toJtsBox(new GeometryFactory())).getGeometry().toText());
        assertEquals("POLYGON((1 2,1 4,3 4,3 2,1 2))", box2d.toGeolatteBox().toString());

        // The x minimum and maximum are both 1, so this flat box has its face in the x=1 plane,
        // spanning y and z.
        DmGeo2Util.Box3D box3d = DmGeo2Util.box3d("BOX3D(1 2 3,1 5 6)");
        assertEquals("BOX3D(1.0 2.0 3.0,1.0 5.0 6.0)", DmGeo2Util.box3d(box3d.toBytes()).toString());
        Geometry face = ((DmJtsBox3D) box3d.toJtsBox(new GeometryFactory())).getGeometry();
        // The third ring point is the (1 5 6) corner, which shows that the z maximum reaches the
        // JTS face.
        assertEquals(6.0, face.getCoordinates()[2].getZ(), 0);
        assertEquals("POLYGON((1 2 3,1 5 3,1 5 6,1 2 6,1 2 3))", box3d.toGeolatteBox().toString());
    }

    @Test
    public void jtsBoxesCompareCopyAndReverseAsBoxes() throws Exception {
        GeometryFactory factory = new GeometryFactory();
        Geometry[] boxes = {DmGeo2Util.box2d("BOX(1 2,3 4)").toJtsBox(factory), DmGeo2Util.box3d("BOX3D(1 2 3,1 5 6)").toJtsBox(factory)};
        for (int i = 0; i < 2; i++) {
            Geometry box = boxes[i];
            Geometry same = i == 0 ? DmGeo2Util.box2d("BOX(1 2,3 4)").toJtsBox(factory) : DmGeo2Util.box3d("BOX3D(1 2 3,1 5 6)").toJtsBox(factory);
            // Two boxes built from the same text must compare equal and match exactly with zero
            // tolerance.
            assertEquals(0, box.compareTo(same));
            assertTrue(box.equalsExact(same, 0));
            String text = box.toString();
            Geometry copy = box.copy();
            // The copy's x values are shifted by 100 while the original's text stays fixed, which
            // shows that copy does not share coordinates with the box.
            copy.apply((CoordinateFilter) c -> c.x += 100);
            assertEquals(text, box.toString());
            // reverse must keep the box subclass rather than fall back to a plain polygon.
            assertEquals(box.getClass(), box.reverse().getClass());
        }
        // A box built from null has a null string form, and its reverse is empty rather than an
        // exception.
        assertNull(new DmJtsBox3D(null, factory).toString());
        assertTrue(new DmJtsBox3D(null, factory).reverse().isEmpty());
    }

    @Test
    public void structToGeolatteAndSpatialObjects() throws Exception {
        Struct struct = DmGeo2Util.dmStructFromWkt("LINESTRING(0 0,1 1,2 5)", 4326, conn);
        // The struct keeps the SRID, and the Geolatte text shows it in the SRID=...; prefix.
        assertEquals("SRID=4326;LINESTRING(0 0,1 1,2 5)", DmGeo2Util.dmStruct(struct).toGeolatteGeo().toString());

        Struct topo = conn.createStruct("SYSTOPOLOGY.TOPOGEOMETRY", new Object[] {1, 2, 3, 4});
        // A topology struct is returned as its attributes in an int array, not as a geometry.
        assertArrayEquals(new int[] {1, 2, 3, 4}, (int[]) DmGeo2Util.dmStruct(topo).toSpatialObj());

        // serialized raster: 64-byte header (band count at 6, width at 60, height at 62), then one
        // 8BUI band with nodata: type byte, nodata value, 2 x 1 pixels, padded to 8 bytes
        byte[] raster = new byte[72];
        raster[6] = 1;
        raster[20] = 42;
        raster[60] = 2;
        raster[62] = 1;
        System.arraycopy(new byte[] {0x44, (byte) 0xFF, 7, 9}, 0, raster, 64, 4);
        Struct rasterStruct = conn.createStruct("SYSRASTER.ST_RASTER", new Object[] {new SerialBlob(raster)});
        // The expected result is a leading 1 followed by the 64 raster bytes starting at offset 4,
        // so the first four bytes are dropped and the pixel bytes past offset 67 are not part of
        // it.
        byte[] expected = new byte[65];
        expected[0] = 1;
        System.arraycopy(raster, 4, expected, 1, 64);
        assertArrayEquals(expected, (byte[]) DmGeo2Util.dmStruct(rasterStruct).toSpatialObj());

        Struct other = conn.createStruct("SYSGEO2.ST_POINT", new Object[] {DmdbBlob.newInstanceOfLocal(new byte[0], conn)});
        // A struct type without special handling is passed through unchanged.
        assertEquals(other, DmGeo2Util.dmStruct(other).toSpatialObj());
    }

    @Test
    public void dimensionsTypeNamesAndHex() throws Exception {
        // An M value alone adds one dimension (3), Z and M together make 4, and a collection of 2D
        // points stays at 2.
        assertEquals(3, DmGeo2Util.getGeoDimension(read("POLYGON M((0 0 1,1 0 2,1 1 3,0 0 1))", 0)));
        assertEquals(4, DmGeo2Util.getGeoDimension(read("POINT ZM(1 2 3 4)", 0)));
        assertEquals(2, DmGeo2Util.getGeoDimension(read("GEOMETRYCOLLECTION(POINT(1 2))", 0)));
        JtsBinaryParser jts = new JtsBinaryParser();
        assertEquals("SYSGEO2.ST_TRIANGLE", jts.getTypeName(StructType.GEOM, 14));
        // The same code 14 gives a type-specific name for GEOM but the single generic geography
        // name for GEOG.
        assertEquals("SYSGEO2.ST_Geography", jts.getTypeName(StructType.GEOG, 14));
        // An odd-length hex string drops its trailing nibble, so "ABC" becomes the single byte
        // 0xAB.
        assertArrayEquals(new byte[] {(byte) 0xAB}, DmGeo2Util.hexStringToBytes("ABC"));
    }

    @Test
    public void dmGeometriesPrintTheirKeywordsAndBoxesTheirType() throws Exception {
        byte[] tin = DmGeo2Util.hexStringToBytes("0110000000010000000111000000010000000400000000000000000000000000000000000000"
                + "000000000000F03F00000000000000000000000000000000000000000000F03F00000000000000000000000000000000");
        Struct struct = conn.createStruct("SYSGEO2.ST_TIN",
                new Object[] {DmdbBlob.newInstanceOfLocal(DmGeo2Util.dmWkb(tin).toGserGeom(), conn)});
        Geometry geometry = DmGeo2Util.dmStruct(struct).toJtsGeo();
        // Two-dimensional output puts a space between the keyword and the parenthesis.
        assertEquals("TRIANGLE ((0 0, 1 0, 0 1, 0 0))", geometry.getGeometryN(0).toString());
        GeometryFactory factory = new GeometryFactory();
        DmTriangle triangle = new DmTriangle(factory.createLinearRing(read("LINESTRING(0 0 1,1 0 2,0 1 3,0 0 1)", 0).getCoordinates()), factory);
        // With Z, the suffix is attached straight to the parenthesis, unlike the 2D form above.
        assertEquals("TRIANGLE Z((0 0 1, 1 0 2, 0 1 3, 0 0 1))", triangle.toString());
        assertEquals("TIN Z(((0 0 1, 1 0 2, 0 1 3, 0 0 1)))", new DmTin(new DmTriangle[] {triangle}, factory).toString());
        assertEquals("POLYHEDRALSURFACE Z(((0 0 1, 1 0 2, 0 1 3, 0 0 1)))",
                new DmPolyhedralSurface(new Polygon[] {triangle}, factory).toString());
        assertEquals("Box2D", DmGeo2Util.box2d("BOX(1 2,3 4)").toJtsBox(new GeometryFactory()).getGeometryType());
        assertEquals("Box3D", DmGeo2Util.box3d("BOX3D(1 2 3,4 5 6)").toJtsBox(new GeometryFactory()).getGeometryType());
        assertTrue(DmGeo2Util.box3d("BOX3D(1 2 3,4 5 6)").toGeolatteBox() instanceof DmGeolatteBox3D);
    }
}
