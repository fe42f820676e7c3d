/*
 * Converts between JGeometry objects, with their elemInfo triples (1-based ordinate start, etype,
 * interpretation) and flat ordinate arrays, and a well-known encoding whose concrete bytes come
 * from the abstract primitives at the end. Writing starts in the public fromJGeometry, which sets
 * numGeometries and dispatches on the gtype to per-type writers. Each writer walks elemInfo from a
 * given offset and returns the offset of the first triple it did not consume, so container writers
 * can chain members. Reading starts in toJGeometry(byte[]), which recurses through label-driven
 * readers that append to shared growable vectors, rebuilding 1-based starts from the current
 * ordinate count. Container readers replace the collected gtypes with their own before the
 * JGeometry is built from the first one.
 */
package com.norrolix.geotools.util.ora;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Struct;
import java.sql.Types;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.util.ByteOrder;
import oracle.spatial.util.GeometryExceptionWithContext;
import oracle.sql.STRUCT;

/**
 * Subclasses decide the actual encoding by implementing the write and read primitives; all
 * structure (which labels, counts and separators appear, and in what order) is decided here, so a
 * subclass only has to render each primitive.
 */
public abstract class DmWkBasis implements DmWKAdapter {
    /**
     * Type codes written as labels for curved and surface geometries. caculateType adds the
     * dimension offset to them exactly as to the LABEL_ values, and the reader switch accepts each
     * of them next to its LABEL_ counterpart, so either form decodes to the same JGeometry.
     */
    protected static final int WKB_CIRCULARSTRING  = 8;
    protected static final int WKB_COMPOUNDCURVE      = 9;
    protected static final int WKB_CURVEPOLYGON      = 10;
    protected static final int WKB_MULTICURVE      = 11;
    protected static final int WKB_MULTISURFACE      = 12;
    protected static final int WKB_POLYHEDRALSURFACETYPE = 15;

    protected static final int GTYPE_POINT      = 1;
    protected static final int GTYPE_CURVE      = 2;
    protected static final int GTYPE_POLYGON      = 3;
    protected static final int GTYPE_COLLECTION      = 4;
    protected static final int GTYPE_MULTIPOINT   = 5;
    protected static final int GTYPE_MULTICURVE   = 6;
    protected static final int GTYPE_MULTIPOLYGON   = 7;

    /**
     * Element types found in the second slot of each elemInfo triple. For ring types the thousands
     * digit is 1 for an outer and 2 for an inner ring, which the polygon writer tests with etype /
     * 1000 == 2 and geometryHasArcs removes with % 10.
     */
    protected static final int ETYPE_POINT      = 1;
    protected static final int ETYPE_CURVE      = 2;
    protected static final int ETYPE_OUT_RING      = 1003;
    protected static final int ETYPE_INNER_RING      = 2003;
    protected static final int ETYPE_COMPOUNDCURVE   = 4;
    protected static final int ETYPE_OUT_CURVEPOLYGONRING   = 1005;
    protected static final int ETYPE_INNER_CURVEPOLYGONRING   = 2005;
    protected static final int ETYPE_OUT_SURFACE   = 1006;
    protected static final int ETYPE_INNER_SURFACE   = 2006;

    /**
     * Base labels handed to writeLabel and returned by readLabel before any dimension offset.
     * LABEL_WKB_CIRCULARSTRING is swapped for WKB_CIRCULARSTRING by fromJGeometry_ETYPE_2 before
     * writing, while the readers accept both forms.
     */
    protected static final int LABEL_WKB_POINT   = 1;
    protected static final int LABEL_WKB_LINESTRING   = 2;
    protected static final int LABEL_WKB_POLYGON   = 3;
    protected static final int LABEL_WKB_MULTIPOINT   = 4;
    protected static final int LABEL_WKB_MULTILINESTRING = 5;
    protected static final int LABEL_WKB_MULTIPOLYGON   = 6;
    protected static final int LABEL_WKB_GEOMETRYCOLLECTION = 7;
    protected static final int LABEL_WKB_CIRCULARSTRING   = 1000001;
    protected static final int LABEL_WKB_COMPOUNDCURVE   = 1000002;
    protected static final int LABEL_WKB_CURVEPOLYGON   = 1000003;
    protected static final int LABEL_WKB_MULTICURVE      = 1000004;
    protected static final int LABEL_WKB_MULTISURFACE      = 1000005;
    protected static final int LABEL_WKB_NURBSCURVE     = 21;

    protected static final int LABEL_WKT_DEGREE         = 91;
    protected static final int LABEL_WKT_CONTROLPOINTS  = 92;
    protected static final int LABEL_WKT_NURBSPOINT      = 93;
    protected static final int LABEL_WKT_WEIGHTEDPOINT = 94;
    protected static final int LABEL_WKT_WEIGHT        = 95;
    protected static final int LABEL_WKT_KNOTS          = 96;
    protected static final int LABEL_WKT_KNOT           = 97;
    protected static final int LABEL_WKT_VALUE        = 98;
    protected static final int LABEL_WKT_MULTIPLICITY   = 99;

    /**
     * Byte order the public fromJGeometry passes down to every write of one conversion; reading
     * ignores it and uses the order read from each geometry header instead.
     */
    protected final ByteOrder m_defaultByteOrder;
    /**
     * List length written at the head of a collection or multicurve. The public fromJGeometry
     * overwrites it on every call and the writers read it later in the same call, so concurrent
     * calls on one instance share this value; callers of the protected writers get whatever was
     * last stored.
     */
    protected int numGeometries = 1;



    /**
     * Leaves numGeometries at 1 until the public fromJGeometry replaces it.
     */
    public DmWkBasis(ByteOrder byteOrder)
    {
        m_defaultByteOrder = byteOrder;
    }

    /**
     * Presets numGeometries; the public fromJGeometry still replaces it from the geometry's
     * elements unless the type equals WKB_CIRCULARSTRING.
     */
    public DmWkBasis(ByteOrder byteOrder, int numGeometries)
    {
        m_defaultByteOrder = byteOrder;
        this.numGeometries = numGeometries;
    }

