/*
 * Converts geometry Structs between two database connections by way of WKB bytes and Oracle
 * Spatial JGeometry objects. oraStructFromDm reads the source Struct's first attribute as a Blob
 * and turns its bytes into NDR WKB with JtsBinaryParser. It parses that WKB with DmWkb, sets the
 * SRID read from the same Blob bytes, and stores the result with JGeometry.storeJS. oraStructToDm
 * runs the reverse path, and the two byte helpers expose only the WKB step. No state is shared,
 * because each call builds its own DmWkb and parser.
 */
package com.norrolix.geotools.util.ora;

import com.norrolix.geotools.util.dm.ByteEndian;
import com.norrolix.geotools.util.dm.JtsBinaryParser;
import com.norrolix.geotools.util.dm.StructType;

import dm.jdbc.driver.DmdbBlob;
import dm.jdbc.driver.DmdbConnection;

import java.sql.Blob;
import java.sql.Connection;
import java.sql.Struct;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.util.ByteOrder;
import oracle.spatial.util.GeometryExceptionWithContext;

public class DmJGeoUtil {

    public static Struct oraStructFromDm(Struct dmStruct, Connection connOra) throws Exception {
        if(dmStruct == null) {
            return null;
        }
        if(connOra == null) {
            throw new NullPointerException("ConnOra is null!");
        }
        // Little-endian is chosen to agree with the NDR order requested from gserToWKb below.
        DmWkb dmWkb = new DmWkb(ByteOrder.LITTLE_ENDIAN);

        JtsBinaryParser jts = new JtsBinaryParser();

        Object[] objs = dmStruct.getAttributes();
        // The first attribute is assumed to be a Blob, so any other type fails here with
        // ClassCastException.
        Blob gSerObj = (Blob) objs[0];
        int len = (int) gSerObj.length();
        // Blob positions start at 1, so this reads the whole value. The length is cast to int
        // before the read.
        byte[] gserialized = gSerObj.getBytes(1, len);

        byte[] wkbByte = jts.gserToWKb(gserialized, ByteEndian.NDR, "WKB");

        JGeometry jgeometry = null;
        try {
            jgeometry = dmWkb.toJGeometry(wkbByte);
        } catch (GeometryExceptionWithContext geometryExceptionWithContext) {
            // Only the specifics text is kept; the original exception is not chained as a cause.
            throw new Exception(geometryExceptionWithContext.getSpecifics());
        }

        // The SRID is read from the serialized bytes because plain WKB carries no SRID.
        int srid = jts.sridFromGserialized(gserialized);
        jgeometry.setSRID(srid);

        Struct oraStruct = JGeometry.storeJS(jgeometry, connOra);
        return oraStruct;
    }

    public static Struct oraStructToDm(Struct oraStruct, Connection connDm) throws Exception {
        if(oraStruct == null) {
            return null;
        }
        if(connDm == null) {
            throw new NullPointerException("ConnDm is null!");
        }
        DmWkb dmWkb = new DmWkb(ByteOrder.LITTLE_ENDIAN);

        JtsBinaryParser jts = new JtsBinaryParser();

        JGeometry jgeometry = JGeometry.loadJS(oraStruct);

        byte[] wkbBts = dmWkb.fromJGeometry(jgeometry);

        // A negative SRID is rejected before it can be packed into the serialized bytes.
        if(jgeometry .getSRID() < 0){
            throw new IllegalArgumentException(
                    "Illegal Srid Value!");
        }

        byte[] gserialized = jts.wkbTogser(wkbBts, jgeometry.getSRID(), false);
        Object[] attrs = new Object[1];
        // connDm must be a DmdbConnection; any other Connection implementation fails this cast.
        attrs[0] = DmdbBlob.newInstanceOfLocal(gserialized, (DmdbConnection) connDm);

        int type = jts.getGserType(gserialized);

        // The Struct type name depends on the geometry type code read back from the bytes just
        // built.
        Struct dmStruct = connDm.createStruct(jts.getTypeName(StructType.GEOM, type), attrs);

        return dmStruct;
    }

    public static byte[] wkbFromJGeo(JGeometry jgeometry, ByteEndian endian) throws Exception {
        if(jgeometry == null) {
            return null;
        }
        if(endian == null) {
            throw new NullPointerException("endian is null!");
        }
        ByteOrder byteOrder = null;
        if(endian == ByteEndian.NDR) {
            byteOrder = ByteOrder.LITTLE_ENDIAN;
        } else{
            byteOrder = ByteOrder.BIG_ENDIAN;
        }
        DmWkb dmWkb = new DmWkb(byteOrder);
        // The element count is passed to the writer through setNum before fromJGeometry runs.
        int numGeometries = jgeometry.getElements().length;
        dmWkb.setNum(numGeometries);
        byte[] wkbBts = dmWkb.fromJGeometry(jgeometry);
        return wkbBts;
    }

    public static JGeometry wkbToJGeo(byte[] wkb) throws Exception {
        if(wkb == null) {
            return null;
        }
        ByteOrder byteOrder = null;
        // The first WKB byte is the byte-order flag. For example, {0x01, ...} selects
        // little-endian, while an empty array throws ArrayIndexOutOfBoundsException.
        if(wkb[0] == 0x01) {
            byteOrder = ByteOrder.LITTLE_ENDIAN;
        } else if(wkb[0] == 0x00) {
            byteOrder = ByteOrder.BIG_ENDIAN;
        } else {
            throw new IllegalArgumentException("Unknown Geometry Endian!");
        }
        DmWkb dmWkb = new DmWkb(byteOrder);
        JGeometry jgeometry = dmWkb.toJGeometry(wkb);
        return jgeometry;
    }

}
