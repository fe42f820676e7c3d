/*
 * A JTS MultiPoint plus two caller-supplied flags for Z and M, stored by the constructor and
 * reported by getZ and getM without any check against the points.
 */
package com.norrolix.geotools.util.dm;

import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.MultiPoint;
import org.locationtech.jts.geom.Point;

public class DmMultiPoint extends MultiPoint {
    private boolean hasZ;
    private boolean hasM;

    public DmMultiPoint(Point[] points, GeometryFactory factory, boolean hasZ, boolean hasM) {
        super(points, factory);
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
