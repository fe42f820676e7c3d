/*
 * Extends the GeoTools MultiSurface, passing the components and tolerance through, and adds hasZ
 * and hasM flags that are stored as given and read back through getZ and getM.
 */
package com.norrolix.geotools.util.dm;

import java.util.List;

import org.geotools.geometry.jts.MultiSurface;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.Polygon;

public class DmMultiSurface extends MultiSurface {
    private boolean hasZ;
    private boolean hasM;

    public DmMultiSurface(List<Polygon> components, GeometryFactory factory, double tolerance, boolean hasZ, boolean hasM) {
        super(components, factory, tolerance);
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
