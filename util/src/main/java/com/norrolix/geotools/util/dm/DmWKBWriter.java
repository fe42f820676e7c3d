/*
 * Encodes a geometry tree as EWKB in one pass. write first fixes the Z and M flags for the whole
 * call from outputDimension and isMeasured. writeGeometry then writes each header (order byte,
 * flagged type from typeCode, SRID at top level only) and the body. It recurses for the rings of
 * curve polygons and for every member of multi types, collections, compound curves, surfaces and
 * TINs. Coordinates go through writePoint, which emits only the flagged ordinates. The hasZ and
 * hasM fields are the shared state and must be set by write before writeGeometry runs.
 */
package com.norrolix.geotools.util.dm;

import org.geotools.geometry.jts.CircularRing;
import org.geotools.geometry.jts.CircularString;
import org.geotools.geometry.jts.CompoundCurve;
import org.geotools.geometry.jts.CompoundRing;
import org.geotools.geometry.jts.CurvePolygon;
import org.geotools.geometry.jts.MultiCurve;
import org.geotools.geometry.jts.MultiSurface;
import org.locationtech.jts.geom.CoordinateSequence;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryCollection;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.MultiLineString;
import org.locationtech.jts.geom.MultiPoint;
import org.locationtech.jts.geom.MultiPolygon;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.geom.Polygon;
import org.locationtech.jts.io.ByteOrderValues;

/**
 * Writes JTS geometries, the GeoTools curves and this package's Dm* geometries as EWKB, the form
 * JtsBinaryParser.wkbTogser reads. The type int is the base code plus 0x80000000 for Z,
 * 0x40000000 for M and 0x20000000 when the SRID follows it (top level only). Children repeat the
 * byte-order byte and the parent's Z/M flags and use the parent's ordinate count, a missing
 * ordinate being written as NaN. An empty point has every ordinate NaN; any other empty geometry
 * has a zero count.
 */
public class DmWKBWriter {
    /**
     * These base type codes are imported statically by DmWKBReader, so a change here also changes
     * what the reader decodes.
     */
    static final int POINT_TYPE = 1;
    static final int LINE_TYPE = 2;
    static final int POLYGON_TYPE = 3;
    static final int MULTIPOINT_TYPE = 4;
    static final int MULTILINE_TYPE = 5;
    static final int MULTIPOLYGON_TYPE = 6;
    static final int COLLECTION_TYPE = 7;
    static final int CIRCSTRING_TYPE = 8;
    static final int COMPOUND_TYPE = 9;
    static final int CURVEPOLY_TYPE = 10;
    static final int MULTICURVE_TYPE = 11;
    static final int MULTISURFACE_TYPE = 12;
    static final int POLYHEDRALSURFACE_TYPE = 15;
    static final int TIN_TYPE = 16;
    static final int TRIANGLE_TYPE = 17;

    /**
     * These flag bits are ORed into the type int. 0x80000000 is the sign bit, so a Z-flagged type
     * int is negative, which the reader's != 0 tests handle.
     */
    static final int EWKBZOFFSET = 0x80000000;
    static final int EWKBMOFFSET = 0x40000000;
    static final int EWKBSRIDFLAG = 0x20000000;

    private final int outputDimension;
    private final int byteOrder;
    private final boolean includeSRID;
    /**
     * Set at the start of each write call and read by every helper during the recursion, so an
     * instance carries the flags of its latest call.
     */
    private boolean hasZ;
    private boolean hasM;

    /**
     * @param outputDimension ordinates per point, 2 to 4; 3 is Z or M as the geometry tells
     * @param byteOrder       as JTS ByteOrderValues: 2 little-endian, 1 big-endian
     * @param includeSRID     whether the top-level geometry carries its SRID
     */
    public DmWKBWriter(int outputDimension, int byteOrder, boolean includeSRID) {
        this.outputDimension = outputDimension;
        // ByteWriter takes 1 for little-endian and 0 for big-endian
        this.byteOrder = byteOrder == ByteOrderValues.LITTLE_ENDIAN ? 1 : 0;
        this.includeSRID = includeSRID;
    }

