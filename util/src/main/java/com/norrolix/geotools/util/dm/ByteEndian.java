package com.norrolix.geotools.util.dm;

/**
 * 
 * 描述: 字节顺序
 */

public enum ByteEndian {
    /**
     * NDR and XDR are the WKB names for little-endian and big-endian order. ByteReader and
     * ByteWriter take a plain int instead, where 1 means little-endian.
     */
    NDR, XDR
}
