package com.norrolix.geotools.util;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Arrays;

public class JtsBinaryParser {

    public final static int POINT_TYPE = 1;

    public final static int LINE_TYPE = 2;

    public final static int POLYGON_TYPE = 3;

    public final static int MULTIPOINT_TYPE = 4;

    public final static int MULTILINE_TYPE = 5;

    public final static int MULTIPOLYGON_TYPE = 6;

    public final static int COLLECTION_TYPE = 7;

    public final static int CIRCSTRING_TYPE = 8;

    public final static int COMPOUND_TYPE = 9;

    public final static int CURVEPOLY_TYPE = 10;

    public final static int MULTICURVE_TYPE = 11;

    public final static int MULTISURFACE_TYPE = 12;

    public final static int POLYHEDRALSURFACE_TYPE = 13;

    public final static int TRIANGLE_TYPE = 14;

    public final static int TIN_TYPE = 15;

    /* basic WKB type numbers */

    public final static int WKB_POINT_TYPE = 1;

    public final static int WKB_LINE_TYPE = 2;

    public final static int WKB_POLYGON_TYPE = 3;

    public final static int WKB_MULTIPOINT_TYPE = 4;

    public final static int WKB_MULTILINE_TYPE = 5;

    public final static int WKB_MULTIPOLYGON_TYPE = 6;

    public final static int WKB_COLLECTION_TYPE = 7;

    public final static int WKB_CIRCSTRING_TYPE = 8;

    public final static int WKB_COMPOUND_TYPE = 9;

    public final static int WKB_CURVEPOLY_TYPE = 10;

    public final static int WKB_MULTICURVE_TYPE = 11;

    public final static int WKB_MULTISURFACE_TYPE = 12;

    public final static int WKB_POLYHEDRALSURFACE_TYPE = 15;

    public final static int WKB_TIN_TYPE = 16;

    public final static int WKB_TRIANGLE_TYPE = 17;

    private static final int WKB_BYTE_SIZE = 1;

    private static final int WKB_INT_SIZE = 4;

    private static final int WKB_DOUBLE_SIZE = 8;

    private static final int EWKBZOFFSET = 0x80000000;

    private static final int EWKBMOFFSET = 0x40000000;

    private static final int EWKBSRIDFLAG = 0x20000000;
    private static final double EPSILON_SQLMM = 1e-08;
    private static final double FLT_MAX = Float.MAX_VALUE;
    private static final double M_PI = Math.PI;

    private static final int GEOGRAPHY_SRID_DEFAULT = 4326;
    private static final double FP_TOLERANCE = 1e-12;
    // Little-endian bytes of the NaN used for empty point coordinates
    private static final byte[] NAN = new byte[] { 0, 0, 0, 0, 0, 0, (byte) 0xf8, (byte) 0x7f };

    /**
     * Each ordinate is copied as 8 raw bytes, and points * dimension values are copied in all. The
     * multiplication is done in long so large counts cannot overflow the loop bound.
     */
    private void ptarrayToWriter(ByteReader wkbReader, ByteWriter wkbWriter, int dimension, int points) {
        if (points < 0) {
            throw new IllegalArgumentException("Invalid point count!");
        }
        long values = (long) points * dimension;
        for (long i = 0; i < values; i++) {
            byte[] buf = wkbReader.readPart(8);
            wkbWriter.writePart(buf);
        }
    }

    /**
     * The internal type is mapped to a WKB type code. EWKB marks Z, M and SRID with high bits,
     * while ISO WKB adds 1000 for Z and 2000 for M. For example, a LineString with Z is 0x80000002
     * in EWKB and 1002 in WKB. Any other variant string gets the bare code.
     */
    private int geometryWkbType(final int type, final boolean hasZ, final boolean hasM, final boolean hasS,
            String variant) throws IOException {
        int wkbType = 0;
        switch (type) {
        case POINT_TYPE: // 1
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
            if (hasZ) {
                wkbType |= EWKBZOFFSET;
            }
            if (hasM) {
                wkbType |= EWKBMOFFSET;
            }
            if (hasS) {
                wkbType |= EWKBSRIDFLAG;
            }
        }
        if (variant.equalsIgnoreCase("WKB")) {
            if (hasZ) {
                wkbType += 1000;
            }
            if (hasM) {
                wkbType += 2000;
            }
        }
        return wkbType;
    }

    public int sridFromGserialized(byte[] gserialized) {
        ByteReader gserReader = new ByteReader(gserialized);
        gserReader.skip(4);
        int srid = gserReader.readSrid();
        return srid;
    }

    /**
     * Parse geometry bytes into WKB
     * 
     * @param gserialized
     * @param endian
     * @param variant
     * @return WKB representation of the geometry
     * @throws IOException
     */
    protected byte[] gserToWKb(byte[] gserialized, String endian, String variant) throws IOException {
        // An empty endian string is accepted and falls through to XDR (big-endian) output, as does
        // "XDR".
        if (!endian.isEmpty() && !endian.equalsIgnoreCase("NDR") && !endian.equalsIgnoreCase("XDR")) {
            throw new IllegalArgumentException("Unknown Geometry Endian!");
        }

        ByteReader gserReader = new ByteReader(gserialized);
        ByteWriter wkbWriter = new ByteWriter();
        // The first WKB byte is the byte order marker: 1 means little-endian (NDR) and 0 means
        // big-endian (XDR). The reader is told the same order so that the values it copies match
        // the writer.
        if (endian.equalsIgnoreCase("NDR")) {
            wkbWriter.setByteOrder(1);
            wkbWriter.write(1);
            gserReader.setOutByteOrder(1);
        } else {
            wkbWriter.setByteOrder(0);
            wkbWriter.write(0);
            gserReader.setOutByteOrder(0);
        }

        // The leading 4-byte size word is skipped before the SRID is read.
        gserReader.skip(4);
        int srid = gserReader.readSrid();

        // An SRID is emitted only for EWKB and only when it is nonzero. Plain WKB has no SRID
        // field.
        boolean hasS = true;
        if (variant.equalsIgnoreCase("WKB"))
            hasS = false;
        if (srid == 0)
            hasS = false;

        // The flag bits are: 0x01 Z, 0x02 M, 0x04 bounding box present, 0x08 geodetic, 0x10
        // extended header.
        int flag = gserReader.read();
        boolean hasZ = ((flag & 0x01) != 0);
        boolean hasM = ((flag & 0x02) != 0);
        boolean hasB = ((flag & 0x04) != 0);
        boolean hasG = ((flag & 0x08) != 0);
        boolean hasE = ((flag & 0x10) != 0);
        int dimension = 2;
        dimension += hasZ ? 1 : 0;
        dimension += hasM ? 1 : 0;

        // The extended header (8 bytes) and the bounding box must both be skipped before the type
        // word.
        if (hasE)
            gserReader.skip(8);
        if (hasB) {
            // A geodetic box always holds 3 float pairs (24 bytes). A cartesian box holds one pair
            // per dimension, so XYM gives 8 * 3 = 24 bytes.
            if (hasG) {
                gserReader.skip(24); /* 3D GeoBox! */
            } else {
                gserReader.skip(8 * dimension);
            }
        }

        int type = gserReader.readInt();
        wkbWriter.writeInt(geometryWkbType(type, hasZ, hasM, hasS, variant));

        if (hasS) {
            wkbWriter.writeInt(srid);
        }

        // The count is peeked and the reader is rewound unless the geometry is empty. An empty
        // point has no WKB count field, so its ordinates are written as NaN instead.
        gserReader.mark();
        if (gserReader.readInt() == 0) {
            if (type == POINT_TYPE) {
                for (int i = 0; i < dimension; i++) {
                    wkbWriter.writePart(NAN, 1);
                }
            } else {
                wkbWriter.writeInt(0);
            }
            byte[] wkbByte = wkbWriter.toByteArray();
            return wkbByte;
        }
        gserReader.reset();

        switch (type) {
        case POINT_TYPE:
            parsePointWkb(gserReader, wkbWriter, dimension);
            break;
        case LINE_TYPE:
        case CIRCSTRING_TYPE:
            parseLineStringWkb(gserReader, wkbWriter, dimension);
            break;
        case POLYGON_TYPE:
            parsePolygonWkb(gserReader, wkbWriter, dimension);
            break;
        case MULTIPOINT_TYPE:
        case MULTILINE_TYPE:
        case MULTIPOLYGON_TYPE:
        case COLLECTION_TYPE:
        case TIN_TYPE:
        case COMPOUND_TYPE:
        case CURVEPOLY_TYPE:
        case MULTICURVE_TYPE:
        case MULTISURFACE_TYPE:
        case POLYHEDRALSURFACE_TYPE:
            parseCollectionWkb(gserReader, wkbWriter, hasZ, hasM, dimension, variant);
            break;
        case TRIANGLE_TYPE:
            parseTriangleWkb(gserReader, wkbWriter, dimension);
            break;
        default:
            throw new IllegalArgumentException("Unknown Geometry Type!");
        }

        byte[] wkbByte = wkbWriter.toByteArray();
        return wkbByte;
    }