    public byte[] write(Geometry geometry) {
        // E.g. outputDimension 3 gives XYM (hasM true, hasZ false) for a measured geometry and XYZ
        // for any other; 4 gives XYZM; 2 leaves both false.
        hasM = outputDimension == 4 || (outputDimension == 3 && isMeasured(geometry));
        hasZ = outputDimension == 4 || (outputDimension == 3 && !hasM);
        ByteWriter wkbWriter = new ByteWriter(byteOrder);
        // Only this top-level call may pass includeSRID; every recursive call passes false, so
        // nested geometries never carry an SRID.
        writeGeometry(wkbWriter, geometry, includeSRID);
        return wkbWriter.toByteArray();
    }

    private void writeGeometry(ByteWriter wkbWriter, Geometry geometry, boolean withSrid) {
        // The code is found before anything is written for this geometry; an unsupported type,
        // even in a child, throws out of write and no bytes are returned.
        int type = typeCode(geometry);
        wkbWriter.write(wkbWriter.getByteOrder());
        // E.g. a line with Z and an SRID: 2 | 0x80000000 | 0x20000000 = 0xA0000002.
        wkbWriter.writeInt(type | (hasZ ? EWKBZOFFSET : 0) | (hasM ? EWKBMOFFSET : 0) | (withSrid ? EWKBSRIDFLAG : 0));
        if (withSrid)
            wkbWriter.writeInt(geometry.getSRID());
        switch (type) {
            case POINT_TYPE:
                CoordinateSequence cs = ((Point) geometry).getCoordinateSequence();
                // An empty point writes outputDimension NaNs, which DmWKBReader turns back into an
                // empty point; WKB points have no count that could be set to zero.
                if (cs.size() == 0) {
                    for (int i = 0; i < outputDimension; i++)
                        wkbWriter.writeDouble(Double.NaN);
                } else {
                    writePoint(wkbWriter, cs.getX(0), cs.getY(0), cs.getZ(0), cs.getM(0));
                }
                break;
            case LINE_TYPE:
                // CircularString and CircularRing are matched earlier in typeCode, so only plain
                // lines and rings reach this branch.
                writeSequence(wkbWriter, ((LineString) geometry).getCoordinateSequence());
                break;
            case CIRCSTRING_TYPE:
                writeControlPoints(wkbWriter, geometry);
                break;
            case POLYGON_TYPE:
            case TRIANGLE_TYPE:
                Polygon polygon = (Polygon) geometry;
                // An empty polygon gets a zero ring count and no shell; the reader turns that back
                // into an empty shell.
                if (polygon.isEmpty()) {
                    wkbWriter.writeInt(0);
                    break;
                }
                // Rings are bare sequences with no header, e.g. one shell and two holes write 3
                // and then three count-and-points blocks.
                wkbWriter.writeInt(1 + polygon.getNumInteriorRing());
                writeSequence(wkbWriter, polygon.getExteriorRing().getCoordinateSequence());
                for (int i = 0; i < polygon.getNumInteriorRing(); i++)
                    writeSequence(wkbWriter, polygon.getInteriorRingN(i).getCoordinateSequence());
                break;
            case CURVEPOLY_TYPE:
                // rings are typed children: line, circular or compound
                CurvePolygon curvePolygon = (CurvePolygon) geometry;
                if (curvePolygon.isEmpty()) {
                    wkbWriter.writeInt(0);
                    break;
                }
                wkbWriter.writeInt(1 + curvePolygon.getNumInteriorRing());
                // Each ring goes through writeGeometry with its own header and no SRID, and the
                // reader reads these rings back in ring form.
                writeGeometry(wkbWriter, curvePolygon.getExteriorRing(), false);
                for (int i = 0; i < curvePolygon.getNumInteriorRing(); i++)
                    writeGeometry(wkbWriter, curvePolygon.getInteriorRingN(i), false);
                break;
            default:
                // multi types, collections, compound curves (their components), surfaces and TINs
                wkbWriter.writeInt(geometry.getNumGeometries());
                for (int i = 0; i < geometry.getNumGeometries(); i++)
                    writeGeometry(wkbWriter, geometry.getGeometryN(i), false);
        }
    }

