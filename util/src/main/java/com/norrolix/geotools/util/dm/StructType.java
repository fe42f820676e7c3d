package com.norrolix.geotools.util.dm;

/**
 * Kind of database struct to build: geometry, geography, or a 2D / 3D box.
 */
public enum StructType {
    GEOM, GEOG, BOX2D, BOX3D
}