    private void parsePointWkb(ByteReader gserReader, ByteWriter wkbWriter, int dimension) {
        // The stored point count (always 1) is skipped, because a WKB point carries bare
        // coordinates.
        gserReader.skip(4);
        ptarrayToWriter(gserReader, wkbWriter, dimension, 1);
    }

    private void parseLineStringWkb(ByteReader gserReader, ByteWriter wkbWriter, int dimension) {
        int pointNumber = gserReader.readInt();
        wkbWriter.writeInt(pointNumber);
        ptarrayToWriter(gserReader, wkbWriter, dimension, pointNumber);
    }

    private void parsePolygonWkb(ByteReader gserReader, ByteWriter wkbWriter, int dimension) {
        int ringNumber = gserReader.readInt();
        // Integer.MAX_VALUE is rejected because rounding it up to an even count would overflow.
        if (ringNumber < 0 || ringNumber == Integer.MAX_VALUE)
            throw new IllegalArgumentException("Invalid ring count!");
        wkbWriter.writeInt(ringNumber);
        if (ringNumber == 0)
            return;
        // The serialized ring count table has an even number of entries. With an odd count, one
        // padding slot is read to stay aligned. For example, 3 rings means 4 ints are read.
        if (ringNumber % 2 != 0)
            ringNumber += 1;

        // The table starts at up to 64 entries and doubles as needed, so a huge declared count
        // does not allocate up front.
        int[] pointNumber = new int[Math.min(ringNumber, 64)];
        for (int i = 0; i < ringNumber; i++) {
            if (i == pointNumber.length)
                pointNumber = Arrays.copyOf(pointNumber, Math.min(ringNumber, 2 * i));
            pointNumber[i] = gserReader.readInt();
        }
        // A zero final entry is taken as padding and dropped. This means a real trailing ring with
        // zero points is also skipped.
        if (pointNumber[ringNumber - 1] == 0)
            ringNumber -= 1;
        for (int i = 0; i < ringNumber; i++) {
            wkbWriter.writeInt(pointNumber[i]);
            ptarrayToWriter(gserReader, wkbWriter, dimension, pointNumber[i]);
        }
    }

    private void parseCollectionWkb(ByteReader gserReader, ByteWriter wkbWriter, boolean hasZ, boolean hasM,
            int dimension, String variant) throws IOException {
        int innerGeoNumber = gserReader.readInt();
        wkbWriter.writeInt(innerGeoNumber);
        for (int i = 0; i < innerGeoNumber; i++) {
            // Each nested WKB geometry repeats the byte order marker and type. The SRID flag is
            // never set on children.
            wkbWriter.write(wkbWriter.getByteOrder());
            int type = gserReader.readInt();
            wkbWriter.writeInt(geometryWkbType(type, hasZ, hasM, false, variant));
            switch (type) {
            case POINT_TYPE:
                parsePointWkb(gserReader, wkbWriter, dimension);
                break;
            case LINE_TYPE:
            case CIRCSTRING_TYPE:
                parseLineStringWkb(gserReader, wkbWriter, dimension);
                break;
            case POLYGON_TYPE:
                parsePolygonWkb(gserReader, wkbWriter, dimension);
                break;
            case MULTIPOINT_TYPE:
            case MULTILINE_TYPE:
            case MULTIPOLYGON_TYPE:
            case COLLECTION_TYPE:
            case TIN_TYPE:
            case COMPOUND_TYPE:
            case CURVEPOLY_TYPE:
            case MULTICURVE_TYPE:
            case MULTISURFACE_TYPE:
            case POLYHEDRALSURFACE_TYPE:
                parseCollectionWkb(gserReader, wkbWriter, hasZ, hasM, dimension, variant);
                break;
            case TRIANGLE_TYPE:
                parseTriangleWkb(gserReader, wkbWriter, dimension);
                break;
            }
        }
    }

    /**
     * A WKB triangle is written as a polygon with exactly one ring.
     */
    private void parseTriangleWkb(ByteReader gserReader, ByteWriter wkbWriter, int dimension) {
        wkbWriter.writeInt(1);
        parseLineStringWkb(gserReader, wkbWriter, dimension);
    }

