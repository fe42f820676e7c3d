/*
 * Reads and writes geometries in binary WKB form by filling in the format hooks of DmWkBasis. The
 * inner stream reads from a byte array, with the order of each value passed in by the caller. The
 * write hooks put out byte-order markers, type codes, counts and doubles. Text-only hooks such as
 * separators and list ends do nothing, because binary WKB marks structure only by counts. The
 * count set through setNum is kept in an inherited field.
 */
package com.norrolix.geotools.util;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import oracle.spatial.util.ByteOrder;
import oracle.spatial.util.ByteOrderBigEndian;
import oracle.spatial.util.ByteOrderLittleEndian;
import oracle.spatial.util.GeometryExceptionWithContext;

public class DmWkb extends DmWkBasis implements DmWKAdapter {

  
    public DmWkb(ByteOrder byteOrder)
    {
        super(byteOrder);
    }

    public DmWkb(ByteOrder byteOrder,int numGeometries)
    {
        super(byteOrder,numGeometries);
    }


    /**
     * DmGeo2Util.wkbFromJGeo sets this to the JGeometry element count before calling
     * fromJGeometry.
     */
    public void setNum(int num){
        this.numGeometries = num;
    }



  public DmWkb() {
  }

  @Override
  protected DmWkInputStream getWKInputStream(byte[] buf) {
    // Each call makes a new stream, so its position and dimension setting are never shared between
    // parses.
    return new DWKBInputStream(buf);
  }

  protected class DWKBInputStream implements DmWkInputStream {

    protected final DataInputStream m_is;

    /**
     * Ordinates per point, starting at 2; held in a one-element array and changed only through
     * setDimensions.
     */
    protected int[] dimension = new int[1];

    /**
     * Creates a new stream to input a nested structure in binary format.
     *
     * @param buf the bytes to read from
     */
    public DWKBInputStream(byte[] buf) {
      // Multi-byte values are read through the ByteOrder passed to each call, not through
      // DataInputStream's own big-endian methods.
      m_is = new DataInputStream(new ByteArrayInputStream(buf));
      dimension[0] = 2;

    }

    @Override
    public double readDouble(ByteOrder byteOrder) {
      return byteOrder.readDouble(m_is);
    }

    protected int readUInt32(ByteOrder byteOrder) {
      return byteOrder.readUInt32(m_is);
    }

    @Override
    public void readStartList() {
      // Not supported.
    }

    @Override
    public int readStartList(ByteOrder byteOrder) {
      // A nested WKB list begins with its element count as a 4-byte unsigned value, so that count
      // is the return value.
      return readUInt32(byteOrder);
    }

    @Override
    public void readEndList() {
      // Not supported.
    }

    @Override
    public void readEndListOrSeparator() {
      // Not supported.
    }

    @Override
    public void readSeparator() {
      // Not supported.
    }

      /**
       * Returns the number of ordinates to be read per point/element
       *
       * @return number of ordinates
       */
      @Override
      public int getDimensions() {
          return dimension[0];
      }

      @Override
      public void setDimensions(int dimensions) {
          dimension[0] = dimensions;
      }

    /**
     * The label is the 4-byte geometry type code; defaultLabel is not used in binary form.
     */
    @Override
    public int readLabel(ByteOrder byteOrder, int defaultLabel) {
      return readUInt32(byteOrder);
    }

    @Override
    public int readInnerLabel() {
      // Binary WKB has no inner labels, so -1 is returned without reading.
      return -1;
    }

    @Override
    public int readByte() throws GeometryExceptionWithContext {
      try {
        // The byte is returned sign-extended, so values above 127 come back negative; reading past
        // the end of the buffer is reported as GeometryExceptionWithContext.
        return m_is.readByte();
      } catch (IOException exception) {
        throw new GeometryExceptionWithContext(null,
                                               "IOException: " + exception.
                                               toString(),
                                               null);
      }
    }

    @Override
    public ByteOrder readByteOrder() throws GeometryExceptionWithContext {
      try {
        // Marker 0 means big-endian and 1 little-endian, as in DmGeo2Util.wkbToJGeo; any other
        // value stops the parse.
        int byteOrder = m_is.readByte();
        switch (byteOrder) {
          case 0:
              return ByteOrder.BIG_ENDIAN;
          case 1:
              return ByteOrder.LITTLE_ENDIAN;
          default:
            throw new GeometryExceptionWithContext(null,
                "Byte order can only be either BIG_ENDIAN (encoded as 0) "
                + "or LITTLE_ENDIAN (encoded as 1). Found encoding "
                + byteOrder,
                null);
        }
      }
      catch (IOException exception) {
        throw new GeometryExceptionWithContext(null,
                                               "IOException: " + exception.
                                               toString(),
                                               null);
      }
    }
  }

  @Override
  protected void writeDouble(ByteOrder byteOrder, DataOutputStream os,
                             double source) throws
      GeometryExceptionWithContext {
    byteOrder.writeDouble(os, source);
  }

  protected void writeUInt32(ByteOrder byteOrder, DataOutputStream os,
                             int source) throws GeometryExceptionWithContext {
    byteOrder.writeUInt32(os, source);
  }

  @Override
  protected void writeByteOrder(DataOutputStream os) throws
      GeometryExceptionWithContext {
    // The marker comes from the instance's default order, not from the order passed to the other
    // write methods.
    if (m_defaultByteOrder instanceof ByteOrderBigEndian) {
      writeByte(os, 0);
    }
    else if (m_defaultByteOrder instanceof ByteOrderLittleEndian) {
      writeByte(os, 1);
    }
    else {
      throw new GeometryExceptionWithContext(null,
                                             "No default byte order has been specified.",
                                             null);
    }
  }

  @Override
  protected void writeLabel(DataOutputStream os, int wkbType, int endOfListLabel,
                            ByteOrder byteOrder) throws
      GeometryExceptionWithContext {
    // endOfListLabel has no binary form, so only the type code is written, as 4 bytes in the given
    // order.
    byteOrder.writeUInt32(os, wkbType);
  }

  @Override
  protected void writeInnerLabel(DataOutputStream os, int wkbType,
                                 int endOfListLabel) throws
      GeometryExceptionWithContext {

    // This method is not needed

  }

  @Override
  protected void writeCoordPairSeparator(DataOutputStream os) throws
      GeometryExceptionWithContext {
    // This method is not needed
  }

  @Override
  protected void writeGeometrySeparator(DataOutputStream os) throws
      GeometryExceptionWithContext {
    // This method is not needed
  }

  @Override
  protected void writeXYSeparator(DataOutputStream os) throws
      GeometryExceptionWithContext {
    // This method is not needed
  }

  @Override
  protected void writeBeginningOfList(ByteOrder byteOrder, DataOutputStream os,
                                      int numElements) throws
      GeometryExceptionWithContext {
    // Writes the element count that readStartList reads back.
    byteOrder.writeUInt32(os, numElements);
  }

  @Override
  protected void writeBeginningOfList(DataOutputStream os) throws
      GeometryExceptionWithContext {
    // This method is not needed
  }

  @Override
  protected void writeEndOfList(DataOutputStream os) throws
      GeometryExceptionWithContext {
    // This method is not needed
  }

  @Override
  protected void writeByte(DataOutputStream os, int value) throws
      GeometryExceptionWithContext {
    try {
    	 // Only the low 8 bits of value are written.
    	 os.write(value);
    }
    catch (IOException exception) {
      throw new GeometryExceptionWithContext(null,
                                             "IOException: " + exception.
                                             toString(),
                                             null);
    }
  }

}
