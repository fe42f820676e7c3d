/*
 * Static entry points that convert spatial values between a DM ST_GEOMETRY struct, its serialized
 * blob bytes, WKB and EWKB, WKT text, and Oracle JGeometry objects and structs. The serialized
 * form is handled by JtsBinaryParser, WKB by DmWkb and WKT by DmWkt, while Oracle structs go
 * through JGeometry.loadJS and storeJS. The struct conversions chain these steps: a DM struct
 * becomes blob bytes, then WKB, then a JGeometry. The reverse path goes from JGeometry to WKB to
 * blob bytes to a new struct. Each method builds its own helpers and keeps no state between calls.
 */
package com.norrolix.geotools.util;

import dm.jdbc.driver.DmdbBlob;
import dm.jdbc.driver.DmdbConnection;

import java.io.IOException;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.Struct;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.util.ByteOrder;

public class DmGeo2Util {

    /**
     * Endian names accepted by wkbFromJGeo, compared ignoring case; NDR selects little-endian and
     * XDR big-endian.
     */
    public final static String NDR = "NDR";

    public final static String XDR = "XDR";



    /**
     *
     * @param gserialized :序列化的gserialized对象的ByteArray形式，使用
     *                    ST_GEOMETRY对象的getBytes()方法获取
     * @return :获取对应gserialized对象的srid值
     * @throws Exception
     */
    public static int sridFromGser(byte[] gserialized)throws Exception{
        JtsBinaryParser jts = new JtsBinaryParser();
        int srid = jts.sridFromGserialized(gserialized);
        return srid;
    }

    /**
     * 将dm的Struct对象转换为oracle的Struct对象
     * @param dmStruct :dm的Struct对象
     * @param connOra  :oracle连接Connection对象
     * @return         :oracle的Struct对象
     * @throws Exception
     */
    public static Struct oraStructFromDm(Struct dmStruct,Connection connOra)throws Exception{
        // A null struct maps to null rather than an error, while a null connection is an error
        // because the result is built on it.
        if (dmStruct == null){
            return null;
        }
        if (connOra == null){
            throw new NullPointerException("ConnOra is null!");
        }

        DmWkb dmWkb = new DmWkb(ByteOrder.LITTLE_ENDIAN);
        JtsBinaryParser jts = new JtsBinaryParser();
        Object[] objs = dmStruct.getAttributes();

        // Only the first attribute is used and it must be a Blob; JDBC blob positions start at 1,
        // so getBytes(1, len) reads the whole value, whose length must fit in an int.
        Blob gSerObj = (Blob) objs[0];
        int len = (int) gSerObj.length();
        byte[] gserialized = gSerObj.getBytes(1,len);
        // NDR here matches the little-endian DmWkb that parses the result.
        byte[] wkbByte = jts.gserToWKb(gserialized,NDR,"WKB");
        JGeometry jgeometry = null;
        try{
            jgeometry = dmWkb.toJGeometry(wkbByte);
        }catch (Exception e){
            throw e;
        }
        // The SRID is read separately from the same serialized bytes and set on the geometry
        // before it is stored.
        int srid = jts.sridFromGserialized(gserialized);
        jgeometry.setSRID(srid);
        // storeJS turns the geometry into an Oracle struct on the given connection.
        Struct oraStruct = JGeometry.storeJS(jgeometry,connOra);
        return oraStruct;
    }

    /**
     * 将oracle的Struct对象转换为dm的Struct对象
     * @param oraStruct :oracle的Struct对象
     * @param connDm    :dm连接Connection对象
     * @return          :dm的Struct对象
     * @throws Exception
     */
    public static Struct oraStructToDm(Struct oraStruct,Connection connDm)throws Exception{
        if (oraStruct == null){
            return null;
        }
        if (connDm == null){
            throw new NullPointerException("ConnDm is null!");
        }
        DmWkb dmWkb = new DmWkb(ByteOrder.LITTLE_ENDIAN);
        JtsBinaryParser jts = new JtsBinaryParser();
        // The SRID loaded from the Oracle struct must be non-negative; that same value is written
        // into the serialized form.
        JGeometry jgeometry = JGeometry.loadJS(oraStruct);
        byte[] wkbBts = dmWkb.fromJGeometry(jgeometry);
        if (jgeometry.getSRID() < 0){
            throw new IllegalArgumentException("Illegal Srid Value!");
        }
        byte[] gserialized = jts.wkbTogser(wkbBts,jgeometry.getSRID(),"WKB",false);
        Object[] attrs = new Object[1];
        // The connection must be a DmdbConnection, or the cast throws ClassCastException; the blob
        // made from the serialized bytes is the only attribute of the new SYSGEO2.ST_GEOMETRY
        // struct.
        attrs[0] = DmdbBlob.newInstanceOfLocal(gserialized,(DmdbConnection) connDm);
        Struct dmStruct = connDm.createStruct("SYSGEO2.ST_GEOMETRY", attrs);
        return dmStruct;
    }