    /**
     * This decides whether a serialized geometry needs a stored box. Points, lines with at most 2
     * points, a single-point multipoint, and a multiline with one member of at most 2 points do
     * not need one. Every other type does.
     */
    protected boolean gserIsneedBox(ByteReader wkbReader, int type) {

        if (type == POINT_TYPE) {
            return false;

        } else if (type == LINE_TYPE) {

            int pointNumber = wkbReader.readInt();
            if (pointNumber <= 2)
                return false;
            else
                return true;

        } else if (type == MULTIPOINT_TYPE) {

            int geoNumber = wkbReader.readInt();
            if (geoNumber == 1)
                return false;
            else
                return true;

        } else if (type == MULTILINE_TYPE) {

            int geoNumber = wkbReader.readInt();
            int pointNumber = 0;
            for (int i = 0; i < geoNumber; i++) {
                // Each member's 1-byte order marker and 4-byte type are skipped to reach its point
                // count.
                wkbReader.skip(5);
                int tempNumber = wkbReader.readInt();
                pointNumber += tempNumber;
            }

            if (geoNumber == 1 && pointNumber <= 2)
                return false;
            else
                return true;
        }
        return true;
    }

    /* calc geobox on geodetic */
    protected void calculateBoxGeodetic(ByteReader wkbReader, int type, boolean hasZ, boolean hasM, double[] box) {

        switch (type) {
        case WKB_POINT_TYPE: {
            int pointNumber = 1;
            calculateGboxGeodetic(wkbReader, hasZ, hasM, pointNumber, box);
            break;
        }
        case WKB_LINE_TYPE: {
            int pointNumber = wkbReader.readInt();
            calculateGboxGeodetic(wkbReader, hasZ, hasM, pointNumber, box);
            break;
        }
        // The triangle's ring count is skipped to reach the point count of its single ring.
        case WKB_TRIANGLE_TYPE: {
            wkbReader.skip(4);
            int pointNumber = wkbReader.readInt();
            calculateGboxGeodetic(wkbReader, hasZ, hasM, pointNumber, box);
            break;
        }
        case WKB_POLYGON_TYPE: {
            polygonCalculateGboxGeodetic(wkbReader, hasZ, hasM, box);
            break;
        }
        case WKB_MULTIPOINT_TYPE:
        case WKB_MULTILINE_TYPE:
        case WKB_MULTIPOLYGON_TYPE:
        case WKB_COLLECTION_TYPE:
        case WKB_TIN_TYPE:
        case WKB_POLYHEDRALSURFACE_TYPE: {
            collectionCalculateGboxGeodetic(wkbReader, hasZ, hasM, box);
            break;
        }
        }
    }

    /* calc line geobox */
    protected void calculateGboxGeodetic(ByteReader wkbReader, boolean hasZ, boolean hasM, int pointNumber,
            double[] box) {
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

        getPoint4d(wkbReader, hasZ, hasM, p);
        ll2cart(p, A1);

        /* Single point means a zero size box. */
        if (pointNumber == 1) {
            box[0] = box[1] = A1.x;
            box[2] = box[3] = A1.y;
            box[4] = box[5] = A1.z;
            return;
        }

        for (int i = 1; i < pointNumber; i++) {

            getPoint4d(wkbReader, hasZ, hasM, p);
            ll2cart(p, A2);

            /* Box of this edge. */
            edgeCalculateGbox(A1, A2, newbox);

            // The first edge box becomes the accumulator. Later boxes are merged with Z included,
            // because x, y and z are all sphere axes.
            if (first) {
                oldbox = Arrays.copyOfRange(newbox, 0, newbox.length);
                first = false;
            } else {
                gbox_merge(newbox, oldbox, true, hasM);
            }

            A1.x = A2.x;
            A1.y = A2.y;
            A1.z = A2.z;
        }
        for (int i = 0; i < 8; i++)
            box[i] = oldbox[i];

    }

    /**
     * Convert spherical coordinates to cartesian coordinates on unit sphere
     * 
     * @param g
     * @param p
     */
    protected void ll2cart(Point4d g, Point4d p) {
        double x_rad = M_PI * g.x / 180.0;
        double y_rad = M_PI * g.y / 180.0;
        double cos_y_rad = Math.cos(y_rad);

        p.x = cos_y_rad * Math.cos(x_rad);
        p.y = cos_y_rad * Math.sin(x_rad);
        p.z = Math.sin(y_rad);
    }

    // 'A1','A2' are unit sphere points, 'box' receives the bounds of the edge
    // between them.
    protected void edgeCalculateGbox(Point4d A1, Point4d A2, double[] box) {

        Point4d R1 = new Point4d();
        Point4d R2 = new Point4d();
        Point4d RX = new Point4d();
        Point4d O = new Point4d();
        Point4d AN = new Point4d();
        Point4d A3 = new Point4d();
        Point4d Xn = new Point4d();

        box[0] = box[1] = A1.x;
        box[2] = box[3] = A1.y;
        box[4] = box[5] = A1.z;

        gboxMergePoint3d(A2, box);

        //
        // Same point, return the degenerate box.
        //
        if ((A1.x == A2.x) && (A1.y == A2.y) && (A1.z == A2.z)) {
            return;
        }
        //
        // Antipodal! Return the box of the two end points.
        //
        if ((A1.x == -1.0 * A2.x) && (A1.y == -1.0 * A2.y) && (A1.z == -1.0 * A2.z)) {
            return;
        }

        // Start by normal to the A1/A2 plane
        unitNormal(A1, A2, AN);

        // The other two sides of the spherical triangle formed by the two points
        // and their normal
        unitNormal(AN, A1, A3);

        // Convert A2 into the lon/lat plane, with A1 as origin
        R1.x = 1;
        R1.y = 0;
        R2.x = dotProduct(A2, A1);
        R2.y = dotProduct(A2, A3);

        Point4d[] X = new Point4d[6];
        for (int i = 0; i < 6; i++)
            X[i] = new Point4d();

        // +X unit vector
        X[0].x = 1;
        X[0].y = 0;
        X[0].z = 0;

        // -X unit vector
        X[1].x = -1;
        X[1].y = 0;
        X[1].z = 0;

        // +Y unit vector
        X[2].x = 0;
        X[2].y = 1;
        X[2].z = 0;

        // -Y unit vector
        X[3].x = 0;
        X[3].y = -1;
        X[3].z = 0;

        // +Z unit vector
        X[4].x = 0;
        X[4].y = 0;
        X[4].z = 1;

        // -Z unit vector
        X[5].x = 0;
        X[5].y = 0;
        X[5].z = -1;

        O.x = 0;
        O.y = 0;
        // The origin's side of the chord R1-R2 is the reference. An axis point on the other side
        // lies within the arc's sweep.
        int o_side = segmentSide(R1, R2, O);

        // For each axis direction, check if it is inside our edge wedge
        // if it is, add to our gbox
        for (int i = 0; i < 6; i++) {

            // Rotate the axes into this 2-space
            RX.x = dotProduct(X[i], A1);
            RX.y = dotProduct(X[i], A3);

            // An axis end on the same side as the origin cannot be reached
            // by the edge.
            normalize2d(RX);
            if (segmentSide(R1, R2, RX) == o_side)
                continue;

            // Was on the other side, so we have to expand our box
            Xn.x = RX.x * A1.x + RX.y * A3.x;
            Xn.y = RX.x * A1.y + RX.y * A3.y;
            Xn.z = RX.x * A1.z + RX.y * A3.z;
            mergePoint3d(Xn, box);
        }
    }

