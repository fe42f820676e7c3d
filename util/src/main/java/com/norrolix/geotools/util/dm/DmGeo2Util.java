/*
 * Converts spatial values between JTS and geolatte geometries, WKB/EWKB bytes, box text, and the
 * serialized byte form that the database driver keeps inside SQL Struct values. The static
 * factories wrap raw input in small holder classes. Each holder method builds a fresh
 * JtsBinaryParser and hands the byte work to it, so the holders keep no state beyond their input.
 * Writing runs geometry → EWKB → serialized bytes → local Blob → Struct, whose type name comes
 * from the serialized type code. Reading runs Struct → first Blob attribute → serialized bytes →
 * EWKB → geometry, except that box types are decoded straight from their bytes.
 */
package com.norrolix.geotools.util.dm;

import dm.jdbc.driver.DmdbBlob;
import dm.jdbc.driver.DmdbConnection;

import java.io.IOException;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Struct;

import org.geolatte.geom.ByteBuffer;
import org.geolatte.geom.codec.Wkb;
import org.geotools.geometry.jts.WKTReader2;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.io.ByteOrderValues;

public class DmGeo2Util {
    public static Gserialized gserialized(byte[] gserialized){
        return new Gserialized(gserialized);
    }

    /**
     * Passes -1 as the SRID. The two-argument overload refuses negatives, so -1 can only reach
     * DmWkb through this overload.
     */
    public static DmWkb dmWkb(byte[] wkb){
        return new DmWkb(wkb,-1);
    }

    public static DmWkb dmWkb(byte[] wkb,int srid){
        if(srid<0){
            throw new IllegalArgumentException("Illegal Srid Value!");
        }
        return new DmWkb(wkb,srid);
    }

    /**
     * Parses box text into its byte form through the parser, while the byte-array overload below
     * wraps the bytes as they are.
     */
    public static Box2D box2d(String box2dString) throws IOException {
        return new Box2D(box2dString);
    }

    public static Box2D box2d(byte[] box2d){
        return new Box2D(box2d);
    }

    public static Box3D box3d(String box3dString) throws IOException {return new Box3D(box3dString);}

    public static Box3D box3d(byte[] box3d){return new Box3D(box3d);}

    /**
     * Only one of DmGeometry's two geometry fields is set, depending on the overload used. The
     * connection must be the driver's own connection class for toDmStruct to get past its cast.
     */
    public static DmGeometry dmGeometry(Geometry geometry, Connection dmConn){
        return new DmGeometry(geometry,dmConn);
    }

    public static DmGeometry dmGeometry(org.geolatte.geom.Geometry<?> geometry, Connection dmConn){
        return new DmGeometry(geometry,dmConn);
    }

    public static DmStruct dmStruct(Struct dmStruct){
        return new DmStruct(dmStruct);
    }

    /**
     * Read-only view over serialized geometry bytes, held by reference. Every query re-parses the
     * array through a new parser, so no result is cached between calls.
     */
    public static class Gserialized{
        private byte[] gserialized;

        public Gserialized(byte[] gserialized){
            this.gserialized = gserialized;
        }

        public int getSrid() throws IOException {
            JtsBinaryParser jts = new JtsBinaryParser();
            int srid = jts.sridFromGserialized(gserialized);
            return srid;
        }

        public boolean hasZ() throws IOException {
            JtsBinaryParser jts = new JtsBinaryParser();
            int flag = jts.getGserFlag(gserialized);
            // Bit 0x01 of the flag marks Z and bit 0x02 marks M. For example, flag 3 makes both
            // hasZ and hasM true, while flag 2 makes only hasM true.
            boolean hasZ = (flag & 0x01) != 0;
            return hasZ;
        }

        public boolean hasM() throws IOException {
            JtsBinaryParser jts = new JtsBinaryParser();
            int flag = jts.getGserFlag(gserialized);
            boolean hasM = (flag & 0x02) != 0;
            return hasM;
        }

        public int geoNum() throws IOException {
            JtsBinaryParser jts = new JtsBinaryParser();
            int gserNum = jts.geoNumFromGser(gserialized);
            return gserNum;
        }

        public byte[] addHead(){
            JtsBinaryParser jts = new JtsBinaryParser();
            return jts.getGserTotal(gserialized);
        };

