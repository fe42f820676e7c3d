/*
 * A JTS MultiPolygon plus Z and M flags taken from the caller as given and read back through getZ
 * and getM; the polygons themselves are not inspected.
 */
package com.norrolix.geotools.util.dm;

import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.MultiPolygon;
import org.locationtech.jts.geom.Polygon;

public class DmMultiPolygon extends MultiPolygon {
    private boolean hasZ;
    private boolean hasM;

    public DmMultiPolygon(Polygon[] polygons, GeometryFactory factory, boolean hasZ, boolean hasM) {
        super(polygons, factory);
        this.hasZ = hasZ;
        this.hasM = hasM;
    }

    public boolean getZ() {
        return hasZ;
    }

    public boolean getM() {
        return hasM;
    }
}