    /**
     * The count and then the points, with no header; this is the layout the reader expects once it
     * has read the count.
     */
    private void writeSequence(ByteWriter wkbWriter, CoordinateSequence cs) {
        wkbWriter.writeInt(cs.size());
        for (int i = 0; i < cs.size(); i++)
            writePoint(wkbWriter, cs.getX(i), cs.getY(i), cs.getZ(i), cs.getM(i));
    }

    /**
     * Arcs are written by their control points, not the linearized coordinates; M comes from the
     * point measures of the Dm* arcs, Z is not kept by GeoTools arcs.
     */
    private void writeControlPoints(ByteWriter wkbWriter, Geometry geometry) {
        // Control points come as a flat x, y array with two doubles per point, e.g. six values
        // give three points.
        double[] controlPoints = geometry instanceof CircularRing ? ((CircularRing) geometry).getControlPoints()
                : ((CircularString) geometry).getControlPoints();
        // Plain GeoTools arcs have no per-point measures, so their M stays NaN.
        double[] measures = null;
        if (geometry instanceof DmCircularString)
            measures = ((DmCircularString) geometry).getPointMeasures();
        else if (geometry instanceof DmCircularRing)
            measures = ((DmCircularRing) geometry).getPointMeasures();
        wkbWriter.writeInt(controlPoints.length / 2);
        // With hasZ set, the Z slot is still written as NaN, so an arc keeps the same ordinate
        // count as its siblings.
        for (int i = 0; i < controlPoints.length / 2; i++)
            writePoint(wkbWriter, controlPoints[2 * i], controlPoints[2 * i + 1], Double.NaN,
                    measures == null ? Double.NaN : measures[i]);
    }

    /**
     * Writes x and y always, then z and m only when flagged, in the order the reader's readPoints
     * reads them.
     */
    private void writePoint(ByteWriter wkbWriter, double x, double y, double z, double m) {
        wkbWriter.writeDouble(x);
        wkbWriter.writeDouble(y);
        if (hasZ)
            wkbWriter.writeDouble(z);
        if (hasM)
            wkbWriter.writeDouble(m);
    }

    /**
     * EWKB base code; subclasses are checked before the JTS classes they extend.
     */
    private int typeCode(Geometry geometry) {
        if (geometry instanceof DmTriangle)
            return TRIANGLE_TYPE;
        if (geometry instanceof DmTin)
            return TIN_TYPE;
        if (geometry instanceof DmPolyhedralSurface)
            return POLYHEDRALSURFACE_TYPE;
        // Circular strings and rings share code 8, and compound curves and rings share 9; the
        // reader tells a ring from a string by whether it is reading a curve polygon's ring.
        if (geometry instanceof CircularString || geometry instanceof CircularRing)
            return CIRCSTRING_TYPE;
        if (geometry instanceof CompoundCurve || geometry instanceof CompoundRing)
            return COMPOUND_TYPE;
        if (geometry instanceof CurvePolygon)
            return CURVEPOLY_TYPE;
        if (geometry instanceof MultiCurve)
            return MULTICURVE_TYPE;
        if (geometry instanceof MultiSurface)
            return MULTISURFACE_TYPE;
        if (geometry instanceof Point)
            return POINT_TYPE;
        if (geometry instanceof LineString)
            return LINE_TYPE;
        if (geometry instanceof Polygon)
            return POLYGON_TYPE;
        if (geometry instanceof MultiPoint)
            return MULTIPOINT_TYPE;
        if (geometry instanceof MultiLineString)
            return MULTILINE_TYPE;
        if (geometry instanceof MultiPolygon)
            return MULTIPOLYGON_TYPE;
        if (geometry instanceof GeometryCollection)
            return COLLECTION_TYPE;
        throw new IllegalArgumentException("Unsupported geometry type: " + geometry.getGeometryType());
    }

