/*
 * Checks the bridge between DM spatial data and Oracle JGeometry: WKT and WKB are converted into a
 * JGeometry and back, WKB goes through a struct, and a DM struct is converted to the Oracle form
 * and back. Each path must reproduce its input exactly, either as text or as bytes.
 */
package com.norrolix.geotools.util.ora;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.sql.Blob;
import java.sql.Struct;

import org.junit.Test;
import org.locationtech.jts.io.ByteOrderValues;
import org.locationtech.jts.io.WKBWriter;
import org.locationtech.jts.io.WKTReader;

import com.norrolix.geotools.util.dm.ByteEndian;
import com.norrolix.geotools.util.dm.DmGeo2Util;

import dm.jdbc.driver.DmdbConnection;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.util.ByteOrder;

/**
 * The conversions of com.norrolix.geotools.util.ora: WKT / WKB <-> JGeometry and the struct bridge.
 */
public class DmJGeoUtilTest {
    private static final String MULTI_LINE = "MULTILINESTRING ((0.0 0.0, 1.0 1.0), (2.0 2.0, 3.0 5.0))";

    private final DmdbConnection conn = new DmdbConnection();

    @Test
    public void wktAndWkbThroughJGeometryAndStruct() throws Exception {
        JGeometry geom = new DmWkt().toJGeometry(MULTI_LINE.getBytes());
        // The two-part line becomes a JGeometry of type 6, and converting back must reproduce the
        // exact WKT text, including its spacing and decimal formatting.
        assertEquals(6, geom.getType());
        assertEquals(MULTI_LINE, new String(new DmWkt().fromJGeometry(geom)));

        byte[] wkb = new WKBWriter(2, ByteOrderValues.BIG_ENDIAN).write(new WKTReader().read(MULTI_LINE));
        DmWkb dmWkb = new DmWkb(ByteOrder.BIG_ENDIAN);
        // Both the JGeometry path and the struct path must give back identical big-endian bytes.
        assertArrayEquals(wkb, dmWkb.fromJGeometry(dmWkb.toJGeometry(wkb)));
        assertArrayEquals(wkb, dmWkb.fromStruct(dmWkb.toStruct(wkb, conn)));
    }

    @Test
    public void structBridgeAndWkbKeepGeometryAndSrid() throws Exception {
        Struct dmStruct = DmGeo2Util.dmStructFromWkt(MULTI_LINE, 3857, conn);
        Struct oraStruct = DmJGeoUtil.oraStructFromDm(dmStruct, conn);
        // The Oracle struct holds the SRID at attribute 1.
        assertEquals(3857, oraStruct.getAttributes()[1]);
        Struct back = DmJGeoUtil.oraStructToDm(oraStruct, conn);
        // Converting back must restore the DM type name from the geometry, not just a generic one.
        assertEquals("SYSGEO2.ST_MULTILINESTRING", back.getSQLTypeName());
        Blob before = (Blob) dmStruct.getAttributes()[0];
        Blob after = (Blob) back.getAttributes()[0];
        assertArrayEquals(before.getBytes(1, (int) before.length()), after.getBytes(1, (int) after.length()));

        byte[] wkb = new WKBWriter(2, ByteOrderValues.LITTLE_ENDIAN).write(new WKTReader().read(MULTI_LINE));
        // The NDR output must match the little-endian JTS writer byte for byte.
        assertArrayEquals(wkb, DmJGeoUtil.wkbFromJGeo(DmJGeoUtil.wkbToJGeo(wkb), ByteEndian.NDR));
    }
}