    protected void gboxMergePoint3d(Point4d p, double[] box) {
        box[0] = Math.min(box[0], p.x);
        box[1] = Math.max(box[1], p.x);
        box[2] = Math.min(box[2], p.y);
        box[3] = Math.max(box[3], p.y);
        box[4] = Math.min(box[4], p.z);
        box[5] = Math.max(box[5], p.z);

    }

    //
    // This implementation of a unit normal calculator is numerically
    // resistant.
    // For vectors that aren't quite antipodal, the calculation is
    // performed on the average vector.
    // For vectors that aren't quite identical, the difference between
    // them is used to calculate the normal on.
    //
    void unitNormal(Point4d P1, Point4d P2, Point4d normal) {
        double p_dot = dotProduct(P1, P2);
        Point4d P3 = new Point4d();

        /* If the products are nearly antipodal, we derive the normal
         from the
         mid-point between the two vectors. */
        if (p_dot < 0.0) {
            P3.x = P1.x + P2.x;
            P3.y = P1.y + P2.y;
            P3.z = P1.z + P2.z;
            normalize(P3);
        }
        /* If the products are nearly colinear, we derive the normal
         from
         the mid-way difference between the two vectors */
        else if (p_dot > (1 - 0.05)) {
            P3.x = P2.x - P1.x;
            P3.y = P2.y - P1.y;
            P3.z = P2.z - P1.z;
            normalize(P3);
        } else {
            P3.x = P2.x;
            P3.y = P2.y;
            P3.z = P2.z;
        }

        normal.x = P1.y * P3.z - P1.z * P3.y;
        normal.y = P1.z * P3.x - P1.x * P3.z;
        normal.z = P1.x * P3.y - P1.y * P3.x;

        normalize(normal);
    }

    protected double dotProduct(Point4d p1, Point4d p2) {
        return p1.x * p2.x + p1.y * p2.y + p1.z * p2.z;
    }

    protected void normalize(Point4d P3) {
        double d = Math.sqrt(P3.x * P3.x + P3.y * P3.y + P3.z * P3.z);
        // A near-zero vector is set to zero instead of being divided by a tiny length.
        if (Math.abs(d) < FP_TOLERANCE) {
            P3.z = 0.0;
            P3.y = 0.0;
            P3.x = 0.0;
        } else {
            P3.x /= d;
            P3.y /= d;
            P3.z /= d;
        }
    }

    protected void normalize2d(Point4d P3) {
        double d = Math.sqrt(P3.x * P3.x + P3.y * P3.y);
        if (Math.abs(d) < FP_TOLERANCE) {
            P3.y = 0.0;
            P3.x = 0.0;
        } else {
            P3.x /= d;
            P3.y /= d;
        }
    }

    protected void mergePoint3d(Point4d p, double[] gbox) {
        gbox[0] = Math.min(gbox[0], p.x);
        gbox[1] = Math.max(gbox[1], p.x);
        gbox[2] = Math.min(gbox[2], p.y);
        gbox[3] = Math.max(gbox[3], p.y);
        gbox[4] = Math.min(gbox[4], p.z);
        gbox[5] = Math.max(gbox[5], p.z);

    }

    protected void polygonCalculateGboxGeodetic(ByteReader wkbReader, boolean hasZ, boolean hasM, double[] box) {
        double[] ringbox = new double[8];
        double[] oldbox = new double[8];
        boolean first = true;
        int ringsNumber = wkbReader.readInt();

        /* Initialize the ringsbox. */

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

        /* Sometimes the bounding box won't contain the pole */
        gboxCheckPoles(oldbox);
        for (int i = 0; i < 8; i++)
            box[i] = oldbox[i];

    }

    protected void gboxCheckPoles(double[] gbox) {

        /* Box straddles the Z axis: extend it to the pole(s) */
        if ((gbox[0] < 0.0) && (gbox[1] > 0.0) && (gbox[2] < 0.0) && (gbox[3] > 0.0)) {
            if ((gbox[4] > 0.0) && (gbox[5] > 0.0)) {
                gbox[5] = 1.0;
            } else if ((gbox[4] < 0.0) && (gbox[5] < 0.0)) {
                gbox[4] = -1.0;
            } else {
                gbox[4] = -1.0;
                gbox[5] = 1.0;
            }
        }

        /* Box straddles the Y axis: extend it along Y */
        if ((gbox[0] < 0.0) && (gbox[1] > 0.0) && (gbox[4] < 0.0) && (gbox[5] > 0.0)) {
            if ((gbox[2] > 0.0) && (gbox[3] > 0.0)) {
                gbox[3] = 1.0;
            } else if ((gbox[2] < 0.0) && (gbox[3] < 0.0)) {
                gbox[2] = -1.0;
            } else {
                gbox[3] = 1.0;
                gbox[2] = -1.0;
            }
        }

        /* Box straddles the X axis: extend it along X */
        if ((gbox[2] < 0.0) && (gbox[3] > 0.0) && (gbox[4] < 0.0) && (gbox[5] > 0.0)) {
            if ((gbox[0] > 0.0) && (gbox[1] > 0.0)) {
                gbox[1] = 1.0;
            } else if ((gbox[0] < 0.0) && (gbox[1] < 0.0)) {
                gbox[0] = -1.0;
            } else {
                gbox[1] = 1.0;
                gbox[0] = -1.0;
            }
        }
    }

    protected void collectionCalculateGboxGeodetic(ByteReader wkbReader, boolean hasZ, boolean hasM, double[] box) {
        double[] newbox = new double[8];
        double[] oldbox = new double[8];
        boolean first = true;
        int geomsNumber = wkbReader.readInt();

        /* Initialize the box. */

        newbox[6] = FLT_MAX;

        newbox[4] = FLT_MAX;

        newbox[2] = FLT_MAX;

        newbox[0] = FLT_MAX;

        newbox[7] = -FLT_MAX;

        newbox[5] = -FLT_MAX;

        newbox[3] = -FLT_MAX;

        newbox[1] = -FLT_MAX;

        for (int i = 0; i < geomsNumber; i++) {
            wkbReader.skip(1);
            int type = 0;
            // Only the middle two bytes of the nested 4-byte type word are read, according to the
            // input byte order.
            if (wkbReader.getReaderByteOrder() == 1) {
                type = wkbReader.getRepPartValue(2);
                wkbReader.skip(2);
            } else {
                wkbReader.skip(2);
                type = wkbReader.getRepPartValue(2);
            }

            // The ISO Z/M offsets are stripped to get the base type. For example, 3003 becomes
            // 1003 and then 3.
            if (type > 2000)
                type -= 2000;
            if (type > 1000)
                type -= 1000;

            calculateBoxGeodetic(wkbReader, type, hasZ, hasM, newbox);
            if (first) {
                oldbox = Arrays.copyOfRange(newbox, 0, newbox.length);
                first = false;
            } else {
                gbox_merge(newbox, oldbox, true, hasM);
            }
        }
        for (int i = 0; i < 8; i++)
            box[i] = oldbox[i];
    }

