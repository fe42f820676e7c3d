/*
 * Stand-in for Oracle Spatial's oracle.spatial.geometry.JGeometry (not served by a public
 * registry), written from this project's callers only: an SDO_GEOMETRY value (gtype, SRID,
 * SDO point, element info triplets, ordinates) and its round trip through a Struct.
 */
package oracle.spatial.geometry;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Struct;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import oracle.sql.STRUCT;

public class JGeometry {

    private final int gtype;
    private int srid;
    private final double[] point;
    private final int[] elemInfo;
    private final double[] ordinates;

    public JGeometry(double x, double y, int srid) {
        this(2001, srid, new double[] {x, y}, null, null);
    }

    public JGeometry(double x, double y, double z, int srid) {
        this(3001, srid, new double[] {x, y, z}, null, null);
    }

    public JGeometry(int gtype, int srid, int[] elemInfo, double[] ordinates) {
        this(gtype, srid, null, elemInfo, ordinates);
    }

    private JGeometry(int gtype, int srid, double[] point, int[] elemInfo, double[] ordinates) {
        this.gtype = gtype;
        this.srid = srid;
        this.point = point;
        this.elemInfo = elemInfo;
        this.ordinates = ordinates;
    }

    /** The simple type, the last two digits of the gtype (1 point ... 7 multipolygon). */
    public int getType() {
        return gtype % 100;
    }

    public int getDimensions() {
        return gtype / 1000;
    }

    public int[] getElemInfo() {
        return elemInfo;
    }

    public double[] getOrdinatesArray() {
        return ordinates;
    }

    public double[] getPoint() {
        return point;
    }

    public int getSRID() {
        return srid;
    }

    public void setSRID(int srid) {
        this.srid = srid;
    }

    /**
     * One geometry per top-level element: an outer ring with its inner rings, a compound header
     * with its subelements, a surface with its polygons, a point or a point cluster.
     */
    public JGeometry[] getElements() {
        if (elemInfo == null) {
            return point == null ? new JGeometry[0] : new JGeometry[] {this};
        }
        List<JGeometry> elements = new ArrayList<>();
        int i = 0;
        while (i < elemInfo.length) {
            int start = i;
            int etype = elemInfo[i + 1];
            if (etype % 1000 == 6) {
                i += 3;
                for (int n = 0; n < elemInfo[start + 2] && i < elemInfo.length; n++) {
                    i = skipInnerRings(skipRecord(i));
                }
            } else {
                i = skipInnerRings(skipRecord(i));
            }
            elements.add(element(start, i));
        }
        return elements.toArray(new JGeometry[0]);
    }

    /** Index past the record at i and, for a compound line or ring header, its subelements. */
    private int skipRecord(int i) {
        int etype = elemInfo[i + 1];
        return (etype == 4 || etype % 1000 == 5) ? i + 3 * (1 + elemInfo[i + 2]) : i + 3;
    }

    private int skipInnerRings(int i) {
        while (i < elemInfo.length && elemInfo[i + 1] / 1000 == 2) {
            i = skipRecord(i);
        }
        return i;
    }

    private JGeometry element(int start, int end) {
        int first = elemInfo[start] - 1;
        int last = end < elemInfo.length ? elemInfo[end] - 1 : ordinates.length;
        int[] info = Arrays.copyOfRange(elemInfo, start, end);
        for (int k = 0; k < info.length; k += 3) {
            info[k] -= first;
        }
        int etype = elemInfo[start + 1] % 1000;
        int type = etype == 1 ? (elemInfo[start + 2] == 1 ? 1 : 5) : (etype == 2 || etype == 4) ? 2 : 3;
        return new JGeometry(getDimensions() * 1000 + type, srid, info, Arrays.copyOfRange(ordinates, first, last));
    }

    /** Builds MDSYS.SDO_GEOMETRY (gtype, srid, point, elem info, ordinates) on the connection. */
    public static Struct storeJS(JGeometry geom, Connection conn) throws SQLException {
        Struct sdoPoint = geom.point == null ? null : conn.createStruct("MDSYS.SDO_POINT_TYPE",
                new Object[] {geom.point[0], geom.point[1], geom.point.length > 2 ? geom.point[2] : null});
        Object[] attrs = {geom.gtype, geom.srid, sdoPoint, geom.elemInfo, geom.ordinates};
        return conn.createStruct("MDSYS.SDO_GEOMETRY", attrs);
    }

    public static JGeometry loadJS(Struct struct) throws SQLException {
        Object[] attrs = struct.getAttributes();
        int gtype = ((Number) attrs[0]).intValue();
        int srid = attrs[1] == null ? 0 : ((Number) attrs[1]).intValue();
        double[] point = null;
        if (attrs[2] != null) {
            Object[] xyz = ((Struct) attrs[2]).getAttributes();
            point = new double[xyz[2] == null ? 2 : 3];
            for (int i = 0; i < point.length; i++) {
                point[i] = ((Number) xyz[i]).doubleValue();
            }
        }
        return new JGeometry(gtype, srid, point, (int[]) attrs[3], (double[]) attrs[4]);
    }

    /** Same as storeJS; the struct that an Oracle connection returns is an oracle.sql.STRUCT. */
    public static STRUCT store(JGeometry geom, Connection conn) throws SQLException {
        return (STRUCT) storeJS(geom, conn);
    }

    public static JGeometry load(STRUCT struct) throws SQLException {
        return loadJS(struct);
    }
}
