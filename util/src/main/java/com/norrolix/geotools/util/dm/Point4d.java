package com.norrolix.geotools.util.dm;

/**
 * A point with x, y, z and m ordinates, used by the parsers while computing boxes.
 */
public class Point4d {
    public double x;
    public double y;
    public double z;
    public double m;

    public Point4d() {
    }

    public Point4d(double x, double y, double z, double m) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.m = m;
    }
}