    // Compute the cartesian bounds of a WKB geometry into box.
    protected void calculateBoxCartesian(ByteReader wkbReader, int type, boolean hasZ, boolean hasM, double[] box) {
        switch (type) {

        case WKB_POINT_TYPE: {
            int pointNumber = 1;
            calculateGboxCartesian(wkbReader, hasZ, hasM, pointNumber, box);
            break;
        }

        case WKB_LINE_TYPE: {
            int pointNumber = wkbReader.readInt();
            calculateGboxCartesian(wkbReader, hasZ, hasM, pointNumber, box);
            break;
        }
        case WKB_POLYGON_TYPE:
        case WKB_TRIANGLE_TYPE: {
            wkbReader.skip(4);
            int pointNumber = wkbReader.readInt();
            calculateGboxCartesian(wkbReader, hasZ, hasM, pointNumber, box);
            break;
        }
        case WKB_MULTIPOINT_TYPE:
        case WKB_MULTILINE_TYPE:
        case WKB_MULTIPOLYGON_TYPE:
        case WKB_COLLECTION_TYPE:
        case WKB_COMPOUND_TYPE:
        case WKB_CURVEPOLY_TYPE:
        case WKB_MULTICURVE_TYPE:
        case WKB_MULTISURFACE_TYPE:
        case WKB_POLYHEDRALSURFACE_TYPE:
        case WKB_TIN_TYPE: {
            collectionCalculateGboxCartesian(wkbReader, hasZ, hasM, box);
            break;
        }
        case WKB_CIRCSTRING_TYPE: {
            int pointNumber = wkbReader.readInt();
            circstringCalculateGboxCartesian(wkbReader, hasZ, hasM, pointNumber, box);
            break;
        }

        }
    }

    // Add just the bounds of the arcs in this CircString
    protected void circstringCalculateGboxCartesian(ByteReader wkbReader, boolean hasZ, boolean hasM, int pointNumber,
            double[] box) {
        double[] newBox = new double[8];
        if (pointNumber < 0)
            throw new IllegalArgumentException("Invalid point count!");
        if (pointNumber == 0)
            return;
        Point4d p1 = new Point4d();
        getPoint4d(wkbReader, hasZ, hasM, p1);

        for (int i = 1; i + 1 < pointNumber; i += 2) {
            Point4d p2 = new Point4d();
            Point4d p3 = new Point4d();
            getPoint4d(wkbReader, hasZ, hasM, p2);
            getPoint4d(wkbReader, hasZ, hasM, p3);

            if (arcCalculateGboxCartesian(p1, p2, p3, newBox, hasZ, hasM) != 0) {
                // The arc box is merged into the caller's box. The caller has to have set up the
                // box bounds beforehand.
                gbox_merge(newBox, box, hasZ, hasM);
            }
            p1 = p3;
        }
        if (pointNumber % 2 == 0) {
            getPoint4d(wkbReader, hasZ, hasM, new Point4d());
        }
    }

    protected void getPoint4d(ByteReader wkbReader, boolean hasZ, boolean hasM, Point4d p) {
        p.x = wkbReader.readDouble();
        p.y = wkbReader.readDouble();
        if (hasZ)
            p.z = wkbReader.readDouble();
        if (hasM)
            p.m = wkbReader.readDouble();

    }

    // Compute the cartesian bounding box of a single arc
    protected int arcCalculateGboxCartesian(Point4d p1, Point4d p2, Point4d p3, double[] gbox, boolean hasZ,
            boolean hasM) {
        Point4d xmin = new Point4d(), xmax = new Point4d(), ymin = new Point4d(), ymax = new Point4d();
        int p2Side;
        Point4d C = new Point4d();
        double radius = arcCenter(p1, p2, p3, C, hasZ, hasM);
        // A negative radius marks collinear points, so the arc is boxed as the straight segment
        // p1-p3.
        if (radius < 0.0) {
            gbox[0] = Math.min(p1.x, p3.x);
            gbox[1] = Math.max(p1.x, p3.x);
            gbox[2] = Math.min(p1.y, p3.y);
            gbox[3] = Math.max(p1.y, p3.y);
            return 1; /* Just a linear arc */
        }

        /* Closed circle! Return the whole thing! */
        if ((p1.x == p3.x) && (p1.y == p3.y)) {
            gbox[0] = C.x - radius;
            gbox[1] = C.x + radius;
            gbox[2] = C.y - radius;
            gbox[3] = C.y + radius;
            return 1;
        }

        /* Initialize the box with the segment end points. */
        gbox[0] = Math.min(p1.x, p3.x);
        gbox[1] = Math.max(p1.x, p3.x);
        gbox[2] = Math.min(p1.y, p3.y);
        gbox[3] = Math.max(p1.y, p3.y);

        /* Make points for each circle quadrant. */
        xmin.x = C.x - radius;
        xmin.y = C.y;
        ymin.x = C.x;
        ymin.y = C.y - radius;
        xmax.x = C.x + radius;
        xmax.y = C.y;
        ymax.x = C.x;
        ymax.y = C.y + radius;

        // A circle extreme lies on the arc when it is on the same side of the chord p1-p3 as the
        // middle point p2.
        p2Side = segmentSide(p1, p3, p2);
        if (p2Side == segmentSide(p1, p3, xmin)) {
            gbox[0] = xmin.x;
        }
        if (p2Side == segmentSide(p1, p3, xmax)) {
            gbox[1] = xmax.x;
        }
        if (p2Side == segmentSide(p1, p3, ymin)) {
            gbox[2] = ymin.y;
        }
        if (p2Side == segmentSide(p1, p3, ymax)) {
            gbox[3] = ymax.y;
        }

        gbox[4] = Math.min(p1.z, p3.z);
        gbox[5] = Math.max(p1.z, p3.z);

        gbox[6] = Math.min(p1.m, p3.m);
        gbox[7] = Math.max(p1.m, p3.m);

        return 1;
    }

    /**
     * Returns the sign of the 2D cross product: 1, -1, or 0 when q is collinear with p1-p2.
     */
    protected int segmentSide(Point4d p1, Point4d p2, Point4d q) {
        double side = (q.x - p1.x) * (p2.y - p1.y) - (p2.x - p1.x) * (q.y - p1.y);

        if (side > 0.0) {
            return 1;
        } else if (side < 0.0) {
            return -1;
        } else {

            return 0;
        }
    }