    /**
     * 将Wkt文本转换为dm的Struct对象
     * @param wkt   :wkt文本
     * @param srid  :srid值
     * @param connDm :dm连接Connection对象
     * @return      :dm的Struct对象
     * @throws Exception
     */
    public static Struct dmStructFromWkt(String wkt,int srid,Connection connDm)throws Exception{
        if (wkt == null){
            return null;
        }
        if (connDm == null){
            throw new NullPointerException("ConnDm is null!");
        }
        if (srid < 0){
            throw new IllegalArgumentException("Illegal Srid Value!");
        }
        DmWkt dmwkt = new DmWkt();
        // DmWkb is little-endian here, as in the other struct conversions.
        DmWkb dmWkb = new DmWkb(ByteOrder.LITTLE_ENDIAN);
        JtsBinaryParser jts = new JtsBinaryParser();
        JGeometry jgeometry = null;
        byte[] wkbBts = null;
        try {
            // The text is encoded with the platform default charset before parsing; parse or
            // conversion failures propagate unchanged.
            jgeometry = dmwkt.toJGeometry(wkt.getBytes());
            wkbBts = dmWkb.fromJGeometry(jgeometry);
        }catch (Exception e){
            throw  e;
        }
        // The caller's SRID, already checked to be non-negative, goes into the serialized form;
        // the struct is then built as in oraStructToDm.
        byte[] gserialized = jts.wkbTogser(wkbBts,srid,"WKB",false);
        Object[] attrs = new Object[1];
        attrs[0] = DmdbBlob.newInstanceOfLocal(gserialized,(DmdbConnection) connDm);
        Struct dmStruct = connDm.createStruct("SYSGEO2.ST_GEOMETRY", attrs);
        return dmStruct;
    }


    /**
     * 将JGeometry对象转换为WKB(Well-Known Binary)格式
     * @param jgeometry   :oracle中的JGeometry对象
     * @param endian      :wkb字节序
     * @return            :wkb字节数组
     * @throws Exception
     */
    public static byte[] wkbFromJGeo(JGeometry jgeometry,String endian)throws Exception{
        if (jgeometry == null){
            return null;
        }
        // The endian must be named explicitly; null is an error, not a default.
        if (endian == null){
            throw  new NullPointerException("endian is null!");
        }

        ByteOrder byteOrder;
        if (endian.equalsIgnoreCase(NDR)){
            byteOrder = ByteOrder.LITTLE_ENDIAN;
        }else if (endian.equalsIgnoreCase(XDR)){
            byteOrder = ByteOrder.BIG_ENDIAN;
        } else {
            throw new IllegalArgumentException("Unknown Geometry Endian!");
        }

        DmWkb dmWkb = new DmWkb(byteOrder);

        // The element count of the geometry is handed to DmWkb before writing.
        int numGeometries = jgeometry.getElements().length;

        dmWkb.setNum(numGeometries);
        byte[] wkbBts = dmWkb.fromJGeometry(jgeometry);
        return wkbBts;
    }

    /**
     * 将WKB（Well-Known Binary）格式转换为JGeometry对象
     * @param wkb           :wkb字节数组
     * @return              :JGeometry对象
     * @throws Exception
     */
    public static JGeometry wkbToJGeo(byte[] wkb)throws Exception{
        // Null input maps to null, like the other converters in this class.
        if (wkb == null){
            return null;
        }
        ByteOrder byteOrder;
        // The first WKB byte is the byte-order marker, 1 for little-endian and 0 for big-endian,
        // so the array must hold at least one byte; any other marker is rejected.
        if (wkb[0] == 1){
            byteOrder = ByteOrder.LITTLE_ENDIAN;
        } else if (wkb[0] == 0){
            byteOrder = ByteOrder.BIG_ENDIAN;
        } else {
            throw new IllegalArgumentException("Unknown Geometry Endian!");
        }

        DmWkb dmWkb = new DmWkb(byteOrder);
        JGeometry jgeometry = dmWkb.toJGeometry(wkb);
        return jgeometry;
    }

    /**
     * 将序列化的gser对象转换为WKB(Well-Known Binary)格式
     * @param gserialized   :序列化的gser字节数组,使用ST_GEOMETRY对象的getBytes()方法获取
     * @param endian        :WKB(Well-Known Binary)外层字节序
     * @return              :WKB格式的字节数组
     * @throws Exception
     */
    public static byte[] wkbFromGser(byte[] gserialized,String endian)throws Exception{
        JtsBinaryParser jts = new JtsBinaryParser();
        // The endian string goes straight to gserToWKb; this method does not itself compare it
        // with NDR or XDR.
        byte[] wkb = jts.gserToWKb(gserialized,endian,"WKB");
        return wkb;
    }

