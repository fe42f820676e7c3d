/*
 * Converts geometries between a serialized layout called gserialized here and WKB or EWKB, and
 * builds bounding boxes, box geometries and raster WKB from byte layouts. gserToWKb walks the
 * gserialized header (size word, SRID, flag byte, optional extended bytes and stored box) and then
 * copies the typed payload recursively. wkbTogser decodes the WKB type code, peeks ahead with
 * mark/reset to decide emptiness and whether a box is needed, writes a Cartesian or geodetic box
 * and the payload, then gserAddSize prepends the size word. Box helpers share an 8-slot array
 * ordered xmin, xmax, ymin, ymax, zmin, zmax, mmin, mmax. Parse methods consume counts and
 * coordinates strictly in stream order.
 */
package com.norrolix.geotools.util.dm;

import static java.lang.Math.cos;
import static java.lang.Math.max;
import static java.lang.Math.min;
import static java.lang.Math.pow;
import static java.lang.Math.sin;
import static java.lang.Math.sqrt;

import java.io.IOException;
import java.util.Arrays;

import org.geolatte.geom.codec.Wkt;
import org.geotools.geometry.jts.CompoundCurve;
import org.geotools.geometry.jts.CompoundRing;
import org.geotools.geometry.jts.CurvePolygon;
import org.geotools.geometry.jts.JTS;
import org.locationtech.jts.geom.CoordinateSequence;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryCollection;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.LinearRing;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.geom.Polygon;

/**
 * Holds only static constants and no instance fields, so the result of one call never depends on
 * an earlier call on the same instance.
 */
public class JtsBinaryParser {
    /**
     * Type codes of the serialized payload. They equal the WKB codes below for 1 to 12 but diverge
     * afterwards: 13, 14 and 15 here correspond to WKB 15, 17 and 16, so values must pass through
     * geometryWkbType or the mapping switches instead of being reused across the two sets.
     */
    private final static int POINT_TYPE = 1;
    private final static int LINE_TYPE = 2;
    private final static int POLYGON_TYPE = 3;
    private final static int MULTIPOINT_TYPE = 4;
    private final static int MULTILINE_TYPE = 5;
    private final static int MULTIPOLYGON_TYPE = 6;
    private final static int COLLECTION_TYPE = 7;
    private final static int CIRCSTRING_TYPE = 8;
    private final static int COMPOUND_TYPE = 9;
    private final static int CURVEPOLY_TYPE = 10;
    private final static int MULTICURVE_TYPE = 11;
    private final static int MULTISURFACE_TYPE = 12;
    private final static int POLYHEDRALSURFACE_TYPE = 13;
    private final static int TRIANGLE_TYPE = 14;
    private final static int TIN_TYPE = 15;

    /**
     * WKB base type codes, before any dimension offset or EWKB flag is applied; a
     * PolyhedralSurface is 15, a TIN 16 and a Triangle 17.
     */
    private final static int WKB_POINT_TYPE = 1;
    private final static int WKB_LINE_TYPE = 2;
    private final static int WKB_POLYGON_TYPE = 3;
    private final static int WKB_MULTIPOINT_TYPE = 4;
    private final static int WKB_MULTILINE_TYPE = 5;
    private final static int WKB_MULTIPOLYGON_TYPE = 6;
    private final static int WKB_COLLECTION_TYPE = 7;
    private final static int WKB_CIRCSTRING_TYPE = 8;
    private final static int WKB_COMPOUND_TYPE = 9;
    private final static int WKB_CURVEPOLY_TYPE = 10;
    private final static int WKB_MULTICURVE_TYPE = 11;
    private final static int WKB_MULTISURFACE_TYPE = 12;
    private final static int WKB_POLYHEDRALSURFACE_TYPE = 15;
    private final static int WKB_TIN_TYPE = 16;
    private final static int WKB_TRIANGLE_TYPE = 17;

    /**
     * Byte widths used to step over WKB fields: the byte-order byte, a count or type int, and one
     * ordinate.
     */
    private final static int WKB_BYTE_SIZE = 1;
    private final static int WKB_INT_SIZE = 4;
    private final static int WKB_DOUBLE_SIZE = 8;

    /**
     * EWKBFOFFSET covers the top four bits of a type int; any of them set marks an EWKB code,
     * whose Z, M and SRID flags are the single high bits below. For plain WKB, EWKBOFFSET keeps
     * only the low 28 bits before the 1000 and 2000 offsets are read.
     */
    private final static int EWKBFOFFSET = 0xF0000000;
    private final static int EWKBOFFSET = 0x0FFFFFFF;
    private final static int EWKBZOFFSET = 0x80000000;
    private final static int EWKBMOFFSET = 0x40000000;
    private final static int EWKBSRIDFLAG = 0x20000000;

    /**
     * Tolerance used by arcCenter to treat the arc's end points as coincident or its three points
     * as collinear.
     */
    private final static double EPSILON_SQLMM = (1e-8);
    /**
     * Box sentinel: a minimum slot starts at FLT_MAX and a maximum slot at -FLT_MAX, so the first
     * real coordinate compared with min or max replaces both.
     */
    private final static double FLT_MAX = Float.MAX_VALUE;
    private final static double M_PI = Math.PI;
    /**
     * Used by wkbTogser when a geography is requested with srid -1 and the WKB carries no SRID of
     * its own.
     */
    private final static int GEOGRAPHY_SRID_DEFAULT = 4326;
    /**
     * Length below which normalize and normalize2d treat a vector as zero instead of dividing by
     * it.
     */
    private final static double FP_TOLERANCE = 1.0e-12;

    /**
     * Eight-byte pattern written for every ordinate of an empty point and compared against in
     * wkbIsEmpty; a WKB point is empty when all its ordinates match it.
     */
    private final static byte[] NAN = {0, 0, 0, 0, 0, 0, -8, 127};

    // band type
    private static final int BANDTYPE_FLAGS_MASK = 240;
    /**
     * The low four bits of a band type byte hold the pixel type and the high bits hold the flags;
     * RASTER_SERIALIZED_SIZE is the fixed header length in bytes before band data begins.
     */
    private static final int BANDTYPE_PIXTYPE_MASK = 15;
    private static final int BANDTYPE_FLAG_OFFDB = 128;
    private static final int BANDTYPE_FLAG_HASNODATA = 64;
    private static final int BANDTYPE_FLAG_ISNODATA = 32;
    private static final int RASTER_SERIALIZED_SIZE = 64;
    /**
     * Pixel type codes. No constant exists for 9 or 12, so pixtypeSize throws for them, and
     * rserToWkb rejects any code of PT_END or above before asking for a size.
     */
    private static final int PT_1BB = 0;
    private static final int PT_2BUI = 1;
    private static final int PT_4BUI = 2;
    private static final int PT_8BSI = 3;
    private static final int PT_8BUI = 4;
    private static final int PT_16BSI = 5;
    private static final int PT_16BUI = 6;
    private static final int PT_32BSI = 7;
    private static final int PT_32BUI = 8;
    private static final int PT_32BF = 10;
    private static final int PT_64BF = 11;
    private static final int PT_END = 13;

    /**
     * 从字节码流中读取点坐标并写入到 wkbWriter
     *
     * @param gserReader
     * @param wkbWriter
     * @param dimension
     * @param points
     */
    private void ptarrayToWriter(ByteReader gserReader, ByteWriter wkbWriter, int dimension, int points) {
        // Copies points * dimension ordinates as opaque 8-byte chunks through readPart and
        // writePart without decoding them; e.g. 3 XYZ points move 9 chunks, 72 bytes. Callers must
        // already have consumed any count that precedes the coordinates.
        byte[] buf;
        for (int i = 0; i < points * dimension; i++) {
            buf = gserReader.readPart(WKB_DOUBLE_SIZE);
            wkbWriter.writePart(buf);
        }
    }

    /**
     * 获取wkb 类型码
     *
     * @param type
     * @param hasZ
     * @param hasM
     * @param hasS
     * @param variant
     * @return
     * @throws IOException
     */
    private int geometryWkbType(int type, boolean hasZ, boolean hasM, boolean hasS, String variant) throws IOException {
        // The base code is chosen first, and an unknown internal code throws; dimension markers
        // are then added per variant, compared case-insensitively. A LineString with Z and M
        // becomes 3002 for WKB (2 + 1000 + 2000) and 2 with the Z and M high bits set for EWKB;
        // any other variant string returns the bare code.
        int wkbType = 0;
        switch (type) {
            case POINT_TYPE:
                wkbType = WKB_POINT_TYPE;
                break;
            case LINE_TYPE:
                wkbType = WKB_LINE_TYPE;
                break;
            case POLYGON_TYPE:
                wkbType = WKB_POLYGON_TYPE;
                break;
            case MULTIPOINT_TYPE:
                wkbType = WKB_MULTIPOINT_TYPE;
                break;
            case MULTILINE_TYPE:
                wkbType = WKB_MULTILINE_TYPE;
                break;
            case MULTIPOLYGON_TYPE:
                wkbType = WKB_MULTIPOLYGON_TYPE;
                break;
            case COLLECTION_TYPE:
                wkbType = WKB_COLLECTION_TYPE;
                break;
            case CIRCSTRING_TYPE:
                wkbType = WKB_CIRCSTRING_TYPE;
                break;
            case COMPOUND_TYPE:
                wkbType = WKB_COMPOUND_TYPE;
                break;
            case CURVEPOLY_TYPE:
                wkbType = WKB_CURVEPOLY_TYPE;
                break;
            case MULTICURVE_TYPE:
                wkbType = WKB_MULTICURVE_TYPE;
                break;
            case MULTISURFACE_TYPE:
                wkbType = WKB_MULTISURFACE_TYPE;
                break;
            case POLYHEDRALSURFACE_TYPE:
                wkbType = WKB_POLYHEDRALSURFACE_TYPE;
                break;
            case TRIANGLE_TYPE:
                wkbType = WKB_TRIANGLE_TYPE;
                break;
            case TIN_TYPE:
                wkbType = WKB_TIN_TYPE;
                break;
            default:
                throw new IOException("Unsupported geometry type");
        }
        if (variant.equalsIgnoreCase("EWKB")) {
            //如果是ewkb
            if (hasZ)
                wkbType |= EWKBZOFFSET;
            if (hasM)
                wkbType |= EWKBMOFFSET;
            // The SRID flag is set only when hasS is passed true, which gserToWKb does for the
            // top-level geometry and parseCollectionWkb never does for children, matching where an
            // SRID int is actually written.
            if (hasS)
                wkbType |= EWKBSRIDFLAG;
        }
        // Plain WKB has no SRID slot, so hasS is ignored here even when true.
        if (variant.equalsIgnoreCase("WKB")) {
            //如果是wkb
            if (hasZ)
                wkbType += 1000;
            if (hasM)
                wkbType += 2000;
        }
        return wkbType;
    }

    /**
     * 从gserialized中获取srid
     *
     * @param gserialized
     * @return 返回srid
     * @throws IOException
     */
    public int sridFromGserialized(byte[] gserialized) throws IOException {
        // Null input throws instead of returning a default SRID.
        if (gserialized == null)
            throw new IOException("Gserialized is null!");
        // The SRID follows the 4-byte size word at the start of the serialized bytes; readSrid
        // decides how many bytes it takes.
        ByteReader gserReader = new ByteReader(gserialized);
        gserReader.skip(WKB_INT_SIZE);
        int srid = gserReader.readSrid();
        return srid;
    }

    /**
     * 转换为wkb
     * 此方法中，dimension由gseralized中的flag获取，为2d,3d,4d
     *
     * @param gserialized
     * @param endian
     * @param variant
     * @return 返回wkb
     * @throws IOException
     */
    public byte[] gserToWKb(byte[] gserialized, ByteEndian endian, String variant) throws IOException {
        // A null geometry maps to null, while a null endian is an error because the very first
        // output byte depends on it.
        if (gserialized == null)
            return null;
        if (endian == null)
            throw new IOException("Endian is null!");
        ByteReader gserReader = new ByteReader(gserialized);
        ByteWriter wkbWriter = new ByteWriter();
        // The first WKB byte is the order marker, 1 for NDR and 0 for XDR; the writer and the
        // reader's output order are set to the same value so the coordinate chunks copied later
        // land in that order.
        if (endian == ByteEndian.NDR) {
            // NDR order
            wkbWriter.setByteOrder(1);
            wkbWriter.write(1);
            gserReader.setOutByteOrder(1);
        } else {
            // XDR order
            wkbWriter.setByteOrder(0);
            wkbWriter.write(0);
            gserReader.setOutByteOrder(0);
        }
        // Skips the 4-byte size word; its value is not needed when reading.
        gserReader.skip(WKB_INT_SIZE);
        int srid = gserReader.readSrid();
        // An SRID is written only for a variant other than WKB and only when nonzero, so EWKB
        // output of an SRID-0 geometry carries neither SRID flag nor SRID field.
        boolean hasS = true;
        if (variant.equalsIgnoreCase("WKB")) {
            hasS = false;
        }
        if (srid == 0) {
            hasS = false;
        }
        //flag: 1=Z, 2=M, 4=BBOX, 8=GEODETIC, 0x10=EXTENDED
        int flag = gserReader.read();
        boolean hasZ = (flag & 1) != 0 ? true : false;
        boolean hasM = (flag & 2) != 0 ? true : false;
        boolean hasB = (flag & 4) != 0 ? true : false;
        boolean hasG = (flag & 8) != 0 ? true : false;
        boolean hasE = (flag & 0x10) != 0 ? true : false;
        // dimension is the ordinate count per point: 2 for XY, 3 for XYZ or XYM, 4 for XYZM. Every
        // later coordinate skip and copy depends on it.
        int dimension = 2;
        dimension += hasZ ? 1 : 0;
        dimension += hasM ? 1 : 0;
        // Extended-flag data occupies 8 bytes that carry nothing needed for WKB.
        if (hasE)
            gserReader.skip(8);
        // A stored box is 24 bytes when geodetic (six 4-byte floats for x, y and z ranges) and
        // otherwise 8 * dimension bytes, i.e. two 4-byte floats per ordinate, exactly what
        // wkbTogser writes in each case.
        if (hasB) {
            if (hasG)
                gserReader.skip(24);
            else
                gserReader.skip(WKB_DOUBLE_SIZE * dimension);
        }
        // The payload starts with the internal type int; it is converted to a WKB code and the
        // SRID, if any, is written right after it where EWKB places it.
        int type = gserReader.readInt();
        wkbWriter.writeInt(geometryWkbType(type, hasZ, hasM, hasS, variant));
        if (hasS)
            wkbWriter.writeInt(srid);
        boolean isEmpty = false;
        // gserIsEmpty reads counts recursively, so the position is marked before and restored
        // after, leaving the reader at the type's first count for the parse methods.
        gserReader.mark();
        isEmpty = gserIsEmpty(gserReader, type, dimension);
        gserReader.reset();
        // For the WKB variant an empty geometry is finished here: a point gets the NAN pattern
        // once per ordinate because WKB points have no count, anything else a single zero count.
        // Other variants fall through and let each parse method write its own empty form.
        if (isEmpty && variant.equalsIgnoreCase("WKB")) {
            if (type == POINT_TYPE) {
                for (int i = 0; i < dimension; i++)
                    wkbWriter.writePart(NAN, 1);
            } else
                wkbWriter.writeInt(0);
            byte[] wkbByte = wkbWriter.toByteArray();
            return wkbByte;
        }
        // The reader now sits just after the top-level type int, the position every parse method
        // expects.
        switch (type) {
            /* POINTTYPE */
            case POINT_TYPE:
                parsePointWkb(gserReader, wkbWriter, dimension, isEmpty);
                break;

            /* LINETYPE */
            case LINE_TYPE:
            // A CircularString has the same count-then-points layout as a LineString, so it shares
            // that parser.
            case CIRCSTRING_TYPE:
                parseLineStringWkb(gserReader, wkbWriter, dimension, isEmpty);
                break;

            /* POLYGONTYPE */
            case POLYGON_TYPE:
                parsePolygonWkb(gserReader, wkbWriter, dimension, isEmpty);
                break;

            /* MULTIPOINTTYPE */
            case MULTIPOINT_TYPE:
            // All multi and collection types share one layout of a child count followed by typed
            // children, so one recursive parser serves them all.
            case MULTILINE_TYPE:
            case MULTIPOLYGON_TYPE:
            case COLLECTION_TYPE:
            case COMPOUND_TYPE:
            case CURVEPOLY_TYPE:
            case MULTICURVE_TYPE:
            case MULTISURFACE_TYPE:
            case POLYHEDRALSURFACE_TYPE:
            case TIN_TYPE:
                parseCollectionWkb(gserReader, wkbWriter, hasZ, hasM, dimension, variant);
                break;

            case TRIANGLE_TYPE:
                parseTriangleWkb(gserReader, wkbWriter, dimension, isEmpty);
                break;
            default:
                throw new IllegalArgumentException("Unknown Geometry Type!");
        }
        byte[] wkbByte = wkbWriter.toByteArray();
        return wkbByte;
    }

    /**
     * gser to wkb 时处理点类型
     *
     * @param gserReader
     * @param wkbWriter
     * @param dimension
     * @param isEmpty
     */
    private void parsePointWkb(ByteReader gserReader, ByteWriter wkbWriter, int dimension,
                               boolean isEmpty) {
        // A serialized point carries a 4-byte count before its coordinates that WKB has no room
        // for, so that count is skipped in both branches; the empty branch writes the NAN pattern
        // per ordinate instead of coordinates.
        int pointNumber;
        if (isEmpty) {
            for (int i = 0; i < dimension; i++)
                wkbWriter.writePart(NAN, 1);
            gserReader.skip(WKB_INT_SIZE);
            return;
        } else {
            gserReader.skip(WKB_INT_SIZE);
            pointNumber = 1;
            ptarrayToWriter(gserReader, wkbWriter, dimension, pointNumber);
        }
    }

    /**
     * gser to wkb 时处理线类型
     *
     * @param gserReader
     * @param wkbWriter
     * @param dimension
     * @param isEmpty
     */
    private void parseLineStringWkb(ByteReader gserReader, ByteWriter wkbWriter, int dimension,
                                    boolean isEmpty) {
        // The point count is copied as is, then count * dimension ordinates follow; an empty line
        // becomes a zero count, and the reader still steps over its own zero count so the next
        // sibling starts in the right place.
        int pointNumber;
        if (isEmpty) {
            wkbWriter.writeInt(0);
            gserReader.skip(WKB_INT_SIZE);
            return;
        }
        pointNumber = gserReader.readInt();
        wkbWriter.writeInt(pointNumber);
        ptarrayToWriter(gserReader, wkbWriter, dimension, pointNumber);
    }

