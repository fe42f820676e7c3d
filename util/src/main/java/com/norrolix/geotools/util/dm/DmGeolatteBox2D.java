/*
 * Wraps a geolatte geometry as a distinct box type, so the conversion code can recognise a 2D box
 * and write its inner geometry instead. The constructor reads the inner geometry's coordinate
 * reference system, so it needs a non-null geometry. Type, dimension, positions, visitor and text
 * are all forwarded to the inner geometry.
 */
package com.norrolix.geotools.util.dm;

import org.geolatte.geom.Geometry;
import org.geolatte.geom.GeometryType;
import org.geolatte.geom.GeometryVisitor;
import org.geolatte.geom.Position;
import org.geolatte.geom.PositionSequence;

public class DmGeolatteBox2D<P extends Position> extends Geometry<P> {
    private Geometry<P> geometry;

    protected DmGeolatteBox2D(Geometry<P> geometry){
        super(geometry.getCoordinateReferenceSystem());
        this.geometry = geometry;
    }

    @Override
    public GeometryType getGeometryType() {
        return geometry != null ? geometry.getGeometryType() : null;
    }

    @Override
    public int getDimension() {
        return geometry != null ? geometry.getDimension() : 0;
    }

    @Override
    public void accept(GeometryVisitor<P> geometryVisitor) {
        if(geometry != null){
            geometry.accept(geometryVisitor);
        }
    }

    @Override
    public PositionSequence<P> getPositions() {
        return geometry != null ? geometry.getPositions() : null;
    }

    @Override
    public String toString() {
        if (geometry != null){
            return geometry.toString();
        }

        return null;
    }

    public Geometry<P> getGeometry() {
        return geometry;
    }

}
