/*
 * A JTS MultiPolygon that stands for a polyhedral surface. Its Z and M flags are either passed in
 * or read from the first polygon. Its text form is the multipolygon WKT under the
 * POLYHEDRALSURFACE keyword.
 */
package com.norrolix.geotools.util.dm;

import org.locationtech.jts.geom.CoordinateSequence;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.MultiPolygon;
import org.locationtech.jts.geom.Polygon;
import org.locationtech.jts.io.WKTWriter;

public class DmPolyhedralSurface extends MultiPolygon {
    private boolean hasZ;
    private boolean hasM;

    public DmPolyhedralSurface(Polygon[] polygons, GeometryFactory factory) {
        super(polygons, factory);
        // Only the first polygon's exterior ring is inspected and the other polygons are not
        // looked at; an empty array gives false for both flags.
        if(polygons.length != 0){
            CoordinateSequence cs = polygons[0].getExteriorRing().getCoordinateSequence();
            hasM = cs.hasM();
            hasZ = cs.hasZ();
        }else{
            hasM = false;
            hasZ = false;
        }
    }

    public DmPolyhedralSurface(Polygon[] polygons, GeometryFactory factory, boolean hasZ, boolean hasM) {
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

    public String toString(){
        WKTWriter writer = new WKTWriter(3);
        String wkt = writer.write(this);
        // WKTWriter names the type MULTIPOLYGON; this swaps that keyword and leaves the coordinate
        // text unchanged.
        wkt = wkt.replace("MULTIPOLYGON", "POLYHEDRALSURFACE");
        return wkt;
    }

    @Override
    protected int getTypeCode() {
        return 15;
    }
}
