package com.norrolix.geotools.util;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.util.GeometryExceptionWithContext;
import oracle.sql.STRUCT;

/**
 * Adapter interface between Oracle Well-Known Format (WKT, WKB, and
 * extended versions) and JAVA STRUCT GEOMETRY and JGeometry objects.
 */
public interface DmWKAdapter {

    /**
     * Converts Well-Known binary format data into a JGeometry object.
     *
     * @param wkb the geometry object in Well-Known binary format
     * @return the corresponding JGeometry object
     */
    public JGeometry toJGeometry(byte[] wkb) throws
                                                    GeometryExceptionWithContext;

    /**
     * Converts a J/GEOMETRY object into a byte array of the corresponding well
     * known binary (WKB).
     *
     * @param geom the 2D/3D/4D geometry object.
     * @return the converted well known binary
     */
    public byte[] fromJGeometry(JGeometry geom) throws
                                                    GeometryExceptionWithContext;

    /**
     * Converts Well-Known binary format data into a STRUCT GEOMETRY object.
     *
     * @param wkb the geometry object in Well-Known binary format
     * @param connection the connection used while adapting the bytes to a STRUCT object
     *        NOTE: A connection must be specified.
     * @return the corresponding STRUCT GEOMETRY object
     */
    public STRUCT toSTRUCT(byte[] wkb, Connection connection) throws
                                                                  SQLException,
                                                                  GeometryExceptionWithContext;

    /**
     * Converts a STRUCT GEOMETRY object into a byte array of the corresponding
     * well known binary (WKB).
     *
     * @param geom the 2D/3D/4D geometry object.
     * @return the converted well known binary
     */
    public byte[] fromSTRUCT(STRUCT geom) throws
                                              SQLException,
                                              GeometryExceptionWithContext;

}
