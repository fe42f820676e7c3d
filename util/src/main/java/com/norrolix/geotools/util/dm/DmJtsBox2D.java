/*
 * Wraps a JTS geometry as a 2D box that reports the type name "Box2D" and type code 18, so the
 * conversion code can recognise it and serialize the inner geometry. Nearly every query and filter
 * is forwarded to the inner geometry. When that geometry is null, the box acts as empty: no
 * coordinates, zero points, an empty envelope, dimension 2, boundary dimension -1 and SRID 0. Copy
 * and reverse each build a new box on the same factory around the copied or reversed inner
 * geometry.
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

public class DmJtsBox2D extends Geometry {
    /**
     * May be null. The constructor does not check it, and each forwarding method supplies its own
     * fallback.
     */
    private Geometry geometry;

    public DmJtsBox2D(Geometry geometry, GeometryFactory factory){
        super(factory);
        this.geometry = geometry;
    }

    public String getGeometryType() {
        return "Box2D";
    }

    @Override
    public Coordinate getCoordinate() {
        return geometry != null ? geometry.getCoordinate() : null;
    }

    @Override
    public Coordinate[] getCoordinates() {
        // When there is no inner geometry this returns an empty array, matching getNumPoints.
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
        // Without an inner geometry the fallback is 2, even though isEmpty then returns true.
        return geometry != null ? geometry.getDimension() : 2;
    }

    @Override
    public Geometry getBoundary() {
        return geometry != null ? geometry.getBoundary() : null;
    }

    @Override
    public int getBoundaryDimension() {
        return geometry != null ? geometry.getBoundaryDimension() : -1;
    }

    protected Geometry reverseInternal() {
        // Builds a new box around the reversed inner geometry on the same factory; a missing inner
        // geometry stays missing.
        return new DmJtsBox2D(geometry != null ? geometry.reverse() : null, factory);
    }

    @Override
    public boolean equalsExact(Geometry geometry, double tolerance) {
        // Another box is compared through its inner geometry.
        Geometry other = geometry instanceof DmJtsBox2D ? ((DmJtsBox2D) geometry).geometry : geometry;
        // A box without an inner geometry is never exactly equal to anything, not even another box
        // without one.
        return this.geometry != null ? this.geometry.equalsExact(other,tolerance) : false;
    }

    @Override
    public void apply(CoordinateFilter coordinateFilter) {
        if(geometry != null){
            geometry.apply(coordinateFilter);
        }
    }

    @Override
    public void apply(CoordinateSequenceFilter coordinateSequenceFilter) {
        if(geometry != null) {
            geometry.apply(coordinateSequenceFilter);
        }
    }

    @Override
    public void apply(GeometryFilter geometryFilter) {
        if(geometry != null){
            geometry.apply(geometryFilter);
        }
    }

    @Override
    public void apply(GeometryComponentFilter geometryComponentFilter) {
        if(geometry != null){
            geometry.apply(geometryComponentFilter);
        }
    }

    protected Geometry copyInternal() {
        // The copy holds its own copy of the inner geometry.
        return new DmJtsBox2D(geometry != null ? geometry.copy() : null,factory);
    }

    @Override
    public void normalize() {
        if(geometry != null){
            geometry.normalize();
        }
    }

    /**
     * A null inner geometry gives JTS's null Envelope, which JTS treats as empty.
     */
    protected Envelope computeEnvelopeInternal() {
        return geometry != null ? geometry.getEnvelopeInternal() : new Envelope();
    }

    protected int compareToSameClass(Object o) {
        // Compares the inner geometries; JTS calls this only when both boxes are non-empty.
        return geometry.compareTo(((DmJtsBox2D) o).geometry);
    }

    protected int compareToSameClass(Object o, CoordinateSequenceComparator coordinateSequenceComparator) {
        // The comparator variant forwards the same way and also reads both inner geometries
        // directly.
        return geometry.compareTo(((DmJtsBox2D) o).geometry,coordinateSequenceComparator);
    }

    // custom type code outside the range used by the built-in JTS geometries
    protected int getTypeCode() {
        return 18;
    }

    @Override
    public String toString() {
        if (geometry != null){
            return geometry.toString();
        }
        return null;
    }

    @Override
    public int getSRID() {
        // Reports the inner geometry's SRID rather than any SRID set on the box itself. toDmStruct
        // likewise reads the SRID from the unwrapped geometry.
        return geometry != null ? geometry.getSRID() : 0;
    }

    /**
     * DmGeo2Util.DmGeometry.toDmStruct calls this to serialize the box as its inner geometry.
     */
    public Geometry getGeometry() {
        return geometry;
    }
}