    /**
     * Without an explicit order, output is little-endian.
     */
    public DmWkBasis()
    {
        this(ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * Adds the dimension offset to a base label: 3 dimensions add 1000, 4 add 3000 and any other
     * value leaves the label unchanged. A polygon label 3 stays 3 in 2D, becomes 1003 in 3D and
     * 3003 in 4D; getInputDimension reverses this through its 1000 and 3000 thresholds.
     */
    protected int caculateType(int type, int dimension)
    {
        if (dimension == 3) type += 1000;
        if (dimension == 4) type += 3000;
        return type;
    }

    @Override
    public byte[] fromJGeometry(JGeometry jGeometry) throws GeometryExceptionWithContext
    {
        // A null geometry yields null, not an empty array.
        if (jGeometry == null) return null;
        // The count comes from JGeometry.getElements(), one entry per element it reports, and is
        // later written as the list length of collections and multicurves.
        if (jGeometry.getType() != DmWkBasis.WKB_CIRCULARSTRING)
            numGeometries = jGeometry.getElements().length;
        // Every writer appends to this single stream in call order; the byte array is taken only
        // after the whole geometry tree is written.
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // Starts at elemInfo offset 0, the first triple, with the instance's default byte order.
        fromJGeometry(jGeometry, 0, new DataOutputStream(byteArrayOutputStream), m_defaultByteOrder);
        return byteArrayOutputStream.toByteArray();
    }

    /**
     * Chooses the writer by gtype and lets it consume triples from offset; only the point case
     * looks at the returned offset afterwards.
     */
    protected void fromJGeometry(JGeometry jGeometry, int offset, DataOutputStream dataOutputStream, ByteOrder byteOrder) throws GeometryExceptionWithContext
    {
        int nextOffset;
        switch (jGeometry.getType()) {
            case GTYPE_POINT:
                // Reference -1 marks a top-level geometry with no enclosing label; nested writers
                // pass the container's label instead.
                nextOffset = fromJGeometry_GTYPE_POINT(jGeometry, offset, dataOutputStream, byteOrder, -1);
                break;
            case GTYPE_CURVE:
                nextOffset = fromJGeometry_GTYPE_CURVE(jGeometry, offset, dataOutputStream, byteOrder, -1);
                break;
            case GTYPE_POLYGON:
                nextOffset = fromJGeometry_GTYPE_POLYGON(jGeometry, offset, dataOutputStream, byteOrder, -1);
                break;
            case GTYPE_COLLECTION:
                nextOffset = fromJGeometry_GTYPE_COLLECTION(jGeometry, offset, dataOutputStream, byteOrder);
                break;
            case GTYPE_MULTIPOINT:
                // false lets the multipoint writer gather every consecutive point triple into one
                // list instead of stopping after the first.
                nextOffset = fromJGeometry_GTYPE_MULTIPOINT(jGeometry, offset, dataOutputStream, byteOrder, false);
                break;
            case GTYPE_MULTICURVE:
                nextOffset = fromJGeometry_GTYPE_MULTICURVE(jGeometry, offset, dataOutputStream, byteOrder);
                break;
            case GTYPE_MULTIPOLYGON:
                nextOffset = fromJGeometry_GTYPE_MULTIPOLYGON(jGeometry, offset, dataOutputStream, byteOrder);
                break;
            default:
                // Any gtype outside 1 to 7 ends here with the type in the message.
                throw new GeometryExceptionWithContext(null, "Invalid gType (or not 2-dimensional or 3-dimensional): " + jGeometry.getType(), null);
        }

        // A point stored in the ordinate array must consist of exactly one triple: the point
        // writer returns offset + 3, so elemInfo must have length 3. A point held in the point
        // field with a null elemInfo skips this check.
        if (jGeometry.getType() == GTYPE_POINT && jGeometry.getElemInfo() != null)
        {
            if (nextOffset != jGeometry.getElemInfo().length)
            {
                throw new GeometryExceptionWithContext(null, "For a GTYPE_POINT, no further records should follow in the elemInfoArray.", null);
            }
        }
    }

    /**
     * Dispatches on the element's etype. A point element goes through the multipoint path in
     * compound mode, so exactly one record is consumed. The next offset is returned in nextPos[0].
     */
    protected void fromJGeometry_CollectionElement(JGeometry jGeometry, int offset, DataOutputStream dataOutputStream, ByteOrder byteOrder, int reference, int[] nextPos) throws GeometryExceptionWithContext
    {
        // The etype sits in the second slot of the triple at offset. Inner rings are consumed by
        // the polygon writer together with the outer ring before them, so a 2003 record that still
        // arrives here falls to the default case.
        switch (jGeometry.getElemInfo()[offset + 1]) {
            case ETYPE_POINT:
                nextPos[0] = fromJGeometry_GTYPE_MULTIPOINT(jGeometry, offset, dataOutputStream, byteOrder, true);
                break;
            case ETYPE_CURVE:
            case ETYPE_COMPOUNDCURVE:
                // Simple and compound curves share the curve writer, which returns the offset past
                // all sub-element triples of a compound.
                nextPos[0] = fromJGeometry_GTYPE_CURVE(jGeometry, offset, dataOutputStream, byteOrder, reference);
                break;
            case ETYPE_OUT_RING:
            case ETYPE_OUT_CURVEPOLYGONRING:
                // Outer rings of either kind start a polygon; the polygon writer returns past the
                // ring and all inner rings it took along.
                nextPos[0] = fromJGeometry_GTYPE_POLYGON(jGeometry, offset, dataOutputStream, byteOrder, reference);
                break;
            default:
                throw new GeometryExceptionWithContext(null, "Unsupported collection element: elemInfo type " + jGeometry.getElemInfo()[offset + 1], null);
        }
    }

    @Override
    final public STRUCT toSTRUCT(byte[] buf, Connection conn) throws SQLException, GeometryExceptionWithContext
    {
        // Decodes the buffer to a JGeometry first, then lets JGeometry build the database object
        // on the given connection.
        return JGeometry.store(toJGeometry(buf), conn);
    }

    @Override
    final public byte[] fromSTRUCT(STRUCT struct) throws SQLException, GeometryExceptionWithContext
    {
        // Loads the database object into a JGeometry and encodes it with the instance's default
        // byte order.
        return fromJGeometry(JGeometry.load(struct));
    }

    final public Struct toStruct(byte[] buf, Connection conn) throws SQLException, GeometryExceptionWithContext
    {
        // Same flow as toSTRUCT, but through the java.sql.Struct variants of the JGeometry store
        // and load calls.
        return JGeometry.storeJS(toJGeometry(buf), conn);
    }

    final public byte[] fromStruct(Struct struct) throws SQLException, GeometryExceptionWithContext
    {
        return fromJGeometry(JGeometry.loadJS(struct));
    }

    /**
     * Writes one point with a header labelled at top level (-1), whether it comes from the point
     * field or from the ordinate array.
     */
    protected void fromJGeometry_ETYPE_1_1(JGeometry jGeometry, int offset, DataOutputStream dataOutputStream, ByteOrder byteOrder) throws GeometryExceptionWithContext
    {
        writeByteOrder(dataOutputStream);
        writeLabel(dataOutputStream, caculateType(LABEL_WKB_POINT, jGeometry.getDimensions()), -1, byteOrder);

        // A point held in the geometry's point field takes precedence over the ordinates; then
        // offset is not read at all.
        if ( jGeometry.getPoint() != null ) {
            writeBeginningOfList(dataOutputStream);
            writeDouble(byteOrder, dataOutputStream, jGeometry.getPoint()[0]);
            writeXYSeparator(dataOutputStream);
            writeDouble(byteOrder, dataOutputStream, jGeometry.getPoint()[1]);

            // Values beyond x and y are appended, so a 3D point writes three values and a 4D point
            // four.
            for (int i=0; i<jGeometry.getDimensions()-2; i++) {
                writeXYSeparator(dataOutputStream);
                writeDouble(byteOrder, dataOutputStream, (jGeometry.getPoint()[2+i]));
            }
            writeEndOfList(dataOutputStream);
        } else {
            // elemInfo holds 1-based ordinate positions; subtracting 1 gives the array index, so a
            // stored 5 reads ordinates[4] and ordinates[5].
            int index = jGeometry.getElemInfo()[offset]-1;
            double[] ordinatesArray = jGeometry.getOrdinatesArray();
            writeBeginningOfList(dataOutputStream);
            writeDouble(byteOrder, dataOutputStream, ordinatesArray[index]);
            writeXYSeparator(dataOutputStream);
            writeDouble(byteOrder, dataOutputStream, ordinatesArray[index+1]);

            for (int i=0; i<jGeometry.getDimensions()-2; i++) {
                writeXYSeparator(dataOutputStream);
                writeDouble(byteOrder, dataOutputStream, ordinatesArray[index+2+i]);
            }
            writeEndOfList(dataOutputStream);
        }
    }

    /**
     * offset is an ordinate-array index here, not an elemInfo offset, and the points are read back
     * to back from it. With dim 3 the point j = 2 reads ordinates[offset+6] to
     * ordinates[offset+8]. Each member gets its own byte order and label, with separators only
     * between members.
     */
    protected void fromJGeometry_ETYPE_1_n_internal(JGeometry jGeometry, int offset, int number, DataOutputStream  dataOutputStream, ByteOrder byteOrder) throws GeometryExceptionWithContext
    {
        int dim = jGeometry.getDimensions();
        for (int j=0; j<number; j++) {
            if (j > 0)
                writeGeometrySeparator(dataOutputStream);
            writeByteOrder(dataOutputStream);
            // Each member point names the multipoint as its enclosing reference.
            writeLabel(dataOutputStream, caculateType(LABEL_WKB_POINT, dim), LABEL_WKB_MULTIPOINT, byteOrder);
            writeBeginningOfList(dataOutputStream);
            writeDouble(byteOrder, dataOutputStream, jGeometry.getOrdinatesArray()[offset+dim*j]);
            writeXYSeparator(dataOutputStream);
            writeDouble(byteOrder, dataOutputStream, jGeometry.getOrdinatesArray()[offset+dim*j+1]);
            for (int k=0; k<dim-2; k++) {
                writeXYSeparator(dataOutputStream);
                writeDouble(byteOrder, dataOutputStream, jGeometry.getOrdinatesArray()[offset+dim*j+2+k]);
            }
            writeEndOfList(dataOutputStream);
        }
    }
    protected int fromJGeometry_ETYPE_1_n(JGeometry jGeometry, int offset, DataOutputStream dataOutputStream, ByteOrder byteOrder, boolean compound) throws GeometryExceptionWithContext
    {
        int nextOffset;
        int numPoints = 0;
        // Ordinate index of the first point. Only the first triple's start is used, so the points
        // of several merged triples are read as one contiguous run from here.
        int index = jGeometry.getElemInfo()[offset+0]-1;

        if (!compound) {
            // Outside a collection every consecutive point triple is merged and their counts are
            // summed. Past the end of elemInfo the ternary yields 0, which is not ETYPE_POINT, so
            // the loop stops there. For {1,1,1, 3,1,1} in 2D numPoints becomes 2 and nextOffset 6.
            for (nextOffset = offset; (nextOffset < jGeometry.getElemInfo().length ? jGeometry.getElemInfo()[nextOffset + 1] : 0) == ETYPE_POINT; nextOffset += 3)
                numPoints += jGeometry.getElemInfo()[nextOffset+2];
        } else {
            // Inside a collection only this one triple is taken; its third slot is the point
            // count.
            numPoints = jGeometry.getElemInfo()[offset+2];
            nextOffset = offset + 3;
        }
        // A single point is written as a plain point, not as a one-member multipoint.
        if (numPoints == 1) {
            fromJGeometry_ETYPE_1_1(jGeometry, offset, dataOutputStream, byteOrder);
        } else {
            writeByteOrder(dataOutputStream);
            writeLabel( dataOutputStream,  caculateType(LABEL_WKB_MULTIPOINT, jGeometry.getDimensions()), -1, byteOrder);
            // The member count precedes the members, which is why all point triples were summed
            // first.
            writeBeginningOfList(byteOrder, dataOutputStream, numPoints);
            fromJGeometry_ETYPE_1_n_internal(jGeometry, index, numPoints, dataOutputStream, byteOrder);
            writeEndOfList(dataOutputStream);
        }
        // Offset of the first triple not consumed, used by the caller to continue.
        return nextOffset;
    }

    protected void fromJGeometry_ETYPE_2(JGeometry jGeometry, int offset, DataOutputStream dataOutputStream, int type, ByteOrder byteOrder, int reference) throws GeometryExceptionWithContext
    {
        int startPosition, endPosition;
        int dim = jGeometry.getDimensions();
        // Only line strings and circular strings produce output; any other type, such as the NURBS
        // label passed by fromJGeometry_ETYPE_2_3, falls to the default branch and writes nothing
        // at all.
        switch (type) {
            case LABEL_WKB_LINESTRING:
            case LABEL_WKB_CIRCULARSTRING:
                writeByteOrder(dataOutputStream);
                // The circular label is swapped for its WKB_ code before caculateType, so a 2D
                // circular string is labelled 8 and a 3D one 1008.
                if (type == LABEL_WKB_CIRCULARSTRING) type = WKB_CIRCULARSTRING;
                writeLabel( dataOutputStream, caculateType(type, dim), reference, byteOrder);
                // The element spans from its own start to the next triple's start, or to the end
                // of the ordinates when it is the last triple.
                startPosition = getStartPosInOrdinateArray(jGeometry, offset);
                endPosition   = getEndPosInOrdinateArray(jGeometry, offset);

                // Point count is the ordinate span divided by dim; six 2D ordinates give 3 points.
                writeBeginningOfList(byteOrder, dataOutputStream, (endPosition - startPosition) / dim);
                double[] ordinatesArray = jGeometry.getOrdinatesArray();
                for (int i = startPosition; i < endPosition; i += dim) {
                    // Separators go only between points, never before the first.
                    if (i > startPosition)
                        writeCoordPairSeparator(dataOutputStream);
                    writeDouble(byteOrder, dataOutputStream, ordinatesArray[i]); // x
                    writeXYSeparator(dataOutputStream);
                    writeDouble(byteOrder, dataOutputStream, ordinatesArray[i+1]); // y

                    for (int j=0; j<dim - 2; j++) {
                        writeXYSeparator(dataOutputStream);
                        writeDouble(byteOrder, dataOutputStream, ordinatesArray[i+2+j]); // z or m
                    }
                }
                writeEndOfList(dataOutputStream);
                break;
            default:
                break;
        }
    }

    protected void fromJGeometry_ETYPE_2_2(JGeometry jGeometry, int offset, DataOutputStream dataOutputStream, ByteOrder byteOrder, int reference) throws GeometryExceptionWithContext
    {
        // Routes an arc string through the shared string writer with the circular label.
        fromJGeometry_ETYPE_2(jGeometry, offset, dataOutputStream, LABEL_WKB_CIRCULARSTRING, byteOrder, reference);
    }

    /**
     * Writes one curve-polygon ring built from sub-elements. The triple at offset is the ring
     * header whose third slot is the sub-element count; the sub-elements follow at offset + 3,
     * offset + 6 and so on. The ring's own byte order is written by the caller before this method
     * runs.
     */
    protected void fromJGeometry_ETYPE_x005(JGeometry jGeometry, int offset, DataOutputStream dataOutputStream, ByteOrder byteOrder) throws GeometryExceptionWithContext
    {
        int startPosition, endPosition;
        int num    = jGeometry.getElemInfo()[offset+2];

        // The ring itself is labelled as a compound curve with the curve polygon as reference.
        writeLabel(dataOutputStream, caculateType(WKB_COMPOUNDCURVE, jGeometry.getDimensions()),LABEL_WKB_CURVEPOLYGON, byteOrder);
        writeBeginningOfList(byteOrder, dataOutputStream, num);

        for (int i = 0; i < num; i++) {
            // Byte order precedes the separator here, the same order in which the compound and
            // curve-polygon readers consume them.
            writeByteOrder(dataOutputStream);
            startPosition = getStartPosInOrdinateArray(jGeometry, offset + 3 * (i + 1));
            endPosition = getEndPosInOrdinateArray (jGeometry, offset + 3 * (i + 1));

            // Every sub-element but the last is extended by one point, so it repeats the first
            // point of the next one and the joint appears in both segments; the compound reader
            // drops that duplicate again when reading.
            if (i<num-1) endPosition+=jGeometry.getDimensions();

            if (i > 0) writeGeometrySeparator(dataOutputStream);
            // Interpretation 2 makes the segment a circular string; any other value is written as
            // a line string.
            if (jGeometry.getElemInfo()[offset + 3 * (i + 1) + 2] == 2) {
                writeLabel(dataOutputStream, caculateType(WKB_CIRCULARSTRING, jGeometry.getDimensions()),LABEL_WKB_CURVEPOLYGON, byteOrder);
            } else {
                writeLabel(dataOutputStream, caculateType(LABEL_WKB_LINESTRING, jGeometry.getDimensions()), LABEL_WKB_MULTILINESTRING, byteOrder);
            }
            // Adding 1 before dividing leaves the count unchanged when the span is a multiple of
            // dim, e.g. (6 + 1) / 2 = 3 in 2D.
            writeBeginningOfList(byteOrder, dataOutputStream, (endPosition - startPosition + 1) / jGeometry.getDimensions());
            double[] ordinatesArray = jGeometry.getOrdinatesArray();
            for (int j = startPosition; j < endPosition; j += jGeometry.getDimensions()) {
                if (j > startPosition) writeCoordPairSeparator(dataOutputStream);
                writeDouble(byteOrder, dataOutputStream, ordinatesArray[j]); // x
                writeXYSeparator(dataOutputStream);
                writeDouble(byteOrder, dataOutputStream, ordinatesArray[j+1]); // y
                for (int k=0; k<jGeometry.getDimensions()-2; k++) {
                    writeXYSeparator(dataOutputStream);
                    writeDouble(byteOrder, dataOutputStream, ordinatesArray[j+2+k]); // z or m
                }
            }
            writeEndOfList(dataOutputStream);
        }
        writeEndOfList(dataOutputStream);
    }

    /**
     * Writes one ring's point list. A label is written only when the ring needs one of its own:
     * for an arc ring, or for a straight ring inside a curve polygon. Rings of a plain polygon are
     * bare point lists under the polygon's label.
     */
    protected void fromJGeometry_ETYPE_x003(JGeometry jGeometry, int offset, DataOutputStream dataOutputStream, int reference, ByteOrder byteOrder) throws GeometryExceptionWithContext
    {
        int i, startPosition, endPosition;

        startPosition = getStartPosInOrdinateArray( jGeometry, offset );
        endPosition     = getEndPosInOrdinateArray( jGeometry, offset );
        int dim    = jGeometry.getDimensions();

        // Third slot 2 marks a ring made of arcs.
        if (jGeometry.getElemInfo()[offset + 2] == 2) {
            writeLabel(dataOutputStream, caculateType(WKB_CIRCULARSTRING, dim), LABEL_WKB_CURVEPOLYGON, byteOrder);
        } else {
            // reference is the polygon's wkbType, so a curve polygon arrives as WKB_CURVEPOLYGON;
            // both that and the LABEL_ form are accepted.
            if (reference == LABEL_WKB_CURVEPOLYGON || reference == WKB_CURVEPOLYGON)
                writeLabel(dataOutputStream, caculateType(LABEL_WKB_LINESTRING, dim), LABEL_WKB_CURVEPOLYGON, byteOrder);
        }

        // Point count is the ordinate span over dim, as in the other ring writers.
        writeBeginningOfList(byteOrder, dataOutputStream, (endPosition - startPosition) / dim);
        double[] ordinatesArray = jGeometry.getOrdinatesArray();
        for (i = startPosition; i < endPosition; i += dim) {
            if (i > startPosition) {
                writeCoordPairSeparator(dataOutputStream);
            }
            writeDouble(byteOrder, dataOutputStream, ordinatesArray[i]); // x
            writeXYSeparator(dataOutputStream);
            writeDouble(byteOrder, dataOutputStream, ordinatesArray[i+1]); // y
            for (int j=0; j<dim - 2; j++) {
                writeXYSeparator(dataOutputStream);
                writeDouble(byteOrder, dataOutputStream, ordinatesArray[i+2+j]); // z or m
            }
        }
        writeEndOfList(dataOutputStream);
    }

    protected void fromJGeometry_ETYPE_x003_optimized_circle(JGeometry jGeometry, int offset, DataOutputStream dataOutputStream, ByteOrder byteOrder, boolean inner) throws GeometryExceptionWithContext
    {
        int startPosition = getStartPosInOrdinateArray(jGeometry, offset);
        int endPosition   = getEndPosInOrdinateArray (jGeometry, offset);

        // The check accepts 6 or 9 ordinates for the three points defining the circle.
        if ((endPosition - startPosition != 6) &&
                (endPosition - startPosition != 9))
        {
            throw new GeometryExceptionWithContext(null, "In an optimized circle, the number of ordinates is expected to be 6, not " + (endPosition - startPosition) + ".", null);
        }

        writeByteOrder(dataOutputStream);
        writeLabel(dataOutputStream, caculateType(WKB_CIRCULARSTRING, jGeometry.getDimensions()),LABEL_WKB_CURVEPOLYGON, byteOrder);
        // Written as a closed five-point circular string: a start point, three quarter points and
        // the start point again.
        writeBeginningOfList(byteOrder, dataOutputStream, 5);

        int dim = jGeometry.getDimensions();
        double[] ordinatesArray = jGeometry.getOrdinatesArray();
        // One-element arrays serve as out-parameters for determineCenterAndRadiusForArc.
        double[] center_x=new double[1], center_y=new double[1], radius=new double[1];
        // Center and radius are computed, and points written, only in two dimensions. The polygon
        // writer in this class rejects arcs in 3 or more dimensions before calling here, so on
        // that path dim is 2.
        if (dim==2)
            determineCenterAndRadiusForArc ( ordinatesArray[startPosition],     ordinatesArray[startPosition+1],
                    ordinatesArray[startPosition+2], ordinatesArray[startPosition+3],
                    ordinatesArray[startPosition+4], ordinatesArray[startPosition+5],
                    center_x, center_y, radius);
        // Inner rings run bottom, left, top, right, bottom; outer rings run bottom, right, top,
        // left, bottom, the opposite turning direction. For center (0,0) and radius 1 the outer
        // ring is (0,-1),(1,0),(0,1),(-1,0),(0,-1).
        if (dim==2 && inner)
        {
            writeDouble(byteOrder, dataOutputStream, center_x[0]);
            writeXYSeparator(dataOutputStream);
            writeDouble(byteOrder, dataOutputStream, center_y[0]-radius[0]);
            writeCoordPairSeparator(dataOutputStream);
            writeDouble(byteOrder, dataOutputStream, center_x[0]-radius[0]);
            writeXYSeparator(dataOutputStream);
            writeDouble(byteOrder, dataOutputStream, center_y[0]);
            writeCoordPairSeparator(dataOutputStream);
            writeDouble(byteOrder, dataOutputStream, center_x[0]);
            writeXYSeparator(dataOutputStream);
            writeDouble(byteOrder, dataOutputStream, center_y[0]+radius[0]);
            writeCoordPairSeparator(dataOutputStream);
            writeDouble(byteOrder, dataOutputStream, center_x[0]+radius[0]);
            writeXYSeparator(dataOutputStream);
            writeDouble(byteOrder, dataOutputStream, center_y[0]);
            writeCoordPairSeparator(dataOutputStream);
            writeDouble(byteOrder, dataOutputStream, center_x[0]);
            writeXYSeparator(dataOutputStream);
            writeDouble(byteOrder, dataOutputStream, center_y[0]-radius[0]);
        } else if (dim==2 && !inner)
        {
            writeDouble(byteOrder, dataOutputStream, center_x[0]);
            writeXYSeparator(dataOutputStream);
            writeDouble(byteOrder, dataOutputStream, center_y[0]-radius[0]);
            writeCoordPairSeparator(dataOutputStream);
            writeDouble(byteOrder, dataOutputStream, center_x[0]+radius[0]);
            writeXYSeparator(dataOutputStream);
            writeDouble(byteOrder, dataOutputStream, center_y[0]);
            writeCoordPairSeparator(dataOutputStream);
            writeDouble(byteOrder, dataOutputStream, center_x[0]);
            writeXYSeparator(dataOutputStream);
            writeDouble(byteOrder, dataOutputStream, center_y[0]+radius[0]);
            writeCoordPairSeparator(dataOutputStream);
            writeDouble(byteOrder, dataOutputStream, center_x[0]-radius[0]);
            writeXYSeparator(dataOutputStream);
            writeDouble(byteOrder, dataOutputStream, center_y[0]);
            writeCoordPairSeparator(dataOutputStream);
            writeDouble(byteOrder, dataOutputStream, center_x[0]);
            writeXYSeparator(dataOutputStream);
            writeDouble(byteOrder, dataOutputStream, center_y[0]-radius[0]);
        }

        writeEndOfList(dataOutputStream);
    }

    protected void fromJGeometry_ETYPE_x003_optimized_rectangle(JGeometry jGeometry, int offset, DataOutputStream dataOutputStream, int reference, ByteOrder byteOrder, boolean inner) throws GeometryExceptionWithContext {
        int startPosition = getStartPosInOrdinateArray(jGeometry, offset);
        int endPosition   = getEndPosInOrdinateArray (jGeometry, offset);
        int dim = jGeometry.getDimensions();

        // A rectangle is stored as two corners: 4 ordinates in 2D, 6 in 3D. Other counts are
        // rejected before anything is written.
        if (dim == 2 && (endPosition - startPosition != 4))
        {
            throw new GeometryExceptionWithContext(null, "In a 2D optimized rectangle, the number of ordinates is expected to be 4, not " + (endPosition - startPosition) + ".", null);
        }
        if (dim == 3 && (endPosition - startPosition != 6))
        {
            throw new GeometryExceptionWithContext(null, "In a 3D optimized rectangle, the number of ordinates is expected to be 6, not " + (endPosition - startPosition) + ".", null);
        }
        // Only inside a curve polygon does the ring carry its own line-string label; the caller
        // has already written its byte order in that case.
        if (reference == LABEL_WKB_CURVEPOLYGON || reference == WKB_CURVEPOLYGON)
            writeLabel(dataOutputStream, caculateType(LABEL_WKB_LINESTRING, dim),LABEL_WKB_CURVEPOLYGON, byteOrder);

        // Two corners expand to a closed ring of five points, the first repeated at the end.
        writeBeginningOfList(byteOrder, dataOutputStream, 5);
        double[] ordinatesArray = jGeometry.getOrdinatesArray();
        if (dim == 2 && inner)
        {
            // For corners (0,0) and (2,1) the inner order is (0,0),(0,1),(2,1),(2,0),(0,0),
            // turning opposite to the outer order below.
            writeDouble(byteOrder, dataOutputStream, ordinatesArray[startPosition]);
            writeXYSeparator(dataOutputStream);
            writeDouble(byteOrder, dataOutputStream, ordinatesArray[startPosition+1]);
            writeCoordPairSeparator(dataOutputStream);
            writeDouble(byteOrder, dataOutputStream, ordinatesArray[startPosition]);
            writeXYSeparator(dataOutputStream);
            writeDouble(byteOrder, dataOutputStream, ordinatesArray[startPosition+3]);
            writeCoordPairSeparator(dataOutputStream);
            writeDouble(byteOrder, dataOutputStream, ordinatesArray[startPosition+2]);
            writeXYSeparator(dataOutputStream);
            writeDouble(byteOrder, dataOutputStream, ordinatesArray[startPosition+3]);
            writeCoordPairSeparator(dataOutputStream);
            writeDouble(byteOrder, dataOutputStream, ordinatesArray[startPosition+2]);
            writeXYSeparator(dataOutputStream);
            writeDouble(byteOrder, dataOutputStream, ordinatesArray[startPosition+1]);
            writeCoordPairSeparator(dataOutputStream);
            writeDouble(byteOrder, dataOutputStream, ordinatesArray[startPosition]);
            writeXYSeparator(dataOutputStream);
            writeDouble(byteOrder, dataOutputStream, ordinatesArray[startPosition+1]);
        } else if (dim == 2 && !inner)
        {
            // Outer order for corners (0,0) and (2,1): (0,0),(2,0),(2,1),(0,1),(0,0).
            writeDouble(byteOrder, dataOutputStream, ordinatesArray[startPosition]);
            writeXYSeparator(dataOutputStream);
            writeDouble(byteOrder, dataOutputStream, ordinatesArray[startPosition+1]);
            writeCoordPairSeparator(dataOutputStream);
            writeDouble(byteOrder, dataOutputStream, ordinatesArray[startPosition+2]);
            writeXYSeparator(dataOutputStream);
            writeDouble(byteOrder, dataOutputStream, ordinatesArray[startPosition+1]);
            writeCoordPairSeparator(dataOutputStream);
            writeDouble(byteOrder, dataOutputStream, ordinatesArray[startPosition+2]);
            writeXYSeparator(dataOutputStream);
            writeDouble(byteOrder, dataOutputStream, ordinatesArray[startPosition+3]);
            writeCoordPairSeparator(dataOutputStream);
            writeDouble(byteOrder, dataOutputStream, ordinatesArray[startPosition]);
            writeXYSeparator(dataOutputStream);
            writeDouble(byteOrder, dataOutputStream, ordinatesArray[startPosition+3]);
            writeCoordPairSeparator(dataOutputStream);
            writeDouble(byteOrder, dataOutputStream, ordinatesArray[startPosition]);
            writeXYSeparator(dataOutputStream);
            writeDouble(byteOrder, dataOutputStream, ordinatesArray[startPosition+1]);
        } else if (dim == 3 && (ordinatesArray[startPosition] == ordinatesArray[startPosition+3]) && inner)
        {
            // In 3D the corners are (x1,y1,z1) and (x2,y2,z2). This branch takes inner rings with
            // x1 equal to x2, a rectangle in a plane of constant x:
            // (x1,y1,z1),(x1,y1,z2),(x2,y2,z2),(x2,y2,z1) and back to the start.
            writeDouble(byteOrder, dataOutputStream, ordinatesArray[startPosition]);
            writeXYSeparator(dataOutputStream);
            writeDouble(byteOrder, dataOutputStream, ordinatesArray[startPosition+1]);
            writeXYSeparator(dataOutputStream);
            writeDouble(byteOrder, dataOutputStream, ordinatesArray[startPosition+2]);
            writeCoordPairSeparator(dataOutputStream);
            writeDouble(byteOrder, dataOutputStream, ordinatesArray[startPosition]);
            writeXYSeparator(dataOutputStream);
            writeDouble(byteOrder, dataOutputStream, ordinatesArray[startPosition+1]);
            writeXYSeparator(dataOutputStream);
            writeDouble(byteOrder, dataOutputStream, ordinatesArray[startPosition+5]);
            writeCoordPairSeparator(dataOutputStream);
            writeDouble(byteOrder, dataOutputStream, ordinatesArray[startPosition+3]);
            writeXYSeparator(dataOutputStream);
            writeDouble(byteOrder, dataOutputStream, ordinatesArray[startPosition+4]);
            writeXYSeparator(dataOutputStream);
            writeDouble(byteOrder, dataOutputStream, ordinatesArray[startPosition+5]);
            writeCoordPairSeparator(dataOutputStream);
            writeDouble(byteOrder, dataOutputStream, ordinatesArray[startPosition+3]);
            writeXYSeparator(dataOutputStream);
            writeDouble(byteOrder, dataOutputStream, ordinatesArray[startPosition+4]);
            writeXYSeparator(dataOutputStream);
            writeDouble(byteOrder, dataOutputStream, ordinatesArray[startPosition+2]);
            writeCoordPairSeparator(dataOutputStream);
            writeDouble(byteOrder, dataOutputStream, ordinatesArray[startPosition]);
            writeXYSeparator(dataOutputStream);
            writeDouble(byteOrder, dataOutputStream, ordinatesArray[startPosition+1]);
            writeXYSeparator(dataOutputStream);
            writeDouble(byteOrder, dataOutputStream, ordinatesArray[startPosition+2]);
        } else if (dim == 3 && (ordinatesArray[startPosition] == ordinatesArray[startPosition+3]) && !inner)
        {
            // Outer ring in the same constant-x plane, turning the other way:
            // (x1,y1,z1),(x2,y2,z1),(x2,y2,z2),(x1,y1,z2) and back to the start.
            writeDouble(byteOrder, dataOutputStream, ordinatesArray[startPosition]);
            writeXYSeparator(dataOutputStream);
            writeDouble(byteOrder, dataOutputStream, ordinatesArray[startPosition+1]);
            writeXYSeparator(dataOutputStream);
            writeDouble(byteOrder, dataOutputStream, ordinatesArray[startPosition+2]);
            writeCoordPairSeparator(dataOutputStream);
            writeDouble(byteOrder, dataOutputStream, ordinatesArray[startPosition+3]);
            writeXYSeparator(dataOutputStream);
            writeDouble(byteOrder, dataOutputStream, ordinatesArray[startPosition+4]);
            writeXYSeparator(dataOutputStream);
            writeDouble(byteOrder, dataOutputStream, ordinatesArray[startPosition+2]);
            writeCoordPairSeparator(dataOutputStream);
            writeDouble(byteOrder, dataOutputStream, ordinatesArray[startPosition+3]);
            writeXYSeparator(dataOutputStream);
            writeDouble(byteOrder, dataOutputStream, ordinatesArray[startPosition+4]);
            writeXYSeparator(dataOutputStream);
            writeDouble(byteOrder, dataOutputStream, ordinatesArray[startPosition+5]);
            writeCoordPairSeparator(dataOutputStream);
            writeDouble(byteOrder, dataOutputStream, ordinatesArray[startPosition]);
            writeXYSeparator(dataOutputStream);
            writeDouble(byteOrder, dataOutputStream, ordinatesArray[startPosition+1]);
            writeXYSeparator(dataOutputStream);
            writeDouble(byteOrder, dataOutputStream, ordinatesArray[startPosition+5]);
            writeCoordPairSeparator(dataOutputStream);
            writeDouble(byteOrder, dataOutputStream, ordinatesArray[startPosition]);
            writeXYSeparator(dataOutputStream);
            writeDouble(byteOrder, dataOutputStream, ordinatesArray[startPosition+1]);
            writeXYSeparator(dataOutputStream);
            writeDouble(byteOrder, dataOutputStream, ordinatesArray[startPosition+2]);
        } else if (dim == 3 && !inner && ordinatesArray[startPosition+1] == ordinatesArray[startPosition+4] || dim == 3 && inner)
        {
            // Branches are tried in order, so this one receives every inner ring with x1 different
            // from x2 and outer rings with y1 equal to y2:
            // (x1,y1,z1),(x1,y2,z2),(x2,y2,z2),(x2,y1,z1) and back to the start.
            writeDouble(byteOrder, dataOutputStream, ordinatesArray[startPosition]);
            writeXYSeparator(dataOutputStream);
            writeDouble(byteOrder, dataOutputStream, ordinatesArray[startPosition+1]);
            writeXYSeparator(dataOutputStream);
            writeDouble(byteOrder, dataOutputStream, ordinatesArray[startPosition+2]);
            writeCoordPairSeparator(dataOutputStream);
            writeDouble(byteOrder, dataOutputStream, ordinatesArray[startPosition]);
            writeXYSeparator(dataOutputStream);
            writeDouble(byteOrder, dataOutputStream, ordinatesArray[startPosition+4]);
            writeXYSeparator(dataOutputStream);
            writeDouble(byteOrder, dataOutputStream, ordinatesArray[startPosition+5]);
            writeCoordPairSeparator(dataOutputStream);
            writeDouble(byteOrder, dataOutputStream, ordinatesArray[startPosition+3]);
            writeXYSeparator(dataOutputStream);
            writeDouble(byteOrder, dataOutputStream, ordinatesArray[startPosition+4]);
            writeXYSeparator(dataOutputStream);
            writeDouble(byteOrder, dataOutputStream, ordinatesArray[startPosition+5]);
            writeCoordPairSeparator(dataOutputStream);
            writeDouble(byteOrder, dataOutputStream, ordinatesArray[startPosition+3]);
            writeXYSeparator(dataOutputStream);
            writeDouble(byteOrder, dataOutputStream, ordinatesArray[startPosition+1]);
            writeXYSeparator(dataOutputStream);
            writeDouble(byteOrder, dataOutputStream, ordinatesArray[startPosition+2]);
            writeCoordPairSeparator(dataOutputStream);
            writeDouble(byteOrder, dataOutputStream, ordinatesArray[startPosition]);
            writeXYSeparator(dataOutputStream);
            writeDouble(byteOrder, dataOutputStream, ordinatesArray[startPosition+1]);
            writeXYSeparator(dataOutputStream);
            writeDouble(byteOrder, dataOutputStream, ordinatesArray[startPosition+2]);
        } else if (dim == 3 && inner && ordinatesArray[startPosition+1] == ordinatesArray[startPosition+4] || dim == 3 && !inner)
        {
            // Every inner ring was taken above, so only outer rings with x1 different from x2 and
            // y1 different from y2 reach here: (x1,y1,z1),(x2,y1,z1),(x2,y2,z2),(x1,y2,z2) and
            // back to the start.
            writeDouble(byteOrder, dataOutputStream, ordinatesArray[startPosition]);
            writeXYSeparator(dataOutputStream);
            writeDouble(byteOrder, dataOutputStream, ordinatesArray[startPosition+1]);
            writeXYSeparator(dataOutputStream);
            writeDouble(byteOrder, dataOutputStream, ordinatesArray[startPosition+2]);
            writeCoordPairSeparator(dataOutputStream);
            writeDouble(byteOrder, dataOutputStream, ordinatesArray[startPosition+3]);
            writeXYSeparator(dataOutputStream);
            writeDouble(byteOrder, dataOutputStream, ordinatesArray[startPosition+1]);
            writeXYSeparator(dataOutputStream);
            writeDouble(byteOrder, dataOutputStream, ordinatesArray[startPosition+2]);
            writeCoordPairSeparator(dataOutputStream);
            writeDouble(byteOrder, dataOutputStream, ordinatesArray[startPosition+3]);
            writeXYSeparator(dataOutputStream);
            writeDouble(byteOrder, dataOutputStream, ordinatesArray[startPosition+4]);
            writeXYSeparator(dataOutputStream);
            writeDouble(byteOrder, dataOutputStream, ordinatesArray[startPosition+5]);
            writeCoordPairSeparator(dataOutputStream);
            writeDouble(byteOrder, dataOutputStream, ordinatesArray[startPosition]);
            writeXYSeparator(dataOutputStream);
            writeDouble(byteOrder, dataOutputStream, ordinatesArray[startPosition+4]);
            writeXYSeparator(dataOutputStream);
            writeDouble(byteOrder, dataOutputStream, ordinatesArray[startPosition+5]);
            writeCoordPairSeparator(dataOutputStream);
            writeDouble(byteOrder, dataOutputStream, ordinatesArray[startPosition]);
            writeXYSeparator(dataOutputStream);
            writeDouble(byteOrder, dataOutputStream, ordinatesArray[startPosition+1]);
            writeXYSeparator(dataOutputStream);
            writeDouble(byteOrder, dataOutputStream, ordinatesArray[startPosition+2]);
        }

        writeEndOfList(dataOutputStream);
    }

    protected void fromJGeometry_ETYPE_4_n(JGeometry jGeometry, int offset, DataOutputStream dataOutputStream, ByteOrder byteOrder, int reference) throws GeometryExceptionWithContext
    {
        // Delegates unchanged; the compound writer handles any number of sub-elements.
        fromJGeometry_ETYPE_4( jGeometry, offset, dataOutputStream, byteOrder, reference);
    }

    protected void fromJGeometry_ETYPE_4(JGeometry jGeometry, int offset, DataOutputStream dataOutputStream, ByteOrder byteOrder, int reference) throws GeometryExceptionWithContext
    {
        int  i, j;
        writeByteOrder(dataOutputStream);
        // The compound label takes the caller's reference, e.g. LABEL_WKB_MULTICURVE inside a
        // multicurve or -1 at top level.
        writeLabel(dataOutputStream, caculateType(WKB_COMPOUNDCURVE, jGeometry.getDimensions()), reference, byteOrder);
        // The header's third slot is the sub-element count; sub-element i sits at offset + 3 * (i
        // + 1).
        int numSubArcs = jGeometry.getElemInfo()[offset+2];
        writeBeginningOfList(byteOrder, dataOutputStream, numSubArcs);
        for (i=0; i<numSubArcs; i++) {
            // Any interpretation other than 1 or 2 throws before anything of that segment is
            // written.
            switch (jGeometry.getElemInfo()[offset + 3 * (i + 1) + 2]) {
                case 1:
                    writeByteOrder(dataOutputStream);
                    writeLabel(dataOutputStream, caculateType(LABEL_WKB_LINESTRING, jGeometry.getDimensions()), LABEL_WKB_MULTILINESTRING, byteOrder);
                    break;
                case 2:
                    writeByteOrder(dataOutputStream);
                    writeLabel(dataOutputStream, caculateType(WKB_CIRCULARSTRING, jGeometry.getDimensions()), LABEL_WKB_COMPOUNDCURVE, byteOrder);
                    break;
                default:
                    throw new RuntimeException();
            }
            switch (jGeometry.getElemInfo()[offset + 3 * (i + 1) + 2]) {
                case 1:
                case 2:
                    int startPosition = getStartPosInOrdinateArray(jGeometry, offset + 3 * (i + 1));
                    int endPosition   = getEndPosInOrdinateArray(jGeometry, offset + 3 * (i + 1));
                    // Each segment but the last is widened by one point to take in the next
                    // segment's start, unless that next one has interpretation 3. With elemInfo
                    // {1,4,2, 1,2,1, 5,2,2} and ten 2D ordinates p0 to p4, the first span 0..4
                    // grows to 0..6, giving the line p0,p1,p2 and the arc p2,p3,p4.
                    if (i < numSubArcs - 1)
                        if (jGeometry.getElemInfo()[offset + 3 * (i + 2) + 2] != 3)
                            endPosition+=jGeometry.getDimensions();
                    // Count of points in the widened span, written before the points.
                    writeBeginningOfList(byteOrder, dataOutputStream, (endPosition - startPosition) / jGeometry.getDimensions());
                    double[] ordinatesArray = jGeometry.getOrdinatesArray();
                    for (j = startPosition; j < endPosition; j += jGeometry.getDimensions()) {
                        if (j > startPosition) writeCoordPairSeparator(dataOutputStream);
                        writeDouble(byteOrder, dataOutputStream, ordinatesArray[j]);  // x
                        writeXYSeparator(dataOutputStream);
                        writeDouble(byteOrder, dataOutputStream, ordinatesArray[j+1]); // y

                        for (int k=0; k<jGeometry.getDimensions() - 2; k++) {
                            writeXYSeparator(dataOutputStream);
                            writeDouble(byteOrder, dataOutputStream, ordinatesArray[j+2+k]); // z or m
                        }
                    }
                    writeEndOfList(dataOutputStream);
                    break;
            }
            if (i < numSubArcs - 1)
                writeGeometrySeparator(dataOutputStream);
        }
        writeEndOfList(dataOutputStream);
    }

    protected void fromJGeometry_ETYPE_2_1(JGeometry jGeometry, int offset, DataOutputStream dataOutputStream, ByteOrder byteOrder, int reference) throws GeometryExceptionWithContext
    {
        // Interpretation 1 means straight segments, written as a line string.
        fromJGeometry_ETYPE_2(jGeometry, offset, dataOutputStream, LABEL_WKB_LINESTRING, byteOrder, reference);
    }

    protected void fromJGeometry_ETYPE_2_3(JGeometry jGeometry, int offset, DataOutputStream dataOutputStream, ByteOrder byteOrder, int reference) throws GeometryExceptionWithContext
    {
        // Passes the NURBS label to fromJGeometry_ETYPE_2, whose switch has no case for it, so no
        // output results.
        fromJGeometry_ETYPE_2(jGeometry, offset, dataOutputStream, LABEL_WKB_NURBSCURVE, byteOrder, reference);
    }

    protected int fromJGeometry_GTYPE_COLLECTION(JGeometry jGeometry, int offset, DataOutputStream dataOutputStream, ByteOrder byteOrder) throws GeometryExceptionWithContext
    {
        int nextOffset;
        writeByteOrder(dataOutputStream);

        writeLabel(dataOutputStream, caculateType(LABEL_WKB_GEOMETRYCOLLECTION, jGeometry.getDimensions()), -1, byteOrder);

        // nextPos is an out-parameter. Each element writer stores the offset of the record after
        // it, and the loop continues from there.
        int[] nextPos      = new int[]{offset};
        // List length is numGeometries, set by the public fromJGeometry from getElements(); the
        // loop itself runs until the end of elemInfo, not for that many members.
        writeBeginningOfList(byteOrder, dataOutputStream, numGeometries);

        // Each element writer reports in nextPos where the next element starts, so multi-triple
        // elements such as polygons with holes or compound curves are passed over as a unit.
        for (nextOffset = offset; nextOffset < jGeometry.getElemInfo().length; nextOffset=nextPos[0]) {
            if (nextOffset > offset) writeGeometrySeparator(dataOutputStream);
            fromJGeometry_CollectionElement(jGeometry, nextOffset, dataOutputStream, byteOrder, LABEL_WKB_GEOMETRYCOLLECTION, nextPos);
        }
        writeEndOfList(dataOutputStream);
        // At loop end this equals the elemInfo length.
        return nextOffset;
    }

    protected int fromJGeometry_GTYPE_CURVE(JGeometry jGeometry, int offset, DataOutputStream dataOutputStream, ByteOrder byteOrder, int reference) throws GeometryExceptionWithContext
    {
        int dim = jGeometry.getDimensions();
        // hasType with gType -1 ignores the gtype, so this writer also serves curve elements
        // inside collections and multicurves.
        if (hasType(jGeometry, offset, -1, ETYPE_CURVE, 1))
        {
            fromJGeometry_ETYPE_2_1(jGeometry, offset, dataOutputStream, byteOrder, reference);
            offset = offset + 3;
        } else if (hasType(jGeometry, offset, -1, ETYPE_CURVE, 2))
        {
            // Arcs are refused in 3 or more dimensions before any output for this element.
            if (3 <= dim)
                throw new GeometryExceptionWithContext(null, "3D Geometry cannot have Arcs", null);
            else
                fromJGeometry_ETYPE_2_2( jGeometry, offset, dataOutputStream, byteOrder, reference);
            offset = offset + 3;
        } else if (hasType(jGeometry, offset, -1, ETYPE_CURVE, 3))
        {
            // interpretation 3 is written as nothing and the offset moves past the record
            offset = offset + 3;
        } else if (hasType(jGeometry, offset, -1, ETYPE_COMPOUNDCURVE, -1))
        {
            if (3 <= dim)
                throw new GeometryExceptionWithContext(null, "3D Geometry cannot have Arcs", null);
            else
                fromJGeometry_ETYPE_4_n(jGeometry, offset, dataOutputStream, byteOrder, reference);
            // A compound header is followed by its sub-element triples, so the offset moves past n
            // + 1 triples; two sub-elements advance it by 9.
            offset = offset + (jGeometry.getElemInfo()[offset + 2] + 1) * 3;
        } else
            throw new GeometryExceptionWithContext(null, "For GTYPE_CURVE, the eType must be 2 and interpretation either 1, 2 or 3.", null);
        return offset;
    }

    protected int fromJGeometry_GTYPE_MULTICURVE(JGeometry jGeometry, int offset, DataOutputStream dataOutputStream, ByteOrder byteOrder) throws GeometryExceptionWithContext
    {
        int reference;
        int i, nextOffset;
        writeByteOrder(dataOutputStream);
        // Starts true and is cleared by the scan below; interpretations above 3 on a curve are
        // rejected in the same pass.
        boolean multiString = true;
        // Every record is scanned, including sub-elements of compound curves. Any record other than
        // a line string (etype 2, interpretation 1) turns the output into a multicurve.
        for (i=0;i<jGeometry.getElemInfo().length;i+=3)
            if (jGeometry.getElemInfo()[i+1] == ETYPE_CURVE && jGeometry.getElemInfo()[i+2] > 3)
                throw new GeometryExceptionWithContext(null, "For GTYPE_CURVE, the interpretation must be either 1, 2 or 3", null);
            else if (jGeometry.getElemInfo()[i+1] != ETYPE_CURVE || jGeometry.getElemInfo()[i+2] != 1)
                multiString = false;
        // The multi-line-string label is used only when every triple is a straight line string;
        // one arc or compound element switches the whole geometry, and the reference given to its
        // members, to the multicurve form.
        if (multiString) {
            reference = LABEL_WKB_MULTILINESTRING;
            writeLabel(dataOutputStream, caculateType(LABEL_WKB_MULTILINESTRING, jGeometry.getDimensions()), -1, byteOrder);
        } else {
            reference = LABEL_WKB_MULTICURVE;
            writeLabel(dataOutputStream, caculateType(WKB_MULTICURVE, jGeometry.getDimensions()), -1, byteOrder);
        }
        // Member count from numGeometries, written before the members.
        writeBeginningOfList(byteOrder, dataOutputStream, numGeometries);
        for (nextOffset = offset; nextOffset < jGeometry.getElemInfo().length; nextOffset+=3) {
            if (nextOffset > offset) writeGeometrySeparator(dataOutputStream);
            // The curve writer's returned offset is not used; the loop steps 3 itself and then
            // skips a compound's sub-elements below, so a compound with 2 parts moves the loop on
            // by 3 + 6 = 9.
            fromJGeometry_GTYPE_CURVE(jGeometry, nextOffset, dataOutputStream, byteOrder, reference);
            if (jGeometry.getElemInfo()[nextOffset+1] == ETYPE_COMPOUNDCURVE)
                nextOffset += jGeometry.getElemInfo()[nextOffset+2] * 3;
        }
        writeEndOfList(dataOutputStream);
        return nextOffset;
    }

    protected int fromJGeometry_GTYPE_MULTIPOINT(JGeometry jGeometry, int offset, DataOutputStream dataOutputStream, ByteOrder byteOrder, boolean compound) throws GeometryExceptionWithContext
    {
        // compound decides whether consecutive point triples are merged; see
        // fromJGeometry_ETYPE_1_n.
        return fromJGeometry_ETYPE_1_n(jGeometry, offset, dataOutputStream, byteOrder, compound);
    }

    protected boolean geometryHasArcs(JGeometry jGeometry, int dimensions)
    {
        boolean hasArc = false;
        int i = 0;
        int etype;
        int interpretation;
        int[] elemInfoArray = jGeometry.getElemInfo();
        // Only dimensions other than 3 are scanned; with 3 the answer is false without looking at
        // the arrays.
        if (dimensions != 3)
        {
            // Missing element or ordinate arrays count as no arcs.
            if (jGeometry.getElemInfo() == null || jGeometry.getOrdinatesArray() == null)
                return hasArc;
            // Each triple is one record, so the record count is the array length over 3.
            int recordCnt = jGeometry.getElemInfo().length/3;
            while (i < recordCnt && !hasArc)
            {
                // % 10 drops the outer or inner digit: 1003 and 2003 become 3, 1005 becomes 5.
                etype = elemInfoArray[3*i+1]   % 10;
                interpretation = elemInfoArray[3*i+2];
                // An arc interpretation on any etype above 1, a circle (etype 3 with
                // interpretation 4), or any etype above 3 such as compound curves, curve-polygon
                // rings and surfaces counts as an arc; the loop stops at the first hit. For
                // {1,1003,4} the result is true.
                if (interpretation == 2 && etype > 1)
                    hasArc = true;
                else if (etype == 3 && interpretation == 4)
                    hasArc = true;
                else if (etype > 3)
                    hasArc = true;
                i++;
            }
        }
        return hasArc;
    }

    protected int fromJGeometry_GTYPE_MULTIPOLYGON(JGeometry jGeometry, int offset, DataOutputStream dataOutputStream, ByteOrder byteOrder) throws GeometryExceptionWithContext
    {
        int i, j, reference;
        writeByteOrder(dataOutputStream);
        int dim = jGeometry.getDimensions();
        // One arc anywhere labels the whole result a multisurface, and that reference is handed to
        // every member polygon.
        boolean hasArcs = geometryHasArcs(jGeometry, dim);
        if (hasArcs) {
            reference = LABEL_WKB_MULTISURFACE;
            writeLabel(dataOutputStream, caculateType(WKB_MULTISURFACE, jGeometry.getDimensions()), -1, byteOrder);
        } else {
            reference = LABEL_WKB_MULTIPOLYGON;
            writeLabel(dataOutputStream, caculateType(LABEL_WKB_MULTIPOLYGON, jGeometry.getDimensions()), -1, byteOrder);
        }
        int[] elemInfoArray = jGeometry.getElemInfo();
        int    numPolygons = 0;
        // Counted up front because the list length is written before any member; only outer
        // triples (1003, 1005) start a polygon, inner rings belong to the polygon before them.
        for (i=offset; i<elemInfoArray.length; i+=3)
            if (elemInfoArray[i+1] == ETYPE_OUT_RING || elemInfoArray[i+1] == ETYPE_OUT_CURVEPOLYGONRING) numPolygons++;
        writeBeginningOfList(byteOrder, dataOutputStream, numPolygons);

        for (j=offset, i=offset; j<jGeometry.getElemInfo().length; j+=3) {
            if (jGeometry.getElemInfo()[j+1] == ETYPE_OUT_RING ||
                    elemInfoArray[j+1] == ETYPE_OUT_CURVEPOLYGONRING) {
                if (j > offset) writeGeometrySeparator(dataOutputStream);
                // The polygon writer consumes the outer ring with its inner rings; the loop still
                // visits those inner triples but passes them by because they are not outer. The
                // return is the last polygon writer's result, or offset when no outer ring was
                // found.
                i = fromJGeometry_GTYPE_POLYGON(jGeometry, j, dataOutputStream, byteOrder, reference);
            }
        }
        writeEndOfList(dataOutputStream);
        return i;
    }

    protected int fromJGeometry_GTYPE_POLYHEDRALSURFACETYPE(JGeometry jGeometry, int offset, DataOutputStream dataOutputStream, ByteOrder byteOrder) throws GeometryExceptionWithContext
    {
        int i, j, reference ;
        writeByteOrder(dataOutputStream);
        // Member polygons get WKB_POLYHEDRALSURFACETYPE as reference; only 1003 triples count as
        // faces, both for the written count and for the loop below.
        reference = WKB_POLYHEDRALSURFACETYPE;
        writeLabel(dataOutputStream, caculateType(WKB_POLYHEDRALSURFACETYPE, jGeometry.getDimensions()), -1, byteOrder);
        int[] elemInfoArray = jGeometry.getElemInfo();
        int    numPolygons = 0;
        for (i=offset; i<elemInfoArray.length; i+=3)
            if (elemInfoArray[i+1] == ETYPE_OUT_RING) numPolygons++;
        writeBeginningOfList(byteOrder, dataOutputStream, numPolygons);

        for (j=offset, i=offset; j<jGeometry.getElemInfo().length; j+=3) {
            if (jGeometry.getElemInfo()[j+1] == ETYPE_OUT_RING) {
                if (j > offset) writeGeometrySeparator(dataOutputStream);
                // Each face is written by the polygon writer, which also picks up any inner rings
                // that follow it.
                i = fromJGeometry_GTYPE_POLYGON(jGeometry, j, dataOutputStream, byteOrder, reference);
            }
        }
        writeEndOfList(dataOutputStream);
        return i;
    }

    protected int fromJGeometry_GTYPE_POINT(JGeometry jGeometry, int offset, DataOutputStream dataOutputStream, ByteOrder byteOrder, int reference) throws GeometryExceptionWithContext
    {
        fromJGeometry_ETYPE_1_1(jGeometry, offset, dataOutputStream, byteOrder);
        // A point consumes exactly one triple.
        return offset + 3;
    }

    /**
     * Finds the circle through three points by intersecting the perpendicular bisectors of the
     * start-mid and mid-stop chords, working in coordinates relative to the mid point; results go
     * to element 0 of the three arrays. For start (1,0), mid (0,1), stop (-1,0) the raw center
     * comes out (0,-2), halved (0,-1), radius 1, and adding the mid point gives center (0,0).
     */
    protected void determineCenterAndRadiusForArc(
            double start_x,  double  start_y,
            double mid_x,    double  mid_y,
            double stop_x, double  stop_y,
            double [] center_xp, double [] center_yp, double [] radiusp)
    {
        // the computation is done relative to the mid point, which becomes the origin
        double ax = start_x - mid_x;
        double ay = start_y - mid_y;
        // The mid point is the origin, so bx and by stay 0. The terms that use them reduce to the
        // start and stop vectors.
        double bx = 0.0;
        double by = 0.0;
        double cx = stop_x - mid_x;
        double cy = stop_y - mid_y;
        double abDiffX = ax - bx;
        double bcDiffX = bx - cx;
        double abDiffY = ay - by;
        double bcDiffY = by - cy;
        double abSumX  = ax + bx;
        double bcSumX  = bx + cx;
        double abSumY  = ay + by;
        double bcSumY  = by + cy;
        // Squared distances from the mid point; bb is always 0 because b is the origin.
        double aa = ax * ax + ay * ay;
        double bb = bx * bx + by * by;
        double cc = cx * cx + cy * cy;
        // Equal cross products mean the two chords are parallel, so the points lie on one line and
        // no circle exists; the tolerance is 1e-12.
        if (MDCGEQ(bcDiffX * abDiffY, abDiffX * bcDiffY, 1.0E-12D))
            throw new RuntimeException("3 points forming a circle are on a common line");
        else
        {
            // This and the y formula below give twice the relative center, which the halving
            // afterwards corrects.
            center_xp[0] = (bcDiffY * aa - (abDiffY + bcDiffY) * bb + abDiffY * cc) / (abDiffX * bcDiffY - bcDiffX * abDiffY);
            // When mid_y equals stop_y, bcDiffY is near zero, so y is solved from the first chord
            // instead to avoid dividing by it.
            if (MDCGEQ(mid_y, stop_y, 1.0E-16D))
                center_yp[0] = abSumY + (abSumX - center_xp[0]) * abDiffX / abDiffY;
            else
                center_yp[0] = bcSumY + (bcSumX - center_xp[0]) * bcDiffX / bcDiffY;
            center_xp[0] /= 2.0;
            center_yp[0] /= 2.0;
            // Taken while the center is still relative to the mid point, so the radius is the
            // distance from center to mid point.
            radiusp[0] = Math.sqrt((center_xp[0] * center_xp[0]) + (center_yp[0] * center_yp[0]));
            // Shifts the center back into the caller's coordinates.
            center_xp[0] += mid_x;
            center_yp[0] += mid_y;
        }
    }

    protected boolean MDCGEQ(double a, double b, double toler)
    {
        // Tolerance equality: true when |a - b| is below toler, with toler raised to at least
        // 1e-16. MDCGEQ(1.0, 1.0 + 1e-13, 1e-12) is true, and a tolerance of 0 behaves like 1e-16.
        if (Math.abs(a - b) < ((toler < 1.0E-16D) ? 1.0E-16D : toler))
            return true;
        else
            return false;
    }

    protected int fromJGeometry_GTYPE_POLYGON(JGeometry jGeometry, int offset, DataOutputStream dataOutputStream, ByteOrder byteOrder, int reference) throws GeometryExceptionWithContext
    {
        int i, elemNum;
        int numRings;
        int wkbType;
        boolean arcs, inner;
        // A surface header hands the geometry to the polyhedral writer instead of the ring logic
        // below.
        if (hasType(jGeometry, offset, -1, ETYPE_OUT_SURFACE, -1)) {
            fromJGeometry_GTYPE_POLYHEDRALSURFACETYPE(jGeometry, offset, dataOutputStream, byteOrder);
            return offset;
        }

        writeByteOrder(dataOutputStream);
        wkbType = LABEL_WKB_POLYGON;
        arcs = false;
        // An arc interpretation on the first ring already makes this a curve polygon.
        if (jGeometry.getElemInfo()[offset+2] == 2) {
            arcs=true;
        }
        // First pass only counts rings and detects arcs: it starts at the outer triple and
        // continues while triples are inner rings (2003 or 2005), stopping at the next outer ring,
        // any other etype or the end. For {1,1003,1, 11,2003,1, 21,1003,1} starting at 0 it counts
        // 2 rings.
        for (numRings=0, i=0; offset+3*i<jGeometry.getElemInfo().length &&
                (i==0 || isInnerRing(jGeometry.getElemInfo()[offset+3*i+1])); i++) {
            if (hasType(jGeometry, offset + 3 * i, -1, ETYPE_OUT_RING, 2) ||
                    hasType(jGeometry, offset + 3 * i, -1, ETYPE_INNER_RING, 2) ||
                    hasType(jGeometry, offset + 3 * i, -1, 3, 2)) {
                arcs=true;
            } else if (hasType(jGeometry, offset + 3 * i, -1, ETYPE_OUT_RING, 4) ||
                    hasType(jGeometry, offset + 3 * i, -1, ETYPE_INNER_RING, 4) ||
                    hasType(jGeometry, offset + 3 * i, -1, 3, 4)) {
                arcs = true;
            } else if (hasType(jGeometry, offset + 3 * i, -1, ETYPE_OUT_CURVEPOLYGONRING, -1) ||
                    hasType(jGeometry, offset + 3 * i, -1, ETYPE_INNER_CURVEPOLYGONRING, -1) ||
                    hasType(jGeometry, offset + 3 * i, -1, 5, -1) ) { // curve polygon
                // A curve-polygon ring spans its header plus its sub-element triples, so i jumps
                // over those sub-elements; the ring still counts once.
                i+=jGeometry.getElemInfo()[offset+3*i+2];
                arcs = true;
            }
            numRings++;
        }
        if (arcs)
        {
            // Curved polygons are refused in 3 or more dimensions.
            if ( ( jGeometry.getDimensions() >= 3 ) ) {
                throw new GeometryExceptionWithContext(null, "3D Geometry cannot have Arcs", null);
            }
            wkbType = WKB_CURVEPOLYGON;
        }
        // The polygon label takes the enclosing reference, e.g. LABEL_WKB_MULTISURFACE inside a
        // multisurface, and the ring count follows it.
        writeLabel(dataOutputStream, caculateType(wkbType, jGeometry.getDimensions()), reference, byteOrder);
        writeBeginningOfList(byteOrder, dataOutputStream, numRings);
        // elemNum indexes elemInfo records while i counts rings. The two diverge after a curve
        // ring, which spans several records.
        for (elemNum=0, i=0; i<numRings; i++) {
            // Second pass: writes each counted ring with the writer matching its interpretation.
            if (i > 0) writeGeometrySeparator(dataOutputStream);
            if ( hasType(jGeometry, offset + 3 * elemNum, -1, ETYPE_OUT_RING, 3) ||
                    hasType(jGeometry, offset + 3 * elemNum, -1, ETYPE_INNER_RING, 3) ||
                    hasType(jGeometry, offset + 3 * elemNum, -1, 3, 3)) {
                // In a curve polygon each ring is a geometry of its own and gets a byte order; in
                // a plain polygon a ring is just a point list.
                if (arcs)
                    writeByteOrder(dataOutputStream);
                // Thousands digit 2 marks an inner ring: 2003 / 1000 = 2.
                inner = ( jGeometry.getElemInfo()[offset+3*elemNum+1]/1000 == 2) ;
                fromJGeometry_ETYPE_x003_optimized_rectangle(jGeometry, offset + 3 * elemNum, dataOutputStream, wkbType, byteOrder, inner);
            } else if ( hasType(jGeometry, offset + 3 * elemNum, -1, ETYPE_OUT_RING, 4) ||
                    hasType(jGeometry, offset + 3 * elemNum, -1, ETYPE_INNER_RING, 4) ||
                    hasType(jGeometry, offset + 3 * elemNum, -1, 3, 4)) { // is an optimized Circle
                inner = ( jGeometry.getElemInfo()[offset + 3 * elemNum + 1] / 1000 == 2);
                // The circle writer emits its own byte order and label.
                fromJGeometry_ETYPE_x003_optimized_circle(jGeometry, offset + 3 * elemNum, dataOutputStream, byteOrder, inner);
            } else if ( hasType(jGeometry, offset + 3 * elemNum, -1, ETYPE_OUT_RING, 1) ||
                    hasType(jGeometry, offset + 3 * elemNum, -1, ETYPE_INNER_RING, 1) ||
                    hasType(jGeometry, offset + 3 * elemNum, -1, 3, 1) ||
                    hasType(jGeometry, offset + 3 * elemNum, -1, ETYPE_OUT_RING, 2) ||
                    hasType(jGeometry, offset + 3 * elemNum, -1, ETYPE_INNER_RING, 2) ||
                    hasType(jGeometry, offset + 3 * elemNum, -1, 3, 2) ) {
                if (arcs)
                    writeByteOrder(dataOutputStream);
                // wkbType is passed as reference, telling the ring writer whether it sits in a
                // curve polygon.
                fromJGeometry_ETYPE_x003( jGeometry, offset + 3 * elemNum, dataOutputStream, wkbType, byteOrder);
            } else if ( hasType(jGeometry, offset + 3 * elemNum, -1, ETYPE_OUT_CURVEPOLYGONRING, -1) ||
                    hasType(jGeometry, offset + 3 * elemNum, -1, ETYPE_INNER_CURVEPOLYGONRING, -1) ||
                    hasType(jGeometry, offset + 3 * elemNum, -1, 5, -1)) {
                if (arcs)
                    writeByteOrder(dataOutputStream);
                fromJGeometry_ETYPE_x005( jGeometry, offset + 3 * elemNum, dataOutputStream, byteOrder);
                // Skips the sub-element triples the curve ring writer consumed, so elemNum stays
                // aligned with the next ring's header.
                elemNum+=jGeometry.getElemInfo()[offset+3*elemNum+2];
            } else
                throw new RuntimeException();
            // elemNum indexes triples, so it advances once per ring header plus the sub-elements
            // skipped above. Two simple rings from offset 0 leave elemNum at 2 and the method
            // returns 6.
            elemNum++;
        }
        writeEndOfList(dataOutputStream);
        // Advances three elemInfo positions per record written, sub-elements of curve rings
        // included. For example, two simple rings starting at offset 0 return 6.
        return offset + elemNum * 3;
    }

    protected boolean isInnerRing(int eType)
    {
        // Only 2003 and 2005 are inner; every other etype, listed or not, returns false and so
        // ends a polygon's ring scan.
        switch (eType) {
            case ETYPE_OUT_RING:
            case ETYPE_OUT_CURVEPOLYGONRING:
            case ETYPE_CURVE:
                return false;
            case ETYPE_INNER_RING:
            case ETYPE_INNER_CURVEPOLYGONRING:
                return true;
        }
        return false;
    }

    protected boolean hasType(JGeometry jGeometry, int offset, int gType, int eType, int interpretation)
    {
        // A null elemInfo returns false even when every criterion is -1.
        if (jGeometry.getElemInfo() == null) return false;
        // -1 in gType, eType or interpretation means any value. gType is compared with
        // JGeometry.getType(), eType and interpretation with the triple at offset; hasType(g, 3,
        // -1, 2003, -1) is true when elemInfo[4] is 2003.
        if ((gType != -1 && gType != jGeometry.getType()) ||
                (eType != -1 && eType != jGeometry.getElemInfo()[offset+1]) ||
                (interpretation != -1 && interpretation != jGeometry.getElemInfo()[offset+2]))
            return false;
        return true;
    }

    protected int getStartPosInOrdinateArray(JGeometry jGeometry, int offset)
    {
        // Converts the 1-based start in the triple to a 0-based index; a stored 7 gives 6.
        return jGeometry.getElemInfo()[offset]-1;
    }

    protected int getEndPosInOrdinateArray(JGeometry jGeometry, int offset)
    {
        // The end is exclusive: the next triple's start minus 1, or the ordinate array length for
        // the last triple. With elemInfo {1,1003,1, 11,2003,1} and 20 ordinates the first ring
        // spans 0..10 and the second 10..20; a sub-element ends where the next sub-element starts.
        return offset+3 < jGeometry.getElemInfo().length ? jGeometry.getElemInfo()[offset + 3] - 1 : jGeometry.getOrdinatesArray().length;
    }

    protected int getInputDimension(byte[] buf) throws GeometryExceptionWithContext
    {
        // A fresh stream over the same bytes, so the caller's own stream position is left
        // untouched.
        DmWkInputStream dmWkInputStream = getWKInputStream(buf);
        ByteOrder byteOrder = readByteOrder(dmWkInputStream);
        int wkbType = readLabel(dmWkInputStream, byteOrder, -1);
        // Labels above 3000 mean 4 dimensions, above 1000 mean 3, anything else 2. A label of 1003
        // gives 3 and 3003 gives 4; a label in the 2000 range also gives 3.
        if (wkbType > 3000)
            return 4;
        else if (wkbType > 1000)
            return 3;
        else
            return 2;
    }

    @Override
    public JGeometry toJGeometry(byte[] buf) throws GeometryExceptionWithContext
    {
        // A null buffer yields null.
        if (buf == null) return null;
        DmWkInputStream dmWkInputStream = getWKInputStream(buf);
        // Only for DmWkb is the dimension taken from the first label; other subclasses rely on
        // whatever dimension their input stream reports.
        if (this instanceof DmWkb) {
            dmWkInputStream.setDimensions(getInputDimension(buf));
        }
        int dim = dmWkInputStream.getDimensions();
        // Accumulators filled by the recursive readers. Every 1-based start written into elemInfo
        // is derived from ordinates.size() at the moment its triple is added.
        VectorOfInt gType = new VectorOfInt();
        VectorOfInt elemInfo = new VectorOfInt();
        VectorOfDouble sdoPoint = new VectorOfDouble();
        VectorOfDouble ordinates = new VectorOfDouble();
        // Top-level call: not inside a collection and no enclosing reference.
        toJGeometry(dmWkInputStream, gType, sdoPoint, elemInfo, ordinates, false, -1);
        // Values in sdoPoint mean a lone point, rebuilt from the point field with SRID 0; 4D
        // points never land there because the point reader sends them to the ordinates.
        if (sdoPoint.size() > 0) {
            return dim == 2 ? new JGeometry(sdoPoint.get(0), sdoPoint.get(1), 0) : new JGeometry(sdoPoint.get(0), sdoPoint.get(1), sdoPoint.get(2), 0);
        } else {
            // Otherwise the gtype is the first entry, which container readers reset to their own
            // type after reading their members; the SRID is 0.
            return new JGeometry(gType.get(0), 0, elemInfo.getArray(), ordinates.getArray());
        }
    }

    /**
     * Reads one geometry and appends to the shared vectors. inCollection is true when the geometry
     * is nested, and reference is the enclosing label passed on to readLabel.
     */
    protected void toJGeometry(DmWkInputStream dmWkInputStream, VectorOfInt gType, VectorOfDouble sdoPoint, VectorOfInt elemInfo, VectorOfDouble ordinates, boolean inCollection, int reference) throws GeometryExceptionWithContext
    {
        int dim = dmWkInputStream.getDimensions();
        ByteOrder byteOrder = readByteOrder(dmWkInputStream);
        // readLabel receives the enclosing reference along with the byte order just read from this
        // geometry's header.
        int  wkbType = readLabel(dmWkInputStream, byteOrder, reference);
        if (this instanceof DmWkb) {
            // For DmWkb the dimension offset is stripped before the switch: 3003 becomes 1003 and
            // then 3, 1002 becomes 2.
            if (wkbType > 2000) wkbType -= 2000;
            if (wkbType > 1000) wkbType -= 1000;
        }
        switch (wkbType) {
            case LABEL_WKB_POINT:
                toJGeometry_WKB_POINT(dmWkInputStream, gType, sdoPoint, elemInfo, ordinates, inCollection, byteOrder, reference);
                break;
            case LABEL_WKB_LINESTRING:
                toJGeometry_WKB_LINESTRING(dmWkInputStream, gType, sdoPoint, elemInfo, ordinates, byteOrder);
                break;
            case LABEL_WKB_POLYGON:
                toJGeometry_WKB_POLYGON(dmWkInputStream, gType, sdoPoint, elemInfo, ordinates, byteOrder);
                break;
            case LABEL_WKB_MULTIPOINT:
                toJGeometry_WKB_MULTIPOINT(dmWkInputStream, gType, sdoPoint, elemInfo, ordinates, byteOrder);
                break;
            case LABEL_WKB_MULTILINESTRING:
                toJGeometry_WKB_MULTILINESTRING(dmWkInputStream, gType, sdoPoint, elemInfo, ordinates, byteOrder);
                break;
            case LABEL_WKB_MULTIPOLYGON:
                toJGeometry_WKB_MULTIPOLYGON(dmWkInputStream, gType, sdoPoint, elemInfo, ordinates, byteOrder);
                break;
            case LABEL_WKB_GEOMETRYCOLLECTION:
                toJGeometry_WKB_COLLECTION(dmWkInputStream, gType, sdoPoint, elemInfo, ordinates, byteOrder);
                break;
            // Each curved type is accepted both as its WKB_ code and as its LABEL_ form.
            case WKB_CIRCULARSTRING:
            case LABEL_WKB_CIRCULARSTRING:
                if (3 <= dim)
                    throw new GeometryExceptionWithContext(null, "3D Geometry cannot have Arcs", null);
                else
                    toJGeometry_WKB_CIRCULARSTRING(dmWkInputStream, gType, sdoPoint, elemInfo, ordinates, byteOrder);
                break;
            case WKB_COMPOUNDCURVE:
            case LABEL_WKB_COMPOUNDCURVE:
                // Ring index 0 is passed; outside a curve polygon the compound reader does not use
                // it for the etype.
                toJGeometry_WKB_COMPOUNDCURVE(dmWkInputStream, gType, sdoPoint, elemInfo, ordinates, byteOrder, reference, 0);
                break;
            case WKB_CURVEPOLYGON:
            case LABEL_WKB_CURVEPOLYGON:
                toJGeometry_WKB_CURVEPOLYGON(dmWkInputStream, gType, sdoPoint, elemInfo, ordinates, byteOrder);
                break;
            case LABEL_WKB_MULTICURVE:
            case WKB_MULTICURVE:
                toJGeometry_WKB_MULTICURVE(dmWkInputStream, gType, sdoPoint, elemInfo, ordinates, byteOrder);
                break;
            case LABEL_WKB_MULTISURFACE:
            case WKB_MULTISURFACE:
                toJGeometry_WKB_MULTISURFACE(dmWkInputStream, gType, sdoPoint, elemInfo, ordinates, byteOrder);
                break;
            case WKB_POLYHEDRALSURFACETYPE:
                toJGeometry_WKB_POLYHEDRALSURFACETYPE(dmWkInputStream, gType, sdoPoint, elemInfo, ordinates, byteOrder);
                break;
            default:
                throw new GeometryExceptionWithContext(null, "Unknown WKB label: " + wkbType + ".", null);
        }
    }

    protected void toJGeometry_WKB_POINT(DmWkInputStream dmWkInputStream, VectorOfInt gType, VectorOfDouble sdoPoint, VectorOfInt elemInfo, VectorOfDouble ordinates, boolean inCollection, ByteOrder byteOrder, int reference) throws GeometryExceptionWithContext
    {
        int dim = dmWkInputStream.getDimensions();
        // The point's own gtype is appended; for a standalone point it is the only entry.
        gType.add(dim * 1000 + GTYPE_POINT);
        // Points in 4D or inside a container go to the ordinate array with an element triple; a
        // standalone 2D or 3D point goes to sdoPoint and becomes a point-field geometry.
        if (dim == 4 || inCollection) {
            // Reference LABEL_WKB_MULTIPOINT comes from the multipoint reader, which has already
            // added one point record covering all its points, so no per-point record is added here.
            if (reference != LABEL_WKB_MULTIPOINT) {
                // 1-based start: with 4 ordinates already stored, the point starts at 5.
                elemInfo.add(ordinates.size()+1);
                elemInfo.add(ETYPE_POINT);
                elemInfo.add(1);
            }
            readStartList(dmWkInputStream);
            for (int i=0; i<dim; i++) {
                ordinates.add(readDouble(byteOrder, dmWkInputStream));
            }
            readEndList(dmWkInputStream);
        } else {
            readStartList(dmWkInputStream);
            for (int i=0; i<dim; i++) {
                // A standalone point reads exactly dim values into the point field.
                sdoPoint.add(readDouble(byteOrder, dmWkInputStream));
            }
            readEndList(dmWkInputStream);
        }
    }

    protected void toJGeometry_WKB_LINESTRING(DmWkInputStream dmWkInputStream, VectorOfInt gType, VectorOfDouble sdoPoint, VectorOfInt elemInfo, VectorOfDouble ordinates, ByteOrder byteOrder) throws GeometryExceptionWithContext
    {
        // Interpretation 1 marks straight segments in the element triple.
        toJGeometry_WKB_XXXSTRING( dmWkInputStream, gType, sdoPoint, elemInfo, ordinates, 1, byteOrder);
    }

    protected void toJGeometry_WKB_XXXSTRING(DmWkInputStream dmWkInputStream, VectorOfInt gType, VectorOfDouble sdoPoint, VectorOfInt elemInfo, VectorOfDouble ordinates, int interpretation, ByteOrder byteOrder) throws GeometryExceptionWithContext
    {
        int dim = dmWkInputStream.getDimensions();
        gType.add(dim * 1000 + GTYPE_CURVE);
        // One triple covers the whole string: its start, etype 2, and interpretation 1 for
        // straight or 2 for arc segments.
        elemInfo.add(ordinates.size()+1);
        elemInfo.add(ETYPE_CURVE);
        elemInfo.add(interpretation);
        // The point count comes from the list header; points after the first are preceded by a
        // separator.
        int num = readStartList(byteOrder, dmWkInputStream);
        for (int i=0; i<num; i++) {
            if (i>0) readSeparator(dmWkInputStream);
            for (int j=0; j<dim; j++) {
                ordinates.add(readDouble(byteOrder, dmWkInputStream));
            }
        }
        readEndList(dmWkInputStream);
    }

    protected void toJGeometry_WKB_MULTIPOINT(DmWkInputStream buffer, VectorOfInt gType, VectorOfDouble sdoPoint, VectorOfInt elemInfo, VectorOfDouble ordinates, ByteOrder byteOrder) throws GeometryExceptionWithContext
    {
        // The count is read before the triple is added because the triple's third slot holds it.
        int num = readStartList(byteOrder, buffer);
        int ordStart = ordinates.size();
        int dim = buffer.getDimensions();
        // Added before the members, so index 0 keeps the multipoint gtype even though every member
        // point appends its own.
        gType.add(dim * 1000 + GTYPE_MULTIPOINT);
        elemInfo.add(ordStart + 1);
        elemInfo.add(ETYPE_POINT);
        elemInfo.add(num);
        for (int j=0; j<num; j++) {
            if (j>0) readSeparator(buffer);
            // Passing LABEL_WKB_MULTIPOINT stops each child point from adding its own record.
            toJGeometry(buffer, gType, sdoPoint, elemInfo, ordinates, true, LABEL_WKB_MULTIPOINT);
        }
        readEndList(buffer);
    }

    protected void toJGeometry_WKB_MULTILINESTRING(DmWkInputStream dmWkInputStream, VectorOfInt gType, VectorOfDouble sdoPoint, VectorOfInt elemInfo, VectorOfDouble ordinates, ByteOrder byteOrder) throws GeometryExceptionWithContext
    {
        toJGeometry_WKB_MULTIXXXSTRING( dmWkInputStream, gType, sdoPoint, elemInfo, ordinates, byteOrder, LABEL_WKB_MULTILINESTRING);
    }

    protected void toJGeometry_WKB_MULTICURVE(DmWkInputStream dmWkInputStream, VectorOfInt gType, VectorOfDouble sdoPoint, VectorOfInt elemInfo, VectorOfDouble ordinates, ByteOrder byteOrder) throws GeometryExceptionWithContext
    {
        toJGeometry_WKB_MULTIXXXSTRING( dmWkInputStream, gType, sdoPoint, elemInfo, ordinates, byteOrder, LABEL_WKB_MULTICURVE);
    }

    protected void toJGeometry_WKB_MULTIXXXSTRING(DmWkInputStream dmWkInputStream, VectorOfInt gType, VectorOfDouble sdoPoint, VectorOfInt elemInfo, VectorOfDouble ordinates, ByteOrder byteOrder, int reference) throws GeometryExceptionWithContext
    {
        int i;
        int numLineStrings = readStartList(byteOrder, dmWkInputStream);
        for (i=0; i<numLineStrings; i++) {
            if (i>0) readSeparator(dmWkInputStream);
            // Each member appends its own triples; a compound member gets etype 4, since the
            // reference is never the curve polygon here.
            toJGeometry(dmWkInputStream, gType, sdoPoint, elemInfo, ordinates, true, reference);
        }
        readEndList(dmWkInputStream);
        // The members' gtypes are discarded and replaced by one multicurve gtype (6), used for
        // both multi-line-strings and multicurves.
        gType.clear();
        int dim = dmWkInputStream.getDimensions();
        gType.add(dim * 1000 + GTYPE_MULTICURVE);
    }

    protected void toJGeometry_WKB_MULTIPOLYGON(DmWkInputStream dmWkInputStream, VectorOfInt gType, VectorOfDouble sdoPoint, VectorOfInt elemInfo, VectorOfDouble ordinates, ByteOrder byteOrder) throws GeometryExceptionWithContext
    {
        toJGeometry_WKB_MULTIXXXPOLYGON( dmWkInputStream, gType, sdoPoint, elemInfo, ordinates, byteOrder, LABEL_WKB_MULTIPOLYGON);
    }

    protected void toJGeometry_WKB_MULTISURFACE(DmWkInputStream dmWkInputStream, VectorOfInt gType, VectorOfDouble sdoPoint, VectorOfInt elemInfo, VectorOfDouble ordinates, ByteOrder byteOrder) throws GeometryExceptionWithContext
    {
        toJGeometry_WKB_MULTIXXXPOLYGON( dmWkInputStream, gType, sdoPoint, elemInfo, ordinates, byteOrder, LABEL_WKB_MULTISURFACE);
    }

    protected void toJGeometry_WKB_POLYHEDRALSURFACETYPE(DmWkInputStream dmWkInputStream, VectorOfInt gType, VectorOfDouble sdoPoint, VectorOfInt elemInfo, VectorOfDouble ordinates, ByteOrder byteOrder) throws GeometryExceptionWithContext
    {
        int i;
        int numPolygons = readStartList(byteOrder, dmWkInputStream);

        // The surface header's third slot is the face count; the faces follow as polygon triples.
        elemInfo.add(ordinates.size()+1);
        elemInfo.add(ETYPE_OUT_SURFACE);
        elemInfo.add(numPolygons);

        for (i=0; i<numPolygons; i++) {
            if (i>0) readSeparator(dmWkInputStream);
            toJGeometry(dmWkInputStream, gType, sdoPoint, elemInfo, ordinates, true, WKB_POLYHEDRALSURFACETYPE);
        }
        readEndList(dmWkInputStream);
        // The result is stored as a polygon gtype whose first triple is the 1006 header.
        gType.clear();
        int dim = dmWkInputStream.getDimensions();
        gType.add(dim * 1000 + GTYPE_POLYGON);
    }

    protected void toJGeometry_WKB_MULTIXXXPOLYGON(DmWkInputStream dmWkInputStream, VectorOfInt gType, VectorOfDouble sdoPoint, VectorOfInt elemInfo, VectorOfDouble ordinates, ByteOrder byteOrder, int reference) throws GeometryExceptionWithContext
    {
        int i;
        int numPolygons = readStartList(byteOrder, dmWkInputStream);
        for (i=0; i<numPolygons; i++) {
            if (i>0) readSeparator(dmWkInputStream);
            toJGeometry(dmWkInputStream, gType, sdoPoint, elemInfo, ordinates, true, reference);
        }
        readEndList(dmWkInputStream);
        // Members' gtypes are replaced by one multipolygon gtype (7), used for both multipolygons
        // and multisurfaces.
        gType.clear();
        int dim = dmWkInputStream.getDimensions();
        gType.add(dim * 1000 + GTYPE_MULTIPOLYGON);
    }

    protected void toJGeometry_WKB_COLLECTION(DmWkInputStream dmWkInputStream, VectorOfInt gType, VectorOfDouble sdoPoint, VectorOfInt elemInfo, VectorOfDouble ordinates, ByteOrder byteOrder) throws GeometryExceptionWithContext
    {

        int i;
        // This local count shadows the field numGeometries, which reading leaves untouched.
        int numGeometries = readStartList(byteOrder, dmWkInputStream);
        for (i=0; i<numGeometries; i++) {
            if (i>0) readSeparator(dmWkInputStream);
            toJGeometry(dmWkInputStream, gType, sdoPoint, elemInfo, ordinates, true, LABEL_WKB_GEOMETRYCOLLECTION);
        }
        readEndList(dmWkInputStream);
        // Members' gtypes are replaced by one collection gtype (4), so nested containers are
        // flattened into one element list.
        gType.clear();
        int dim = dmWkInputStream.getDimensions();
        gType.add(dim * 1000 + GTYPE_COLLECTION);
    }

    protected void toJGeometry_WKB_POLYGON(DmWkInputStream dmWkInputStream, VectorOfInt gType, VectorOfDouble sdoPoint, VectorOfInt elemInfo, VectorOfDouble ordinates, ByteOrder byteOrder) throws GeometryExceptionWithContext
    {
        int dim = dmWkInputStream.getDimensions();
        gType.add(dim*1000+GTYPE_POLYGON);
        int numRings = readStartList(byteOrder, dmWkInputStream);
        for (int i=0; i<numRings; i++) {
            if (i>0) readSeparator(dmWkInputStream);
            try {
                int numPoints = readStartList(byteOrder, dmWkInputStream);
                // The triple is added after the ring's count is read but before its points, so its
                // start is the position of the ring's first ordinate.
                elemInfo.add(ordinates.size()+1);
                // First ring is outer (1003), the rest inner (2003), all with interpretation 1.
                elemInfo.add((i==0 ? ETYPE_OUT_RING : ETYPE_INNER_RING));
                elemInfo.add(1);
                for (int j=0; j<numPoints; j++) {
                    if (j>0) readSeparator(dmWkInputStream);
                    for (int k=0; k<dim; k++) {
                        ordinates.add(readDouble(byteOrder, dmWkInputStream));
                    }
                }
                readEndList(dmWkInputStream);
            } catch (GeometryExceptionWithContext geometryExceptionWithContext) {
                throw geometryExceptionWithContext;
            }
        }
        readEndList(dmWkInputStream);
    }

    protected void toJGeometry_WKB_COMPOUNDCURVE(DmWkInputStream buffer, VectorOfInt gType, VectorOfDouble sdoPoint, VectorOfInt elemInfo, VectorOfDouble ordinates, ByteOrder byteOrder, int reference, int ringIndex) throws GeometryExceptionWithContext
    {
        int i, j, k;
        int interpretation;
        int dim = buffer.getDimensions();

        // Appended even when called for a curve-polygon ring, where the enclosing reader's entry
        // stays first.
        gType.add(dim * 1000 + GTYPE_CURVE);
        int num = readStartList(byteOrder, buffer);

        boolean followsSegment = false;

        // The header's start is the first point this compound will add.
        elemInfo.add(ordinates.size() + 1);
        // ringIndex is the ring index passed by the curve polygon reader: 0 gives an outer ring
        // (1005) and any other value an inner ring (2005). Outside a curve polygon the header is a
        // plain compound curve (4).
        if (reference == LABEL_WKB_CURVEPOLYGON) {
            elemInfo.add(ringIndex == 0 ? ETYPE_OUT_CURVEPOLYGONRING : ETYPE_INNER_CURVEPOLYGONRING);
        } else {
            elemInfo.add(ETYPE_COMPOUNDCURVE);
        }
        // Third slot is the segment count read from the stream.
        elemInfo.add(num);

        for (i = 0; i < num; i++) {
            // Each segment carries its own byte order, which replaces the one passed in for the
            // rest of the read.
            byteOrder = readByteOrder(buffer);
            if (i > 0) readSeparator(buffer);

            // Segment labels are read with the compound curve as reference.
            int wkbType = readLabel(buffer, byteOrder, LABEL_WKB_COMPOUNDCURVE);
            if (this instanceof DmWkb) {
                if (wkbType > 2000) wkbType -= 2000;
                if (wkbType > 1000) wkbType -= 1000;
            }
            switch (wkbType) {
                case LABEL_WKB_LINESTRING:
                    interpretation = 1;
                    break;
                case WKB_CIRCULARSTRING:
                case LABEL_WKB_CIRCULARSTRING:
                    if (3 <= dim)
                        throw new GeometryExceptionWithContext(null, "3D Geometry cannot have Arcs", null);
                    interpretation = 2;
                    break;
                // A NURBS segment adds no record and reads no points, and followsSegment is reset
                // so the next segment keeps its first point.
                case LABEL_WKB_NURBSCURVE:
                    // A NURBS segment adds no triple and reads no points.
                    interpretation = 3;
                    followsSegment = false;
                    break;
                default:
                    throw new RuntimeException();
            }

            if (interpretation != 3) {
                // For a segment after another, the triple's start points back to the last stored
                // point instead of a new one. In 2D with 6 ordinates stored (last point at index
                // 4), size - (dim - 1) = 5, the 1-based start of that last point.
                int numPoints = readStartList(byteOrder, buffer);

                // segments after the first share their start point with the previous segment's end
                if (followsSegment && i > 0)
                    elemInfo.add(ordinates.size()-(dim-1));
                else
                    elemInfo.add(ordinates.size()+1);

                // Each segment becomes a plain curve triple under the compound header.
                elemInfo.add(ETYPE_CURVE);
                elemInfo.add(interpretation);

                for (j=0; j<numPoints; j++) {
                    if (j>0) readSeparator(buffer);
                    // The joint was already stored as the previous segment's last point, so this
                    // first point is read and discarded, keeping the ordinates free of duplicates.
                    if (followsSegment && j == 0) {
                        for (k=0; k<dim; k++)
                            readDouble(byteOrder, buffer);
                    } else {
                        for (k=0; k<dim; k++) {
                            ordinates.add(readDouble(byteOrder, buffer));
                        }
                    }
                }

                readEndList(buffer);
                // From here on a following segment shares its first point with this one.
                followsSegment = true;
            }
        }
        readEndList(buffer);
    }

    protected void toJGeometry_WKB_CURVEPOLYGON(DmWkInputStream buffer, VectorOfInt gType, VectorOfDouble sdoPoint, VectorOfInt elemInfo, VectorOfDouble ordinates, ByteOrder byteOrder) throws GeometryExceptionWithContext {
        int i, j, k;

        int interpretation;
        int dim = buffer.getDimensions();

        // The polygon gtype is appended before any ring is read.
        gType.add(dim * 1000 + GTYPE_POLYGON);
        int num = readStartList(byteOrder, buffer);

        for (i = 0; i < num; i++) {
            // Each ring carries its own byte order, read before the separator.
            byteOrder = readByteOrder(buffer);
            if (i > 0) readSeparator(buffer);

            // Ring labels are read with the curve polygon as reference.
            int wkbType = readLabel(buffer, byteOrder, LABEL_WKB_CURVEPOLYGON);
            if (this instanceof DmWkb) {
                if (wkbType > 2000) wkbType -= 2000;
                if (wkbType > 1000) wkbType -= 1000;
            }
            int numPoints = 0;
            switch (wkbType) {
                case WKB_CIRCULARSTRING:
                case LABEL_WKB_CIRCULARSTRING:
                    if (3 <= dim)
                        throw new GeometryExceptionWithContext(null, "3D Geometry cannot have Arcs", null);
                    interpretation = 2;
                    break;
                case LABEL_WKB_COMPOUNDCURVE:
                case WKB_COMPOUNDCURVE:
                    if (3 <= dim)
                        throw new GeometryExceptionWithContext(null, "3D Geometry cannot have Arcs", null);
                    // Ring index i makes the first ring an outer (1005) and later rings inner
                    // (2005) compound rings; the compound reader adds its triples and points
                    // itself.
                    toJGeometry_WKB_COMPOUNDCURVE(buffer, gType, sdoPoint, elemInfo, ordinates, byteOrder, LABEL_WKB_CURVEPOLYGON, i);
                    // The compound reader already added the ring's records and points, so the
                    // plain-ring handling below is skipped.
                    continue;
                case LABEL_WKB_LINESTRING:
                    interpretation = 1;
                    break;
                case 5:
                    numPoints = wkbType;
                    interpretation = 2;
                    break;
                default:
                    throw new RuntimeException();
            }
            // Simple rings read their point count here.
            if (numPoints == 0)
                numPoints = readStartList(byteOrder, buffer);

            elemInfo.add(ordinates.size() + 1);
            // First ring outer (1003), later rings inner (2003), with interpretation 1 for
            // straight or 2 for arc rings.
            elemInfo.add((i == 0 ? ETYPE_OUT_RING : ETYPE_INNER_RING));
            elemInfo.add(interpretation);

            for (j = 0; j < numPoints; j++) {
                if (j > 0) readSeparator(buffer);
                for (k = 0; k < dim; k++) ordinates.add(readDouble(byteOrder, buffer));
            }
            readEndList(buffer);
        }
        readEndList(buffer);
    }

    protected void toJGeometry_WKB_CIRCULARSTRING(DmWkInputStream buffer, VectorOfInt gType, VectorOfDouble sdoPoint, VectorOfInt elemInfo, VectorOfDouble ordinates, ByteOrder byteOrder) throws GeometryExceptionWithContext
    {
        toJGeometry_WKB_XXXSTRING(buffer, gType, sdoPoint, elemInfo, ordinates, 2, byteOrder);
    }

    protected void readSeparator(DmWkInputStream buffer)
    {
        // The read helpers delegate to the input stream and can be overridden.
        buffer.readSeparator();
    }

    protected void readEndList(DmWkInputStream buffer)
    {
        buffer.readEndList();
    }

    protected void readEndListOrSeparator(DmWkInputStream buffer)
    {
        buffer.readEndListOrSeparator();
    }

    protected double readDouble(ByteOrder byteOrder, DmWkInputStream buffer)
    {
        return buffer.readDouble(byteOrder);
    }

    protected void readStartList(DmWkInputStream buffer) throws GeometryExceptionWithContext
    {
        buffer.readStartList();
    }

    protected int readStartList(ByteOrder byteOrder, DmWkInputStream buffer) throws GeometryExceptionWithContext {
        try {
            // Runtime failures from the stream are rethrown as a GeometryExceptionWithContext
            // carrying the same message.
            return buffer.readStartList(byteOrder);
        } catch (RuntimeException e) {
            throw new GeometryExceptionWithContext(null, e.getMessage(), null);
        }
    }

    protected int readByte(DmWkInputStream buffer) throws GeometryExceptionWithContext
    {
        try {
            // Same conversion of runtime failures as for list headers.
            return buffer.readByte();
        } catch (RuntimeException e) {
            throw new GeometryExceptionWithContext(null, e.getMessage(), null);
        }
    }

    protected int readLabel(DmWkInputStream buffer, ByteOrder byteOrder, int reference)
    {
        return buffer.readLabel(byteOrder, reference);
    }

    protected int readInnerLabel(DmWkInputStream buffer)
    {
        return buffer.readInnerLabel();
    }

    protected ByteOrder readByteOrder(DmWkInputStream buffer) throws GeometryExceptionWithContext
    {
        return buffer.readByteOrder();
    }

    /**
     * Output primitives of the encoding; every writer above emits only through these. reference is
     * the enclosing label, -1 at top level, and byte order is written at the start of each
     * geometry that carries a header.
     */
    abstract protected void writeLabel(DataOutputStream buffer, int type, int reference, ByteOrder byteorder) throws GeometryExceptionWithContext;
    abstract protected void writeInnerLabel(DataOutputStream dataOutputStream, int wkbType, int reference) throws GeometryExceptionWithContext;
    abstract protected void writeBeginningOfList(ByteOrder byteOrder, DataOutputStream buffer, int num) throws GeometryExceptionWithContext;
    abstract protected void writeBeginningOfList(DataOutputStream buffer) throws GeometryExceptionWithContext;
    abstract protected void writeDouble(ByteOrder byteOrder, DataOutputStream buffer, double value) throws GeometryExceptionWithContext;
    abstract protected void writeXYSeparator(DataOutputStream buffer) throws GeometryExceptionWithContext;
    abstract protected void writeEndOfList(DataOutputStream buffer) throws GeometryExceptionWithContext;
    abstract protected void writeGeometrySeparator(DataOutputStream buffer) throws GeometryExceptionWithContext;
    abstract protected void writeCoordPairSeparator(DataOutputStream buffer) throws GeometryExceptionWithContext;
    abstract protected void writeByteOrder(DataOutputStream dataOutputStream) throws GeometryExceptionWithContext;

    /**
     * Supplies the reader over the buffer; toJGeometry and getInputDimension each create their own
     * from the same bytes.
     */
    abstract protected DmWkInputStream getWKInputStream(byte[] buf);
    abstract protected void writeByte(DataOutputStream dataOutputStream, int value) throws GeometryExceptionWithContext;

    /**
     * Growable int list starting with 1024 slots and doubling whenever full.
     */
    protected class VectorOfInt {
        protected int[] m_values = new int[1024];
        protected int m_size = 0;

        public VectorOfInt() {
        }

        public void add(int value) {
            // Grows before storing, so the write index is always inside the array.
            if (m_size == m_values.length) extend();
            m_values[m_size++] = value;
        }

        public int get(int pos) {
            if (pos < m_size) return m_values[pos];
            // Reading at or past the size throws a RuntimeException, even though the array may
            // hold stale values there.
            throw new RuntimeException();
        }

        public int size() {
            return m_size;
        }

        public void clear() {
            // Only the size is reset; the storage is kept and overwritten by later adds.
            m_size = 0;
        }

        protected void extend() {
            int[] newValue = new int[m_values.length * 2];
            for (int i = 0; i < m_values.length; i++) newValue[i] = m_values[i];
            m_values = newValue;
        }

        /**
         * Returns a copy trimmed to the size, the exact array handed to the JGeometry constructor.
         */
        public int[] getArray() {
            int[] value = new int[m_size];
            for (int i = 0; i < m_size; i++)
                value[i] = m_values[i];
            return value;
        }
    }

    protected class VectorOfDouble {
        protected double[] m_values = new double[1024];
        protected int m_size = 0;
        /**
         * Ordinate count beyond which checkSize asks the database for the real limit.
         */
        protected int m_limit = 1048576;

        public VectorOfDouble() {
        }

        public void add(double value) throws GeometryExceptionWithContext {
            // The check runs before storing, so it first fires on an add made when 1048577 values
            // are already stored.
            checkSize();
            if (m_size == m_values.length) extend();
            m_values[m_size++] = value;
        }

        public void add(int pos, double value) throws GeometryExceptionWithContext {
            checkSize();
            if (m_size == m_values.length) extend();
            // Inserts at pos by shifting the tail right: [a,b,c] with add(1, x) becomes [a,x,b,c].
            for (int i = (m_size++); i > pos; i--)
                m_values[i] = m_values[i - 1];
            m_values[pos] = value;
        }

        public double get(int pos) {
            if (pos < m_size) return m_values[pos];
            throw new RuntimeException();
        }

        public int size() {
            return m_size;
        }

        public void clear() {
            m_size = 0;
        }

        protected void checkSize() throws GeometryExceptionWithContext {
            // Below the cached limit no query is made.
            if (m_size > m_limit) {
                // Queries the limit over the default in-database connection URL; both the
                // connection and the statement are closed by the try block.
                try (Connection conn = DriverManager.getConnection("jdbc:default:connection:");
                     CallableStatement statement = conn.prepareCall("{ ? = call mdsys.sdo_util.getOrdsLimit }")) {
                    statement.registerOutParameter(1, Types.INTEGER);
                    statement.execute();
                    // The fetched limit is cached, so the query runs again only when the size
                    // passes the new limit.
                    m_limit = statement.getInt(1);
                } catch (Exception e) {
                    // Any failure of the query, including a missing connection, becomes a
                    // GeometryExceptionWithContext.
                    throw new GeometryExceptionWithContext(null, "Ordinate array limit query failed", null);
                }
                // If the stored count is still above the fetched limit, the add is refused.
                if (m_size > m_limit) {
                    throw new GeometryExceptionWithContext(null, "Ordinate array creation failed, too many ordinates", null);
                }
            }
        }

        protected void extend() {
            // Doubles capacity and copies every existing value.
            double[] newValue = new double[m_values.length * 2];
            for (int i = 0; i < m_values.length; i++) newValue[i] = m_values[i];
            m_values = newValue;
        }

        public double[] getArray() {
            // Returns a copy trimmed to the size, the ordinate array passed to JGeometry.
            double[] newValue = new double[m_size];
            for (int i = 0; i < m_size; i++)
                newValue[i] = m_values[i];
            return newValue;
        }
    }
}