    /**
     * gser to wkb 时处理面类型
     *
     * @param gserReader
     * @param wkbWriter
     * @param dimension
     * @param isEmpty
     */
    private void parsePolygonWkb(ByteReader gserReader, ByteWriter wkbWriter, int dimension,
                                 boolean isEmpty) {
        // The serialized polygon stores the ring count, then every ring's point count, padded with
        // a zero int when the ring count is odd, and only then all coordinates; WKB instead
        // interleaves each ring's count with its points.
        int ringNumber;
        if (isEmpty) {
            wkbWriter.writeInt(0);
            gserReader.skip(WKB_INT_SIZE);
            return;
        }

        ringNumber = gserReader.readInt();
        wkbWriter.writeInt(ringNumber);

        // All point counts are read up front, then the padding zero after an odd count is
        // skipped. E.g. one ring of 5 points: the counts read are [5], the padding zero is
        // skipped, and the loop writes 5 followed by its 5 points.
        int[] pointNumber = new int[ringNumber];
        for (int i = 0; i < ringNumber; i++)
            pointNumber[i] = gserReader.readInt();

        // 0 is for rings shift
        if (ringNumber % 2 != 0)
            gserReader.skip(WKB_INT_SIZE);

        // Write every ring
        for (int i = 0; i < ringNumber; i++) {
            wkbWriter.writeInt(pointNumber[i]);

            ptarrayToWriter(gserReader, wkbWriter, dimension, pointNumber[i]);
        }
    }

    /**
     * gser to wkb 时处理集合类型
     *
     * @param gserReader
     * @param wkbWriter
     * @param hasZ
     * @param hasM
     * @param dimension
     * @param variant
     * @throws IOException
     */
    private void parseCollectionWkb(ByteReader gserReader, ByteWriter wkbWriter, boolean hasZ, boolean hasM,
                                    int dimension, String variant) throws IOException {
        // Each child is written as a complete WKB geometry with its own byte-order byte and type
        // code; children reuse the parent's Z, M and dimension because a serialized child carries
        // only a type int and no flag byte of its own.
        int innerGeoNumber = gserReader.readInt();

        wkbWriter.writeInt(innerGeoNumber);
        if (innerGeoNumber == 0) {
            return;
        }
        for (int i = 0; i < innerGeoNumber; i++) {
            // Every nested WKB geometry repeats the byte-order marker, taken from the writer so it
            // matches the top-level one.
            wkbWriter.write(wkbWriter.getByteOrder());

            /* Read the sub-type */
            int type = gserReader.readInt();
            boolean innerEmpty = false;
            // Children never get the SRID flag. geometryWkbType throws for an unknown child code
            // before the switch below, which is why that switch has no default.
            wkbWriter.writeInt(geometryWkbType(type, hasZ, hasM, false, variant));

            // Each child's emptiness is peeked and the reader rewound to the child's first count,
            // the same way as for the top-level geometry.
            gserReader.mark();
            innerEmpty = gserIsEmpty(gserReader, type, dimension);
            gserReader.reset();

            switch (type) {
                case POINT_TYPE:
                    parsePointWkb(gserReader, wkbWriter, dimension, innerEmpty);
                    break;

                case LINE_TYPE:
                case CIRCSTRING_TYPE:
                    parseLineStringWkb(gserReader, wkbWriter, dimension, innerEmpty);
                    break;

                case POLYGON_TYPE:
                    parsePolygonWkb(gserReader, wkbWriter, dimension, innerEmpty);
                    break;

                case MULTIPOINT_TYPE:
                case MULTILINE_TYPE:
                case MULTIPOLYGON_TYPE:
                case COLLECTION_TYPE:
                case COMPOUND_TYPE:
                case CURVEPOLY_TYPE:
                case MULTICURVE_TYPE:
                case MULTISURFACE_TYPE:
                case POLYHEDRALSURFACE_TYPE:
                case TIN_TYPE:
                    parseCollectionWkb(gserReader, wkbWriter, hasZ, hasM, dimension, variant);
                    break;
                case TRIANGLE_TYPE:
                    parseTriangleWkb(gserReader, wkbWriter, dimension, innerEmpty);
                    break;
            }
        }
    }

    /**
     * gser to wkb 时处理三角形类型
     *
     * @param gserReader
     * @param wkbWriter
     * @param dimension
     * @param isEmpty
     */
    private void parseTriangleWkb(ByteReader gserReader, ByteWriter wkbWriter, int dimension, boolean isEmpty) {
        // WKB stores a triangle like a polygon with a ring count, while the serialized form stores
        // only one point list, so a ring count of 1 is written before the list is copied as a
        // line; an empty triangle becomes a zero ring count.
        if (isEmpty) {
            wkbWriter.writeInt(0);
            gserReader.skip(WKB_INT_SIZE);
            return;
        }
        wkbWriter.writeInt(1);
        parseLineStringWkb(gserReader, wkbWriter, dimension, isEmpty);
    }

    /**
     * wkb to gser 时判断盒子是否需要
     *
     * @param wkbReader
     * @param type
     * @return
     */
    protected boolean gserIsneedBox(ByteReader wkbReader, int type) {
        // Reads the WKB just after its type (and SRID) field to decide whether wkbTogser stores a
        // box: points never, a line only with more than 2 points, a multipoint unless it has
        // exactly one point, a multiline unless it is a single line of at most 2 points. Every
        // other type, including polygons and curves, gets a box. The caller wraps this call in
        // mark and reset.
        int pointNumber;
        if (type == POINT_TYPE)
            return false;

        if (type == LINE_TYPE) {
            pointNumber = wkbReader.readInt();
            if (pointNumber <= 2)
                return false;
            else
                return true;
        }

        if (type == MULTIPOINT_TYPE) {
            int geoNumber = wkbReader.readInt();
            if (geoNumber == 1) {
                return false;
            } else
                return true;
        }

        if (type == MULTILINE_TYPE) {
            int geoNumber = wkbReader.readInt();
            pointNumber = 0;
            for (int i = 0; i < geoNumber; i++) {
                /* Advance to the "number of points" in each line */
                wkbReader.skip(WKB_BYTE_SIZE + WKB_INT_SIZE);
                pointNumber += wkbReader.readInt();
            }
            // E.g. a multiline holding one 2-point line needs no box, while any multiline with two
            // children does.
            if ((geoNumber == 1) && (pointNumber <= 2))
                return false;
            else
                return true;
        }
        return true;
    }

    /**
     * 判断wkb是否为空
     *
     * @param wkbReader
     * @param type
     * @param dimension
     * @return
     */
    protected boolean wkbIsEmpty(ByteReader wkbReader, int type, int dimension) {
        // Reads from just after the type (and SRID) field and consumes the stream, so callers wrap
        // it in mark and reset. It recurses into collection children and returns true only when
        // every child is empty.
        switch (type) {
            // A WKB point has no count; it is empty only if every ordinate matches the NAN
            // pattern. E.g. with dimension 3, three matches bring nonNanOrdinates from 3 to 0 and the
            // method returns true; a single real ordinate keeps it non-empty.
            case POINT_TYPE: {
                int nonNanOrdinates = dimension;
                for (int i = 1; i <= dimension; i++) {
                    byte[] buf = wkbReader.readPart(WKB_DOUBLE_SIZE, 1);
                    if (Arrays.equals(buf, NAN))
                        nonNanOrdinates--;
                }
                if (nonNanOrdinates == 0)
                    return true;
                break;
            }
            // These types open with one count: points for a line or circular string, rings for a
            // polygon or triangle. A zero count means empty.
            case LINE_TYPE:
            case POLYGON_TYPE:
            case CIRCSTRING_TYPE:
            case WKB_TRIANGLE_TYPE: {
                int pointNumber = wkbReader.readInt();
                if (pointNumber == 0)
                    return true;
                break;
            }
            // The labels WKB_TRIANGLE_TYPE, WKB_POLYHEDRALSURFACE_TYPE and WKB_TIN_TYPE are WKB
            // codes, as wkbTogser passes the type here before mapping it to internal codes.
            case MULTIPOINT_TYPE:
            case MULTILINE_TYPE:
            case MULTIPOLYGON_TYPE:
            case COLLECTION_TYPE:
            case COMPOUND_TYPE:
            case CURVEPOLY_TYPE:
            case MULTICURVE_TYPE:
            case MULTISURFACE_TYPE:
            case WKB_POLYHEDRALSURFACE_TYPE:
            case WKB_TIN_TYPE: {
                // No children means empty. Otherwise each child header is stepped through and the
                // child checked recursively; an empty child is fully consumed by its check, and
                // the first non-empty child ends the search, so the reader never has to be
                // advanced past coordinates.
                int innerGeoNumber = wkbReader.readInt();
                if (innerGeoNumber == 0) {
                    return true;
                }
                for (int i = 0; i < innerGeoNumber; i++) {
                    // Steps over the child's byte-order byte; the child's own order is not checked
                    // and the parent reader's order stays in use.
                    wkbReader.skip(WKB_BYTE_SIZE);
                    int innerType = 0;
                    // Only two bytes of the child's 4-byte type int are read: the leading pair in
                    // little-endian order, the trailing pair in big-endian, which either way is
                    // the half holding codes below 65536, so EWKB flag bits in the other half are
                    // dropped.
                    if (wkbReader.getReaderByteOrder() == 1) {
                        innerType = wkbReader.getRepPartValue(2);
                        wkbReader.skip(2);
                    } else {
                        wkbReader.skip(2);
                        innerType = wkbReader.getRepPartValue(2);
                    }
                    // Strips dimension offsets, 2000 first and then 1000, so 3002 becomes 1002 and
                    // then 2.
                    if (innerType > 2000) {
                        innerType -= 2000;
                    }
                    if (innerType > 1000) {
                        innerType -= 1000;
                    }
                    if (!wkbIsEmpty(wkbReader, innerType, dimension)) {
                        return false;
                    }
                }
                return true;
            }
        }
        // Types not listed, including unknown codes, are reported as not empty.
        return false;
    }

