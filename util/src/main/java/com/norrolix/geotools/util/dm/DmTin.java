/*
 * A JTS MultiPolygon made of DmTriangle members that stands for a TIN. Its Z and M flags are
 * passed in or taken from the first triangle's exterior ring. toString relabels the multipolygon
 * WKT as TIN.
 */
package com.norrolix.geotools.util.dm;

import org.locationtech.jts.geom.CoordinateSequence;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.MultiPolygon;
import org.locationtech.jts.io.WKTWriter;

public class DmTin extends MultiPolygon {
    private boolean hasZ;
    private boolean hasM;

    public DmTin(DmTriangle[] triangles, GeometryFactory factory) {
        super(triangles, factory);
        // An empty triangle array leaves both flags false; otherwise the first triangle alone
        // decides them.
        if(triangles.length != 0){
            CoordinateSequence cs = triangles[0].getExteriorRing().getCoordinateSequence();
            hasM = cs.hasM();
            hasZ = cs.hasZ();
        }else{
            hasM = false;
            hasZ = false;
        }
    }

    public DmTin(DmTriangle[] triangles, GeometryFactory factory, boolean hasZ, boolean hasM) {
        super(triangles, factory);
        this.hasZ = hasZ;
        this.hasM = hasM;
    }

    public boolean getZ() {
        return hasZ;
    }

    public boolean getM() {
        return hasM;
    }

    public String toString(){
        WKTWriter writer = new WKTWriter(3);
        String wkt = writer.write(this);
        wkt = wkt.replace("MULTIPOLYGON", "TIN");
        return wkt;
    }

    @Override
    protected int getTypeCode() {
        // Because JTS compareTo orders mixed classes by this code, a TIN sorts apart from a plain
        // MultiPolygon.
        return 16;
    }
}
