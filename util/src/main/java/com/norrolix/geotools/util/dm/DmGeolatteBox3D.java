/*
 * Wraps a geolatte geometry as a 3D box, so the conversion code can tell it apart and serialize
 * the inner geometry instead. The constructor takes the coordinate reference system from the inner
 * geometry and so needs a non-null geometry. Geometry type, dimension, visitor and positions are
 * forwarded unchanged, so getGeometryType reports the inner type rather than a box type. Only
 * toString differs, renaming a multipolygon.
 */
package com.norrolix.geotools.util.dm;

import org.geolatte.geom.Geometry;
import org.geolatte.geom.GeometryType;
import org.geolatte.geom.GeometryVisitor;
import org.geolatte.geom.MultiPolygon;
import org.geolatte.geom.Position;
import org.geolatte.geom.PositionSequence;

public class DmGeolatteBox3D<P extends Position> extends Geometry<P> {
    private Geometry<P> geometry;

    protected DmGeolatteBox3D(Geometry<P> geometry){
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
            String wkt = geometry.toString();
            // a 3D box held as a multipolygon is shown as a polyhedral surface
            if(geometry instanceof MultiPolygon){
                wkt = wkt.replace("MULTIPOLYGON", "POLYHEDRALSURFACE");
            }
            return wkt;
        }

        return null;
    }

    public Geometry<P> getGeometry() {
        return geometry;
    }
}
