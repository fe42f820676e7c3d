/*
 * A JTS MultiLineString that also records whether its coordinates carry Z and M values; the flags
 * come from the caller and are never checked against the line strings.
 */
package com.norrolix.geotools.util.dm;

import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.MultiLineString;

public class DmMultiLineString extends MultiLineString {
    private boolean hasZ;
    private boolean hasM;

    public DmMultiLineString(LineString[] lineStrings, GeometryFactory factory, boolean hasZ, boolean hasM) {
        super(lineStrings, factory);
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
