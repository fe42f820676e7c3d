/*
 * A GeoTools circular string that keeps Z and M flags and per-point M values alongside the curve.
 * The first constructor takes the flags from the sequence. The second takes them from the caller,
 * so they can differ from what the sequence reports. Both constructors still read the measures
 * from the sequence.
 */
package com.norrolix.geotools.util.dm;

import org.geotools.geometry.jts.CircularString;
import org.locationtech.jts.geom.CoordinateSequence;
import org.locationtech.jts.geom.GeometryFactory;

public class DmCircularString extends CircularString {
    private double[] pointMeasures;
    private boolean hasZ;
    private boolean hasM;

    public DmCircularString(CoordinateSequence points, GeometryFactory factory, double tolerance) {
        super(points, factory, tolerance);
        this.hasZ = points.hasZ();
        this.hasM = points.hasM();
        int pointCount = points.size();
        this.pointMeasures = new double[pointCount];
        for (int i = 0; i < pointCount; i++) {
            pointMeasures[i] = points.getM(i);
        }
    }

    public DmCircularString(CoordinateSequence points, GeometryFactory factory, double tolerance, boolean hasZ, boolean hasM) {
        super(points, factory, tolerance);
        // The caller's flags are stored as given and are not checked against points.
        this.hasZ = hasZ;
        this.hasM = hasM;
        int pointCount = points.size();
        this.pointMeasures = new double[pointCount];
        for (int i = 0; i < pointCount; i++) {
            pointMeasures[i] = points.getM(i);
        }
    }

    public double[] getPointMeasures() {
        // Returns the internal array, not a copy.
        return pointMeasures;
    }

    public boolean getZ() {
        return hasZ;
    }

    public boolean getM() {
        return hasM;
    }
}
