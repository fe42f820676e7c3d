/*
 * Reads values from an in-memory byte array with one shared position, so calls must follow the
 * data's layout. Byte order 1 means least significant byte first, and any other value means most
 * significant first. readerByteOrder describes the source bytes for readInt, readDouble and
 * getRepPartValue. outByteOrder is used only by readPart(int). mark and reset let a caller look
 * ahead and rewind.
 */
package com.norrolix.geotools.util;

import java.io.ByteArrayInputStream;

public class ByteReader {

    private ByteArrayInputStream reader;

    private int readerByteOrder;

    private int outByteOrder;

    public ByteReader(byte[] buf){
        this.reader = new ByteArrayInputStream(buf);
        this.readerByteOrder = 1;
        this.outByteOrder = 1;
    }

    public void setReaderByteOrder(int byteOrder){
        this.readerByteOrder = byteOrder;
    }

    public void setOutByteOrder(int byteOrder){
        this.outByteOrder = byteOrder;
    }

    public int getReaderByteOrder(){
        return this.readerByteOrder;
    }

    public void mark(){
        // ByteArrayInputStream ignores the read limit, so the mark stays valid however far reading
        // goes; reset returns to it, or to the start if mark was never called.
        this.reader.mark(0);
    }

    public void reset(){
        this.reader.reset();
    }

    public byte[] readPart(int len){
        byte[] buf = new byte[len];
        this.reader.read(buf,0,len);
        // Reverses the whole slice, so 01 02 03 04 becomes 04 03 02 01, turning one multi-byte
        // value into the output order.
        if (this.readerByteOrder != this.outByteOrder){
            for (int i=0; i<len/2;i++){
                byte temp = buf[i];
                buf[i] = buf[len-i-1];
                buf[len-i-1] = temp;
            }
            return buf;
        } else
            return buf;
    }

    public byte[] readPart(int len,int endian){
        byte[] buf = new byte[len];
        this.reader.read(buf,0,len);
        if (this.readerByteOrder != endian){
            for (int i=0; i<len/2;i++){
                byte temp = buf[i];
                buf[i] = buf[len-i-1];
                buf[len-i-1] = temp;
            }
            return buf;
        } else
            return buf;
    }

    public int read(){
        return this.reader.read();
    }

    public void skip(int offset){
        this.reader.skip(offset);
    }

    public int readSrid(){
        // Always three bytes, most significant first, whatever readerByteOrder is: bytes 01 02 03
        // give 65536 + 512 + 3 = 66051.
        return (read() << 16) + (read() << 8) + read();
    }

    public int readInt(){
        if(this.readerByteOrder == 1)
            return read() + (read() << 8) + (read() << 16) + (read() << 24);
        else
            return (read() << 24) + (read() << 16) + (read() << 8) + read();
    }

    public double readDouble(){
        long value = 0;
        if(this.readerByteOrder == 1){
            for (int i = 0; i < 8; i++) {
                // Each byte lands in its own 8-bit slot, so adding them gives the same result as
                // OR-ing them.
                value += ((long) read()) << (8 * i);
            }
            double result =  Double.longBitsToDouble(value);
            return result;
        } else {
            for (int i = 7; i >= 0; i--) {
                value += ((long) read()) << (8 * i);
            }
            double result = Double.longBitsToDouble(value);
            return result;
        }
    }

    public int getRepPartValue(int len){
        int value = 0;
        if(this.readerByteOrder == 1){
            for (int i = 0; i < len; i++) {
                // With len 2 and order 1, bytes 34 12 give 0x34 + (0x12 << 8) = 0x1234; the other
                // branch reads the same bytes as 0x3412.
                value += (read() << (8 * i));
            }
            return value;
        } else {
            for (int i = 0; i < len; i++) {
                value += (read() << (8 * (len - i - 1)));
            }
            return value;
        }
    }

    public int available(){
        return this.reader.available();
    }
}
