/*
 * A JTS geometry collection that also records whether its content has Z and M values. The flags
 * are fixed at construction and only returned by getZ and getM, never checked against the members.
 */
package com.norrolix.geotools.util.dm;

import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryCollection;
import org.locationtech.jts.geom.GeometryFactory;

public class DmGeometryCollection extends GeometryCollection {
    private boolean hasZ;
    private boolean hasM;

    public DmGeometryCollection(Geometry[] geometries, GeometryFactory factory,boolean hasZ,boolean hasM){
        super(geometries,factory);
        this.hasZ = hasZ;
        this.hasM = hasM;
    }

    public boolean getZ(){
        return this.hasZ;
    }

    public boolean getM(){
        return this.hasM;
    }
}
