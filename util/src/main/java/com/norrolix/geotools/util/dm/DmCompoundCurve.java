/*
 * A GeoTools compound curve made from line string components that carries Z and M flags supplied
 * by the caller. Unlike the circular types, it copies no per-point measures.
 */
package com.norrolix.geotools.util.dm;

import java.util.List;

import org.geotools.geometry.jts.CompoundCurve;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LineString;

public class DmCompoundCurve extends CompoundCurve {
    private boolean hasZ;
    private boolean hasM;

    public DmCompoundCurve(List<LineString> components, GeometryFactory factory, double tolerance, boolean hasZ,
            boolean hasM) {
        super(components, factory, tolerance);
        // The flags are stored as given and are not checked against the components.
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