    /**
     * 将序列化的gser对象转换为EWKB(Extended Well-Known Binary)格式
     * @param gserialized   :序列化的gser字节数组,使用ST_GEOMETRY对象的getBytes()方法获取
     * @param endian        :EWKB(Extended Well-Know Binary)外层字节序
     * @return              :EWKB格式的字节数组
     * @throws Exception
     */
    public static byte[] eWkbFromGser(byte[] gserialized,String endian)throws Exception{
        JtsBinaryParser jts = new JtsBinaryParser();
        // Same as wkbFromGser except that EWKB is requested from the parser.
        byte[] eWKb = jts.gserToWKb(gserialized,endian,"EWKB");
        return eWKb;
    }

    /**
     * 将WKB(Well-Known Binary)转换为ST_Geometry对象(gserialized形式)
     * @param wkb   :wkb字节数组
     * @return      :gser字节数组,用于创建DMStruct(ST_Geometry)对象
     * @throws Exception
     */
    public static byte[] wkbToGserGeom(byte[] wkb)throws Exception{
        JtsBinaryParser jts = new JtsBinaryParser();
        // -1 is passed as the SRID when none is given; the overload below instead requires a
        // non-negative one.
        byte[] gserialized = jts.wkbTogser(wkb,-1,"WKB",false);
        return gserialized;
    }

    /**
     * 将WKB(Well-Known Binary)转换为ST_Geometry对象(gserialized形式)
     * @param wkb   :wkb字节数组
     * @param srid  :srid值
     * @return      :gser字节数组,用于创建DMStruct(ST_Geometry)对象
     * @throws Exception
     */
    public static byte[] wkbToGserGeom(byte[] wkb,int srid)throws Exception{
        // Negative SRIDs are rejected before parsing, so -1 reaches the parser only through the
        // one-argument overload.
        if (srid < 0){
            throw new IllegalArgumentException("Illegal Srid Value!");
        }

        JtsBinaryParser jts = new JtsBinaryParser();
        byte[] gserialized = jts.wkbTogser(wkb,srid,"WKB",false);
        return gserialized;
    }

    /**
     * 将WKB(Well-Known Binary)转换为ST_Geography对象(gserialized形式)
     * @param wkb  :wkb字节数组
     * @return     :gser字节数组,用于创建DMStruct(ST_Geography)对象
     * @throws Exception
     */
    public static byte[] wkbToGserGeog(byte[] wkb)throws Exception{
        JtsBinaryParser jts = new JtsBinaryParser();
        // The true flag is what separates this geography form from the geometry form built by
        // wkbToGserGeom.
        byte[] gserialized = jts.wkbTogser(wkb,-1,"WKB",true);
        return gserialized;
    }

    /**
     * 将WKB(Well-Known Binary)转换为ST_Geography对象(gserialized形式)
     * @param wkb  :wkb字节数组
     * @param srid :srid值
     * @return     :gser字节数组,用于创建DMStruct(ST_Geography)对象
     * @throws Exception
     */
    public static byte[] wkbToGserGeog(byte[] wkb,int srid)throws Exception{
        if (srid < 0){
            throw new IllegalArgumentException("Illegal Srid Value!");
        }

        JtsBinaryParser jts = new JtsBinaryParser();
        byte[] gserialized = jts.wkbTogser(wkb,srid,"WKB",true);
        return gserialized;
    }

    /**
     * 将EWKB(Extended Well-Known Binary)转换为ST_Geometry对象(gserialized形式)
     * @param eWKb   :eWkb字节数组
     * @return       :gser字节数组,用于创建DMStruct(ST_Geometry)对象
     * @throws Exception
     */
    public static byte[] eWkbToGserGeom(byte[] eWKb)throws Exception{
        JtsBinaryParser jts = new JtsBinaryParser();
        // This geometry variant passes 0 as the SRID argument, while eWkbToGserGeog passes -1.
        byte[] gserialized = jts.wkbTogser(eWKb,0,"EWKB",false);
        return gserialized;
    }

    /**
     * 将EWKB(Extended Well-Known Binary)转换为ST_Geography对象(gserialized形式)
     * @param eWKb :eWkb字节数组
     * @return     :gser字节数组,用于创建DMStruct(ST_Geography)对象
     * @throws Exception
     */
    public static byte[] eWkbToGserGeog(byte[] eWKb)throws Exception{
        JtsBinaryParser jts = new JtsBinaryParser();
        byte[] gserialized = jts.wkbTogser(eWKb,-1,"EWKB",true);
        return gserialized;
    }