        public byte[] transform() throws IOException {
            JtsBinaryParser jts = new JtsBinaryParser();
            byte[] gserTrans = jts.transformGser(gserialized);
            return gserTrans;
        }

        public int getType() throws IOException {
            JtsBinaryParser jts = new JtsBinaryParser();
            int type = jts.getGserType(gserialized);
            return type;
        }

        public boolean isEmpty() throws IOException {
            JtsBinaryParser jts = new JtsBinaryParser();
            boolean isEmpty = jts.gserIsEmpty(gserialized);
            return isEmpty;
        }

        /**
         * toWkb and toEwkb differ only in the format name passed to the same parser call, "WKB" or
         * "EWKB".
         */
        public byte[] toWkb(ByteEndian endian) throws IOException {
            JtsBinaryParser jts = new JtsBinaryParser();
            byte[] wkb = jts.gserToWKb(gserialized,endian,"WKB");
            return wkb;
        }

        public byte[] toEwkb(ByteEndian endian) throws IOException {
            JtsBinaryParser jts = new JtsBinaryParser();
            byte[] eWKb = jts.gserToWKb(gserialized,endian,"EWKB");
            return eWKb;
        }
    }

    /**
     * Holds WKB or EWKB bytes together with an SRID. The boolean given to the parser selects
     * geography (true) or geometry (false) serialization.
     */
    public static class DmWkb{
        private byte[] wkb;
        private int srid;

        public DmWkb(byte[] wkb,int srid){
            this.wkb = wkb;
            this.srid = srid;
        }

        public byte[] toGserGeom() throws IOException {
            JtsBinaryParser jts = new JtsBinaryParser();
            byte[] gserialized = jts.wkbTogser(wkb,srid,false);
            return gserialized;
        }

        public byte[] toGserGeog() throws IOException {
            JtsBinaryParser jts = new JtsBinaryParser();
            byte[] gserialized = jts.wkbTogser(wkb,srid,true);
            return gserialized;
        }
    }

    /**
     * Box held in its byte form. The String constructor fills it by parsing and toString turns it
     * back into text, so a text round trip goes through the parser twice.
     */
    public static class Box2D{
        private byte[] box2d;

        public Box2D(byte[] box2d){
            this.box2d = box2d;
        }

        public Box2D(String box2dString) throws IOException {
            JtsBinaryParser jts = new JtsBinaryParser();
            byte[] box2d = jts.box2dFromString(box2dString);
            this.box2d = box2d;
        }

        @Override
        public String toString() {
            JtsBinaryParser jts = new JtsBinaryParser();
            String box2dString = jts.box2dToString(box2d);
            return box2dString;
        }

        /**
         * Returns the held array itself, so a caller's changes to it show up in this box.
         */
        public byte[] toBytes() throws IOException {
            return box2d;
        }

        /**
         * Returns a DmJtsBox2D wrapper built on the given factory; DmGeometry.toDmStruct unwraps
         * that wrapper again when writing.
         */
        public Geometry toJtsBox(GeometryFactory geometryFactory) throws IOException {
            JtsBinaryParser jts = new JtsBinaryParser();
            DmJtsBox2D box2D = jts.box2dToJtsBox(box2d,geometryFactory);
            return box2D;
        }

        public org.geolatte.geom.Geometry<?> toGeolatteBox() throws IOException {
            JtsBinaryParser jts = new JtsBinaryParser();
            DmGeolatteBox2D<?> box2D = jts.box2dToGeolatteBox(box2d);
            return box2D;
        }
    }

    /**
     * Same shape as Box2D for three-dimensional boxes. toGeolatteBox yields a DmGeolatteBox3D,
     * whose text renames a multipolygon inner geometry to a polyhedral surface.
     */
    public static class Box3D{
        private byte[] box3d;

        public Box3D(byte[] box3d){
            this.box3d = box3d;
        }

        public Box3D(String box3dString) throws IOException {
            JtsBinaryParser jts = new JtsBinaryParser();
            byte[] box3d = jts.box3dFromString(box3dString);
            this.box3d = box3d;
        }

        @Override
        public String toString() {
            JtsBinaryParser jts = new JtsBinaryParser();
            String box3dString = jts.box3dToString(box3d);
            return box3dString;
        }

        public byte[] toBytes() throws IOException {
            return box3d;
        }

