/*
 * Builds a byte array in memory by appending values, the write-side counterpart of ByteReader:
 * byte order 1 means least significant byte first and any other value most significant first. The
 * order applies to writeInt and writeDouble and can be changed with setByteOrder between writes;
 * writePart(byte[], int) reverses a slice only when its stated order differs from it.
 */
package com.norrolix.geotools.util;

import java.io.ByteArrayOutputStream;

public class ByteWriter {

    private ByteArrayOutputStream writer;

    private int byteOrder;

    public ByteWriter(){
        this.writer = new ByteArrayOutputStream();
        this.byteOrder = 1;
    }

    public ByteWriter(int byteOrder){
        this.writer = new ByteArrayOutputStream();
        this.byteOrder = byteOrder;
    }

    public int size(){
        return this.writer.size();
    }

    public void setByteOrder(int byteOrder){
        this.byteOrder = byteOrder;
    }

    public int getByteOrder(){
        return this.byteOrder;
    }

    public void write(int value){
        this.writer.write(value);
    }

    public void writePart(byte[] buf){
        this.writer.write(buf,0,buf.length);
    }

    public void writePart(byte[] buf, int endian){
        int len = buf.length;
        if(endian != this.byteOrder){
            byte[] tempBuf = new byte[buf.length];
            // The reversed bytes go into a copy, so the caller's array is left unchanged.
            System.arraycopy(buf,0,tempBuf,0,buf.length);
            for (int i=0; i<len/2;i++){
                byte temp = buf[i];
                tempBuf[i] = buf[len-i-1];
                tempBuf[len-i-1] = temp;
            }
            this.writer.write(tempBuf,0,len);
            return;
        }
        this.writer.write(buf,0,len);
    }


    public void writeSrid(int srid){
        // Three bytes, most significant first in either byte order, matching ByteReader.readSrid:
        // 66051 is written as 01 02 03.
        write((srid>>16)&0xFF);
        write((srid>>8)&0xFF);
        write((srid)&0xFF);
    }

    public void writeInt(int value){
        if(this.byteOrder == 1){
            write(value&0xFF);
            write((value>>8)&0xFF);
            write((value>>16)&0xFF);
            write((value>>24)&0xFF);
        }else {
            write((value>>24)&0xFF);
            write((value>>16)&0xFF);
            write((value>>8)&0xFF);
            write(value&0xFF);
        }
    }

    /**
     * Writes the value as an IEEE 754 double, the same bytes as writeDouble(double).
     */
    public void writeDouble(int value){
        writeDouble((double) value);
    }

    public void writeDouble(double value){
        // Raw bits keep any NaN payload as given instead of collapsing it to one canonical NaN.
        long longValue = Double.doubleToRawLongBits(value);
        byte[] byteRet = new byte[8];
        if(this.byteOrder == 1){
            for (int i = 0; i < 8; i++) {
                byteRet[i] = (byte) ((longValue >> (8 * i)) & 0xff);
            }
        }else {
            for (int i = 0; i < 8; i++) {
                byteRet[i] = (byte) ((longValue >> (8 * (8 - i - 1))) & 0xff);
            }
        }
        writePart(byteRet);
    }

    public byte[] toByteArray(){
        return this.writer.toByteArray();
    }
}
