package com.norrolix.geotools.util.ora;

import oracle.spatial.util.ByteOrder;
import oracle.spatial.util.GeometryExceptionWithContext;

/**
 * A Wk Inputstream representing WK or WKB ASCII text
 */
public interface DmWkInputStream
{
  /**
   * Return the value of the double. Depending upon the implementation the value
   * may be read from a String or a byte Array.
   * @param order ByteOrder of the double
   * @return the next double with the data stream.
   */
  public double readDouble( ByteOrder order );

  /**
   * Returns the next label available in Input Stream
   * @param order ByteOrder of the int
   * @param reference label of the enclosing geometry, or -1
   * @return the next Integer in the data stream.
   */
  public int readLabel(ByteOrder order, int reference);

  /**
   * Returns the next inner label available in Input Stream
   * @return the next Integer in the data stream.
   */
  public int readInnerLabel();

  /**
   * Read next start of list
   */
  public void readStartList();

  /**
   * Read next start of list
   * @param order ByteOrder of the int
   * @return the next Integer in the data stream.
   */
  public int readStartList(ByteOrder order);

  /**
   * Read the next Byte
   * @return the next Byte in the data stream.
   * @throws GeometryExceptionWithContext
   */
  public int readByte() throws GeometryExceptionWithContext;

  /**
   * Read next end of list denoting end of an open list
   */
  public void readEndList();

  /**
   * Read next end of list denoting end of an open list, or
   * a list separator
   */
  public void readEndListOrSeparator();

  /**
   *  Reads and consumes the next list separator.
   */
  public void readSeparator();

  /**
   * ByteOrder of input data
   * @return ByteOrder of the underlying WKB stream.
   * @throws GeometryExceptionWithContext
   */
  public ByteOrder readByteOrder() throws GeometryExceptionWithContext;

  /**
   * Returns the dimensions of the geometry
   */
  public int getDimensions();

  /**
   * Sets the dimensions of the geometry
   * @param dimensions
   */
  public void setDimensions(int dimensions);

}
