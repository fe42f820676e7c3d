package com.norrolix.geotools.util;

import oracle.spatial.util.ByteOrder;
import oracle.spatial.util.GeometryExceptionWithContext;

/**
 * Source of WKB/WKT tokens for the geometry parser. Binary implementations may treat the list and
 * separator markers as no-ops.
 */
public interface DmWkInputStream {

  /**
   * Reads a double of fixed length 8 bytes from the underlying input stream.
   *
   * @param byteOrder byteOrder of the source
   * @return the double read
   */
  double readDouble(ByteOrder byteOrder);

  /**
   * Reads a label expected to be of length 4 bytes from the underlying
   * input stream.
   *
   * @param byteOrder byteOrder of the source
   * @param defaultLabel label of the enclosing geometry, or -1
   * @return an int containing the label
   */
  int readLabel(ByteOrder byteOrder, int defaultLabel);

  /**
   * Returns a label value that will be meaningful only if the output stream
   * will also output inner labels.
   *
   * @return an unused value
   */
  int readInnerLabel();

  /**
   * Marks the beginning of a nested structure to the underlying input stream.
   */
  void readStartList();

  /**
   * Marks the beginning of a nested structure to the underlying input stream,
   * returning the number of elements of the structure.
   *
   * @param byteOrder endianness
   * @return number of elements of the structure
   */
  int readStartList(ByteOrder byteOrder);

  /**
   * Reads a byte from the underlying input stream.
   *
   * @return value of the byte read
   * @throws GeometryExceptionWithContext in case of problems reading from stream
   */
  int readByte() throws GeometryExceptionWithContext;

  /**
   * Marks the end of nested structure to the underlying input stream.
   */
  void readEndList();

  /**
   * Signals the end of reading a list.
   */
  void readEndListOrSeparator();

  /**
   * Signals the end of reading a sublist.
   */

  void readSeparator();

  /**
   * Reads the byte order marker from the underlying input stream.
   *
   * @return the byte order read
   * @throws GeometryExceptionWithContext in case of problems reading from stream
   */
  ByteOrder readByteOrder() throws GeometryExceptionWithContext;

    /**
     * Returns the number of ordinates to be read per point/element
     *
     * @return number of ordinates
     */
    public int getDimensions();

    /**
     * Sets the number of ordinates per point that later reads expect.
     */
    public void setDimensions(int dimensions);

}