    /**
     * 将使用gser序列化的gser对象(大外层)转换为存储于数据库中的gser对象(大内层)
     * @param gserIn :gser大外层序列化字节数组
     * @return       :gser大内层序列化字节数组
     * @throws Exception
     */
    public static byte[] transformGser(byte[] gserIn)throws Exception{
        JtsBinaryParser jts = new JtsBinaryParser();
        byte[] gserOut = jts.transformGser(gserIn);
        return gserOut;
    }

    /**
     * 获取使用gser序列化的gser对象所表示的空间对象的类型
     * @param gserialized 外层gser序列化字节数组,使用ST_GEOMETRY对象的getBytes()方法获取
     * @return            空间对象的类型
     * @throws Exception
     */
    public static int getGserType(byte[] gserialized)throws Exception{
        JtsBinaryParser jts = new JtsBinaryParser();
        int type = jts.getGserType(gserialized);
        return type;
    }

    /**
     * 判断使用gser序列化的gser对象所表示的空间对象是否为空集合
     * @param gserialized 外层gser序列化字节数组,使用ST_GEOMETRY对象的getBytes()方法获取
     * @return            true--为空集合,false--不为空集合
     * @throws Exception
     */
    public static boolean gserIsEmpty(byte[] gserialized)throws Exception{
        JtsBinaryParser jts = new JtsBinaryParser();
        boolean isEmpty = jts.gserIsEmpty(gserialized);
        return isEmpty;
    }

    /**
     * 使用Box2D序列化形式转换为字符串
     * @param box2d :box2d序列化字节数组
     * @return      :字符串
     * @throws IOException
     */
    public static String box2dToString(byte[] box2d)throws IOException{
        JtsBinaryParser jts = new JtsBinaryParser();
        String box2dString = jts.box2dToString(box2d);
        return box2dString;
    }

    /**
     * 使用Box3D序列化形式转换为字符串
     * @param box3d :box3d序列化字节数组
     * @return      :字符串
     * @throws IOException
     */
    public static String box3dToString(byte[] box3d)throws IOException{
        JtsBinaryParser jts = new JtsBinaryParser();
        String box3dString = jts.box3dToString(box3d);
        return box3dString;
    }

    /**
     * 使用字符串转换为Box2D序列化形式
     * @param box2dString :字符串
     * @return            :box2d序列化字节数组
     * @throws IOException
     */
    public static byte[] box2dFromString(String box2dString)throws IOException{
        JtsBinaryParser jts = new JtsBinaryParser();
        byte[] box2d = jts.box2dFromString(box2dString);
        return box2d;
    }

    /**
     * 使用字符串转换为Box3D序列化形式
     * @param box3dString :字符串
     * @return            :box3d序列化字节数组
     * @throws IOException
     */
    public static byte[] box3dFromString(String box3dString)throws IOException{
        JtsBinaryParser jts = new JtsBinaryParser();
        byte[] box3d = jts.box3dFromString(box3dString);
        return box3d;
    }

    /**
     * 在使用gser序列化的gser对象(大内层)前面增加大外层
     * @param gserialized :使用gser序列化的gser大内层字节数组
     * @return            :带gser大外层头的gser大内层字节数组
     */
    public static byte[] gserAddHead(byte[] gserialized){
        JtsBinaryParser jts = new JtsBinaryParser();
        return jts.getGserTotal(gserialized);
    }

    /**
     * 将16进制字符串形式的字节数组转换成字节数组形式
     * @param hexString :16进制字符串
     * @return          :字节数组
     */
    public static byte[] hexStringToBytes(String hexString){
        // A null string throws NullPointerException here, and an empty string yields null instead
        // of an empty array.
        if(hexString.isEmpty()){
            return null;
        }
        byte[] bts = new byte[hexString.length()];
        byte[] bytes = new byte[hexString.length()/2];
        // First pass turns each character into its 4-bit value; characters outside 0-9, A-F and
        // a-f leave 0.
        for (int i = 0;i<bts.length;i++){
            char c = hexString.charAt(i);
            if (c >= '0' && c <= '9'){
                bts[i] =(byte) (c-'0');
            } else if (c >= 'A' && c <= 'F'){
                bts[i] =(byte) (c-'A' + 10);
            } else if (c >= 'a' && c <= 'f'){
                bts[i] =(byte) (c-'a' + 10);
            }
        }
        // Second pass joins pairs, high nibble first: "1A" gives (1 << 4) + 10 = 26, and "FF"
        // gives 255, stored as byte -1; with odd length the last character is dropped.
        for (int i =0;i<bts.length / 2;i++){
            int high = bts[i*2]<<4;
            int low = bts[i*2+1];
            bytes[i] = (byte) (high+low);
        }
        return bytes;
    }
}