        public Geometry toJtsBox(GeometryFactory geometryFactory) throws IOException {
            JtsBinaryParser jts = new JtsBinaryParser();
            DmJtsBox3D box3dJts = jts.box3dToJtsBox(box3d,geometryFactory);
            return box3dJts;
        }

        public org.geolatte.geom.Geometry<?> toGeolatteBox() throws IOException {
            JtsBinaryParser jts = new JtsBinaryParser();
            DmGeolatteBox3D<?> box3dGeo = jts.box3dToGeolatteBox(box3d);
            return box3dGeo;
        }
    }

    /**
     * Holds at most one source geometry, JTS or geolatte, plus the connection used to create the
     * Struct. When both geometry fields are null, toDmStruct returns null.
     */
    public static class DmGeometry {
        private Geometry jtsGeometry;
        private org.geolatte.geom.Geometry<?> geoGeometry;
        private Connection dmConn;

        public DmGeometry(Geometry jtsGeometry, Connection dmConn){
            this.jtsGeometry = jtsGeometry;
            this.dmConn = dmConn;
        }

        public DmGeometry(org.geolatte.geom.Geometry<?> geoGeometry,Connection dmConn){
            this.geoGeometry =geoGeometry;
            this.dmConn = dmConn;
        }

        /**
         * The struct type is checked first, so a null type throws even when there is no geometry.
         * The JTS geometry wins when it is set; the geolatte geometry is used only otherwise.
         */
        public Struct toDmStruct(StructType structType) throws IOException, SQLException {
            if(structType == null){
                throw new IOException("StructType is null!");
            }
            byte[] gserialized = null;
            byte[] ewkb = null;
            JtsBinaryParser jts = new JtsBinaryParser();
            if(jtsGeometry != null){
                try {
                    // This starting value of 2 is always replaced by getGeoDimension before the
                    // writer is built.
                    int dimension = 2;
                    boolean hasSrid = false;
                    // box wrappers are serialized through their inner geometry
                    Geometry tempGeo = jtsGeometry;
                    if(jtsGeometry instanceof DmJtsBox2D){
                        tempGeo = ((DmJtsBox2D) jtsGeometry).getGeometry();
                    }else if(jtsGeometry instanceof DmJtsBox3D){
                        tempGeo = ((DmJtsBox3D) jtsGeometry).getGeometry();
                    }
                    // SRID 0 counts as no SRID. Any other value, negative ones included, sets
                    // hasSrid=true for the writer.
                    if(tempGeo.getSRID()!=0){
                        hasSrid = true;
                    }
                    dimension = DmGeo2Util.getGeoDimension(tempGeo);
                    // Output is always little-endian, and the serialization step below receives
                    // these bytes unchanged.
                    DmWKBWriter dmWKBWriter = new DmWKBWriter(dimension,ByteOrderValues.LITTLE_ENDIAN,hasSrid);
                    ewkb = dmWKBWriter.write(tempGeo);
                }catch (Exception e){
                    throw new RuntimeException("Couldn't parse outcoming Norrolix Spatial data.",e);
                }
            }else if(geoGeometry != null){
                org.geolatte.geom.Geometry <?> tempGeo = geoGeometry;
                if(geoGeometry instanceof DmGeolatteBox2D){
                    tempGeo = ((DmGeolatteBox2D) geoGeometry).getGeometry();
                }else if(geoGeometry instanceof DmGeolatteBox3D){
                    tempGeo = ((DmGeolatteBox3D) geoGeometry).getGeometry();
                }
                // Encoded with geolatte's own WKB encoder rather than DmWKBWriter, so dimension
                // and SRID handling follow that library.
                ewkb = Wkb.toWkb(tempGeo).toByteArray();
            }else {
                return null;
            }

            // GEOM and GEOG go through dmWkb with SRID -1, while the box types are built directly
            // from the EWKB. A struct type not listed here leaves gserialized null, so the method
            // returns null.
            switch (structType){
                case GEOM:
                    gserialized = DmGeo2Util.dmWkb(ewkb).toGserGeom();
                    break;
                case GEOG:
                    gserialized = DmGeo2Util.dmWkb(ewkb).toGserGeog();
                    break;
                case BOX2D:
                    gserialized = jts.wkbToBox2D(ewkb);
                    break;
                case BOX3D:
                    gserialized = jts.wkbToBox3D(ewkb);
                    break;
            }
            if(gserialized == null){
                return null;
            }

            // The cast throws ClassCastException for any connection that is not from the Norrolix
            // driver.
            DmdbConnection dmdbConnection = (DmdbConnection) dmConn;
            // The struct carries a single attribute: a Blob created locally on the driver
            // connection from the serialized bytes.
            Object[] attrs = new Object[1];
            attrs[0] = DmdbBlob.newInstanceOfLocal(gserialized,dmdbConnection);

            // The type code read back from the serialized bytes, together with the struct type,
            // picks the SQL type name passed to createStruct.
            int type = DmGeo2Util.gserialized(gserialized).getType();
            return dmConn.createStruct(jts.getTypeName(structType,type),attrs);
        }
    }

