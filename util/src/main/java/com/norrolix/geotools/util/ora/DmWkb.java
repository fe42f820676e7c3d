/*
 * Supplies the binary (WKB) versions of the read and write hooks that DmWkBasis calls. When
 * writing, the byte-order flag is a single byte (0 or 1), type labels and list counts are uint32
 * values in the given order, and doubles go through ByteOrder. Separators, list brackets and inner
 * labels write nothing. Reading goes through DWKBInputStream, which consumes the byte array in
 * order. Reads must therefore follow the same sequence the writer produced.
 */
package com.norrolix.geotools.util.ora;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import oracle.spatial.util.ByteOrder;
import oracle.spatial.util.ByteOrderBigEndian;
import oracle.spatial.util.ByteOrderLittleEndian;
import oracle.spatial.util.GeometryExceptionWithContext;

public class DmWkb extends DmWkBasis implements DmWKAdapter
{
    public DmWkb(ByteOrder byteOrder) {
        super(byteOrder);
    }

    public DmWkb(ByteOrder byteOrder, int num) {
        super(byteOrder, num);
    }


    /**
     * This overwrites the inherited numGeometries; wkbFromJGeo sets it before writing.
     */
    public void setNum(int num) {
        this.numGeometries = num;
    }

    /**
     * m_defaultByteOrder is left to DmWkBasis. writeByteOrder throws unless it is a big- or
     * little-endian instance.
     */
    public DmWkb() {
    }

    @Override
    protected DmWkInputStream getWKInputStream( byte[] data )
    {
        // A fresh stream is built for each byte array, so parsing starts at offset 0 with two
        // dimensions.
        return new DWKBInputStream( data );
    }

    @Override
    protected void writeDouble(ByteOrder order,DataOutputStream os, double value) throws
            GeometryExceptionWithContext
    {
        order.writeDouble(os, value);
    }

    protected void writeUInt32(ByteOrder order,DataOutputStream os, int value) throws
            GeometryExceptionWithContext {
        order.writeUInt32(os, value);
    }

    @Override
    protected void writeByteOrder(DataOutputStream os) throws
            GeometryExceptionWithContext {

        // Flag 0 marks big-endian and flag 1 marks little-endian, matching readByteOrder.
        if( m_defaultByteOrder instanceof ByteOrderBigEndian )
        {
            writeByte(os, 0);
        }
        else if( m_defaultByteOrder instanceof ByteOrderLittleEndian)
        {
            writeByte(os, 1);
        }
        else
            throw new GeometryExceptionWithContext(null, "No default byte order has been specified.", null);
    }

    @Override
    protected void writeLabel(DataOutputStream os, int label, int reference, ByteOrder order) throws
            GeometryExceptionWithContext {
        // The label is written as a plain uint32; reference is ignored, and no dimension flag is
        // folded into the type code.
        order.writeUInt32(os, label);
    }

    @Override
    protected void writeInnerLabel(DataOutputStream os, int label, int reference) throws
            GeometryExceptionWithContext
    {
        // no writing
    }

    @Override
    protected void writeCoordPairSeparator(DataOutputStream os) throws
            GeometryExceptionWithContext
    {
        // no writing
    }

    @Override
    protected void writeGeometrySeparator(DataOutputStream os) throws
            GeometryExceptionWithContext
    {
        // no writing
    }

    @Override
    protected void writeXYSeparator(DataOutputStream os) throws
            GeometryExceptionWithContext
    {
        // no writing
    }

    @Override
    protected void writeBeginningOfList(ByteOrder order,DataOutputStream os, int nCoords) throws
            GeometryExceptionWithContext {
        // The count is written as a uint32. For example, 3 points in little-endian order gives 03
        // 00 00 00.
        order.writeUInt32(os, nCoords);
    }

    @Override
    protected void writeBeginningOfList(DataOutputStream os) throws
            GeometryExceptionWithContext {
        // no writing
    }

    @Override
    protected void writeEndOfList(DataOutputStream os) throws
            GeometryExceptionWithContext {
        // no writing
    }

    @Override
    protected void writeByte(DataOutputStream os, int bval) throws
            GeometryExceptionWithContext {
        try
        {
            os.write(bval);
        }
        catch(IOException e)
        {
            // The IOException is wrapped so callers deal only with GeometryExceptionWithContext.
            throw new GeometryExceptionWithContext(null, "IOException: " + e.toString(), null);
        }
    }
    /**
     * Inner class responsible for reading a WKB byte array
     *
     */
    protected class DWKBInputStream implements DmWkInputStream
    {
        protected final DataInputStream m_is;
        /**
         * The dimension is held in a one-element array that starts at 2; setDimensions replaces
         * that value.
         */
        protected int[] dimension = new int[1];

        public DWKBInputStream(byte[] data)
        {
            m_is = new DataInputStream(new ByteArrayInputStream(data));
            dimension[0] = 2;
        }

        @Override
        public double readDouble( ByteOrder order )
        {
            return order.readDouble( m_is );
        }

        protected int readUInt32(ByteOrder order)
        {

            return order.readUInt32( m_is );
        }


        @Override
        public void readStartList()
        {
            //no parenthesis for a binary string
        }

        @Override
        public int readStartList(ByteOrder order)
        {
            // The list length is read as a uint32, mirroring writeBeginningOfList(order, ...).
            return readUInt32(order);
        }

        @Override
        public void readEndList()
        {
            //no parenthesis for a binary string
        }

        @Override
        public void readEndListOrSeparator()
        {
            //nothing to be read
        }

        @Override
        public void readSeparator()
        {
            //nothing to be read
        }

        @Override
        public int getDimensions()
        {
            return dimension[0];
        }

        @Override
        public void setDimensions( int dimensions )
        {
            this.dimension[0] = dimensions;
        }

        @Override
        public int readLabel(ByteOrder order, int reference){

            // reference is ignored; the full uint32 is returned without a range check.
            return readUInt32(order);
        }

        @Override
        public int readInnerLabel()
        {
            // -1 means no inner label, since writeInnerLabel writes none.
            return -1;
        }

        @Override
        public int readByte() throws
                GeometryExceptionWithContext
        {
            try
            {
                // readByte returns a signed value, so bytes 0x80 to 0xFF come back negative.
                return m_is.readByte();
            }
            catch(IOException e)
            {
                throw new GeometryExceptionWithContext(null, "IOException: " + e.toString(), null);
            }
        }

        @Override
        public ByteOrder readByteOrder() throws
                GeometryExceptionWithContext
        {
            try
            {
                byte encoding = m_is.readByte();
                // Any other flag value, for example 2, is rejected below.
                switch (encoding)
                {
                    case 0:
                        return ByteOrder.BIG_ENDIAN;
                    case 1:
                        return ByteOrder.LITTLE_ENDIAN;
                    default:
                        throw new GeometryExceptionWithContext(null, "Byte order can only be either BIG_ENDIAN (encoded as 0) or LITTLE_ENDIAN (encoded as 1). Found encoding " + encoding, null);
                }
            }
            catch(IOException e)
            {
                // At the end of the data, readByte throws EOFException, which is an IOException
                // and is wrapped here.
                throw new GeometryExceptionWithContext(null, "IOException: " + e.toString(), null);
            }
        }
    }
}
