/*
 * A JTS Polygon with one ring and no holes, written as TRIANGLE in WKT, whose constructor rejects
 * any non-empty shell that does not hold exactly four points.
 */
package com.norrolix.geotools.util.dm;

import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LinearRing;
import org.locationtech.jts.geom.Polygon;
import org.locationtech.jts.io.WKTWriter;

public class DmTriangle extends Polygon {
    public DmTriangle(LinearRing shell, GeometryFactory factory) {
        super(shell, new LinearRing[0], factory);
        if(!shell.isEmpty()){
            int numPoints = shell.getNumPoints();
            // A closed ring repeats its first point, so four points mean three corners; an empty
            // shell skips the check.
            if(numPoints != 4)
                throw new IllegalArgumentException("Triangle must have exactly 4 points");
        }
    }

    public String toString(){
        WKTWriter writer = new WKTWriter(3);
        String wkt = writer.write(this);
        wkt = wkt.replace("POLYGON", "TRIANGLE");
        return wkt;
    }

    @Override
    protected int getTypeCode() {
        return 17;
    }
}