    /**
     * Returns the circle radius and stores the center in result, or returns -1 when the three
     * points are collinear within EPSILON_SQLMM. When p1 equals p3, the circle has p1-p2 as its
     * diameter.
     */
    protected double arcCenter(Point4d p1, Point4d p2, Point4d p3, Point4d result, boolean hasZ, boolean hasM) {

        // first and last points are the same
        if ((Math.abs(p1.x - p3.x) < EPSILON_SQLMM) && (Math.abs(p1.y - p3.y) < EPSILON_SQLMM)) {
            double cx = p1.x + (p2.x - p1.x) / 2;
            double cy = p1.y + (p2.y - p1.y) / 2;

            result.x = cx;
            result.y = cy;
            double cr = Math.sqrt(Math.pow(cx - p1.x, 2) + Math.pow(cy - p1.y, 2));
            return cr;
        }

        double dx21 = p2.x - p1.x;
        double dy21 = p2.y - p1.y;
        double dx31 = p3.x - p1.x;
        double dy31 = p3.y - p1.y;

        double h21 = (Math.pow(dx21, 2) + Math.pow(dy21, 2));
        double h31 = (Math.pow(dx31, 2) + Math.pow(dy31, 2));

        double d = 2 * (dx21 * dy31 - dx31 * dy21);
        if (Math.abs(d) < EPSILON_SQLMM) {
            return -1; // Indicator that line is linear in x/y
        }

        double cx = p1.x + (h21 * dy31 - h31 * dy21) / d;
        double cy = p1.y - (h21 * dx31 - h31 * dx21) / d;

        result.x = cx;
        result.y = cy;
        double cr = Math.sqrt(Math.pow(cx - p1.x, 2) + Math.pow(cy - p1.y, 2));
        return cr;

    }

