package com.norrolix.geotools.util.ora;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.util.GeometryExceptionWithContext;
import oracle.sql.STRUCT;

/**
 * Converts between WKB bytes, JGeometry and JDBC STRUCT values. Implementations fix the byte order
 * used for writing when they are constructed.
 */
public interface DmWKAdapter {

    /**
     * Convert WKB to JGeometry
     * @param wkb
     * @return JGeometry
     * @throws GeometryExceptionWithContext
     */
    public JGeometry toJGeometry(byte [] wkb) throws GeometryExceptionWithContext;

    /**
     * Convert JGeometry to WKB
     * @param geom
     * @return WKB
     * @throws GeometryExceptionWithContext
     */
    public byte [] fromJGeometry(JGeometry geom) throws GeometryExceptionWithContext;

    /**
     * Convert WKB to Jdbc STRUCT
     * @param wkb
     * @param conn - JDBC connection to the database
     * @return Jdbc STRUCT
     * @throws SQLException
     * @throws GeometryExceptionWithContext
     */
    public STRUCT toSTRUCT(byte [] wkb, Connection conn) throws SQLException,GeometryExceptionWithContext;

    /**
     * Convert from the Jdbc STRUCT into WKB
     * @param struct - JDBC struct
     * @return WKB value
     * @throws SQLException
     * @throws GeometryExceptionWithContext
     */
    public byte [] fromSTRUCT(STRUCT struct) throws SQLException,GeometryExceptionWithContext;
}