    /**
     * 判断gser 是否为空
     *
     * @param gserReader
     * @param type
     * @param dimension
     * @return
     */
    protected boolean gserIsEmpty(ByteReader gserReader, int type, int dimension) {
        // Same idea as wkbIsEmpty but for the serialized layout, where points also carry a count
        // and children carry only a 4-byte type int with no byte-order byte. The reader must start
        // at the type's first count.
        switch (type) {
            case POINT_TYPE:
            case LINE_TYPE:
            case POLYGON_TYPE:
            case CIRCSTRING_TYPE:
            case TRIANGLE_TYPE: {
                int pointNumber = gserReader.readInt();
                if (pointNumber == 0)
                    return true;
                break;
            }
            case MULTIPOINT_TYPE:
            case MULTILINE_TYPE:
            case MULTIPOLYGON_TYPE:
            case COLLECTION_TYPE:
            case COMPOUND_TYPE:
            case CURVEPOLY_TYPE:
            case MULTICURVE_TYPE:
            case MULTISURFACE_TYPE:
            case POLYHEDRALSURFACE_TYPE:
            case TIN_TYPE: {
                int innerGeoNumber = gserReader.readInt();
                if (innerGeoNumber == 0)
                    return true;
                // An empty child is fully consumed by its check (a zero count is all it holds), so
                // the next child's type int follows directly; the loop stops at the first
                // non-empty child and therefore never needs to skip coordinates.
                for (int i = 0; i < innerGeoNumber; i++) {
                    int innerType = gserReader.readInt();
                    if (!gserIsEmpty(gserReader, innerType, dimension))
                        return false;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * wkb to gser 时获取经纬度盒子
     *
     * @param wkbReader
     * @param type
     * @param hasZ
     * @param hasM
     * @param box
     */
    protected void calculateBoxGeodetic(ByteReader wkbReader, int type, boolean hasZ, boolean hasM, double[] box) {
        // Selects a geodetic box routine by WKB code. Types without a case, such as curves, leave
        // box untouched, so it keeps whatever the caller put in it.
        int pointNumber;
        switch (type) {
            case POINT_TYPE:
                pointNumber = 1;
                calculateGboxGeodetic(wkbReader, hasZ, hasM, pointNumber, box);
                break;
            case LINE_TYPE:
            case WKB_TRIANGLE_TYPE:
                // A WKB triangle starts with a ring count; it is skipped and the single ring is
                // handled like a line.
                if (type == WKB_TRIANGLE_TYPE)
                    wkbReader.skip(WKB_INT_SIZE);
                pointNumber = wkbReader.readInt();
                calculateGboxGeodetic(wkbReader, hasZ, hasM, pointNumber, box);
                break;
            case MULTIPOINT_TYPE:
            case MULTILINE_TYPE:
            case MULTIPOLYGON_TYPE:
            case COLLECTION_TYPE:
            case WKB_POLYHEDRALSURFACE_TYPE:
            case WKB_TIN_TYPE:
                collectionCalculateGboxGeodetic(wkbReader, hasZ, hasM, box);
                break;
            case POLYGON_TYPE:
                polygonCalculateGboxGeodetic(wkbReader, hasZ, hasM, box);
                break;
            default:
                break;
        }
    }

    /**
     * wkb to gser 时获取线的经纬度盒子
     *
     * @param wkbReader
     * @param hasZ
     * @param hasM
     * @param pointNumber
     * @param box
     */
    protected void calculateGboxGeodetic(ByteReader wkbReader, boolean hasZ, boolean hasM, int pointNumber, double[] box) {
        // Each point is converted from longitude and latitude to a unit-sphere vector, each edge
        // is boxed by edgeCalculateGbox, and the edge boxes are merged. The first edge box is
        // copied into oldbox, later ones merged into it, and all 8 slots of oldbox finally
        // overwrite the caller's box.
        boolean first = true;
        double[] oldbox = new double[8];
        double[] newbox = new double[8];

        newbox[6] = FLT_MAX;
        newbox[4] = FLT_MAX;
        newbox[2] = FLT_MAX;
        newbox[0] = FLT_MAX;
        newbox[7] = -FLT_MAX;
        newbox[5] = -FLT_MAX;
        newbox[3] = -FLT_MAX;
        newbox[1] = -FLT_MAX;
        Point4d p = new Point4d();
        Point4d A1 = new Point4d();
        Point4d A2 = new Point4d();
        if (pointNumber == 0)
            return;
        getPoint4d(wkbReader, hasZ, hasM, p);
        ll2cart(p, A1);
        // A single point has no edge, so the box is just that point's x, y and z; slots 6 and 7
        // are not written.
        if (pointNumber == 1) {
            box[0] = box[1] = A1.x;
            box[2] = box[3] = A1.y;
            box[4] = box[5] = A1.z;
            return;
        }
        // One edge per consecutive pair of points, so n points give n - 1 edge boxes.
        for (int i = 1; i < pointNumber; i++) {
            getPoint4d(wkbReader, hasZ, hasM, p);
            ll2cart(p, A2);
            edgeCalculateGbox(A1, A2, newbox);
            if (first) {
                oldbox = Arrays.copyOfRange(newbox, 0, newbox.length);
                first = false;
            } else {
                // Z is always merged because the geocentric vectors have a z component even for 2D
                // input.
                gbox_merge(newbox, oldbox, true, hasM);
            }
            // The end of this edge becomes the start of the next; fields are copied because A2 is
            // overwritten on the next iteration.
            A1.x = A2.x;
            A1.y = A2.y;
            A1.z = A2.z;
        }
        for (int i = 0; i < 8; i++) {
            box[i] = oldbox[i];
        }
    }

    /**
     * 计算出笛卡尔坐标
     *
     * @param g 经纬度信息
     * @param p 笛卡尔信息
     */
    protected void ll2cart(Point4d g, Point4d p) {
        // Longitude (x) and latitude (y) in degrees become a unit vector. E.g. (0, 0) maps to (1,
        // 0, 0), (90, 0) to about (0, 1, 0), and latitude 90 to z = 1.
        double x_rad = M_PI * g.x / 180.0;
        double y_rad = M_PI * g.y / 180.0;
        double cos_y_rad = cos(y_rad);

        p.x = cos_y_rad * cos(x_rad);
        p.y = cos_y_rad * sin(x_rad);
        p.z = sin(y_rad);
    }

    /**
     * wkb to gser 时计算一条边的盒子
     *
     * @param A1
     * @param A2
     * @param box
     */
    protected void edgeCalculateGbox(Point4d A1, Point4d A2, double[] box) {
        // The box of a great-circle edge is its two end points plus any axis extreme the edge
        // passes. The edge is projected into a 2D frame spanning its plane (A1 and the
        // perpendicular A3); each of the six axis directions is projected into that frame and lies
        // on the edge when it falls on the far side of the chord from the frame origin.
        Point4d R1 = new Point4d();
        Point4d R2 = new Point4d();
        Point4d RX = new Point4d();
        Point4d O = new Point4d();
        Point4d AN = new Point4d();
        Point4d A3 = new Point4d();

        box[0] = box[1] = A1.x;
        box[2] = box[3] = A1.y;
        box[4] = box[5] = A1.z;
        gboxMergePoint3d(A2, box);

        // Identical end points give a zero-length edge whose box is already complete.
        if (A1.x == A2.x && A1.y == A2.y && A1.z == A2.z)
            return;

        // Antipodal end points span no unique great circle, so only the end points are kept.
        if (A1.x == -1.0 * A2.x && A1.y == -1.0 * A2.y && A1.z == -1.0 * A2.z)
            return;

        // AN is the unit normal of the edge's plane, and A3 = AN x A1 is the unit vector in that
        // plane perpendicular to A1, so A1 and A3 form an orthonormal frame for the circle.
        unitNormal(A1, A2, AN);
        unitNormal(AN, A1, A3);

        /* Initialize our rotated reference frame */
        R1.x = 1.0;
        R1.y = 0.0;
        // In that frame A1 is (1, 0) and A2 is (A2·A1, A2·A3), the cosine and sine of the angle
        // between the end points.
        R2.x = dotProduct(A2, A1);
        R2.y = dotProduct(A2, A3);

        Point4d[] X = new Point4d[6];

        /* Initialize our Cartesian reference frame */
        for (int i = 0; i < 6; i++) {
            X[i] = new Point4d();
        }
        // X holds the six unit axis directions +x, -x, +y, -y, +z, -z as candidate extreme points.
        Point4d xPos = X[0];
        Point4d yPos = X[2];
        X[4].z = 1.0;
        yPos.y = 1.0;
        xPos.x = 1.0;
        Point4d xNeg = X[1];
        Point4d yNeg = X[3];
        X[5].z = -1.0;
        yNeg.y = -1.0;
        xNeg.x = -1.0;
        // O is the origin of the 2D frame; points on the opposite side of chord R1-R2 from it lie
        // on the short arc between the end points.
        O.y = 0.0;
        O.x = 0.0;
        /* Which side of R is O on? */
        int o_side = segmentSide(R1, R2, O);
        for (int i = 0; i < 6; i++) {
            /* Add the cartesian axis crossing as a potential extrema */
            RX.x = dotProduct(X[i], A1);
            RX.y = dotProduct(X[i], A3);
            // Normalizing places the projected axis on the unit circle; an axis perpendicular to
            // the plane projects to (0, 0), lands on the origin's side and is never merged.
            normalize2d(RX);

            // Worked case: A1 = (1, 0, 0) and A2 = (0, 1, 0) give A3 = (0, 1, 0) and R2 = (0, 1);
            // O lies on side -1, -x projects to (-1, 0) also on side -1 and is skipped, while +x
            // and +y project onto the chord ends (side 0) and are merged, leaving x and y in [0,
            // 1] and z at 0.
            if (segmentSide(R1, R2, RX) != o_side) {
                Point4d Xn = new Point4d();
                // Maps the 2D frame point back to 3D as RX.x * A1 + RX.y * A3.
                Xn.x = RX.x * A1.x + RX.y * A3.x;
                Xn.y = RX.x * A1.y + RX.y * A3.y;
                Xn.z = RX.x * A1.z + RX.y * A3.z;
                mergePoint3d(Xn, box);
            }
        }
    }

    /**
     * 将点合并到盒子中
     *
     * @param p
     * @param box
     */
    protected void gboxMergePoint3d(Point4d p, double[] box) {
        box[0] = min(box[0], p.x);
        box[1] = max(box[1], p.x);
        box[2] = min(box[2], p.y);
        box[3] = max(box[3], p.y);
        box[4] = min(box[4], p.z);
        box[5] = max(box[5], p.z);
    }

    /**
     * 求两向量的单位法向量
     *
     * @param P1
     * @param P2
     * @param normal
     */
    void unitNormal(Point4d P1, Point4d P2, Point4d normal) {
        // Returns the unit normal of the plane through P1 and P2. P3 is P1 + P2 when they point
        // apart, P2 - P1 when nearly parallel (dot above 0.95), and P2 otherwise; each gives the
        // same cross-product direction with P1 because P1 x P1 is zero, while keeping P3 away from
        // P1.
        double p_dot = dotProduct(P1, P2);
        Point4d P3 = new Point4d();
        if (p_dot < 0) {
            P3.x = P1.x + P2.x;
            P3.y = P1.y + P2.y;
            P3.z = P1.z + P2.z;
            normalize(P3);
        } else if (p_dot > 0.95) {
            P3.x = P2.x - P1.x;
            P3.y = P2.y - P1.y;
            P3.z = P2.z - P1.z;
            normalize(P3);
        } else {
            P3.x = P2.x;
            P3.y = P2.y;
            P3.z = P2.z;
        }

        // Cross product P1 x P3, normalized below; a degenerate result becomes the zero vector
        // through normalize.
        normal.x = P1.y * P3.z - P1.z * P3.y;
        normal.y = P1.z * P3.x - P1.x * P3.z;
        normal.z = P1.x * P3.y - P1.y * P3.x;

        normalize(normal);
    }

    /**
     * 求两向量的点积
     *
     * @param p1
     * @param p2
     * @return
     */
    protected double dotProduct(Point4d p1, Point4d p2) {
        return (p1.x * p2.x + p1.y * p2.y + p1.z * p2.z);
    }

    /**
     * Scales to unit length; any vector shorter than FP_TOLERANCE becomes (0, 0, 0) instead of
     * being divided by nearly zero. m is left untouched.
     */
    protected void normalize(Point4d P3) {
        double d = (sqrt((P3.x) * (P3.x) + (P3.y) * (P3.y) + (P3.z) * (P3.z)));
        if (Math.abs(d) < FP_TOLERANCE) {
            P3.z = P3.y = P3.x = 0.0;
        } else {
            P3.x /= d;
            P3.y /= d;
            P3.z /= d;
        }
    }

    /**
     * Same rule as normalize but over x and y only; z and m keep their values.
     */
    protected void normalize2d(Point4d P3) {
        double d = (sqrt((P3.x) * (P3.x) + (P3.y) * (P3.y)));
        if (Math.abs(d) < FP_TOLERANCE) {
            P3.y = P3.x = 0.0;
        } else {
            P3.x /= d;
            P3.y /= d;
        }
    }

    /**
     * 更新盒子
     *
     * @param p
     * @param gbox
     */
    protected void mergePoint3d(Point4d p, double[] gbox) {
        // Same widening as gboxMergePoint3d: slots 0 to 5 only, so M slots never change here.
        gbox[0] = min(gbox[0], p.x);
        gbox[1] = max(gbox[1], p.x);
        gbox[2] = min(gbox[2], p.y);
        gbox[3] = max(gbox[3], p.y);
        gbox[4] = min(gbox[4], p.z);
        gbox[5] = max(gbox[5], p.z);
    }

    /**
     * wkb to gser 时获取面的经纬度盒子
     *
     * @param wkbReader
     * @param hasZ
     * @param hasM
     * @param box
     */
    protected void polygonCalculateGboxGeodetic(ByteReader wkbReader, boolean hasZ, boolean hasM, double[] box) {
        // Each ring's geodetic box is computed and merged, the first copied into oldbox; then
        // gboxCheckPoles widens the result and all 8 slots are copied out. Interior rings take
        // part, unlike in calculateBoxCartesian.
        double[] ringbox = new double[8];
        double[] oldbox = new double[8];
        boolean first = true;
        // The reader must sit at the WKB ring count, right after the type (and SRID).
        int ringsNumber = wkbReader.readInt();
        ringbox[6] = FLT_MAX;
        ringbox[4] = FLT_MAX;
        ringbox[2] = FLT_MAX;
        ringbox[0] = FLT_MAX;
        ringbox[7] = -FLT_MAX;
        ringbox[5] = -FLT_MAX;
        ringbox[3] = -FLT_MAX;
        ringbox[1] = -FLT_MAX;
        for (int i = 0; i < ringsNumber; i++) {
            int pointNumber = wkbReader.readInt();
            calculateGboxGeodetic(wkbReader, hasZ, hasM, pointNumber, ringbox);
            if (first) {
                oldbox = Arrays.copyOfRange(ringbox, 0, ringbox.length);
                first = false;
            } else {
                gbox_merge(ringbox, oldbox, true, hasM);
            }
        }
        // Edge boxes alone miss a pole that a ring encloses, so when two coordinate ranges both
        // straddle zero the third range is stretched toward the matching pole; e.g. x in [-0.5,
        // 0.5], y in [-0.5, 0.5] and z in [0.8, 0.9] yields z in [0.8, 1].
        gboxCheckPoles(oldbox);
        for (int i = 0; i < 8; i++) {
            box[i] = oldbox[i];
        }
    }

    /**
     * wkb to gser 时 检查盒子是否需要包含极点
     *
     * @param gbox
     */
    protected void gboxCheckPoles(double[] gbox) {
        /* Need to add pole in X/Y */
        if (gbox[0] < 0.0 && gbox[1] > 0.0 && gbox[2] < 0.0 && gbox[3] > 0.0)
            if (gbox[4] > 0 && gbox[5] > 0)
                gbox[5] = 1.0;
            else if (gbox[4] < 0 && gbox[5] < 0)
                gbox[4] = -1.0;
            else {
                // Reached when x and y straddle zero and the z range is not strictly on one side
                // of zero, so both z extremes are stretched to -1 and 1.
                gbox[4] = -1.0;
                gbox[5] = 1.0;
            }

		/* Need to add pole in X/Z */
        if (gbox[0] < 0.0 && gbox[1] > 0.0 && gbox[4] < 0.0 && gbox[5] > 0.0)
            if (gbox[2] > 0 && gbox[3] > 0)
                gbox[3] = 1.0;
            else if (gbox[2] < 0 && gbox[3] < 0)
                gbox[2] = -1.0;
            else {
                // Same case for the y range once x and z both straddle zero.
                gbox[3] = 1.0;
                gbox[2] = -1.0;
            }

		/* Need to add pole in Y/Z */
        if (gbox[2] < 0.0 && gbox[3] > 0.0 && gbox[4] < 0.0 && gbox[5] > 0.0)
            if (gbox[0] > 0 && gbox[1] > 0)
                gbox[1] = 1.0;
            else if (gbox[0] < 0 && gbox[1] < 0)
                gbox[0] = -1.0;
            else {
                // Same case for the x range once y and z both straddle zero.
                gbox[1] = 1.0;
                gbox[0] = -1.0;
            }
    }

    /**
     * wkb to gser 时 获取集合的经纬度盒子
     *
     * @param wkbReader
     * @param hasZ
     * @param hasM
     * @param box
     */
    protected void collectionCalculateGboxGeodetic(ByteReader wkbReader, boolean hasZ, boolean hasM, double[] box) {
        // Same merge scheme as the other geodetic routines, over WKB children read one header at a
        // time; newbox is reused for every child and the first child box is copied into oldbox.
        double[] newbox = new double[8];
        double[] oldbox = new double[8];
        boolean first = true;
        int geomsNumber = wkbReader.readInt();
        newbox[6] = FLT_MAX;
        newbox[4] = FLT_MAX;
        newbox[2] = FLT_MAX;
        newbox[0] = FLT_MAX;
        newbox[7] = -FLT_MAX;
        newbox[5] = -FLT_MAX;
        newbox[3] = -FLT_MAX;
        newbox[1] = -FLT_MAX;
        for (int i = 0; i < geomsNumber; i++) {
            // Steps over the child's byte-order byte, then reads the half of the type int that
            // holds the code, the same way as wkbIsEmpty.
            wkbReader.skip(WKB_BYTE_SIZE);
            int type = 0;
            if (wkbReader.getReaderByteOrder() == 1) {
                type = wkbReader.getRepPartValue(2);
                wkbReader.skip(2);
            } else {
                wkbReader.skip(2);
                type = wkbReader.getRepPartValue(2);
            }
            if (type > 2000) {
                type -= 2000;
            }
            if (type > 1000) {
                type -= 1000;
            }
            // For the types it handles, calculateBoxGeodetic consumes the whole child, leaving the
            // reader at the next child's header.
            calculateBoxGeodetic(wkbReader, type, hasZ, hasM, newbox);
            if (first) {
                oldbox = Arrays.copyOfRange(newbox, 0, newbox.length);
                first = false;
            } else {
                gbox_merge(newbox, oldbox, true, hasM);
            }
        }
        // With no children oldbox stays all zeros and those zeros are copied into box.
        for (int i = 0; i < 8; i++) {
            box[i] = oldbox[i];
        }
    }

    /**
     * 不要经纬度时 获取盒子
     *
     * @param wkbReader
     * @param type
     * @param hasZ
     * @param hasM
     * @param box
     */
    protected void calculateBoxCartesian(ByteReader wkbReader, int type, boolean hasZ, boolean hasM, double[] box) {
        // Selects a Cartesian box routine by WKB code. Each case consumes its geometry fully,
        // which the collection routine relies on to reach the next child; codes without a case
        // leave box untouched.
        int pointNumber;
        switch (type) {
            case POINT_TYPE:
                pointNumber = 1;
                calculateGboxCartesian(wkbReader, hasZ, hasM, pointNumber, box);
                break;
            case LINE_TYPE:
                pointNumber = wkbReader.readInt();
                calculateGboxCartesian(wkbReader, hasZ, hasM, pointNumber, box);
                break;
            // Only the first ring, the exterior, is measured; a WKB triangle has the same layout
            // as a polygon.
            case POLYGON_TYPE:
            case WKB_TRIANGLE_TYPE:
                int ringNumber = wkbReader.readInt();
                if (ringNumber == 0)
                    break;
                pointNumber = wkbReader.readInt();
                calculateGboxCartesian(wkbReader, hasZ, hasM, pointNumber, box);
                if (ringNumber > 1) {
                    // 内环不参与盒子计算，按坐标维度跳过
                    int coordinates = 2 + (hasZ ? 1 : 0) + (hasM ? 1 : 0);
                    // Interior rings are skipped by size: e.g. an XYZ ring of 4 points skips 4 * 8
                    // * 3 = 96 bytes after its count.
                    for (int i = 0; i < ringNumber - 1; i++) {
                        pointNumber = wkbReader.readInt();
                        wkbReader.skip(pointNumber * WKB_DOUBLE_SIZE * coordinates);
                    }
                }
                break;
            // An arc can bulge past its control points, so a circular string is boxed with arc
            // geometry instead of a plain min and max.
            case CIRCSTRING_TYPE:
                pointNumber = wkbReader.readInt();
                circstringCalculateGboxCartesian(wkbReader, hasZ, hasM, pointNumber, box);
                break;
            case MULTIPOINT_TYPE:
            case MULTILINE_TYPE:
            case MULTIPOLYGON_TYPE:
            case COLLECTION_TYPE:
            case COMPOUND_TYPE:
            case CURVEPOLY_TYPE:
            case MULTICURVE_TYPE:
            case MULTISURFACE_TYPE:
            case WKB_POLYHEDRALSURFACE_TYPE:
            case WKB_TIN_TYPE:
                collectionCalculateGboxCartesian(wkbReader, hasZ, hasM, box);
                break;
            default:
                break;
        }
    }

    /**
     * 不要经纬度时 获取circularstring盒子
     *
     * @param wkbReader
     * @param hasZ
     * @param hasM
     * @param pointNumber
     * @param box
     */
    protected void circstringCalculateGboxCartesian(ByteReader wkbReader, boolean hasZ, boolean hasM,
                                                    int pointNumber, double[] box) {
        // Reads all points first, then boxes each arc of three consecutive points (start, middle,
        // end), stepping by two so neighbouring arcs share an end point, and merges each arc box
        // straight into the caller's box, which must already hold sentinels or earlier results.
        double[] newBox = new double[8];
        Point4d[] points = new Point4d[pointNumber];

        for (int i = 0; i < pointNumber; i++) {
            points[i] = new Point4d();
            getPoint4d(wkbReader, hasZ, hasM, points[i]);
        }
        for (int i = 1; i < pointNumber; i += 2) {
            Point4d p1 = points[i - 1];
            Point4d p2 = points[i];
            Point4d p3 = points[i + 1];
            // E.g. 5 points form the arcs (0, 1, 2) and (2, 3, 4).
            if (arcCalculateGboxCartesian(p1, p2, p3, newBox, hasZ, hasM) != 0) {
                gbox_merge(newBox, box, hasZ, hasM);
            }
        }
    }

    /**
     * 从字节流中读取点
     *
     * @param wkbReader
     * @param hasZ
     * @param hasM
     * @param p
     */
    protected void getPoint4d(ByteReader wkbReader, boolean hasZ, boolean hasM, Point4d p) {
        // Reads x and y, then z and m only when present, in that order; an absent ordinate keeps
        // whatever value p already held.
        p.x = wkbReader.readDouble();
        p.y = wkbReader.readDouble();
        if (hasZ) {
            p.z = wkbReader.readDouble();
        }
        if (hasM) {
            p.m = wkbReader.readDouble();
        }
    }

    /**
     * 不要经纬度时 获取圆弧的盒子
     *
     * @param p1
     * @param p2
     * @param p3
     * @param gbox
     * @param hasZ
     * @param hasM
     * @return
     */
    protected int arcCalculateGboxCartesian(Point4d p1, Point4d p2, Point4d p3, double[] gbox, boolean hasZ,
                                            boolean hasM) {
        // Boxes one arc p1-p2-p3 in x and y: a collinear arc uses its end points, a closed arc (p1
        // equal to p3) the full circle, otherwise the end points widened by each of the circle's
        // four axis extremes lying on the same side of chord p1-p3 as p2. Always returns 1.
        Point4d xmin = new Point4d();
        Point4d xmax = new Point4d();
        Point4d ymin = new Point4d();
        Point4d ymax = new Point4d();
        Point4d C = new Point4d();
        double radius = arcCenter(p1, p2, p3, C, hasZ, hasM);

        // Z and M ranges come from the end points only; ordinates absent from the input keep
        // whatever the Point4d objects held.
        gbox[4] = min(p1.z, p3.z);
        gbox[5] = max(p1.z, p3.z);
        gbox[6] = min(p1.m, p3.m);
        gbox[7] = max(p1.m, p3.m);

        /* Negative radius implies collinear points */
        if (radius < 0) {
            // arcCenter returns a negative radius for collinear points.
            gbox[0] = min(p1.x, p3.x);
            gbox[1] = max(p1.x, p3.x);
            gbox[2] = min(p1.y, p3.y);
            gbox[3] = max(p1.y, p3.y);
            return 1;
        }

        /* Start computing the box */
        if (p1.x == p3.x && p1.y == p3.y) {
            // A closed arc is a full circle, so its box is the center plus or minus the radius in
            // x and y.
            gbox[0] = C.x - radius;
            gbox[1] = C.x + radius;
            gbox[2] = C.y - radius;
            gbox[3] = C.y + radius;
            return 1;
        }

        gbox[0] = min(p1.x, p3.x);
        gbox[1] = max(p1.x, p3.x);
        gbox[2] = min(p1.y, p3.y);
        gbox[3] = max(p1.y, p3.y);

        // Worked case: p1 = (1, 0), p2 = (0, 1), p3 = (-1, 0) give center (0, 0) and radius 1; p2
        // is on side 1, ymax (0, 1) is also on side 1 and sets the y max to 1, ymin (0, -1) is on
        // side -1 and is ignored, and xmin and xmax lie on the chord (side 0), so the box is x in
        // [-1, 1], y in [0, 1].
        xmin.x = C.x - radius;
        xmin.y = C.y;
        ymin.x = C.x;
        ymin.y = C.y - radius;
        xmax.x = C.x + radius;
        xmax.y = C.y;
        ymax.x = C.x;
        ymax.y = C.y + radius;

        /* Make sure we cover the first arc point */
        int p2Side = segmentSide(p1, p3, p2);

		/* X mininum */
        if (p2Side == segmentSide(p1, p3, xmin))
            gbox[0] = xmin.x;

		/* X maximum */
        if (p2Side == segmentSide(p1, p3, xmax))
            gbox[1] = xmax.x;

		/* Y minimum */
        if (p2Side == segmentSide(p1, p3, ymin))
            gbox[2] = ymin.y;

		/* Y maximum */
        if (p2Side == segmentSide(p1, p3, ymax))
            gbox[3] = ymax.y;

        return 1;
    }

    /**
     * 判断点q在线p1p2的哪一边
     *
     * @param p1
     * @param p2
     * @param q
     * @return
     */
    protected int segmentSide(Point4d p1, Point4d p2, Point4d q) {
        // Sign of the 2D cross product of q - p1 with p2 - p1; 0 means collinear. E.g. p1 = (0,
        // 0), p2 = (1, 0), q = (0, 1) gives -1, so a point to the left of the direction p1 to p2
        // yields -1.
        double side = ((q).x - p1.x) * (p2.y - p1.y) - (p2.x - p1.x) * ((q).y - p1.y);
        if (side > 0) {
            return 1;
        } else if (side < 0) {
            return -1;
        } else {
            return 0;
        }
    }

    /**
     * 不要经纬度时 获取circularstring的圆心和半径
     *
     * @param p1
     * @param p2
     * @param p3
     * @param result
     * @param hasZ
     * @param hasM
     * @return
     */
    protected double arcCenter(Point4d p1, Point4d p2, Point4d p3, Point4d result, boolean hasZ, boolean hasM) {
        // When the end points coincide within EPSILON_SQLMM the arc is a full circle and p2 is
        // taken as the point opposite p1, so the center is their midpoint and the radius half
        // their distance; e.g. p1 = (0, 0), p2 = (2, 0) gives center (1, 0) and radius 1.
        if (Math.abs(p1.x - p3.x) < EPSILON_SQLMM && Math.abs(p1.y - p3.y) < EPSILON_SQLMM) {
            double cx = p1.x + (p2.x - p1.x) / 2.0;
            double cy = p1.y + (p2.y - p1.y) / 2.0;
            result.x = cx;
            result.y = cy;
            double cr = sqrt(pow(cx - p1.x, 2.0) + pow(cy - p1.y, 2.0));
            return cr;
        }

        double dx21 = p2.x - p1.x;
        double dy21 = p2.y - p1.y;
        double dx31 = p3.x - p1.x;
        double dy31 = p3.y - p1.y;

        /* Sums of squares */
        double h21 = pow(dx21, 2.0) + pow(dy21, 2.0);
        double h31 = pow(dx31, 2.0) + pow(dy31, 2.0);

        // d is twice the cross product of p2 - p1 and p3 - p1, zero for collinear points.
        double d = 2.0 * (dx21 * dy31 - dx31 * dy21);

        /* Zero d implies colinear points */
        if (Math.abs(d) < EPSILON_SQLMM) {
            return -1.0;
        }

        // Circumcenter relative to p1. E.g. p1 = (1, 0), p2 = (0, 1), p3 = (-1, 0): h21 = 2, h31 =
        // 4, d = 4, so cx = 1 + (0 - 4) / 4 = 0 and cy = 0 - (-4 - (-4)) / 4 = 0, radius 1.
        double cx = p1.x + (h21 * dy31 - h31 * dy21) / d;
        double cy = p1.y - (h21 * dx31 - h31 * dx21) / d;

        result.x = cx;
        result.y = cy;

        double cr = sqrt(pow(cx - p1.x, 2.0) + pow(cy - p1.y, 2.0));
        return cr;
    }

    /**
     * 不要经纬度时 获取点序列的盒子
     *
     * @param wkbReader
     * @param hasZ
     * @param hasM
     * @param pointNumber
     * @param box
     */
    protected void calculateGboxCartesian(ByteReader wkbReader, boolean hasZ, boolean hasM, int pointNumber, double[] box) {
        // Plain min and max over pointNumber points, written only into the slots for the ordinates
        // present; other slots keep their previous values. The first point seeds every min and
        // max, so no sentinel is needed inside this method.
        double xmin;
        double xmax;
        double ymin;
        double ymax;
        double zmin;
        double zmax;
        double mmin;
        double mmax;
        int coordinates = 2;
        coordinates += hasZ ? 1 : 0;
        coordinates += hasM ? 1 : 0;
        if (pointNumber == 0)
            return;
        switch (coordinates) {
            // XY input: only slots 0 to 3 are written.
            case 2:
                xmin = wkbReader.readDouble();
                xmax = xmin;
                ymin = wkbReader.readDouble();
                ymax = ymin;
                for (int i = 1; i < pointNumber; i++) {
                    double xtemp = wkbReader.readDouble();
                    double ytemp = wkbReader.readDouble();
                    xmin = min(xtemp, xmin);
                    xmax = max(xtemp, xmax);
                    ymin = min(ytemp, ymin);
                    ymax = max(ytemp, ymax);
                }
                box[0] = xmin;
                box[1] = xmax;
                box[2] = ymin;
                box[3] = ymax;
                break;
            // Three ordinates are either XYZ or XYM; the shared zmin and zmax variables hold the
            // third ordinate and the branch below stores it in slots 4 and 5 for Z or 6 and 7 for
            // M.
            case 3:
                xmin = wkbReader.readDouble();
                xmax = xmin;
                ymin = wkbReader.readDouble();
                ymax = ymin;
                zmin = wkbReader.readDouble();
                zmax = zmin;
                if (hasZ) {
                    for (int i = 1; i < pointNumber; i++) {
                        double xtemp = wkbReader.readDouble();
                        double ytemp = wkbReader.readDouble();
                        double ztemp = wkbReader.readDouble();
                        xmin = min(xtemp, xmin);
                        xmax = max(xtemp, xmax);
                        ymin = min(ytemp, ymin);
                        ymax = max(ytemp, ymax);
                        zmin = min(ztemp, zmin);
                        zmax = max(ztemp, zmax);
                    }
                    box[0] = xmin;
                    box[1] = xmax;
                    box[2] = ymin;
                    box[3] = ymax;
                    box[4] = zmin;
                    box[5] = zmax;
                } else {
                    for (int i = 1; i < pointNumber; i++) {
                        double xtemp = wkbReader.readDouble();
                        double ytemp = wkbReader.readDouble();
                        double mtemp = wkbReader.readDouble();
                        xmin = min(xtemp, xmin);
                        xmax = max(xtemp, xmax);
                        ymin = min(ytemp, ymin);
                        ymax = max(ytemp, ymax);
                        zmin = min(mtemp, zmin);
                        zmax = max(mtemp, zmax);
                    }
                    box[0] = xmin;
                    box[1] = xmax;
                    box[2] = ymin;
                    box[3] = ymax;
                    box[6] = zmin;
                    box[7] = zmax;
                }
                break;
            // Four ordinates mean XYZM, so all eight slots are written.
            default:
                xmin = wkbReader.readDouble();
                xmax = xmin;
                ymin = wkbReader.readDouble();
                ymax = ymin;
                zmin = wkbReader.readDouble();
                zmax = zmin;
                mmin = wkbReader.readDouble();
                mmax = mmin;
                for (int i = 1; i < pointNumber; i++) {
                    double xtemp = wkbReader.readDouble();
                    double ytemp = wkbReader.readDouble();
                    double ztemp = wkbReader.readDouble();
                    double mtemp = wkbReader.readDouble();
                    xmin = min(xtemp, xmin);
                    xmax = max(xtemp, xmax);
                    ymin = min(ytemp, ymin);
                    ymax = max(ytemp, ymax);
                    zmin = min(ztemp, zmin);
                    zmax = max(ztemp, zmax);
                    mmin = min(mtemp, mmin);
                    mmax = max(mtemp, mmax);
                }
                box[0] = xmin;
                box[1] = xmax;
                box[2] = ymin;
                box[3] = ymax;
                box[4] = zmin;
                box[5] = zmax;
                box[6] = mmin;
                box[7] = mmax;
                break;
        }
    }

    /**
     * 不要经纬度时 获取集合的盒子
     *
     * @param wkbReader
     * @param hasZ
     * @param hasM
     * @param box
     */
    protected void collectionCalculateGboxCartesian(ByteReader wkbReader, boolean hasZ, boolean hasM, double[] box) {
        // Cartesian counterpart of collectionCalculateGboxGeodetic: each child header is stepped
        // over, the child boxed into newbox, the first child box copied and later ones merged
        // using the input's own hasZ and hasM.
        int innerNumber = wkbReader.readInt();
        boolean first = true;
        double[] oldbox = new double[8];
        double[] newbox = new double[8];
        newbox[6] = FLT_MAX;
        newbox[4] = FLT_MAX;
        newbox[2] = FLT_MAX;
        newbox[0] = FLT_MAX;
        newbox[7] = -FLT_MAX;
        newbox[5] = -FLT_MAX;
        newbox[3] = -FLT_MAX;
        newbox[1] = -FLT_MAX;
        for (int i = 0; i < innerNumber; i++) {
            wkbReader.skip(WKB_BYTE_SIZE);
            int type = 0;
            if (wkbReader.getReaderByteOrder() == 1) {
                type = wkbReader.getRepPartValue(2);
                wkbReader.skip(2);
            } else {
                wkbReader.skip(2);
                type = wkbReader.getRepPartValue(2);
            }
            if (type > 2000) {
                type -= 2000;
            }
            if (type > 1000) {
                type -= 1000;
            }
            // calculateBoxCartesian consumes the child fully, leaving the reader at the next
            // child's byte-order byte.
            calculateBoxCartesian(wkbReader, type, hasZ, hasM, newbox);
            if (first) {
                oldbox = Arrays.copyOfRange(newbox, 0, newbox.length);
                first = false;
            } else {
                gbox_merge(newbox, oldbox, hasZ, hasM);
            }
        }
        // All 8 slots are copied out; with no children they are the zeros of the fresh oldbox.
        for (int i = 0; i < 8; i++)
            box[i] = oldbox[i];
    }

    /**
     * 两个盒子合并
     *
     * @param newBox
     * @param mergeBox
     * @param hasZ
     * @param hasM
     */
    protected void gbox_merge(double[] newBox, double[] mergeBox, boolean hasZ, boolean hasM) {
        // Widens mergeBox by newBox over the X and Y slots and the Z and M slots present, as
        // min/max pairs; e.g. XYM covers slots 0 to 3 and 6 to 7.
        // Math.min and Math.max return NaN when either argument is NaN, so NaN slots in both boxes
        // are first replaced by the matching sentinel and can never win a comparison.
        for (int i = 0; i < 8; i += 2) {
            if ((i == 4 && !hasZ) || (i == 6 && !hasM))
                continue;
            // 将空边框修正
            if (Double.isNaN(newBox[i]))
                newBox[i] = FLT_MAX;
            if (Double.isNaN(newBox[i + 1]))
                newBox[i + 1] = -FLT_MAX;
            if (Double.isNaN(mergeBox[i]))
                mergeBox[i] = FLT_MAX;
            if (Double.isNaN(mergeBox[i + 1]))
                mergeBox[i + 1] = -FLT_MAX;

            mergeBox[i] = min(newBox[i], mergeBox[i]);
            mergeBox[i + 1] = max(newBox[i + 1], mergeBox[i + 1]);
        }
    }

    /**
     * 整型转字节数组
     *
     * @param i
     * @return
     */
    protected static byte[] intToByteArray(int i) {
        // Little-endian encoding, least significant byte first, so 11 becomes {11, 0, 0, 0}.
        byte[] b = new byte[4];
        int position = 0;
        b[position++] = (byte) (i & 0xFF);
        b[position++] = (byte) ((i >>> 8) & 0xFF);
        b[position++] = (byte) ((i >>> 16) & 0xFF);
        b[position] = (byte) ((i >>> 24) & 0xFF);
        return b;
    }

    /**
     * 构造gser头
     *
     * @param gseLen
     * @return
     */
    protected static byte[] getGeoGseHead(int gseLen) {
        // Builds a fixed 30-byte little-endian head: bytes 0-3 and 4-7 hold constant ints, 8-19 a
        // constant 12-byte block, 20-23 gseLen + 11, 24-25 a 2-byte flag and 26-29 gseLen itself.
        // E.g. gseLen 40 stores 51 at offset 20 and 40 at offset 26.
        byte[] gseHead = new byte[30];
        byte[] magicBytes = intToByteArray(78111999);
        byte[] tagBytes = intToByteArray(11);
        byte[] sizeBytes = intToByteArray(gseLen + 11);
        byte[] lengthBytes = intToByteArray(gseLen);

        byte[] headerBytes = new byte[12];
        headerBytes[0] = 119;
        headerBytes[3] = 1;
        headerBytes[5] = 12;

        byte[] flagBytes = new byte[2];
        flagBytes[1] = 1;

        for (int i = 0; i < 4; i++) {
            gseHead[i] = magicBytes[i];
        }
        for (int i = 0; i < 4; i++) {
            gseHead[i + 4] = tagBytes[i];
        }

        for (int i = 0; i < headerBytes.length; i++) {
            gseHead[i + 8] = headerBytes[i];
        }

        for (int i = 0; i < 4; i++) {
            gseHead[i + 20] = sizeBytes[i];
        }

        for (int i = 0; i < 2; i++) {
            gseHead[i + 24] = flagBytes[i];
        }

        for (int i = 0; i < 4; i++) {
            gseHead[i + 26] = lengthBytes[i];
        }
        return gseHead;
    }

    /**
     * 在 gser 前添加长度头
     *
     * @param gserWriter
     * @return
     */
    private byte[] gserAddSize(ByteWriter gserWriter) {
        // Prepends a 4-byte word holding four times the total length, where the total counts the
        // word itself. E.g. 36 payload bytes give a 40-byte result whose first word is 160. The
        // word uses the writer's byte order, so whatever reads it must use the same order.
        int gserSize = 4 * (gserWriter.size() + 4);
        int gserByteSize = gserWriter.size() + 4;
        byte[] gserNohead = gserWriter.toByteArray();
        byte[] gserialized = new byte[gserByteSize];
        if (gserWriter.getByteOrder() == 1) {
            // NDR order
            gserialized[0] = (byte) (gserSize & 0xFF);
            gserialized[1] = (byte) ((gserSize >> 8) & 0xFF);
            gserialized[2] = (byte) ((gserSize >> 16) & 0xFF);
            gserialized[3] = (byte) ((gserSize >> 24) & 0xFF);
        } else {
            // XDR order
            gserialized[0] = (byte) ((gserSize >> 24) & 0xFF);
            gserialized[1] = (byte) ((gserSize >> 16) & 0xFF);
            gserialized[2] = (byte) ((gserSize >> 8) & 0xFF);
            gserialized[3] = (byte) (gserSize & 0xFF);
        }
        // Payload bytes follow the word unchanged.
        for (int i = 4; i < gserByteSize; i++)
            gserialized[i] = gserNohead[i - 4];
        return gserialized;
    }

    /**
     * 将wkb 转化为gser
     *
     * @param wkb
     * @param srid
     * @param isGeog
     * @return
     * @throws IOException
     */
    public byte[] wkbTogser(byte[] wkb, int srid, boolean isGeog) throws IOException {
        // Null WKB returns null. The writer is constructed with 1, the value gserToWKb passes to
        // setByteOrder for NDR.
        if (wkb == null)
            return null;
        ByteReader wkbReader = new ByteReader(wkb);
        ByteWriter gserWriter = new ByteWriter(1);

        // The first WKB byte selects the input order and must be 0 or 1; the reader's output order
        // is then set to 1 to match the writer.
        int byteOrder = wkbReader.read();
        if (byteOrder != 0 && byteOrder != 1)
            throw new IOException("Unsupported byteorder type");
        wkbReader.setReaderByteOrder(byteOrder);
        wkbReader.setOutByteOrder(1);

        boolean hasM = false;
        boolean hasZ = false;
        boolean hasS = false;
        boolean hasB = false;
        int dimension = 2;
        // Flag byte for the output: Z adds 1, M adds 2, a box adds 4 and geography adds 8, on top
        // of the starting value 64.
        int gserFlags = 64;
        int type = 0;
        // Get Wkb dignums type
        int wkbType = wkbReader.readInt();
        // EWKB: Z, M and SRID come from the high flag bits, each cleared once seen so that only
        // the base code remains.
        if ((wkbType & EWKBFOFFSET) != 0) {
            if ((wkbType & EWKBZOFFSET) != 0) {
                hasZ = true;
                gserFlags |= 1;
                dimension += 1;
                wkbType &= (~EWKBZOFFSET);
            }
            if ((wkbType & EWKBMOFFSET) != 0) {
                hasM = true;
                gserFlags |= 2;
                dimension += 1;
                wkbType &= (~EWKBMOFFSET);
            }
            if ((wkbType & EWKBSRIDFLAG) != 0) {
                hasS = true;
                wkbType &= (~EWKBSRIDFLAG);
            }
            if (isGeog)
                gserFlags |= 8;
        } else {
            // Plain WKB: the top bits are masked off, codes above 4000 are rejected, and the 2000
            // (M) and 1000 (Z) offsets are peeled off in that order. E.g. 3003 gives hasM, then
            // 1003 gives hasZ, leaving 3, a polygon with dimension 4.
            wkbType &= (EWKBOFFSET);
            if (wkbType > 4000) {
                throw new IOException("Unknown Wkb type");
            }
            if (wkbType > 2000) {
                hasM = true;
                gserFlags |= 2;
                dimension += 1;
                wkbType -= 2000;
            }
            if (wkbType > 1000) {
                hasZ = true;
                gserFlags |= 1;
                dimension += 1;
                wkbType -= 1000;
            }
            if (isGeog)
                gserFlags |= 8;
        }
        // An SRID in the EWKB stream overrides the argument. Otherwise -1 means unspecified and
        // becomes GEOGRAPHY_SRID_DEFAULT for geography or 0 for geometry; any other argument is
        // kept as given.
        type = wkbType;
        if (hasS)
            srid = wkbReader.readInt();
        else if (isGeog && srid == -1)
            srid = GEOGRAPHY_SRID_DEFAULT;
        else if (srid == -1)
            srid = 0;
        gserWriter.writeSrid(srid);
        //deal with whether geometry is empty
        boolean isEmpty = false;
        // The reader sits after the type (and SRID); emptiness is peeked and the position restored
        // so later steps read the same bytes.
        wkbReader.mark();
        isEmpty = wkbIsEmpty(wkbReader, type, dimension);
        wkbReader.reset();
        //deal with box
        wkbReader.mark();
        // Empty geometries never get a box; for others gserIsneedBox decides, again inside a
        // mark/reset pair.
        if (!isEmpty && gserIsneedBox(wkbReader, type)) {
            hasB = true;
            gserFlags |= 4;
        }
        wkbReader.reset();
        // The flag byte goes after the SRID and before any box, the order gserToWKb reads back.
        gserWriter.write(gserFlags);
        if (hasB) {
            //将读取指针标记一下，待到添加盒子后reset回来，计算盒子会改变wkbReader内部releaseindex指针
            wkbReader.mark();
            double[] box = new double[8];
            box[6] = FLT_MAX;
            box[4] = FLT_MAX;
            box[2] = FLT_MAX;
            box[0] = FLT_MAX;
            box[7] = -FLT_MAX;
            box[5] = -FLT_MAX;
            box[3] = -FLT_MAX;
            box[1] = -FLT_MAX;
            if (!isGeog) {
                calculateBoxCartesian(wkbReader, type, hasZ, hasM, box);
                //将double转化为float，若float值不能包住原值，则nextAfter向外取
                for (int i = 0; i < 2 * dimension; i++) {
                    float result = 0;
                    double d = box[!hasZ && i >= 4 ? i + 2 : i];
                    float f = (float) d;
                    if (i % 2 == 0) {
                        if (f <= d) {
                            result = f;
                        } else {
                            result = Math.nextAfter(f, -FLT_MAX);
                        }
                    } else {
                        if (f >= d) {
                            result = f;
                        } else {
                            result = Math.nextAfter(f, FLT_MAX);
                        }
                    }
                    int boxValue = Float.floatToIntBits(result);
                    gserWriter.writeInt(boxValue);
                }
            } else {
                calculateBoxGeodetic(wkbReader, type, hasZ, hasM, box);
                //将double转化为float，若float值不能包住原值，则nextAfter向外取
                for (int i = 0; i < 6; i++) {
                    float result = 0;
                    double d = box[i];
                    float f = (float) box[i];
                    if (i % 2 == 0) {
                        if (f <= d) {
                            result = f;
                        } else {
                            result = Math.nextAfter(f, -FLT_MAX);
                        }
                    } else {
                        if (f >= d) {
                            result = f;
                        } else {
                            result = Math.nextAfter(f, FLT_MAX);
                        }
                    }
                    int boxValue = Float.floatToIntBits(result);
                    gserWriter.writeInt(boxValue);
                }
            }
            // Restores the reader to just after the type (and SRID) so the payload is parsed from
            // its first count.
            wkbReader.reset();
        }
        // The WKB code is mapped to the internal code written into the payload; the emptiness and
        // box checks above ran on the WKB code.
        switch (type) {
            case WKB_POINT_TYPE:
                type = POINT_TYPE;
                break;
            case WKB_LINE_TYPE:
                type = LINE_TYPE;
                break;
            case WKB_POLYGON_TYPE:
                type = POLYGON_TYPE;
                break;
            case WKB_MULTIPOINT_TYPE:
                type = MULTIPOINT_TYPE;
                break;
            case WKB_MULTILINE_TYPE:
                type = MULTILINE_TYPE;
                break;
            case WKB_MULTIPOLYGON_TYPE:
                type = MULTIPOLYGON_TYPE;
                break;
            case WKB_COLLECTION_TYPE:
                type = COLLECTION_TYPE;
                break;
            case WKB_CURVEPOLY_TYPE:
                type = CURVEPOLY_TYPE;
                break;
            case WKB_CIRCSTRING_TYPE:
                type = CIRCSTRING_TYPE;
                break;
            case WKB_COMPOUND_TYPE:
                type = COMPOUND_TYPE;
                break;
            case WKB_MULTICURVE_TYPE:
                type = MULTICURVE_TYPE;
                break;
            case WKB_MULTISURFACE_TYPE:
                type = MULTISURFACE_TYPE;
                break;
            case WKB_POLYHEDRALSURFACE_TYPE:
                type = POLYHEDRALSURFACE_TYPE;
                break;
            case WKB_TIN_TYPE:
                type = TIN_TYPE;
                break;
            case WKB_TRIANGLE_TYPE:
                type = TRIANGLE_TYPE;
                break;
            default:
                throw new IOException("Unsupported geometry type");

        }
        gserWriter.writeInt(type);

        switch (type) {
            /* POINTTYPE */
            case POINT_TYPE:
                parsePointGser(wkbReader, gserWriter, dimension, isEmpty);
                break;

            /* LINETYPE */
            case LINE_TYPE:
            case CIRCSTRING_TYPE:
                parseLineStringGser(wkbReader, gserWriter, dimension, isEmpty);
                break;

            /* POLYGONTYPE */
            case POLYGON_TYPE:
                parsePolygonGser(wkbReader, gserWriter, dimension, isEmpty);
                break;

            /* MULTIPOINTTYPE */
            case MULTIPOINT_TYPE:
            case MULTILINE_TYPE:
            case MULTIPOLYGON_TYPE:
            case COLLECTION_TYPE:
            case COMPOUND_TYPE:
            case CURVEPOLY_TYPE:
            case MULTICURVE_TYPE:
            case MULTISURFACE_TYPE:
            case POLYHEDRALSURFACE_TYPE:
            case TIN_TYPE:
                parseCollectionGser(wkbReader, gserWriter, dimension);
                break;

            case TRIANGLE_TYPE:
                parseTriangleGser(wkbReader, gserWriter, dimension, isEmpty);
                break;
            default:
                throw new IllegalArgumentException("Unknown Geometry Type!");
        }
        // gserAddSize finishes the output by prepending the size word; the 30-byte head is added
        // separately by getGserTotal.
        byte[] gserialized = gserAddSize(gserWriter);
        return gserialized;
    }

    /**
     * wkb 转化为 gser 时添加序列化头
     *
     * @param gserialized
     * @return
     */
    protected byte[] getGserTotal(byte[] gserialized) {
        // Prepends the 30-byte head from getGeoGseHead, sized from the serialized length; null
        // stays null.
        if (gserialized == null)
            return null;
        // The head records the serialized length, so it must be built from the finished array
        // including its size word.
        byte[] gserHead = getGeoGseHead(gserialized.length);
        /* Allocate the buffer */
        byte[] gserTotal = new byte[gserialized.length + gserHead.length];
        for (int i = 0; i < gserHead.length; i++) {
            gserTotal[i] = gserHead[i];
        }
        for (int i = 0; i < gserialized.length; i++) {
            gserTotal[i + gserHead.length] = gserialized[i];
        }
        return gserTotal;
    }

    /**
     * wkb 转化为 gser 时点处理
     *
     * @param wkbReader
     * @param gserWriter
     * @param dimension
     * @param isEmpty
     */
    private void parsePointGser(ByteReader wkbReader, ByteWriter gserWriter, int dimension, boolean isEmpty) {
        // WKB points have no count, so one is written: 1, or 0 for an empty point, whose dimension
        // ordinates are then skipped unread.
        int pointNumber;
        if (isEmpty) {
            gserWriter.writeInt(0);
            wkbReader.skip(dimension * WKB_DOUBLE_SIZE);
            return;
        }
        gserWriter.writeInt(1);
        pointNumber = 1;
        ptarrayToWriter(wkbReader, gserWriter, dimension, pointNumber);
    }

    /**
     * wkb 转化为 gser 时线处理
     *
     * @param wkbReader
     * @param gserWriter
     * @param dimension
     * @param isEmpty
     */
    private void parseLineStringGser(ByteReader wkbReader, ByteWriter gserWriter, int dimension,
                                     boolean isEmpty) {
        // An empty line still consumes its zero count in the input so the next sibling starts in
        // the right place.
        int pointNumber;
        if (isEmpty) {
            gserWriter.writeInt(0);
            wkbReader.skip(WKB_INT_SIZE);
            return;
        }
        pointNumber = wkbReader.readInt();
        gserWriter.writeInt(pointNumber);
        ptarrayToWriter(wkbReader, gserWriter, dimension, pointNumber);
    }

    /**
     * wkb 转化为 gser 时面处理
     *
     * @param wkbReader
     * @param gserWriter
     * @param dimension
     * @param isEmpty
     */
    private void parsePolygonGser(ByteReader wkbReader, ByteWriter gserWriter, int dimension,
                                  boolean isEmpty) {
        // Writes the serialized polygon layout: ring count, every ring's point count, a padding
        // zero when the ring count is odd, then all coordinates. E.g. one XY ring of 5 points
        // writes 1, 5, 0 and then 10 doubles.
        int ringNumber;
        int pointNumber = 0;
        if (isEmpty) {
            gserWriter.writeInt(0);
            wkbReader.skip(WKB_INT_SIZE);
            return;
        }
        ringNumber = wkbReader.readInt();
        gserWriter.writeInt(ringNumber);
        /* Write the point count of each ring */
        wkbReader.mark();
        // First pass: counts are collected by skipping each ring's coordinates, then the reader is
        // rewound to the first ring count.
        for (int i = 0; i < ringNumber; i++) {
            pointNumber = wkbReader.readInt();
            gserWriter.writeInt(pointNumber);
            wkbReader.skip(pointNumber * dimension * WKB_DOUBLE_SIZE);
        }
        wkbReader.reset();
        // The padding zero keeps the count block even, which parsePolygonWkb relies on when
        // reading it back.
        if (ringNumber % 2 != 0) {
            gserWriter.writeInt(0);
        }
        /* Write each ring */
        for (int i = 0; i < ringNumber; i++) {
            // Second pass: each ring's count is read again and only its coordinates are copied.
            pointNumber = wkbReader.readInt();
            for (int j = 0; j < pointNumber * dimension; j++) {
                byte[] buf = wkbReader.readPart(WKB_DOUBLE_SIZE);
                gserWriter.writePart(buf);
            }
        }
    }

    /**
     * wkb 转化为 gser 时三角形处理
     *
     * @param wkbReader
     * @param gserWriter
     * @param dimension
     * @param isEmpty
     */
    private void parseTriangleGser(ByteReader wkbReader, ByteWriter gserWriter, int dimension, boolean isEmpty) {
        // The input WKB triangle's ring count is dropped and its single ring written as count plus
        // points, the layout parseTriangleWkb expects.
        if (isEmpty) {
            gserWriter.writeInt(0);
            wkbReader.skip(WKB_INT_SIZE);
            return;
        }
        wkbReader.skip(WKB_INT_SIZE);
        parseLineStringGser(wkbReader, gserWriter, dimension, isEmpty);
    }

    /**
     * wkb 转化为 gser 时集合处理
     *
     * @param wkbReader
     * @param gserWriter
     * @param dimension
     * @throws IOException
     */
    private void parseCollectionGser(ByteReader wkbReader, ByteWriter gserWriter, int dimension) throws IOException {
        // Child count first, then for each child: byte-order byte dropped, code read from the half
        // of the type int that holds it, dimension offsets stripped, emptiness peeked, code mapped
        // and written, and the child parsed recursively. Children use the parent's dimension,
        // and an unknown child code throws IOException.
        int innerGeoNumber = wkbReader.readInt();
        gserWriter.writeInt(innerGeoNumber);
        if (innerGeoNumber == 0) {
            return;
        }
        for (int i = 0; i < innerGeoNumber; i++) {
            wkbReader.skip(WKB_BYTE_SIZE);
            int type = 0;
            boolean innerEmpty = false;
            if (wkbReader.getReaderByteOrder() == 1) {
                type = wkbReader.getRepPartValue(2);
                wkbReader.skip(2);
            } else {
                wkbReader.skip(2);
                type = wkbReader.getRepPartValue(2);
            }
            if (type > 2000) {
                type -= 2000;
            }
            if (type > 1000) {
                type -= 1000;
            }
            wkbReader.mark();
            innerEmpty = wkbIsEmpty(wkbReader, type, dimension);
            wkbReader.reset();
            switch (type) {
                case WKB_POINT_TYPE:
                    type = POINT_TYPE;
                    break;
                case WKB_LINE_TYPE:
                    type = LINE_TYPE;
                    break;
                case WKB_POLYGON_TYPE:
                    type = POLYGON_TYPE;
                    break;
                case WKB_MULTIPOINT_TYPE:
                    type = MULTIPOINT_TYPE;
                    break;
                case WKB_MULTILINE_TYPE:
                    type = MULTILINE_TYPE;
                    break;
                case WKB_MULTIPOLYGON_TYPE:
                    type = MULTIPOLYGON_TYPE;
                    break;
                case WKB_COLLECTION_TYPE:
                    type = COLLECTION_TYPE;
                    break;
                case WKB_CURVEPOLY_TYPE:
                    type = CURVEPOLY_TYPE;
                    break;
                case WKB_CIRCSTRING_TYPE:
                    type = CIRCSTRING_TYPE;
                    break;
                case WKB_COMPOUND_TYPE:
                    type = COMPOUND_TYPE;
                    break;
                case WKB_MULTICURVE_TYPE:
                    type = MULTICURVE_TYPE;
                    break;
                case WKB_MULTISURFACE_TYPE:
                    type = MULTISURFACE_TYPE;
                    break;
                case WKB_POLYHEDRALSURFACE_TYPE:
                    type = POLYHEDRALSURFACE_TYPE;
                    break;
                case WKB_TIN_TYPE:
                    type = TIN_TYPE;
                    break;
                case WKB_TRIANGLE_TYPE:
                    type = TRIANGLE_TYPE;
                    break;
                default:
                    throw new IOException("Unsupported geometry type");
            }
            gserWriter.writeInt(type);
            switch (type) {
                case POINT_TYPE:
                    parsePointGser(wkbReader, gserWriter, dimension, innerEmpty);
                    break;

                case LINE_TYPE:
                case CIRCSTRING_TYPE:
                    parseLineStringGser(wkbReader, gserWriter, dimension, innerEmpty);
                    break;

                case POLYGON_TYPE:
                    parsePolygonGser(wkbReader, gserWriter, dimension, innerEmpty);
                    break;

                case MULTIPOINT_TYPE:
                case MULTILINE_TYPE:
                case MULTIPOLYGON_TYPE:
                case COLLECTION_TYPE:
                case COMPOUND_TYPE:
                case CURVEPOLY_TYPE:
                case MULTICURVE_TYPE:
                case MULTISURFACE_TYPE:
                case POLYHEDRALSURFACE_TYPE:
                case TIN_TYPE:
                    parseCollectionGser(wkbReader, gserWriter, dimension);
                    break;
                case TRIANGLE_TYPE:
                    parseTriangleGser(wkbReader, gserWriter, dimension, innerEmpty);
                    break;
            }
        }
    }

    /**
     * 将多面体表面、三角形、TIN 的 gser 转为面或多面的 gser
     *
     * @param gserIn
     * @return
     * @throws IOException
     */
    protected byte[] transformGser(byte[] gserIn) throws IOException {
        // Rewrites a serialized PolyhedralSurface, Triangle or TIN as MultiPolygon, Polygon or
        // MultiPolygon. The SRID, flag byte, extended bytes and box are copied unchanged, the old
        // size word is dropped and a new one added at the end; any other type throws.
        int type;
        if (gserIn == null) {
            return null;
        }
        ByteReader gserInReader = new ByteReader(gserIn);
        ByteWriter gserOutWriter = new ByteWriter();
        // The old size word is not copied because a triangle gains ring-count and padding ints, so
        // the output length can differ.
        gserInReader.skip(WKB_INT_SIZE);
        gserOutWriter.writeSrid(gserInReader.readSrid());
        int flag = gserInReader.read();
        gserOutWriter.write(flag);
        boolean hasZ = (flag & 1) != 0 ? true : false;
        boolean hasM = (flag & 2) != 0 ? true : false;
        boolean hasB = (flag & 4) != 0 ? true : false;
        boolean hasG = (flag & 8) != 0 ? true : false;
        boolean hasE = (flag & 0x10) != 0 ? true : false;
        int dimension = 2;
        dimension += hasZ ? 1 : 0;
        dimension += hasM ? 1 : 0;
        // Extended bytes and the stored box are copied verbatim with the same sizes gserToWKb
        // skips: 8 extended bytes, 24 for a geodetic box, 8 * dimension otherwise.
        if (hasE)
            gserOutWriter.writePart(gserInReader.readPart(8));
        if (hasB) {
            if (hasG)
                gserOutWriter.writePart(gserInReader.readPart(24));
            else {
                gserOutWriter.writePart(gserInReader.readPart(WKB_DOUBLE_SIZE * dimension));
            }
        }
        // The input type is read and not copied; each trans method writes its own output type code
        // instead.
        type = gserInReader.readInt();
        boolean isEmpty = false;
        gserInReader.mark();
        isEmpty = gserIsEmpty(gserInReader, type, dimension);
        gserInReader.reset();
        switch (type) {
            case POLYHEDRALSURFACE_TYPE:
                this.transPolyhedralToMultiPoly(gserInReader, gserOutWriter, dimension, isEmpty);
                break;
            case TRIANGLE_TYPE:
                this.transTriToPoly(gserInReader, gserOutWriter, dimension, isEmpty);
                break;
            case TIN_TYPE:
                this.transTinToMultiPoly(gserInReader, gserOutWriter, dimension, isEmpty);
                break;
            default:
                throw new IllegalArgumentException("Unknown Geometry Type!");
        }
        byte[] gserOut = gserAddSize(gserOutWriter);
        return gserOut;
    }

    /**
     * 三角形转面
     *
     * @param gserInReader
     * @param gserOutWriter
     * @param dimension
     * @param isEmpty
     */
    private void transTriToPoly(ByteReader gserInReader, ByteWriter gserOutWriter, int dimension, boolean isEmpty) {
        // A triangle becomes a one-ring polygon: ring count 1, its point count, a padding zero
        // because one ring is odd, then the points. An empty triangle writes a zero ring count and
        // consumes its own zero count.
        int pointNumber = 0;
        gserOutWriter.writeInt(POLYGON_TYPE);
        if (isEmpty) {
            gserOutWriter.writeInt(0);
            gserInReader.skip(WKB_INT_SIZE);
            return;
        }
        gserOutWriter.writeInt(1);
        pointNumber = gserInReader.readInt();
        gserOutWriter.writeInt(pointNumber);
        gserOutWriter.writeInt(0);
        ptarrayToWriter(gserInReader, gserOutWriter, dimension, pointNumber);
    }

    /**
     * 多面体表面转多面
     *
     * @param gserInReader
     * @param gserOutWriter
     * @param dimension
     * @param isEmpty
     */
    private void transPolyhedralToMultiPoly(ByteReader gserInReader, ByteWriter gserOutWriter, int dimension, boolean isEmpty) {
        gserOutWriter.writeInt(MULTIPOLYGON_TYPE);
        if (isEmpty) {
            gserOutWriter.writeInt(0);
            gserInReader.skip(WKB_INT_SIZE);
            return;
        }
        // Only the type code changes: everything after it, starting with the child count, is
        // copied unchanged.
        gserOutWriter.writePart(gserInReader.readPart(gserInReader.available()));
    }

    /**
     * TIN转多面
     *
     * @param gserInReader
     * @param gserOutWriter
     * @param dimension
     * @param isEmpty
     */
    private void transTinToMultiPoly(ByteReader gserInReader, ByteWriter gserOutWriter, int dimension, boolean isEmpty) {
        // The child count is copied, then each child's triangle type int is consumed and
        // transTriToPoly writes POLYGON_TYPE in its place together with the converted ring.
        gserOutWriter.writeInt(MULTIPOLYGON_TYPE);
        if (isEmpty) {
            gserOutWriter.writeInt(0);
            gserInReader.skip(WKB_INT_SIZE);
            return;
        }
        int innerGeoNumber = gserInReader.readInt();

        gserOutWriter.writeInt(innerGeoNumber);
        if (innerGeoNumber == 0) {
            return;
        }
        for (int i = 0; i < innerGeoNumber; i++) {
            boolean innerEmpty = false;
            int innerType = gserInReader.readInt();
            gserInReader.mark();
            innerEmpty = gserIsEmpty(gserInReader, innerType, dimension);
            gserInReader.reset();
            this.transTriToPoly(gserInReader, gserOutWriter, dimension, innerEmpty);
        }
    }

    /**
     * 从 gser 中获取 ST几何类型
     *
     * @param gserialized
     * @return
     * @throws IOException
     */
    public int getGserType(byte[] gserialized) throws IOException {
        // Walks the header as gserToWKb does and returns the internal type code, not a WKB code;
        // null throws.
        if (gserialized == null)
            throw new IOException("Gserialized is null!");
        ByteReader gserReader = new ByteReader(gserialized);
        gserReader.skip(WKB_INT_SIZE);
        gserReader.readSrid();
        //flag
        int flag = gserReader.read();
        boolean hasZ = (flag & 1) != 0 ? true : false;
        boolean hasM = (flag & 2) != 0 ? true : false;
        boolean hasB = (flag & 4) != 0 ? true : false;
        boolean hasG = (flag & 8) != 0 ? true : false;
        boolean hasE = (flag & 0x10) != 0 ? true : false;
        int dimension = 2;
        dimension += hasZ ? 1 : 0;
        dimension += hasM ? 1 : 0;
        if (hasE)
            gserReader.skip(8);
        if (hasB) {
            if (hasG)
                gserReader.skip(24);
            else
                gserReader.skip(WKB_DOUBLE_SIZE * dimension);
        }
        int type = gserReader.readInt();
        return type;
    }

    /**
     * 从 gser中判断是否为空
     *
     * @param gserialized
     * @return
     * @throws IOException
     */
    protected boolean gserIsEmpty(byte[] gserialized) throws IOException {
        // Header walk as in getGserType, then the recursive emptiness check on the payload; null
        // throws.
        if (gserialized == null)
            throw new IOException("Gserialized is null!");
        ByteReader gserReader = new ByteReader(gserialized);
        gserReader.skip(WKB_INT_SIZE);
        gserReader.readSrid();
        //flag
        int flag = gserReader.read();
        boolean hasZ = (flag & 1) != 0 ? true : false;
        boolean hasM = (flag & 2) != 0 ? true : false;
        boolean hasB = (flag & 4) != 0 ? true : false;
        boolean hasG = (flag & 8) != 0 ? true : false;
        boolean hasE = (flag & 0x10) != 0 ? true : false;
        int dimension = 2;
        dimension += hasZ ? 1 : 0;
        dimension += hasM ? 1 : 0;
        if (hasE)
            gserReader.skip(8);
        if (hasB) {
            if (hasG)
                gserReader.skip(24);
            else
                gserReader.skip(WKB_DOUBLE_SIZE * dimension);
        }
        int type = gserReader.readInt();
        boolean isEmpty = false;
        isEmpty = gserIsEmpty(gserReader, type, dimension);
        return isEmpty;
    }

    /**
     * box2d 转 string
     *
     * @param box2d
     * @return
     */
    protected String box2dToString(byte[] box2d) {
        // Box2D layout: a leading 8-byte flag slot, then xmin, xmax, ymin, ymax as doubles. E.g.
        // xmin 1, xmax 3, ymin 2, ymax 4 prints BOX(1.0 2.0,3.0 4.0).
        if (box2d == null)
            return null;
        ByteReader box2dReader = new ByteReader(box2d);
        double xmin = 0;
        double xmax = 0;
        double ymin = 0;
        double ymax = 0;
        //skip flag
        box2dReader.skip(WKB_DOUBLE_SIZE);
        xmin = box2dReader.readDouble();
        xmax = box2dReader.readDouble();
        ymin = box2dReader.readDouble();
        ymax = box2dReader.readDouble();
        String box2dString = "BOX(" + xmin + " " + ymin + "," + xmax + " " + ymax + ")";
        return box2dString;
    }

    /**
     * box3d 转 string
     *
     * @param box3d
     * @return
     */
    protected String box3dToString(byte[] box3d) {
        // Box3D layout: xmin, ymin, zmin, xmax, ymax, zmax as doubles; any trailing slot is not
        // read here.
        if (box3d == null)
            return null;
        ByteReader box3dReader = new ByteReader(box3d);
        double xmin = 0;
        double ymin = 0;
        double zmin = 0;
        double xmax = 0;
        double ymax = 0;
        double zmax = 0;
        xmin = box3dReader.readDouble();
        ymin = box3dReader.readDouble();
        zmin = box3dReader.readDouble();
        xmax = box3dReader.readDouble();
        ymax = box3dReader.readDouble();
        zmax = box3dReader.readDouble();
        String box3dString = "BOX3D(" + xmin + " " + ymin + " " + zmin + "," + xmax + " " + ymax + " " + zmax + ")";
        return box3dString;
    }

    /**
     * string 转 box2d
     *
     * @param box2dString
     * @return
     * @throws IOException
     */
    protected byte[] box2dFromString(String box2dString) throws IOException {
        // Parses BOX(xmin ymin,xmax ymax) case-insensitively and writes the 72-byte layout
        // box2dToString reads: a zero flag, xmin, xmax, ymin, ymax, then four zero slots for z and
        // m. Any parse problem, including a missing comma, becomes the IOException below.
        if (box2dString == null)
            return null;
        ByteWriter box2dWriter = new ByteWriter();
        double xmin = 0;
        double xmax = 0;
        double ymin = 0;
        double ymax = 0;
        box2dString = box2dString.toUpperCase();
        if (box2dString.startsWith("BOX(") && box2dString.endsWith(")")) {
            box2dString = box2dString.substring(4, box2dString.length() - 1);
            String[] corners = box2dString.split(",");
            try {
                // Each corner is split on runs of spaces and must give exactly two numbers.
                String[] minCorner = corners[0].trim().split(" +");
                if (minCorner.length != 2)
                    throw new Exception();
                xmin = Double.parseDouble(minCorner[0]);
                ymin = Double.parseDouble(minCorner[1]);
                String[] maxCorner = corners[1].trim().split(" +");
                if (maxCorner.length != 2)
                    throw new Exception();
                xmax = Double.parseDouble(maxCorner[0]);
                ymax = Double.parseDouble(maxCorner[1]);
            } catch (Exception e) {
                throw new IOException("BOX2D parser - couldn't parse.  It should look like: BOX(xmin ymin,xmax ymax)");
            }
            // Reversed corners are swapped per axis: BOX(3 4,1 2) is stored as xmin 1, xmax 3,
            // ymin 2, ymax 4.
            if (xmin > xmax) {
                double tmp = xmin;
                xmin = xmax;
                xmax = tmp;
            }
            if (ymin > ymax) {
                double tmp = ymin;
                ymin = ymax;
                ymax = tmp;
            }
            box2dWriter.writeDouble(0);
            box2dWriter.writeDouble(xmin);
            box2dWriter.writeDouble(xmax);
            box2dWriter.writeDouble(ymin);
            box2dWriter.writeDouble(ymax);
            box2dWriter.writeDouble(0);
            box2dWriter.writeDouble(0);
            box2dWriter.writeDouble(0);
            box2dWriter.writeDouble(0);
        } else {
            throw new IOException("BOX2D parser - doesn't start with BOX( or end with )");
        }
        return box2dWriter.toByteArray();
    }

    /**
     * string 转 box3d
     *
     * @param box3dString
     * @return
     * @throws IOException
     */
    protected byte[] box3dFromString(String box3dString) throws IOException {
        // Same parsing as box2dFromString but accepts two or three numbers per corner, and a
        // missing z stays 0. Output is xmin, ymin, zmin, xmax, ymax, zmax and a zero seventh slot,
        // the slot where wkbToBox3D stores the SRID.
        if (box3dString == null)
            return null;
        ByteWriter box3dWriter = new ByteWriter();
        double xmin = 0;
        double xmax = 0;
        double ymin = 0;
        double ymax = 0;
        double zmin = 0;
        double zmax = 0;
        box3dString = box3dString.toUpperCase();
        if (box3dString.startsWith("BOX3D(") && box3dString.endsWith(")")) {
            box3dString = box3dString.substring(6, box3dString.length() - 1);
            String[] corners = box3dString.split(",");
            try {
                String[] minCorner = corners[0].trim().split(" +");
                if (minCorner.length < 2 || minCorner.length > 3)
                    throw new Exception();
                xmin = Double.parseDouble(minCorner[0]);
                ymin = Double.parseDouble(minCorner[1]);
                if (minCorner.length == 3)
                    zmin = Double.parseDouble(minCorner[2]);
                String[] maxCorner = corners[1].trim().split(" +");
                if (maxCorner.length < 2 || maxCorner.length > 3)
                    throw new Exception();
                xmax = Double.parseDouble(maxCorner[0]);
                ymax = Double.parseDouble(maxCorner[1]);
                if (maxCorner.length == 3)
                    zmax = Double.parseDouble(maxCorner[2]);
            } catch (Exception e) {
                throw new IOException("BOX3D parser - couldn't parse.  It should look like: BOX3D(xmin ymin zmin,xmax ymax zmax) or BOX3D(xmin ymin,xmax ymax)");
            }
            if (xmin > xmax) {
                double tmp = xmin;
                xmin = xmax;
                xmax = tmp;
            }
            if (ymin > ymax) {
                double tmp = ymin;
                ymin = ymax;
                ymax = tmp;
            }
            if (zmin > zmax) {
                double tmp = zmin;
                zmin = zmax;
                zmax = tmp;
            }
            box3dWriter.writeDouble(xmin);
            box3dWriter.writeDouble(ymin);
            box3dWriter.writeDouble(zmin);
            box3dWriter.writeDouble(xmax);
            box3dWriter.writeDouble(ymax);
            box3dWriter.writeDouble(zmax);
            box3dWriter.writeDouble(0);
        } else {
            throw new IOException("BOX3D parser - doesn't start with BOX3D( or end with )");
        }
        return box3dWriter.toByteArray();
    }

    /**
     * 获取 gserialized 中的 flag
     *
     * @param gserialized
     * @return
     * @throws IOException
     */
    protected int getGserFlag(byte[] gserialized) throws IOException {
        // Returns the raw flag byte found after the size word and SRID; null throws.
        if (gserialized == null)
            throw new IOException("Gserialized is null!");
        ByteReader gserReader = new ByteReader(gserialized);
        gserReader.skip(WKB_INT_SIZE);
        gserReader.readSrid();
        //flag
        int flag = gserReader.read();
        return flag;
    }

    /**
     * gser 转 空间数据的个数
     *
     * @param gserialized
     * @return
     * @throws IOException
     */
    protected int geoNumFromGser(byte[] gserialized) throws IOException {
        // Unlike the other header readers, null returns 0. After the header and type, the next
        // 4-byte count is returned.
        if (gserialized == null) {
            return 0;
        }
        ByteReader gserReader = new ByteReader(gserialized);
        gserReader.skip(WKB_INT_SIZE);
        gserReader.readSrid();
        //flag
        int flag = gserReader.read();
        boolean hasZ = (flag & 1) != 0 ? true : false;
        boolean hasM = (flag & 2) != 0 ? true : false;
        boolean hasB = (flag & 4) != 0 ? true : false;
        boolean hasG = (flag & 8) != 0 ? true : false;
        boolean hasE = (flag & 0x10) != 0 ? true : false;
        int dimension = 2;
        dimension += hasZ ? 1 : 0;
        dimension += hasM ? 1 : 0;
        if (hasE)
            gserReader.skip(8);
        if (hasB) {
            if (hasG)
                gserReader.skip(24);
            else
                gserReader.skip(WKB_DOUBLE_SIZE * dimension);
        }
        //skip type
        gserReader.skip(WKB_INT_SIZE);
        int gserNum = gserReader.readInt();
        return gserNum;
    }

    /**
     * box2d 转 jts Gemetry
     *
     * @param box2d
     * @param geometryFactory
     * @return
     * @throws IOException
     */
    protected DmJtsBox2D box2dToJtsBox(byte[] box2d, GeometryFactory geometryFactory) throws IOException {
        // Box2D bytes (flag slot, then xmin, xmax, ymin, ymax) become the simplest geometry
        // covering them: a point when both ranges have zero width, a 2-point line when one does,
        // else a closed 5-point rectangle. E.g. x in [1, 1], y in [0, 2] gives the line (1 0, 1
        // 2). No SRID is set.
        if (box2d == null)
            return null;
        ByteReader box2dReader = new ByteReader(box2d);
        double xmin = 0;
        double xmax = 0;
        double ymin = 0;
        double ymax = 0;
        //skip flag
        box2dReader.skip(WKB_DOUBLE_SIZE);
        xmin = box2dReader.readDouble();
        xmax = box2dReader.readDouble();
        ymin = box2dReader.readDouble();
        ymax = box2dReader.readDouble();
        //如果 xmin==xmax && ymin==ymax  为点
        if (xmin == xmax && ymin == ymax) {
            CoordinateSequence cs = JTS.createCS(geometryFactory.getCoordinateSequenceFactory(), 1, 2, 0);
            Point4d[] ptArray = new Point4d[1];
            ptArray[0] = new Point4d(xmin, ymin, 0, 0);
            pointsAddToCS(cs, false, false, ptArray);
            return new DmJtsBox2D(geometryFactory.createPoint(cs), geometryFactory);
        } else if (xmin == xmax || ymin == ymax) {//如果xmin==xmax或者ymin==ymax 为线
            CoordinateSequence cs = JTS.createCS(geometryFactory.getCoordinateSequenceFactory(), 2, 2, 0);
            Point4d[] ptArray = new Point4d[2];
            ptArray[0] = new Point4d(xmin, ymin, 0, 0);
            ptArray[1] = new Point4d(xmax, ymax, 0, 0);
            pointsAddToCS(cs, false, false, ptArray);
            return new DmJtsBox2D(geometryFactory.createLineString(cs), geometryFactory);
        } else {//其他为面
            CoordinateSequence cs = JTS.createCS(geometryFactory.getCoordinateSequenceFactory(), 5, 2, 0);
            Point4d[] ptArray = new Point4d[5];
            ptArray[0] = new Point4d(xmin, ymin, 0, 0);
            ptArray[1] = new Point4d(xmin, ymax, 0, 0);
            ptArray[2] = new Point4d(xmax, ymax, 0, 0);
            ptArray[3] = new Point4d(xmax, ymin, 0, 0);
            ptArray[4] = new Point4d(xmin, ymin, 0, 0);
            pointsAddToCS(cs, false, false, ptArray);
            LinearRing shell = geometryFactory.createLinearRing(cs);
            return new DmJtsBox2D(geometryFactory.createPolygon(shell), geometryFactory);
        }

    }

    /**
     * box3d 转 jts geometry
     *
     * @param box3d
     * @param geometryFactory
     * @return
     * @throws IOException
     */
    protected DmJtsBox3D box3dToJtsBox(byte[] box3d, GeometryFactory geometryFactory) throws IOException {
        // Same reduction as box2dToJtsBox in 3D, read from xmin, ymin, zmin, xmax, ymax, zmax
        // followed by an 8-byte SRID slot, and every result gets that SRID. When all three ranges
        // have width the box becomes a six-face polyhedral surface.
        if (box3d == null)
            return null;
        ByteReader box3dReader = new ByteReader(box3d);
        double xmin = 0;
        double ymin = 0;
        double zmin = 0;
        double xmax = 0;
        double ymax = 0;
        double zmax = 0;
        int srid = 0;
        xmin = box3dReader.readDouble();
        ymin = box3dReader.readDouble();
        zmin = box3dReader.readDouble();
        xmax = box3dReader.readDouble();
        ymax = box3dReader.readDouble();
        zmax = box3dReader.readDouble();
        srid = box3dReader.getRepPartValue(8);
        if (xmin == xmax && ymin == ymax && zmin == zmax) {
            CoordinateSequence cs = JTS.createCS(geometryFactory.getCoordinateSequenceFactory(), 1, 3, 0);
            Point4d[] ptArray = new Point4d[1];
            ptArray[0] = new Point4d(xmin, ymin, zmin, 0);
            pointsAddToCS(cs, true, false, ptArray);
            Point point = geometryFactory.createPoint(cs);
            point.setSRID(srid);
            return new DmJtsBox3D(point, geometryFactory);

        } else if (!((xmin != xmax && ymin != ymax || zmin != zmax) &&
                (xmin != xmax && zmin != zmax || ymin != ymax) && (ymin != ymax && zmin != zmax || xmin != xmax))) {
            //只有一个维度不同时为线
            CoordinateSequence cs = JTS.createCS(geometryFactory.getCoordinateSequenceFactory(), 2, 3, 0);
            // This branch is taken when exactly one range has nonzero width: e.g. only x differs,
            // so the first conjunct (x and y differ, or z differs) is false and the negated whole
            // is true; with two or more differing ranges all three conjuncts hold.
            Point4d[] ptArray = new Point4d[2];
            ptArray[0] = new Point4d(xmin, ymin, zmin, 0);
            ptArray[1] = new Point4d(xmax, ymax, zmax, 0);
            pointsAddToCS(cs, true, false, ptArray);
            LineString lineString = geometryFactory.createLineString(cs);
            lineString.setSRID(srid);
            return new DmJtsBox3D(lineString, geometryFactory);
        } else if (xmin == xmax) {
            // From here two or more ranges have width; a flat axis picks the plane of the
            // rectangle, here the y-z plane at x = xmin.
            CoordinateSequence cs = JTS.createCS(geometryFactory.getCoordinateSequenceFactory(), 5, 3, 0);
            Point4d[] ptArray = new Point4d[5];
            ptArray[0] = new Point4d(xmin, ymin, zmin, 0);
            ptArray[1] = new Point4d(xmin, ymax, zmin, 0);
            ptArray[2] = new Point4d(xmin, ymax, zmax, 0);
            ptArray[3] = new Point4d(xmin, ymin, zmax, 0);
            ptArray[4] = new Point4d(xmin, ymin, zmin, 0);
            pointsAddToCS(cs, true, false, ptArray);
            LinearRing shell = geometryFactory.createLinearRing(cs);
            Polygon polygon = geometryFactory.createPolygon(shell);
            polygon.setSRID(srid);
            return new DmJtsBox3D(polygon, geometryFactory);
        } else if (ymin == ymax) {
            CoordinateSequence cs = JTS.createCS(geometryFactory.getCoordinateSequenceFactory(), 5, 3, 0);
            Point4d[] ptArray = new Point4d[5];
            ptArray[0] = new Point4d(xmin, ymin, zmin, 0);
            ptArray[1] = new Point4d(xmax, ymin, zmin, 0);
            ptArray[2] = new Point4d(xmax, ymin, zmax, 0);
            ptArray[3] = new Point4d(xmin, ymin, zmax, 0);
            ptArray[4] = new Point4d(xmin, ymin, zmin, 0);
            pointsAddToCS(cs, true, false, ptArray);
            LinearRing shell = geometryFactory.createLinearRing(cs);
            Polygon polygon = geometryFactory.createPolygon(shell);
            polygon.setSRID(srid);
            return new DmJtsBox3D(polygon, geometryFactory);
        } else if (zmin == zmax) {
            CoordinateSequence cs = JTS.createCS(geometryFactory.getCoordinateSequenceFactory(), 5, 3, 0);
            Point4d[] ptArray = new Point4d[5];
            ptArray[0] = new Point4d(xmin, ymin, zmin, 0);
            ptArray[1] = new Point4d(xmin, ymax, zmin, 0);
            ptArray[2] = new Point4d(xmax, ymax, zmin, 0);
            ptArray[3] = new Point4d(xmax, ymin, zmin, 0);
            ptArray[4] = new Point4d(xmin, ymin, zmin, 0);
            pointsAddToCS(cs, true, false, ptArray);
            LinearRing shell = geometryFactory.createLinearRing(cs);
            Polygon polygon = geometryFactory.createPolygon(shell);
            polygon.setSRID(srid);
            return new DmJtsBox3D(polygon, geometryFactory);
        } else {
            //polyhedralsurface
            Polygon[] geoms = new Polygon[6];
            // Corners p0 to p3 lie on the bottom face z = zmin and p4 to p7 on the top face z =
            // zmax, each listed around its rectangle; every face below is a closed 5-point ring of
            // four corners.
            Point4d p0 = new Point4d(xmin, ymin, zmin, 0);
            Point4d p1 = new Point4d(xmin, ymax, zmin, 0);
            Point4d p2 = new Point4d(xmax, ymax, zmin, 0);
            Point4d p3 = new Point4d(xmax, ymin, zmin, 0);
            Point4d p4 = new Point4d(xmin, ymin, zmax, 0);
            Point4d p5 = new Point4d(xmin, ymax, zmax, 0);
            Point4d p6 = new Point4d(xmax, ymax, zmax, 0);
            Point4d p7 = new Point4d(xmax, ymin, zmax, 0);
            //bottom
            Point4d[] ptArray0 = new Point4d[]{p0, p1, p2, p3, p0};
            CoordinateSequence cs0 = JTS.createCS(geometryFactory.getCoordinateSequenceFactory(), 5, 3, 0);
            pointsAddToCS(cs0, true, false, ptArray0);
            geoms[0] = geometryFactory.createPolygon(geometryFactory.createLinearRing(cs0));
            //top
            Point4d[] ptArray1 = new Point4d[]{p4, p7, p6, p5, p4};
            CoordinateSequence cs1 = JTS.createCS(geometryFactory.getCoordinateSequenceFactory(), 5, 3, 0);
            pointsAddToCS(cs1, true, false, ptArray1);
            geoms[1] = geometryFactory.createPolygon(geometryFactory.createLinearRing(cs1));
            //left
            Point4d[] ptArray2 = new Point4d[]{p0, p4, p5, p1, p0};
            CoordinateSequence cs2 = JTS.createCS(geometryFactory.getCoordinateSequenceFactory(), 5, 3, 0);
            pointsAddToCS(cs2, true, false, ptArray2);
            geoms[2] = geometryFactory.createPolygon(geometryFactory.createLinearRing(cs2));
            //right
            Point4d[] ptArray3 = new Point4d[]{p3, p2, p6, p7, p3};
            CoordinateSequence cs3 = JTS.createCS(geometryFactory.getCoordinateSequenceFactory(), 5, 3, 0);
            pointsAddToCS(cs3, true, false, ptArray3);
            geoms[3] = geometryFactory.createPolygon(geometryFactory.createLinearRing(cs3));
            //front
            Point4d[] ptArray4 = new Point4d[]{p0, p3, p7, p4, p0};
            CoordinateSequence cs4 = JTS.createCS(geometryFactory.getCoordinateSequenceFactory(), 5, 3, 0);
            pointsAddToCS(cs4, true, false, ptArray4);
            geoms[4] = geometryFactory.createPolygon(geometryFactory.createLinearRing(cs4));
            //behind
            Point4d[] ptArray5 = new Point4d[]{p1, p5, p6, p2, p1};
            CoordinateSequence cs5 = JTS.createCS(geometryFactory.getCoordinateSequenceFactory(), 5, 3, 0);
            pointsAddToCS(cs5, true, false, ptArray5);
            geoms[5] = geometryFactory.createPolygon(geometryFactory.createLinearRing(cs5));
            DmPolyhedralSurface dmPolyhedralSurface = new DmPolyhedralSurface(geoms, geometryFactory);
            dmPolyhedralSurface.setSRID(srid);
            return new DmJtsBox3D(dmPolyhedralSurface, geometryFactory);
        }
    }

    /**
     * 向 coordinate sequence 中添值
     *
     * @param cs
     * @param hasZ
     * @param hasM
     * @param ptArray
     */
    protected void pointsAddToCS(CoordinateSequence cs, boolean hasZ, boolean hasM, Point4d[] ptArray) {
        // Fills as many points as cs holds, so ptArray must be at least that long, and cs must
        // have room for ordinate 2 when hasZ and ordinate 3 when hasM.
        for (int i = 0; i < cs.size(); i++) {
            cs.setOrdinate(i, 0, ptArray[i].x);
            cs.setOrdinate(i, 1, ptArray[i].y);
            if (hasZ)
                cs.setOrdinate(i, 2, ptArray[i].z);
            if (hasM)
                cs.setOrdinate(i, 3, ptArray[i].m);
        }
    }

    /**
     * 获取 geometry 的维度
     *
     * @param geom
     * @return
     */
    protected int getGeoDimension(Geometry geom) {
        // Dimension (2 to 4) of a geometry: curve and collection types from this package report
        // their own Z and M flags, compound rings and unflagged compound curves defer to their
        // first member, a curve polygon defers to its exterior ring, plain points, lines and
        // polygons inspect coordinates, and a non-empty collection uses its first member. Anything
        // else is 2.
        int dimension = 2;
        if (geom instanceof DmCircularRing) {
            dimension += ((DmCircularRing) geom).getZ() ? 1 : 0;
            dimension += ((DmCircularRing) geom).getM() ? 1 : 0;
            return dimension;
        } else if (geom instanceof DmCircularString) {
            dimension += ((DmCircularString) geom).getZ() ? 1 : 0;
            dimension += ((DmCircularString) geom).getM() ? 1 : 0;
            return dimension;
        } else if (geom instanceof CompoundRing) {
            return getGeoDimension(((CompoundRing) geom).getGeometryN(0));
        } else if (geom instanceof CompoundCurve) {
            if (geom instanceof DmCompoundCurve) {
                dimension += ((DmCompoundCurve) geom).getZ() ? 1 : 0;
                dimension += ((DmCompoundCurve) geom).getM() ? 1 : 0;
                return dimension;
            } else {
                Geometry geometry = ((CompoundCurve) geom).getGeometryN(0);
                return getGeoDimension(geometry);
            }
        } else if (geom instanceof CurvePolygon) {
            // The exterior ring, a LinearRing, is passed back through this method.
            LinearRing geometry = ((CurvePolygon) geom).getExteriorRing();
            return getGeoDimension(geometry);
        }

        CoordinateSequence cs = null;
        if (geom instanceof Point) {
            cs = ((Point) geom).getCoordinateSequence();
            dimension = getDimensionFromSequence(cs);
        } else if (geom instanceof LineString) {
            cs = ((LineString) geom).getCoordinateSequence();
            dimension = getDimensionFromSequence(cs);
        } else if (geom instanceof Polygon) {
            cs = ((Polygon) geom).getExteriorRing().getCoordinateSequence();
            dimension = getDimensionFromSequence(cs);
        } else if (geom instanceof GeometryCollection) {
            // An empty collection has no coordinates to inspect, so only this package's collection
            // types contribute flags; any other empty collection stays at 2.
            if (((GeometryCollection) geom).getNumGeometries() == 0) {
                if (geom instanceof DmMultiPoint) {
                    dimension += (((DmMultiPoint) geom).getZ() ? 1 : 0);
                    dimension += (((DmMultiPoint) geom).getM() ? 1 : 0);
                } else if (geom instanceof DmPolyhedralSurface) {
                    dimension += (((DmPolyhedralSurface) geom).getZ() ? 1 : 0);
                    dimension += (((DmPolyhedralSurface) geom).getM() ? 1 : 0);
                } else if (geom instanceof DmTin) {
                    dimension += (((DmTin) geom).getZ() ? 1 : 0);
                    dimension += (((DmTin) geom).getM() ? 1 : 0);
                } else if (geom instanceof DmMultiCurve) {
                    dimension += (((DmMultiCurve) geom).getZ() ? 1 : 0);
                    dimension += (((DmMultiCurve) geom).getM() ? 1 : 0);
                } else if (geom instanceof DmMultiLineString) {
                    dimension += (((DmMultiLineString) geom).getZ() ? 1 : 0);
                    dimension += (((DmMultiLineString) geom).getM() ? 1 : 0);
                } else if (geom instanceof DmMultiSurface) {
                    dimension += (((DmMultiSurface) geom).getZ() ? 1 : 0);
                    dimension += (((DmMultiSurface) geom).getM() ? 1 : 0);
                } else if (geom instanceof DmMultiPolygon) {
                    dimension += (((DmMultiPolygon) geom).getZ() ? 1 : 0);
                    dimension += (((DmMultiPolygon) geom).getM() ? 1 : 0);
                } else if (geom instanceof DmGeometryCollection) {
                    dimension += (((DmGeometryCollection) geom).getZ() ? 1 : 0);
                    dimension += (((DmGeometryCollection) geom).getM() ? 1 : 0);
                }
            } else {
                Geometry geometry = ((GeometryCollection) geom).getGeometryN(0);
                dimension = getGeoDimension(geometry);
            }
        }
        return dimension;
    }

    /**
     * 从 coordinate sequence 中获取维度信息
     *
     * @param cs
     * @return
     */
    protected int getDimensionFromSequence(CoordinateSequence cs) {
        // Scans points until one has a non-NaN z or m and counts both at that point. E.g. a first
        // point with z and m both NaN keeps 2, a second point with z 5 and m NaN returns 3. If no
        // point has either, 2. An empty sequence relies on hasZ and hasM instead.
        int dimension = 2;
        int size = cs.size();
        if (size > 0) {
            for (int i = 0; i < size; i++) {
                dimension += (!Double.isNaN(cs.getZ(i)) ? 1 : 0);
                dimension += (!Double.isNaN(cs.getM(i)) ? 1 : 0);
                if (dimension > 2)
                    return dimension;
            }
        } else {
            dimension += (cs.hasZ() ? 1 : 0);
            dimension += (cs.hasM() ? 1 : 0);
        }
        return dimension;
    }

    /**
     * box2d 转 geolatte geometry
     *
     * @param box2d
     * @return
     * @throws IOException
     */
    protected DmGeolatteBox2D<?> box2dToGeolatteBox(byte[] box2d) throws IOException {
        // Same reduction as box2dToJtsBox, but the geometry is built as WKT text and parsed with
        // the geolatte Wkt codec; no SRID is given.
        if (box2d == null)
            return null;
        ByteReader box2dReader = new ByteReader(box2d);
        double xmin = 0;
        double xmax = 0;
        double ymin = 0;
        double ymax = 0;
        //skip flag
        box2dReader.skip(WKB_DOUBLE_SIZE);
        xmin = box2dReader.readDouble();
        xmax = box2dReader.readDouble();
        ymin = box2dReader.readDouble();
        ymax = box2dReader.readDouble();
        String geoString = "";
        if (xmin == xmax && ymin == ymax) {
            geoString = new StringBuilder("Point(").append(xmin).append(" ").append(ymin).append(")")
                    .toString();
        } else if (xmin == xmax || ymin == ymax) {
            geoString = new StringBuilder("LineString(").append(xmin).append(" ").append(ymin).append(
                    ",").append(xmax).append(" ").append(ymax).append(")").toString();
        } else {
            String p0 = xmin + " " + ymin;
            String p1 = xmin + " " + ymax;
            String p2 = xmax + " " + ymax;
            String p3 = xmax + " " + ymin;
            geoString = new StringBuilder("Polygon((").append(p0).append(",").append(p1).append(",")
                    .append(p2).append(",").append(p3).append(",").append(p0).append("))").toString();
        }
        org.geolatte.geom.Geometry<?> geometry = Wkt.fromWkt(geoString);
        return new DmGeolatteBox2D<>(geometry);
    }

    /**
     * box3d 转 geolatte geometry
     *
     * @param box3d
     * @return
     * @throws IOException
     */
    protected DmGeolatteBox3D<?> box3dToGeolatteBox(byte[] box3d) throws IOException {
        if (box3d == null)
            return null;
        ByteReader box3dReader = new ByteReader(box3d);
        double xmin = 0;
        double ymin = 0;
        double zmin = 0;
        double xmax = 0;
        double ymax = 0;
        double zmax = 0;
        int srid = 0;
        xmin = box3dReader.readDouble();
        ymin = box3dReader.readDouble();
        zmin = box3dReader.readDouble();
        xmax = box3dReader.readDouble();
        ymax = box3dReader.readDouble();
        zmax = box3dReader.readDouble();
        srid = box3dReader.getRepPartValue(8);
        String geoString = "";
        // Same branch conditions as box3dToJtsBox; the SRID from the seventh slot is prefixed as
        // SRID=n; to each WKT string.
        if (xmin == xmax && ymin == ymax && zmin == zmax) {
            geoString = "SRID=" + srid + ";" + "Point(" + xmin + " " + ymin + " " + zmin + ")";
        } else if (!((xmin != xmax && ymin != ymax || zmin != zmax) &&
                (xmin != xmax && zmin != zmax || ymin != ymax) && (ymin != ymax && zmin != zmax || xmin != xmax))) {
            geoString = "SRID=" + srid + ";" + "LineString(" + xmin + " " + ymin + " " + zmin + "," + xmax + " " + ymax + " " + zmax + ")";
        } else if (xmin == xmax) {
            String p0 = xmin + " " + ymin + " " + zmin;
            String p1 = xmin + " " + ymax + " " + zmin;
            String p2 = xmin + " " + ymax + " " + zmax;
            String p3 = xmin + " " + ymin + " " + zmax;
            geoString = "SRID=" + srid + ";" + "Polygon((" + p0 + "," + p1 + "," + p2 + "," + p3 + "," + p0 + "))";
        } else if (ymin == ymax) {
            String p0 = xmin + " " + ymin + " " + zmin;
            String p1 = xmax + " " + ymin + " " + zmin;
            String p2 = xmax + " " + ymin + " " + zmax;
            String p3 = xmin + " " + ymin + " " + zmax;
            geoString = "SRID=" + srid + ";" + "Polygon((" + p0 + "," + p1 + "," + p2 + "," + p3 + "," + p0 + "))";
        } else if (zmin == zmax) {
            String p0 = xmin + " " + ymin + " " + zmin;
            String p1 = xmin + " " + ymax + " " + zmin;
            String p2 = xmax + " " + ymax + " " + zmin;
            String p3 = xmax + " " + ymin + " " + zmin;
            geoString = "SRID=" + srid + ";" + "Polygon((" + p0 + "," + p1 + "," + p2 + "," + p3 + "," + p0 + "))";
        } else {
            //polyhedralsurface
            String p0 = xmin + " " + ymin + " " + zmin;
            String p1 = xmin + " " + ymax + " " + zmin;
            String p2 = xmax + " " + ymax + " " + zmin;
            String p3 = xmax + " " + ymin + " " + zmin;
            String p4 = xmin + " " + ymin + " " + zmax;
            String p5 = xmin + " " + ymax + " " + zmax;
            String p6 = xmax + " " + ymax + " " + zmax;
            String p7 = xmax + " " + ymin + " " + zmax;

            //bottom
            String poly0 = "((" + p0 + "," + p1 + "," + p2 + "," + p3 + "," + p0 + "))";
            //top
            String poly1 = "((" + p4 + "," + p7 + "," + p6 + "," + p5 + "," + p4 + "))";
            //left
            String poly2 = "((" + p0 + "," + p4 + "," + p5 + "," + p1 + "," + p0 + "))";
            //right
            String poly3 = "((" + p3 + "," + p2 + "," + p6 + "," + p7 + "," + p3 + "))";
            //front
            String poly4 = "((" + p0 + "," + p3 + "," + p7 + "," + p4 + "," + p0 + "))";
            //behind
            String poly5 = "((" + p1 + "," + p5 + "," + p6 + "," + p2 + "," + p1 + "))";
            // The full box is written as a MultiPolygon of the six faces rather than as a
            // polyhedral surface.
            geoString = "SRID=" + srid + ";" + "MultiPolygon(" + poly0 + "," + poly1 + "," + poly2 + "," + poly3 + "," + poly4 + "," + poly5 + ")";
        }
        org.geolatte.geom.Geometry<?> geometry = Wkt.fromWkt(geoString);
        return new DmGeolatteBox3D<>(geometry);
    }

    /**
     * 获取typecode的 typename
     *
     * @param structType
     * @param typeCode
     * @return
     */
    public String getTypeName(StructType structType, int typeCode) {
        // GEOM maps each internal code to a fixed type name and throws for others; GEOG, BOX2D and
        // BOX3D ignore typeCode, and an unknown structType throws as well.
        if (structType == StructType.GEOM) {
            switch (typeCode) {
                case POINT_TYPE:
                    return "SYSGEO2.ST_POINT";
                case LINE_TYPE:
                    return "SYSGEO2.ST_LINESTRING";
                case POLYGON_TYPE:
                    return "SYSGEO2.ST_POLYGON";
                case MULTIPOINT_TYPE:
                    return "SYSGEO2.ST_MULTIPOINT";
                case MULTILINE_TYPE:
                    return "SYSGEO2.ST_MULTILINESTRING";
                case MULTIPOLYGON_TYPE:
                    return "SYSGEO2.ST_MULTIPOLYGON";
                case COLLECTION_TYPE:
                    return "SYSGEO2.ST_GEOMETRYCOLLECTION";
                case CIRCSTRING_TYPE:
                    return "SYSGEO2.ST_CIRCULARSTRING";
                case COMPOUND_TYPE:
                    return "SYSGEO2.ST_COMPOUNDCURVE";
                case CURVEPOLY_TYPE:
                    return "SYSGEO2.ST_CURVEPOLYGON";
                case MULTICURVE_TYPE:
                    return "SYSGEO2.ST_MULTICURVE";
                case MULTISURFACE_TYPE:
                    return "SYSGEO2.ST_MULTISURFACE";
                case POLYHEDRALSURFACE_TYPE:
                    return "SYSGEO2.ST_POLYHEDRALSURFACE";
                case TRIANGLE_TYPE:
                    return "SYSGEO2.ST_TRIANGLE";
                case TIN_TYPE:
                    return "SYSGEO2.ST_TIN";
                default:
                    throw new RuntimeException("Invalidate typeCode!");
            }
        } else if (structType == StructType.GEOG) {
            return "SYSGEO2.ST_Geography";
        } else if (structType == StructType.BOX2D) {
            return "SYSGEO2.ST_BOX2D";
        } else if (structType == StructType.BOX3D) {
            return "SYSGEO2.ST_BOX3D";
        } else {
            throw new RuntimeException("Invalidate structType!");
        }
    }

    /**
     * wkb 转 box2d wkb
     *
     * @param wkb
     * @return
     * @throws IOException
     */
    protected byte[] wkbToBox2D(byte[] wkb) throws IOException {
        // Decodes the WKB header as wkbTogser does, skips any EWKB SRID and returns null for an
        // empty geometry. Otherwise the Cartesian box is computed, slots for absent Z and M
        // zeroed, and 9 doubles written: a zero flag slot then all 8 box slots, the layout
        // box2dToString and box2dToJtsBox read.
        if (wkb == null)
            return null;
        ByteReader wkbReader = new ByteReader(wkb);
        int byteOrder = wkbReader.read();
        if (byteOrder != 0 && byteOrder != 1)
            throw new IOException("Unsupported byteorder type");
        wkbReader.setReaderByteOrder(byteOrder);
        wkbReader.setOutByteOrder(1);
        boolean hasM = false;
        boolean hasZ = false;
        boolean hasS = false;
        int dimension = 2;
        int type = 0;
        // Get Wkb dignums type
        int wkbType = wkbReader.readInt();
        if ((wkbType & EWKBFOFFSET) != 0) {
            if ((wkbType & EWKBZOFFSET) != 0) {
                hasZ = true;
                dimension += 1;
                wkbType &= (~EWKBZOFFSET);
            }
            if ((wkbType & EWKBMOFFSET) != 0) {
                hasM = true;
                dimension += 1;
                wkbType &= (~EWKBMOFFSET);
            }
            if ((wkbType & EWKBSRIDFLAG) != 0) {
                hasS = true;
                wkbType &= (~EWKBSRIDFLAG);
            }
        } else {
            wkbType &= (EWKBOFFSET);
            if (wkbType > 4000) {
                throw new IOException("Unknown Wkb type");
            }
            if (wkbType > 2000) {
                hasM = true;
                dimension += 1;
                wkbType -= 2000;
            }
            if (wkbType > 1000) {
                hasZ = true;
                dimension += 1;
                wkbType -= 1000;
            }
        }
        type = wkbType;
        if (hasS)
            wkbReader.readInt();
        //deal with whether geometry is empty
        boolean isEmpty = false;
        wkbReader.mark();
        isEmpty = wkbIsEmpty(wkbReader, type, dimension);
        wkbReader.reset();
        if (isEmpty)
            return null;
        double[] box = new double[8];
        box[6] = FLT_MAX;
        box[4] = FLT_MAX;
        box[2] = FLT_MAX;
        box[0] = FLT_MAX;
        box[7] = -FLT_MAX;
        box[5] = -FLT_MAX;
        box[3] = -FLT_MAX;
        box[1] = -FLT_MAX;
        // The reader is at the first count after the type and SRID, where calculateBoxCartesian
        // expects it.
        calculateBoxCartesian(wkbReader, type, hasZ, hasM, box);
        // Slots of absent ordinates would otherwise still hold the FLT_MAX sentinels.
        if (!hasZ) {
            box[5] = 0;
            box[4] = 0;
        }
        if (!hasM) {
            box[7] = 0;
            box[6] = 0;
        }
        ByteWriter box2dWriter = new ByteWriter(1);
        box2dWriter.writeDouble(0);
        for (int i = 0; i < 8; i++)
            box2dWriter.writeDouble(box[i]);
        byte[] box2dByte = box2dWriter.toByteArray();
        return box2dByte;
    }

    /**
     * wkb 转 box3d wkb
     *
     * @param wkb
     * @return
     * @throws IOException
     */
    protected byte[] wkbToBox3D(byte[] wkb) throws IOException {
        // Like wkbToBox2D but writes 7 doubles: xmin, ymin, zmin, xmax, ymax, zmax and the SRID,
        // which is 0 unless the EWKB carries one. M is dropped and a missing Z becomes 0.
        if (wkb == null)
            return null;
        ByteReader wkbReader = new ByteReader(wkb);
        int byteOrder = wkbReader.read();
        if (byteOrder != 0 && byteOrder != 1)
            throw new IOException("Unsupported byteorder type");
        wkbReader.setReaderByteOrder(byteOrder);
        wkbReader.setOutByteOrder(1);
        boolean hasM = false;
        boolean hasZ = false;
        boolean hasS = false;
        int dimension = 2;
        int type = 0;
        int srid = 0;
        // Get Wkb dignums type
        int wkbType = wkbReader.readInt();
        if ((wkbType & EWKBFOFFSET) != 0) {
            if ((wkbType & EWKBZOFFSET) != 0) {
                hasZ = true;
                dimension += 1;
                wkbType &= (~EWKBZOFFSET);
            }
            if ((wkbType & EWKBMOFFSET) != 0) {
                hasM = true;
                dimension += 1;
                wkbType &= (~EWKBMOFFSET);
            }
            if ((wkbType & EWKBSRIDFLAG) != 0) {
                hasS = true;
                wkbType &= (~EWKBSRIDFLAG);
            }
        } else {
            wkbType &= (EWKBOFFSET);
            if (wkbType > 4000) {
                throw new IOException("Unknown Wkb type");
            }
            if (wkbType > 2000) {
                hasM = true;
                dimension += 1;
                wkbType -= 2000;
            }
            if (wkbType > 1000) {
                hasZ = true;
                dimension += 1;
                wkbType -= 1000;
            }
        }
        type = wkbType;
        if (hasS)
            srid = wkbReader.readInt();
        //deal with whether geometry is empty
        boolean isEmpty = false;
        wkbReader.mark();
        isEmpty = wkbIsEmpty(wkbReader, type, dimension);
        wkbReader.reset();
        if (isEmpty)
            return null;
        double[] box = new double[8];
        box[6] = FLT_MAX;
        box[4] = FLT_MAX;
        box[2] = FLT_MAX;
        box[0] = FLT_MAX;
        box[7] = -FLT_MAX;
        box[5] = -FLT_MAX;
        box[3] = -FLT_MAX;
        box[1] = -FLT_MAX;
        calculateBoxCartesian(wkbReader, type, hasZ, hasM, box);
        if (!hasZ) {
            box[5] = 0;
            box[4] = 0;
        }
        ByteWriter box3dWriter = new ByteWriter(1);
        box3dWriter.writeDouble(box[0]);
        box3dWriter.writeDouble(box[2]);
        box3dWriter.writeDouble(box[4]);
        box3dWriter.writeDouble(box[1]);
        box3dWriter.writeDouble(box[3]);
        box3dWriter.writeDouble(box[5]);
        // The SRID goes through writeDouble(int): an integer in the low bytes of the seventh
        // slot, as getRepPartValue(8) reads it back.
        box3dWriter.writeDouble(srid);
        byte[] box3dByte = box3dWriter.toByteArray();
        return box3dByte;
    }

    /**
     * 获取对应类型下所占的字节数
     *
     * @param pixtype
     * @return
     */
    private int pixtypeSize(int pixtype) {
        // Bytes per pixel; the sub-byte types 1BB, 2BUI and 4BUI still take one byte each. E.g.
        // PT_16BUI gives 2 and PT_64BF gives 8.
        int pixbytes = -1;
        switch (pixtype) {
            case PT_1BB:
            case PT_2BUI:
            case PT_4BUI:
            case PT_8BSI:
            case PT_8BUI:
                pixbytes = 1;
                break;
            case PT_16BSI:
            case PT_16BUI:
                pixbytes = 2;
                break;
            case PT_32BSI:
            case PT_32BUI:
            case PT_32BF:
                pixbytes = 4;
                break;
            case PT_64BF:
                pixbytes = 8;
                break;
            default:
                pixbytes = -1;
                throw new RuntimeException("pixtypeSize: Unknown pixeltype " + pixtype);
        }
        return pixbytes;
    }

    /**
     * 将 raster 转 dm8 预定义的 wkb 格式
     *
     * @param rserialized dm8 raster
     * @return
     */
    protected byte[] rserToWkb(byte[] rserialized) {
        // Rewrites serialized raster bytes as an order byte 1, the 60 header bytes from offset 4
        // copied raw, then each band's type byte, nodata value and either its in-memory pixels or
        // its band number and path. rasterSerLength tracks the read offset so input padding can be
        // skipped; the output gets no padding. Null input returns null.
        if (rserialized == null)
            return null;
        ByteReader rserReader = new ByteReader(rserialized);
        ByteWriter wkbWriter = new ByteWriter();
        wkbWriter.setByteOrder(1);
        wkbWriter.write(1);
        rserReader.setOutByteOrder(1);
        //拷贝消息头 4-64
        byte[] rasterHeader = new byte[RASTER_SERIALIZED_SIZE - 4];
        System.arraycopy(rserialized, 4, rasterHeader, 0, RASTER_SERIALIZED_SIZE - 4);
        wkbWriter.writePart(rasterHeader);
        int rasterSerLength = 0;
        // Read offsets: skipping 6 reaches the 2-byte band count at offset 6, skipping 52 more
        // reaches width and height at offsets 60 and 62, leaving the reader at 64 where band data
        // starts.
        rserReader.skip(6);
        int numBands = rserReader.getRepPartValue(2);
        rserReader.skip(52);
        int width = rserReader.getRepPartValue(2);
        int height = rserReader.getRepPartValue(2);
        rasterSerLength += RASTER_SERIALIZED_SIZE;
        //读取banddata
        for (int i = 0; i < numBands; i++) {
            int bType = rserReader.read();
            // Pixel types of PT_END or above are rejected before any size lookup.
            if ((bType & BANDTYPE_PIXTYPE_MASK) >= PT_END)
                throw new RuntimeException("rserToWkb: Invalid pixtype " + (bType & BANDTYPE_PIXTYPE_MASK));
            rasterSerLength++;
            int pixtype = (bType & BANDTYPE_PIXTYPE_MASK);
            int offline = ((bType & BANDTYPE_FLAG_OFFDB) != 0) ? 1 : 0;
            int hasnodata = ((bType & BANDTYPE_FLAG_HASNODATA) != 0) ? 1 : 0;
            // isnodata only counts when hasnodata is also set.
            int isnodata = (hasnodata == 1) ? (((bType & BANDTYPE_FLAG_ISNODATA) != 0) ? 1 : 0) : 0;

            int pixbytes = pixtypeSize(pixtype);
            // The type byte plus pixbytes - 1 skipped bytes put the nodata value pixbytes after
            // the band start; e.g. for PT_64BF the value begins 8 bytes in.
            rserReader.skip(pixbytes - 1);
            rasterSerLength += pixbytes - 1;
            // The output type byte is the pixel type plus only the three decoded flags, so bit 16
            // of the flag bits is not carried over and isnodata is dropped without hasnodata.
            int wkbpixtype = pixtype;
            if (offline == 1)
                wkbpixtype |= BANDTYPE_FLAG_OFFDB;
            if (hasnodata == 1)
                wkbpixtype |= BANDTYPE_FLAG_HASNODATA;
            if (isnodata == 1)
                wkbpixtype |= BANDTYPE_FLAG_ISNODATA;

            wkbWriter.write(wkbpixtype);
            double nodataval = 0;
            //读取nodataval
            switch (pixtype) {
                // Sub-byte and unsigned nodata values are masked to their width, e.g. 0x03 for
                // PT_2BUI, and written back at the same width as read.
                case PT_1BB:
                    nodataval = (rserReader.read() & 0x01);
                    rasterSerLength++;
                    wkbWriter.write((int) nodataval);
                    break;
                case PT_2BUI:
                    nodataval = (rserReader.read() & 0x03);
                    rasterSerLength++;
                    wkbWriter.write((int) nodataval);
                    break;
                case PT_4BUI:
                    nodataval = (rserReader.read() & 0x0F);
                    rasterSerLength++;
                    wkbWriter.write((int) nodataval);
                    break;
                case PT_8BSI:
                    nodataval = (rserReader.read());
                    rasterSerLength++;
                    wkbWriter.write((int) nodataval);
                    break;
                case PT_8BUI:
                    nodataval = (rserReader.read() & 0xFF);
                    rasterSerLength++;
                    wkbWriter.write((int) nodataval);
                    break;
                case PT_16BSI:
                    nodataval = (rserReader.getRepPartValue(2));
                    rasterSerLength += 2;
                    wkbWriter.writeShort((int) nodataval);
                    break;
                case PT_16BUI:
                    nodataval = (rserReader.getRepPartValue(2) & 0xFFFF);
                    rasterSerLength += 2;
                    wkbWriter.writeShort((int) nodataval);
                    break;
                case PT_32BSI:
                    nodataval = (rserReader.readInt());
                    rasterSerLength += 4;
                    wkbWriter.writeInt((int) nodataval);
                    break;
                // The unsigned 32-bit value is widened through a long mask and narrowed back to
                // the same 4 bytes on write.
                case PT_32BUI:
                    nodataval = (rserReader.readInt() & 0xFFFFFFFFL);
                    rasterSerLength += 4;
                    wkbWriter.writeInt((int) (long) nodataval);
                    break;
                case PT_32BF:
                    // 按位原样写出 float
                    int floatBits = rserReader.readInt();
                    nodataval = Float.intBitsToFloat(floatBits);
                    rasterSerLength += 4;
                    wkbWriter.writeInt(floatBits);
                    break;
                case PT_64BF:
                    nodataval = rserReader.readDouble();
                    rasterSerLength += 8;
                    // The double's bits are emitted least significant byte first, an order fixed
                    // by this loop rather than by the writer's setting.
                    long longValue = Double.doubleToLongBits(nodataval);
                    byte[] bts = new byte[8];
                    for (int j = 0; j < 8; j++) {
                        bts[j] = (byte) ((longValue >> 8 * j) & 0xFF);
                    }
                    wkbWriter.writePart(bts);
                    break;
                default:
                    return null;
            }
            //创建band,online存储mem，offline存储raster bandnum和path
            if (offline == 1) {
                // An out-of-database band stores a band number byte and a NUL-terminated path; the
                // path length is measured under mark/reset, then the path is copied with its
                // terminator. E.g. a 3-character path copies 4 bytes.
                int pathlen = 0;
                int bandNum = rserReader.read();
                rasterSerLength++;
                wkbWriter.write(bandNum);
                rserReader.mark();
                while (rserReader.read() != 0)
                    pathlen++;
                rserReader.reset();
                byte[] path = rserReader.readPart(pathlen + 1);
                rasterSerLength += pathlen + 1;
                wkbWriter.writePart(path);

            } else {
                // An in-database band carries width * height * pixbytes bytes of pixels, e.g. 10 x
                // 10 PT_16BUI gives 200 bytes, copied as is.
                int datasize = width * height * pixbytes;
                byte[] mem = rserReader.readPart(datasize);
                rasterSerLength += datasize;
                wkbWriter.writePart(mem);
            }
            // Input bands are padded to a multiple of 8 bytes from the start of the data; the
            // padding is skipped and not written. E.g. 64 + 1 + 1 + 2 + 200 = 268 bytes read for
            // that PT_16BUI band, so 4 bytes are skipped to reach 272.
            while (rasterSerLength % 8 != 0) {
                rserReader.skip(1);
                rasterSerLength++;
            }
        }
        return wkbWriter.toByteArray();
    }
}