    /**
     * Wraps a Struct read from the database. Each reader expects the serialized bytes as a Blob in
     * attribute 0 and returns null for a null struct.
     */
    public static class DmStruct{
        private Struct dmStruct;

        public DmStruct(Struct dmStruct){
            this.dmStruct = dmStruct;
        }

        public Geometry toJtsGeo(){
            if(dmStruct == null){
                return null;
            }
            byte[] ewkb = null;
            try {

                Object[] objs = dmStruct.getAttributes();
                Blob gSerObj = (Blob) objs[0];
                // JDBC Blob positions start at 1, so getBytes(1, len) reads the whole value.
                int len = (int) gSerObj.length();
                byte[] gserialized = gSerObj.getBytes(1,len);
                if(gserialized == null){
                    return null;
                }

                // Box types are matched by SQL type name, ignoring case, and decoded straight from
                // their bytes without the EWKB step. Every other type goes through EWKB.
                if(dmStruct.getSQLTypeName().equalsIgnoreCase("SYSGEO2.ST_BOX2D")){
                    return DmGeo2Util.box2d(gserialized).toJtsBox(new GeometryFactory());
                }
                if(dmStruct.getSQLTypeName().equalsIgnoreCase("SYSGEO2.ST_BOX3D")){
                    return DmGeo2Util.box3d(gserialized).toJtsBox(new GeometryFactory());
                }

                // NDR is little-endian byte order, the same order used when writing.
                ewkb = DmGeo2Util.gserialized(gserialized).toEwkb(ByteEndian.NDR);

                DmWKBReader dmWKBReader = new DmWKBReader();
                return dmWKBReader.read(ewkb);
            }catch (Exception e){
                throw new RuntimeException("Couldn't parse incoming Norrolix Spatial data.",e);
            }
        }

        /**
         * Same steps as toJtsGeo, but box types become geolatte box wrappers and other values are
         * decoded by geolatte's Wkb reader instead of DmWKBReader.
         */
        public org.geolatte.geom.Geometry<?> toGeolatteGeo(){
            if(dmStruct == null){
                return null;
            }
            byte[] ewkb = null;
            try {
                Object[] objs = dmStruct.getAttributes();
                Blob gSerObj = (Blob) objs[0];
                int len = (int) gSerObj.length();
                byte[] gserialized = gSerObj.getBytes(1,len);
                if(gserialized == null){
                    return null;
                }

                if(dmStruct.getSQLTypeName().equalsIgnoreCase("SYSGEO2.ST_BOX2D")){
                    return DmGeo2Util.box2d(gserialized).toGeolatteBox();
                }
                if(dmStruct.getSQLTypeName().equalsIgnoreCase("SYSGEO2.ST_BOX3D")){
                    return DmGeo2Util.box3d(gserialized).toGeolatteBox();
                }
                ewkb = DmGeo2Util.gserialized(gserialized).toEwkb(ByteEndian.NDR);
                org.geolatte.geom.Geometry<?> geometry = Wkb.fromWkb(ByteBuffer.from(ewkb));
                return geometry;
            }catch (Exception e){
                throw new RuntimeException("Couldn't parse incoming Norrolix Spatial data.",e);
            }
        }