    /**
     * Precondition: pointNumber >= 1, since the first point seeds the min/max. Only the first 2 *
     * dimension entries of box are written.
     */
    protected void calculateGboxCartesian(ByteReader wkbReader, boolean hasZ, boolean hasM, int pointNumber,
            double[] box) {
        int coordinates = 2;
        coordinates += hasZ ? 1 : 0; /* 3D */
        coordinates += hasM ? 1 : 0; /* 4D */
        switch (coordinates) {
        case 2: {
            double xmin = wkbReader.readDouble();
            double xmax = xmin;
            double ymin = wkbReader.readDouble();
            double ymax = ymin;
            for (int i = 1; i < pointNumber; i++) {
                double xtemp = wkbReader.readDouble();
                double ytemp = wkbReader.readDouble();
                xmin = Math.min(xtemp, xmin);
                xmax = Math.max(xtemp, xmax);
                ymin = Math.min(ytemp, ymin);
                ymax = Math.max(ytemp, ymax);
            }

            box[0] = xmin;
            box[1] = xmax;
            box[2] = ymin;
            box[3] = ymax;
            break;
        }
        case 3: {
            double xmin = wkbReader.readDouble();
            double xmax = xmin;
            double ymin = wkbReader.readDouble();
            double ymax = ymin;
            double zmin = wkbReader.readDouble();
            double zmax = zmin;
            for (int i = 1; i < pointNumber; i++) {
                double xtemp = wkbReader.readDouble();
                double ytemp = wkbReader.readDouble();
                double ztemp = wkbReader.readDouble();
                xmin = Math.min(xtemp, xmin);
                xmax = Math.max(xtemp, xmax);
                ymin = Math.min(ytemp, ymin);
                ymax = Math.max(ytemp, ymax);
                zmin = Math.min(ztemp, zmin);
                zmax = Math.max(ztemp, zmax);
            }

            box[0] = xmin;
            box[1] = xmax;
            box[2] = ymin;
            box[3] = ymax;
            box[4] = zmin;
            box[5] = zmax;
            break;
        }
        default: {
            double xmin = wkbReader.readDouble();
            double xmax = xmin;
            double ymin = wkbReader.readDouble();
            double ymax = ymin;
            double zmin = wkbReader.readDouble();
            double zmax = zmin;
            double mmin = wkbReader.readDouble();
            double mmax = mmin;
            for (int i = 1; i < pointNumber; i++) {
                double xtemp = wkbReader.readDouble();
                double ytemp = wkbReader.readDouble();
                double ztemp = wkbReader.readDouble();
                double mtemp = wkbReader.readDouble();
                xmin = Math.min(xtemp, xmin);
                xmax = Math.max(xtemp, xmax);
                ymin = Math.min(ytemp, ymin);
                ymax = Math.max(ytemp, ymax);
                zmin = Math.min(ztemp, zmin);
                zmax = Math.max(ztemp, zmax);
                mmin = Math.min(mtemp, mmin);
                mmax = Math.max(mtemp, mmax);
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

    }

    protected void collectionCalculateGboxCartesian(ByteReader wkbReader, boolean hasZ, boolean hasM, double[] box) {
        int innerNumber = wkbReader.readInt();
        boolean first = true;
        double[] oldbox = new double[8];
        double[] newbox = new double[8];

        /* Initialize the box. */

        newbox[6] = FLT_MAX;

        newbox[4] = FLT_MAX;

        newbox[2] = FLT_MAX;

        newbox[0] = FLT_MAX;

        newbox[7] = -FLT_MAX;

        newbox[5] = -FLT_MAX;

        newbox[3] = -FLT_MAX;

        newbox[1] = -FLT_MAX;

        for (int i = 0; i < innerNumber; i++) {
            wkbReader.skip(1);
            int type = 0;
            if (wkbReader.getReaderByteOrder() == 1) {
                type = wkbReader.getRepPartValue(2);
                wkbReader.skip(2);
            } else {
                wkbReader.skip(2);
                type = wkbReader.getRepPartValue(2);
            }

            if (type > 2000)
                type -= 2000;
            if (type > 1000)
                type -= 1000;

            calculateBoxCartesian(wkbReader, type, hasZ, hasM, newbox);
            if (first) {
                oldbox = Arrays.copyOfRange(newbox, 0, newbox.length);
                first = false;
            } else {
                gbox_merge(newbox, oldbox, hasZ, hasM);
            }
        }
        for (int i = 0; i < 8; i++)
            box[i] = oldbox[i];

    }

    /* Merge newBox into mergeBox */
    protected void gbox_merge(double[] newBox, double[] mergeBox, boolean hasZ, boolean hasM) {
        int dimension = 2;
        dimension += hasZ ? 1 : 0; /* 3D */
        dimension += hasM ? 1 : 0;
        for (int i = 0; i < 2 * dimension; i += 2) {

            mergeBox[i] = Math.min(newBox[i], mergeBox[i]);

            mergeBox[i + 1] = Math.max(newBox[i + 1], mergeBox[i + 1]);
        }

    }

    /**
     * Produces little-endian bytes. For example, 0x01020304 becomes {4, 3, 2, 1}.
     */
    protected static byte[] intToByteArray(int i) {
        byte[] b = new byte[4];
        int position = 0;
        b[position++] = (byte) (i & 0x000000FF);
        b[position++] = (byte) ((i & 0x0000FF00) >>> 8);
        b[position++] = (byte) ((i & 0x00FF0000) >>> 16);
        b[position] = (byte) ((i & 0xFF000000) >>> 24);

        return b;
    }

    /**
     * This builds the 30-byte header that getGserTotal places in front of a serialized geometry.
     * All integers are little-endian, and the total-size field is gseLen + 11.
     */
    protected static byte[] getGeoGseHead(int gseLen) {
        byte[] gseHead = new byte[30];
        byte[] magicBytes = intToByteArray(78111999);
        byte[] versionBytes = intToByteArray(11);
        byte[] head12 = new byte[] { 119, 0, 0, 1, 0, 12, 0, 0, 0, 0, 0, 0 };
        byte[] totalSizeBytes = intToByteArray(gseLen + 11);
        byte[] head2 = new byte[] { 0, 1 };
        byte[] gseLenBytes = intToByteArray(gseLen);

        for (int i = 0; i < 4; i++)
            gseHead[i] = magicBytes[i];

        for (int i = 0; i < 4; i++)
            gseHead[i + 4] = versionBytes[i];

        for (int i = 0; i < head12.length; i++)
            gseHead[i + 8] = head12[i];

        for (int i = 0; i < 4; i++)
            gseHead[i + 20] = totalSizeBytes[i];

        for (int i = 0; i < 2; i++)
            gseHead[i + 24] = head2[i];

        for (int i = 0; i < 4; i++)
            gseHead[i + 26] = gseLenBytes[i];

        return gseHead;
    }

    /**
     * The output buffer is the body with a 4-byte size word in front, in the writer's byte order.
     * The stored value is four times the total byte length. For a 36-byte body the total is 40
     * bytes and the stored value is 160.
     */
    private byte[] gserAddSize(ByteWriter gserWriter)  {
        int gserSize = 4 * (gserWriter.size() + 4);
        int gserByteSize = gserWriter.size() + 4;
        byte[] gserNohead = gserWriter.toByteArray();
        byte[] gserialized = new byte[gserByteSize];
        if(gserWriter.getByteOrder() == 1) {
            gserialized[0] = (byte)(gserSize & 0xff);
            gserialized[1] = (byte)(gserSize >> 8 & 0xff);
            gserialized[2] = (byte)(gserSize >> 16 & 0xff);
            gserialized[3] = (byte)(gserSize >> 24 & 0xff);
        }
        else {
            gserialized[0] = (byte)(gserSize >> 24 & 0xff);
            gserialized[1] = (byte)(gserSize >> 16 & 0xff);
            gserialized[2] = (byte)(gserSize >> 8 & 0xff);
            gserialized[3] = (byte)(gserSize & 0xff);
        }

        for(int i = 4;i<gserByteSize;i++) {
            gserialized[i] = gserNohead[i-4];
        }
        return gserialized;
    }

    protected byte[] wkbTogser(byte[] wkb, int srid, String variant, boolean isGeog) throws SQLException, IOException {

        ByteReader wkbReader = new ByteReader(wkb);
        // The output is always little-endian, whatever the input order is. The reader converts
        // values it copies to that order.
        ByteWriter gserWriter = new ByteWriter(1); // NDR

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

        int gserType = 0x40;
        int type = 0;
        int ewkbtype = 0;
        int wkbType = 0;

        if (variant.equalsIgnoreCase("WKB")) {
            wkbType = wkbReader.readInt();
            // WKB dimension codes are additive: Z adds 1000 and M adds 2000. For example, 3002 is
            // a LineString with Z and M. M is checked before Z so that 3002 first drops to 1002
            // and then to 2.
            if (wkbType > 2000) {
                hasM = true;
                gserType |= 0x02;
                dimension += 1;
                wkbType -= 2000;
            }
            if (wkbType > 1000) {
                hasZ = true;
                gserType |= 0x01;
                dimension += 1;
                wkbType -= 1000;
            }
            if (isGeog) {
                gserType |= 0x08;
            }
            type = wkbType;
        } else {
            ewkbtype = wkbReader.readInt();

            if ((ewkbtype&EWKBZOFFSET) != 0) {
                hasZ = true;
                // Each EWKB flag bit is tested and then cleared, so that type ends up as the bare
                // base type code that the later switch expects. Clearing order does not matter
                // because the bits are distinct.
                gserType |= 0x01;
                dimension += 1;
                ewkbtype &= ~(EWKBZOFFSET);
            }
            if ((ewkbtype&EWKBMOFFSET) != 0) {
                hasM = true;
                gserType |= 0x02;
                dimension += 1;
                ewkbtype &= ~(EWKBMOFFSET);
            }
            if ((ewkbtype&EWKBSRIDFLAG) != 0) {
                hasS = true;
                ewkbtype &= ~(EWKBSRIDFLAG);
            }
            if (isGeog) {
                gserType |= 0x08;
            }

            type = ewkbtype;
        }

        // An SRID embedded in the EWKB overrides the srid argument. When the EWKB carries none, -1
        // means "not given": geography then gets GEOGRAPHY_SRID_DEFAULT and geometry gets 0.
        if (hasS) {
            srid = wkbReader.readInt();
        } else if (isGeog && srid == -1) {
            srid = GEOGRAPHY_SRID_DEFAULT;
        } else if (srid == -1) {
            srid = 0;
        }
        gserWriter.writeSrid(srid);

        boolean isEmpty = false;
        // Test for empty geometry
        wkbReader.mark();
        if (type == POINT_TYPE) {
            for (int i = 0; i < dimension; i++) {
                byte[] buf = wkbReader.readPart(8, 1);
                if (Arrays.equals(buf, NAN)) {
                    isEmpty = true;
                    break;
                }
            }
        } else if (wkbReader.readInt() == 0) {
            isEmpty = true;
        }
        wkbReader.reset();

        // An empty geometry is written with no box and a zero count, and the method returns before
        // the box and type conversion steps.
        if (isEmpty) {
            gserWriter.write(gserType);
            gserWriter.writeInt(type);
            gserWriter.writeInt(0);
            byte[] gserialized = gserAddSize(gserWriter);
            return gserialized;
        }

        // gserIsneedBox reads counts from the stream, so it is wrapped in mark()/reset() and the
        // body is read again afterwards.
        wkbReader.mark();
        if (gserIsneedBox(wkbReader, type)) {
            hasB = true;
            gserType |= 0x04;
        }
        wkbReader.reset();


        // The flags byte is written only after the box decision, because hasB sets bit 0x04 in it.
        gserWriter.write(gserType);

        wkbReader.mark();
        if (hasB) {
            double[] box = new double[8];
            box[6] = FLT_MAX;
            box[4] = FLT_MAX;
            box[2] = FLT_MAX;
            box[0] = FLT_MAX;

            box[7] = -FLT_MAX;
            box[5] = -FLT_MAX;
            box[3] = -FLT_MAX;
            box[1] = -FLT_MAX;

            // Each double bound is rounded outward to float: minimums (even indices) never round
            // up and maximums (odd indices) never round down. The float box therefore always
            // contains the true double box. For example, a min of 0.1 that casts to a float just
            // above 0.1 is stepped down one ulp.
            if (!isGeog) {
                calculateBoxCartesian(wkbReader, type, hasZ, hasM, box);
                // The cartesian box stores 2 * dimension floats, so XYZM gives 8 values.
                for (int i = 0; i < 2 * dimension; i++) {
                    float result = 0;
                    double d = box[i];
                    float f = (float) box[i];
                    if (i%2 == 0) {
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
                // The geodetic box always stores 6 floats (x, y, z on the unit sphere), whatever
                // the M flag is.
                calculateBoxGeodetic(wkbReader, type, hasZ, hasM, box);
                // This uses the same outward float rounding as the cartesian branch.
                for (int i = 0; i < 6; i++) {
                    float result = 0;
                    double d = box[i];
                    float f = (float) box[i];
                    if (i%2 == 0) {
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
        }
        wkbReader.reset();
        // The base WKB code is mapped back to the internal type number. These differ only for
        // polyhedral surface, TIN and triangle (15, 16, 17 against 13, 15, 14).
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
        case WKB_CIRCSTRING_TYPE:
            type = CIRCSTRING_TYPE;
            break;
        case WKB_COMPOUND_TYPE:
            type = COMPOUND_TYPE;
            break;
        case WKB_CURVEPOLY_TYPE:
            type = CURVEPOLY_TYPE;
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
            parsePointGser(wkbReader, gserWriter, dimension);
            break;
        case LINE_TYPE:
        case CIRCSTRING_TYPE:
            parseLineStringGser(wkbReader, gserWriter, dimension);
            break;
        case POLYGON_TYPE:
            parsePolygonGser(wkbReader, gserWriter, dimension);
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
            parseTriangleGser(wkbReader, gserWriter, dimension);
            break;
        default:
            throw new IllegalArgumentException("Unknown Geometry Type!");
        }

        byte[] gserialized = gserAddSize(gserWriter);
        return gserialized;

    }

    /**
     * The result is always gserialized.length + 30 bytes long, with the header first.
     */
    public byte[] getGserTotal(byte[] gserialized) {
        byte[] gserHead = getGeoGseHead(gserialized.length);
        byte[] gserTotal = new byte[gserialized.length + 30];
        for(int i = 0;i<30;i++) {
            gserTotal[i] = gserHead[i];
        }
        for(int i = 0;i<gserialized.length;i++) {
            gserTotal[i+30] = gserialized[i];
        }
        return gserTotal;
    }

    private void parsePointGser(ByteReader wkbReader, ByteWriter gserWriter, int dimension) {
        gserWriter.writeInt(1);
        ptarrayToWriter(wkbReader, gserWriter, dimension, 1);
    }

    private void parseLineStringGser(ByteReader wkbReader, ByteWriter gserWriter, int dimension) {
        int pointNumber = wkbReader.readInt();
        gserWriter.writeInt(pointNumber);
        ptarrayToWriter(wkbReader, gserWriter, dimension, pointNumber);
    }

    private void parsePolygonGser(ByteReader wkbReader, ByteWriter gserWriter, int dimension) {
        int ringNumber = wkbReader.readInt();
        if (ringNumber < 0)
            throw new IllegalArgumentException("Invalid ring count!");
        gserWriter.writeInt(ringNumber);
        int pointNumber = 0;

        // First pass: this copies every ring's point count into the count table and skips over the
        // coordinates. The coordinates are then read again after reset().
        wkbReader.mark();
        for (int i = 0; i < ringNumber; i++) {
            pointNumber = wkbReader.readInt();
            // The long cast keeps the skip size from overflowing int. Counts whose byte size
            // passes Integer.MAX_VALUE are rejected.
            if (pointNumber < 0 || (long) pointNumber * dimension * 8 > Integer.MAX_VALUE)
                throw new IllegalArgumentException("Invalid point count!");
            gserWriter.writeInt(pointNumber);
            wkbReader.skip(pointNumber * dimension * 8);
        }
        wkbReader.reset();

        // Pad the ring count table to an even number of entries
        if (ringNumber % 2 != 0)
            gserWriter.writeInt(0);
        for (int i = 0; i < ringNumber; i++) {
            pointNumber = wkbReader.readInt();
            for (int j = 0; j < pointNumber * dimension; j++) {
                byte[] buf = wkbReader.readPart(8);
                gserWriter.writePart(buf);
            }
        }
    }

    /**
     * A WKB triangle has a ring count (always one ring) before its points, and that count is
     * dropped. parseTriangleWkb writes the count of 1 back.
     */
    private void parseTriangleGser(ByteReader wkbReader, ByteWriter gserWriter, int dimension) {
        wkbReader.skip(4);
        parseLineStringGser(wkbReader, gserWriter, dimension);
    }

    private void parseCollectionGser(ByteReader wkbReader, ByteWriter gserWriter, int dimension) throws IOException {
        int innerGeoNumber = wkbReader.readInt();
        gserWriter.writeInt(innerGeoNumber);
        for (int i = 0; i < innerGeoNumber; i++) {
            // byte order
            wkbReader.skip(1);

            int type = 0;
            if (wkbReader.getReaderByteOrder() == 1) {
                type = wkbReader.getRepPartValue(2);
                wkbReader.skip(2);
            } else {
                wkbReader.skip(2);
                type = wkbReader.getRepPartValue(2);
            }

            // The 2000 (M) and 1000 (Z) offsets are stripped. The outer dimension is used for
            // every child, so children are assumed to share the parent's Z/M flags.
            if (type > 2000)
                type -= 2000;
            if (type > 1000)
                type -= 1000;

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
            case WKB_CIRCSTRING_TYPE:
                type = CIRCSTRING_TYPE;
                break;
            case WKB_COMPOUND_TYPE:
                type = COMPOUND_TYPE;
                break;
            case WKB_CURVEPOLY_TYPE:
                type = CURVEPOLY_TYPE;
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
                parsePointGser(wkbReader, gserWriter, dimension);
                break;
            case LINE_TYPE:
            case CIRCSTRING_TYPE:
                parseLineStringGser(wkbReader, gserWriter, dimension);
                break;
            case POLYGON_TYPE:
                parsePolygonGser(wkbReader, gserWriter, dimension);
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
                parseTriangleGser(wkbReader, gserWriter, dimension);
                break;
            }

        }
    }

}
