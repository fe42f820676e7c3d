/*
 * Presents a wrapped JTS geometry as a geometry whose type name is "Box3D". Queries, filters,
 * normalize and envelope computation pass straight to the wrapped geometry. When nothing is
 * wrapped, they fall back to fixed answers: no coordinates, zero points, empty, an empty envelope
 * and SRID 0. Reverse and copy build a new box around the reversed or copied inner geometry with
 * the same factory.
 */
package com.norrolix.geotools.util.dm;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.CoordinateFilter;
import org.locationtech.jts.geom.CoordinateSequenceComparator;
import org.locationtech.jts.geom.CoordinateSequenceFilter;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryComponentFilter;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.GeometryFilter;
import org.locationtech.jts.io.WKTWriter;

public class DmJtsBox3D extends Geometry {
    /**
     * The wrapped geometry, which may be null; every member except the two compareToSameClass
     * methods checks for that before delegating.
     */
    private Geometry geometry;

    /**
     * Stores the given reference rather than a copy, so normalize on the box reorders the caller's
     * geometry as well.
     */
    public DmJtsBox3D(Geometry geometry, GeometryFactory factory) {
        super(factory);
        this.geometry = geometry;
    }

    @Override
    public String getGeometryType() {
        return "Box3D";
    }

    @Override
    public Coordinate getCoordinate() {
        return geometry != null ? geometry.getCoordinate() : null;
    }

    @Override
    public Coordinate[] getCoordinates() {
        // With no wrapped geometry this returns an empty array, matching getNumPoints.
        return geometry != null ? geometry.getCoordinates() : new Coordinate[0];
    }

    @Override
    public int getNumPoints() {
        return geometry != null ? geometry.getNumPoints() : 0;
    }

    @Override
    public boolean isEmpty() {
        return geometry != null ? geometry.isEmpty() : true;
    }

    @Override
    public int getDimension() {
        return geometry != null ? geometry.getDimension() : 2;
    }

    @Override
    public Geometry getBoundary() {
        return geometry != null ? geometry.getBoundary() : null;
    }

    @Override
    public int getBoundaryDimension() {
        // -1 is the JTS dimension value meaning no boundary, used when nothing is wrapped.
        return geometry != null ? geometry.getBoundaryDimension() : -1;
    }

    @Override
    protected Geometry reverseInternal() {
        return new DmJtsBox3D(geometry != null ? geometry.reverse() : null, factory);
    }

    @Override
    public boolean equalsExact(Geometry geometry, double tolerance) {
        // Another box is compared through its wrapped geometry.
        Geometry other = geometry instanceof DmJtsBox3D ? ((DmJtsBox3D) geometry).geometry : geometry;
        // A non-box argument is compared as it is; a box with nothing wrapped is never exactly
        // equal to anything, not even another empty box.
        return this.geometry != null ? this.geometry.equalsExact(other, tolerance) : false;
    }

    @Override
    public void apply(CoordinateFilter coordinateFilter) {
        if (geometry != null) {
            geometry.apply(coordinateFilter);
        }
    }

    @Override
    public void apply(CoordinateSequenceFilter coordinateSequenceFilter) {
        if (geometry != null) {
            geometry.apply(coordinateSequenceFilter);
        }
    }

    @Override
    public void apply(GeometryFilter geometryFilter) {
        if (geometry != null) {
            geometry.apply(geometryFilter);
        }
    }

    @Override
    public void apply(GeometryComponentFilter geometryComponentFilter) {
        if (geometry != null) {
            geometry.apply(geometryComponentFilter);
        }
    }

    @Override
    protected Geometry copyInternal() {
        // The copy wraps its own copy of the geometry, so normalize on one leaves the other alone.
        return new DmJtsBox3D(geometry != null ? geometry.copy() : null, factory);
    }

    @Override
    public void normalize() {
        if (geometry != null) {
            geometry.normalize();
        }
    }

    @Override
    protected Envelope computeEnvelopeInternal() {
        // A new Envelope is a null envelope, which JTS treats as empty.
        return geometry != null ? geometry.getEnvelopeInternal() : new Envelope();
    }

    /**
     * Compares the wrapped geometries; JTS calls this only when both boxes are non-empty.
     */
    @Override
    protected int compareToSameClass(Object o) {
        return geometry.compareTo(((DmJtsBox3D) o).geometry);
    }

    @Override
    protected int compareToSameClass(Object o, CoordinateSequenceComparator coordinateSequenceComparator) {
        // Same comparison, with the given comparator ordering the wrapped geometries' coordinate
        // sequences.
        return geometry.compareTo(((DmJtsBox3D) o).geometry, coordinateSequenceComparator);
    }

    @Override
    protected int getTypeCode() {
        // JTS compareTo orders geometries of different classes by this code before looking at
        // their contents.
        return 19;
    }

    public String toString() {
        // Output dimension 3 keeps Z values in the text; with no wrapped geometry this returns
        // null, as the other box wrappers do.
        if (geometry == null)
            return null;
        WKTWriter writer = new WKTWriter(3);
        String wkt = writer.write(geometry);
        return wkt;
    }

    public int getSRID(){
        // Reports the wrapped geometry's SRID, so an SRID set on the box itself is not returned
        // here; 0 when nothing is wrapped.
        return geometry != null ? geometry.getSRID() : 0;
    }

    /**
     * Returns the live wrapped object, possibly null; changes to it show through every delegating
     * method of the box.
     */
    public Geometry getGeometry(){
        return geometry;
    }
}