        /**
         * A topogeometry yields its attributes as an int array, and a raster yields WKB from its
         * serialized Blob. Any other type returns the Struct unchanged, with no geometry decoding.
         */
        public Object toSpatialObj(){
            if(dmStruct == null){
                return null;
            }
            try{
                Object[] objs = dmStruct.getAttributes();
                String innerType = dmStruct.getSQLTypeName();
                if(innerType.equalsIgnoreCase("SYSTOPOLOGY.TOPOGEOMETRY")){
                    int[] intObj = new int[objs.length];
                    for(int i = 0; i < objs.length; i++){
                        // Each attribute is unboxed as an Integer. A null or non-Integer attribute
                        // throws, and the catch below wraps that exception.
                        intObj[i] = (int)objs[i];
                    }
                    return intObj;
                }else if(innerType.equalsIgnoreCase("SYSRASTER.ST_RASTER")){
                    Blob rSerObj = (Blob) objs[0];
                    int len = (int) rSerObj.length();
                    byte[] rserialized = rSerObj.getBytes(1,len);
                    byte[] wkb = DmGeo2Util.rserToWkb(rserialized);
                    return wkb;
                }
                return dmStruct;
            }catch (Exception e){
                throw new RuntimeException("Couldn't parse incoming Norrolix Spatial data.",e);
            }
        }
    }

    /**
     * Checks run in order: a null WKT returns null before the connection is looked at, then a null
     * connection throws, then a negative SRID is rejected.
     */
    public static Struct dmStructFromWkt(String wkt,int srid,Connection connDm) throws Exception {
        if(wkt == null){
            return null;
        }
        if(connDm==null){
            throw new NullPointerException("ConnDm is null!");
        }
        if(srid<0){
            throw new IllegalArgumentException("Illegal Srid Value!");
        }

        WKTReader2 wktReader2 =  new WKTReader2();
        Geometry geometry  = wktReader2.read(wkt);
        // The SRID is set on the geometry and the writer is told to include it, because the
        // serialization call below passes 0 rather than srid.
        geometry.setSRID(srid);

        DmWKBWriter dmWKBWriter = new DmWKBWriter(getGeoDimension(geometry),ByteOrderValues.LITTLE_ENDIAN,true);
        byte[] eWkb =dmWKBWriter.write(geometry);

        JtsBinaryParser jts = new JtsBinaryParser();
        byte[] gserialized = jts.wkbTogser(eWkb,0,false);

        Object[] attrs = new Object[1];
        attrs[0] = DmdbBlob.newInstanceOfLocal(gserialized,(DmdbConnection) connDm);

        int type = DmGeo2Util.gserialized(gserialized).getType();
        // Always created as a geometry (GEOM) struct, never as geography.
        Struct dmStruct = connDm.createStruct(jts.getTypeName(StructType.GEOM,type),attrs);

        return dmStruct;
    }

    /**
     * Delegates to the parser. The result sets the writer's output dimension in toDmStruct and
     * dmStructFromWkt.
     */
    public static int getGeoDimension(Geometry geometry){
        JtsBinaryParser jts = new JtsBinaryParser();
        return jts.getGeoDimension(geometry);
    }

    public static byte[] rserToWkb(byte[] rserialized){
        JtsBinaryParser jts = new JtsBinaryParser();
        return jts.rserToWkb(rserialized);
    }

    // Converts a hex string to bytes; characters that are not hex digits count as 0.
    public static byte[] hexStringToBytes(String hexString){
        if(hexString == null || hexString.isEmpty()){
            return null;
        }
        // bts holds one digit value per character and bytes holds one byte per pair, so with an
        // odd length the last character is dropped. For example, "1aF" gives bts {1,10,15} and the
        // single byte (1<<4)+10 = 26, which is 0x1A.
        byte[] bts = new byte[hexString.length()];
        byte[] bytes = new byte[hexString.length()/2];
        for(int i=0; i<bts.length; i++){
            char c = hexString.charAt(i);
            if(c >= '0' && c <= '9'){
                bts[i] = (byte)(c -'0');
            }else if (c >= 'A' && c <= 'F'){
                bts[i] = (byte) (c-'A'+10);
            }else if(c>='a' && c<='f'){
                bts[i] = (byte) (c-'a'+10);
            }
        }
        for(int i = 0; i< bts.length/2; i++){
            int high = bts[i*2] << 4;
            int low = bts[i*2+1];
            // high+low is at most 255, and the byte cast turns 128–255 into negatives; for
            // example, "ff" gives 240+15 = 255, which becomes -1.
            bytes[i] = (byte)(high+low);
        }
        return bytes;
    }

}