    /**
     * For three ordinates, whether the third is M rather than Z: from the Z/M flags of the Dm*
     * geometries, else from the first member's coordinate sequence, as getGeoDimension counts.
     */
    private boolean isMeasured(Geometry geometry) {
        // flags gives {Z, M} for the Dm* types, and only M without Z counts as measured. So {true,
        // true} yields false, and outputDimension 3 then writes Z.
        boolean[] flags = flags(geometry);
        if (flags != null)
            return flags[1] && !flags[0];
        if (geometry instanceof Polygon)
            return isMeasured(((Polygon) geometry).getExteriorRing());
        // A non-empty collection or compound is judged by its first member alone; an empty one
        // falls through to the checks below.
        if ((geometry instanceof GeometryCollection || geometry instanceof CompoundCurve
                || geometry instanceof CompoundRing) && geometry.getNumGeometries() > 0)
            return isMeasured(geometry.getGeometryN(0));
        CoordinateSequence cs;
        if (geometry instanceof Point)
            cs = ((Point) geometry).getCoordinateSequence();
        else if (geometry instanceof LineString)
            cs = ((LineString) geometry).getCoordinateSequence();
        else
            return false;
        // With no points, the sequence's declared dimension decides.
        if (cs.size() == 0)
            return !cs.hasZ() && cs.hasM();
        // The first point with a real Z or M decides, and Z is tested first. E.g. Z NaN with M 5
        // gives true, and Z 1 gives false whatever M is. If every point has both NaN, the result
        // is false (XYZ).
        for (int i = 0; i < cs.size(); i++) {
            if (!Double.isNaN(cs.getZ(i)))
                return false;
            if (!Double.isNaN(cs.getM(i)))
                return true;
        }
        return false;
    }

    /**
     * Returns {Z, M} from the stored flags of the listed Dm* types, and null for any other class,
     * so isMeasured inspects coordinates instead.
     */
    private boolean[] flags(Geometry g) {
        if (g instanceof DmCircularString)
            return new boolean[] {((DmCircularString) g).getZ(), ((DmCircularString) g).getM()};
        if (g instanceof DmCircularRing)
            return new boolean[] {((DmCircularRing) g).getZ(), ((DmCircularRing) g).getM()};
        if (g instanceof DmCompoundCurve)
            return new boolean[] {((DmCompoundCurve) g).getZ(), ((DmCompoundCurve) g).getM()};
        if (g instanceof DmMultiPoint)
            return new boolean[] {((DmMultiPoint) g).getZ(), ((DmMultiPoint) g).getM()};
        if (g instanceof DmMultiLineString)
            return new boolean[] {((DmMultiLineString) g).getZ(), ((DmMultiLineString) g).getM()};
        if (g instanceof DmMultiPolygon)
            return new boolean[] {((DmMultiPolygon) g).getZ(), ((DmMultiPolygon) g).getM()};
        if (g instanceof DmGeometryCollection)
            return new boolean[] {((DmGeometryCollection) g).getZ(), ((DmGeometryCollection) g).getM()};
        if (g instanceof DmMultiCurve)
            return new boolean[] {((DmMultiCurve) g).getZ(), ((DmMultiCurve) g).getM()};
        if (g instanceof DmMultiSurface)
            return new boolean[] {((DmMultiSurface) g).getZ(), ((DmMultiSurface) g).getM()};
        if (g instanceof DmPolyhedralSurface)
            return new boolean[] {((DmPolyhedralSurface) g).getZ(), ((DmPolyhedralSurface) g).getM()};
        if (g instanceof DmTin)
            return new boolean[] {((DmTin) g).getZ(), ((DmTin) g).getM()};
        return null;
    }
}
