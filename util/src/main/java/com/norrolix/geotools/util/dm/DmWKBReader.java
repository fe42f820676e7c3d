/*
 * Decodes EWKB bytes into geometries by recursive descent. read hands the bytes to readGeometry,
 * which reads one header (order byte, type int, optional SRID) and then either coordinates through
 * readPoints or a child count and children through readChildren, which calls readGeometry again.
 * The byte order is switched for each geometry and restored when it returns, so a child may use a
 * different order from its parent.
 */
package com.norrolix.geotools.util.dm;

import static com.norrolix.geotools.util.dm.DmWKBWriter.*;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.geotools.geometry.jts.CompoundRing;
import org.geotools.geometry.jts.CurvePolygon;
import org.locationtech.jts.geom.CoordinateSequence;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.LinearRing;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.geom.Polygon;

/**
 * Reads the EWKB that DmWKBWriter writes and that JtsBinaryParser.gserToWKb gives for "EWKB", and
 * builds JTS points, lines and polygons with sequences of the exact dimension and measures, the
 * Dm* geometries for the other types and GeoTools curve polygons. Each geometry is read in its
 * own byte order; an SRID, when flagged, is set on the geometry that carries it.
 */
public class DmWKBReader {
    /**
     * Curve tolerance, the one GeoTools' WKTReader2 uses by default.
     */
    private static final double TOLERANCE = Double.MAX_VALUE;

    private final GeometryFactory factory = new GeometryFactory();

    public Geometry read(byte[] ewkb) throws IOException {
        return readGeometry(new ByteReader(ewkb), false);
    }

    /**
     * Reads one geometry from its byte-order byte on; ring asks for the ring form of a line,
     * circular string or compound curve (rings of a curve polygon).
     */
    private Geometry readGeometry(ByteReader wkbReader, boolean ring) throws IOException {
        // The caller's order is saved because the byte read next switches the reader to this
        // geometry's own order for every multi-byte field after it.
        int outerByteOrder = wkbReader.getReaderByteOrder();
        wkbReader.setReaderByteOrder(wkbReader.read());
        int wkbType = wkbReader.readInt();
        boolean hasZ = (wkbType & EWKBZOFFSET) != 0;
        boolean hasM = (wkbType & EWKBMOFFSET) != 0;
        boolean hasS = (wkbType & EWKBSRIDFLAG) != 0;
        // The SRID int comes right after the type int and is present only when the flag bit is
        // set; it must be consumed before any count or coordinate.
        int srid = hasS ? wkbReader.readInt() : 0;
        Geometry geometry;
        // Masking off the top four bits leaves the base code, e.g. 0xA0000002 (Z and SRID flags on
        // a line) becomes 2.
        switch (wkbType & 0x0FFFFFFF) {
            case POINT_TYPE:
                CoordinateSequence cs = readPoints(wkbReader, 1, hasZ, hasM, true);
                // A point has no count, so emptiness is judged from its values: every ordinate
                // present must be NaN. An empty point is then rebuilt from a zero-length sequence
                // of the same dimension.
                boolean empty = Double.isNaN(cs.getX(0)) && Double.isNaN(cs.getY(0))
                        && (!hasZ || Double.isNaN(cs.getZ(0))) && (!hasM || Double.isNaN(cs.getM(0)));
                // A null reader works here only because a count of zero never touches it.
                geometry = factory.createPoint(empty ? readPoints(null, 0, hasZ, hasM, true) : cs);
                break;
            case LINE_TYPE:
                cs = readPoints(wkbReader, wkbReader.readInt(), hasZ, hasM, true);
                // ring is true only for the direct children of a curve polygon, whose cast to
                // LinearRing in readChildren needs the ring form.
                geometry = ring ? factory.createLinearRing(cs) : factory.createLineString(cs);
                break;
            case CIRCSTRING_TYPE:
                // GeoTools arcs refuse a Z value, so Z stays NaN
                cs = readPoints(wkbReader, wkbReader.readInt(), hasZ, hasM, false);
                // readPoints still consumes the Z doubles, so the stream stays aligned even though
                // their values are dropped.
                geometry = ring ? new DmCircularRing(cs, factory, TOLERANCE)
                        : new DmCircularString(cs, factory, TOLERANCE, hasZ, hasM);
                break;
            case POLYGON_TYPE:
            case TRIANGLE_TYPE:
                // Polygon and triangle rings are bare count-and-points sequences with no per-ring
                // header, unlike the typed rings of a curve polygon.
                int ringNumber = wkbReader.readInt();
                List<LinearRing> rings = new ArrayList<>();
                for (int i = 0; i < ringNumber; i++)
                    rings.add(factory.createLinearRing(readPoints(wkbReader, wkbReader.readInt(), hasZ, hasM, true)));
                LinearRing shell = shell(rings, hasZ, hasM);
                // A triangle keeps only the shell; any later rings are read to keep the stream
                // aligned but are not passed on.
                if ((wkbType & 0x0FFFFFFF) == TRIANGLE_TYPE)
                    geometry = new DmTriangle(shell, factory);
                else
                    geometry = factory.createPolygon(shell, rings.toArray(new LinearRing[0]));
                break;
            case CURVEPOLY_TYPE:
                rings = readChildren(wkbReader, LinearRing.class, true);
                // shell runs before the constructor, so the list it receives has already lost its
                // exterior and holds only interior rings.
                geometry = new CurvePolygon(shell(rings, hasZ, hasM), rings, factory, TOLERANCE);
                break;
            case COMPOUND_TYPE:
                // Components are read with ring false even when the compound is itself a ring, so
                // each piece stays in its line or string form.
                List<LineString> components = readChildren(wkbReader, LineString.class, false);
                geometry = ring ? new CompoundRing(components, factory, TOLERANCE)
                        : new DmCompoundCurve(components, factory, TOLERANCE, hasZ, hasM);
                break;
            case MULTIPOINT_TYPE:
                geometry = new DmMultiPoint(readChildren(wkbReader, Point.class, false).toArray(new Point[0]), factory,
                        hasZ, hasM);
                break;
            case MULTILINE_TYPE:
                geometry = new DmMultiLineString(readChildren(wkbReader, LineString.class, false)
                        .toArray(new LineString[0]), factory, hasZ, hasM);
                break;
            case MULTIPOLYGON_TYPE:
                geometry = new DmMultiPolygon(readChildren(wkbReader, Polygon.class, false).toArray(new Polygon[0]),
                        factory, hasZ, hasM);
                break;
            case COLLECTION_TYPE:
                geometry = new DmGeometryCollection(readChildren(wkbReader, Geometry.class, false)
                        .toArray(new Geometry[0]), factory, hasZ, hasM);
                break;
            case MULTICURVE_TYPE:
                geometry = new DmMultiCurve(readChildren(wkbReader, LineString.class, false), factory, TOLERANCE,
                        hasZ, hasM);
                break;
            case MULTISURFACE_TYPE:
                geometry = new DmMultiSurface(readChildren(wkbReader, Polygon.class, false), factory, TOLERANCE,
                        hasZ, hasM);
                break;
            case POLYHEDRALSURFACE_TYPE:
                geometry = new DmPolyhedralSurface(readChildren(wkbReader, Polygon.class, false)
                        .toArray(new Polygon[0]), factory, hasZ, hasM);
                break;
            case TIN_TYPE:
                geometry = new DmTin(readChildren(wkbReader, DmTriangle.class, false).toArray(new DmTriangle[0]),
                        factory, hasZ, hasM);
                break;
            default:
                throw new IOException("Unsupported geometry type");
        }
        // setSRID is called only on geometries whose own type int carried the SRID flag.
        if (hasS)
            geometry.setSRID(srid);
        // Restored so the caller's remaining reads use the caller's order again.
        wkbReader.setReaderByteOrder(outerByteOrder);
        return geometry;
    }

