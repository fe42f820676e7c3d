/*
 * Checks the input guards of the conversions in the util, dm and ora packages, running the same
 * cases against same-named methods in each package. A negative SRID raises
 * IllegalArgumentException while SRID 0 is accepted, a null connection raises
 * NullPointerException, and an unknown endian name or WKB order byte is refused. A null geometry
 * input gives null instead of an exception, even when the SRID and connection are also bad. One
 * WKB value and one connection are shared fields.
 */
package com.norrolix.geotools.util;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.io.IOException;
import java.sql.Struct;

import org.junit.Test;

import com.norrolix.geotools.util.dm.ByteEndian;
import com.norrolix.geotools.util.ora.DmJGeoUtil;

import dm.jdbc.driver.DmdbConnection;
import oracle.spatial.geometry.JGeometry;

/**
 * The checks that the conversions of every package make on their inputs.
 */
public class ErrorPathsTest {
    private final DmdbConnection conn = new DmdbConnection();
    /**
     * Left unmodified; the byte-order test works on a clone.
     */
    private final byte[] wkb = DmGeo2Util.hexStringToBytes("0101000000000000000000F03F0000000000000040");

    @Test
    public void negativeSridIsRefused() {
        // Both -1 and -2 are refused, so any value below zero fails.
        assertThrows(IllegalArgumentException.class, () -> DmGeo2Util.wkbToGserGeom(wkb, -1));
        assertThrows(IllegalArgumentException.class, () -> DmGeo2Util.wkbToGserGeog(wkb, -2));
        assertThrows(IllegalArgumentException.class, () -> com.norrolix.geotools.util.dm.DmGeo2Util.dmWkb(wkb, -1));
        assertThrows(IllegalArgumentException.class, () -> DmGeo2Util.dmStructFromWkt("POINT(1 2)", -1, conn));
        assertThrows(IllegalArgumentException.class,
                () -> com.norrolix.geotools.util.dm.DmGeo2Util.dmStructFromWkt("POINT(1 2)", -1, conn));
    }

    @Test
    public void nullConnectionThrows() throws Exception {
        // SRID 0 passes here, so only negative values are refused.
        Struct dmStruct = DmGeo2Util.dmStructFromWkt("POINT(1 2)", 0, conn);
        Struct oraStruct = DmGeo2Util.oraStructFromDm(dmStruct, conn);
        // A valid struct is already built, so the NullPointerException can only come from the null
        // connection.
        assertThrows(NullPointerException.class, () -> DmGeo2Util.oraStructFromDm(dmStruct, null));
        assertThrows(NullPointerException.class, () -> DmGeo2Util.oraStructToDm(oraStruct, null));
        assertThrows(NullPointerException.class, () -> DmJGeoUtil.oraStructFromDm(dmStruct, null));
        assertThrows(NullPointerException.class, () -> DmJGeoUtil.oraStructToDm(oraStruct, null));
        assertThrows(NullPointerException.class, () -> DmGeo2Util.dmStructFromWkt("POINT(1 2)", 0, null));
        assertThrows(NullPointerException.class,
                () -> com.norrolix.geotools.util.dm.DmGeo2Util.dmStructFromWkt("POINT(1 2)", 0, null));
    }

    @Test
    public void unknownEndianIsRefused() {
        JGeometry point = new JGeometry(1, 2, 0);
        assertThrows(IllegalArgumentException.class, () -> DmGeo2Util.wkbFromJGeo(point, "ABC"));
        byte[] badOrder = wkb.clone();
        // A WKB order byte must be 0 (big-endian) or 1 (little-endian); 2 is neither.
        badOrder[0] = 2;
        assertThrows(IllegalArgumentException.class, () -> DmGeo2Util.wkbToJGeo(badOrder));
        assertThrows(IllegalArgumentException.class, () -> DmJGeoUtil.wkbToJGeo(badOrder));
    }

    @Test
    public void nullInputsGiveNull() throws Exception {
        assertNull(DmGeo2Util.wkbFromJGeo(null, "NDR"));
        assertNull(DmGeo2Util.wkbToJGeo(null));
        // A null struct gives null before the null connection is used.
        assertNull(DmGeo2Util.oraStructFromDm(null, null));
        assertNull(DmGeo2Util.oraStructToDm(null, null));
        // A null WKT gives null before the SRID of -1 or the null connection is checked.
        assertNull(DmGeo2Util.dmStructFromWkt(null, -1, null));
        assertNull(DmGeo2Util.wkbFromGser(null, "NDR"));
        assertNull(DmGeo2Util.wkbToGserGeom(null));
        assertNull(DmJGeoUtil.wkbFromJGeo(null, ByteEndian.NDR));
        assertNull(new DmWkb().fromJGeometry(null));
        assertNull(com.norrolix.geotools.util.dm.DmGeo2Util.dmStructFromWkt(null, -1, null));
        // dmStruct accepts null and gives a wrapper whose conversions each return null.
        assertNull(com.norrolix.geotools.util.dm.DmGeo2Util.dmStruct(null).toJtsGeo());
        assertNull(com.norrolix.geotools.util.dm.DmGeo2Util.dmStruct(null).toGeolatteGeo());
        assertNull(com.norrolix.geotools.util.dm.DmGeo2Util.dmStruct(null).toSpatialObj());
        assertNull(com.norrolix.geotools.util.dm.DmGeo2Util.hexStringToBytes(null));
    }

    @Test
    public void toDmStructWithoutTypeThrows() {
        // A null SQL type name for the database Struct raises IOException.
        assertThrows(IOException.class,
                () -> com.norrolix.geotools.util.dm.DmGeo2Util.dmGeometry(new org.locationtech.jts.geom.GeometryFactory()
                        .createPoint(new org.locationtech.jts.geom.Coordinate(1, 2)), conn).toDmStruct(null));
    }
}
