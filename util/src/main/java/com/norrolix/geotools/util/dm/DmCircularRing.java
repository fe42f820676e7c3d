/*
 * A GeoTools circular ring that also records the Z and M flags of its source sequence. It copies
 * each point's M value into an array when it is constructed. The measures are read only once, in
 * the constructor.
 */
package com.norrolix.geotools.util.dm;

import org.geotools.geometry.jts.CircularRing;
import org.locationtech.jts.geom.CoordinateSequence;
import org.locationtech.jts.geom.GeometryFactory;

public class DmCircularRing extends CircularRing {
    private double[] pointMeasures;
    private boolean hasZ;
    private boolean hasM;

    public DmCircularRing(CoordinateSequence points, GeometryFactory factory, double tolerance) {
        super(points, factory, tolerance);
        this.hasZ = points.hasZ();
        this.hasM = points.hasM();
        // The array has one slot per point in sequence order, so index i holds the M value of
        // point i.
        int pointCount = points.size();
        this.pointMeasures = new double[pointCount];
        for (int i = 0; i < pointCount; i++) {
            pointMeasures[i] = points.getM(i);
        }
    }
    
    /**
     * Returns the internal array itself, so changes made by the caller alter this ring's stored
     * measures.
     */
    public double[] getPointMeasures() {
        return pointMeasures;
    }

    public boolean getZ() {
        return hasZ;
    }

    public boolean getM() {
        return hasM;
    }
}