    /**
     * Takes the first ring out of rings, or gives an empty ring of the right dimension.
     */
    private LinearRing shell(List<LinearRing> rings, boolean hasZ, boolean hasM) {
        // remove(0) changes the caller's list, leaving only holes in it. With no rings, the empty
        // shell is built from a zero-point sequence, as for an empty point.
        return rings.isEmpty() ? factory.createLinearRing(readPoints(null, 0, hasZ, hasM, true)) : rings.remove(0);
    }

    /**
     * Reads a count and then that many complete geometries, each with its own header, and casts
     * each to type; a child of another class makes Class.cast throw ClassCastException.
     */
    private <T extends Geometry> List<T> readChildren(ByteReader wkbReader, Class<T> type, boolean ring)
            throws IOException {
        int number = wkbReader.readInt();
        List<T> children = new ArrayList<>();
        for (int i = 0; i < number; i++)
            children.add(type.cast(readGeometry(wkbReader, ring)));
        return children;
    }

    private CoordinateSequence readPoints(ByteReader wkbReader, int pointNumber, boolean hasZ, boolean hasM,
                                          boolean keepZ) {
        // E.g. XYM gives dimension 3 with one measure, so M sits at ordinate 2; XYZM gives 4 with
        // M at ordinate 3, hence dimension - 1 for M.
        int dimension = 2 + (hasZ ? 1 : 0) + (hasM ? 1 : 0);
        CoordinateSequence cs = factory.getCoordinateSequenceFactory().create(pointNumber, dimension, hasM ? 1 : 0);
        for (int i = 0; i < pointNumber; i++) {
            cs.setOrdinate(i, 0, wkbReader.readDouble());
            cs.setOrdinate(i, 1, wkbReader.readDouble());
            if (hasZ) {
                double z = wkbReader.readDouble();
                cs.setOrdinate(i, 2, keepZ ? z : Double.NaN);
            }
            if (hasM)
                cs.setOrdinate(i, dimension - 1, wkbReader.readDouble());
        }
        return cs;
    }
}
