/*
 * Sends one WKT polygon with a hole through the conversion helpers and prints each step. The
 * gserialized Blob of the ST_GEOMETRY struct is written as WKB and EWKB. The WKB goes to a
 * JGeometry and back and is compared byte for byte. The struct also goes to MDSYS.SDO_GEOMETRY and
 * back.
 */
package com.norrolix.geotools.util.example;

import java.sql.Blob;
import java.sql.Struct;
import java.util.Arrays;

import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.io.WKBWriter;

import com.norrolix.geotools.util.dm.ByteEndian;
import com.norrolix.geotools.util.dm.DmGeo2Util;

import dm.jdbc.driver.DmdbConnection;
import oracle.spatial.geometry.JGeometry;

/**
 * A WKT polygon through the library's conversions. DmdbConnection is the stand-in from stubs/ for
 * both the database connection and the caller's Oracle connection.
 */
public class Example {
    public static void main(String[] args) throws Exception {
        DmdbConnection conn = new DmdbConnection();
        String wkt = "POLYGON((0 0,10 0,10 10,0 10,0 0),(2 2,4 2,4 4,2 2))";

        Struct dmStruct = DmGeo2Util.dmStructFromWkt(wkt, 4326, conn);
        System.out.println("struct:      " + dmStruct.getSQLTypeName());
        Geometry geometry = DmGeo2Util.dmStruct(dmStruct).toJtsGeo();
        System.out.println("JTS:         " + geometry + " (SRID " + geometry.getSRID() + ")");

        Blob blob = (Blob) dmStruct.getAttributes()[0];
        DmGeo2Util.Gserialized gser = DmGeo2Util.gserialized(blob.getBytes(1, (int) blob.length()));
        byte[] wkb = gser.toWkb(ByteEndian.NDR);
        System.out.println("WKB:         " + WKBWriter.toHex(wkb));
        System.out.println("EWKB:        " + WKBWriter.toHex(gser.toEwkb(ByteEndian.NDR)));

        // Fully qualified because the imported DmGeo2Util is the dm-package class. wkbToJGeo takes
        // its byte order from the first WKB byte, which WKB sets to 1 for NDR.
        JGeometry jGeometry = com.norrolix.geotools.util.DmGeo2Util.wkbToJGeo(wkb);
        // The gtype is rebuilt as dimensions * 1000 + type, for example 2 * 1000 + 3 = 2003.
        // getType keeps only gtype % 100, so a hundreds digit would be lost.
        System.out.println("JGeometry:   gtype " + (jGeometry.getDimensions() * 1000 + jGeometry.getType())
                + ", elem info " + Arrays.toString(jGeometry.getElemInfo()));
        byte[] wkbBack = com.norrolix.geotools.util.DmGeo2Util.wkbFromJGeo(jGeometry, "NDR");
        System.out.println("WKB again:   " + Arrays.equals(wkb, wkbBack));

        Struct oraStruct = com.norrolix.geotools.util.DmGeo2Util.oraStructFromDm(dmStruct, conn);
        // Attribute 1 is the SRID that oraStructFromDm read from the gserialized bytes, since the
        // WKB carries none.
        System.out.println("Oracle:      " + oraStruct.getSQLTypeName() + " SRID " + oraStruct.getAttributes()[1]);
        Struct dmBack = com.norrolix.geotools.util.DmGeo2Util.oraStructToDm(oraStruct, conn);
        System.out.println("back to db:  " + DmGeo2Util.dmStruct(dmBack).toJtsGeo());

        DmGeo2Util.Box2D box = DmGeo2Util.box2d("BOX(1 2,3 4)");
        System.out.println("Box2D:       " + box + " -> " + box.toJtsBox(new org.locationtech.jts.geom.GeometryFactory()));
    }
}
