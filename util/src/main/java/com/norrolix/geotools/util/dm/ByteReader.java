/*
 * Reads a byte array front to back and decodes bytes, raw slices, ints, doubles and 3-byte SRIDs.
 * Multi-byte values follow a reader byte order, where 1 means little-endian and any other value
 * means big-endian. readPart also checks an output order and reverses the returned slice when the
 * two orders differ. mark and reset let a caller look ahead and then rewind. Every method moves
 * the same stream position, so calls must follow the layout of the data.
 */
package com.norrolix.geotools.util.dm;

import java.io.ByteArrayInputStream;

/**
 * 
 * 描述:  Byte Reader
 */

public class ByteReader {
    private ByteArrayInputStream reader;
    /**
     * Byte order of the incoming data. readInt, readDouble and getRepPartValue test only for 1 and
     * treat every other value as big-endian.
     */
    private int readerByteOrder;
    /**
     * Order that readPart(int) should return bytes in. It is only compared for equality with
     * readerByteOrder.
     */
    private int outByteOrder;

    /**
     * 构造函数 传入字节数组
     * 
     * @param buf
     */
    public ByteReader(byte[] buf) {
        this.reader = new ByteArrayInputStream(buf);
        // 1 表示小端字节序
        readerByteOrder = 1;
        outByteOrder = 1;
    }

    /**
     * 设置字节顺序
     * 
     * @param byteOrder
     */
    public void setReaderByteOrder(int byteOrder) {
        this.readerByteOrder = byteOrder;
    }

    /**
     * 设置输出的字节顺序
     * 
     * @param byteOrder
     */
    public void setOutByteOrder(int byteOrder) {
        this.outByteOrder = byteOrder;
    }
    
    /**
     * 获取字节顺序
     * 
     * @return 
     */
    public int getReaderByteOrder(){
        return readerByteOrder;
    }

    /**
     * 标记当前位置
     */
    public void mark() {
        // ByteArrayInputStream ignores the read limit, so the mark stays valid however far later
        // reads go.
        reader.mark(0);
    }

    /**
     * 还原到标记位置
     */
    public void reset() {
        // If mark was never called, ByteArrayInputStream goes back to the start of the buffer.
        reader.reset();
    }

    /**
     * 读取len个字节，字节顺序与输出顺序不同时反转
     * 
     * @param len
     * @return
     */
    public byte[] readPart(int len) {
        byte[] buf = new byte[len];
        reader.read(buf, 0, len);
        // Reversal example: bytes 01 02 03 04 with orders 1 and 2 come back as 04 03 02 01. In an
        // odd-length slice the middle byte stays where it is.
        if (readerByteOrder != outByteOrder) {
            for (int i = 0; i < len / 2; ++i) {
                byte temp = buf[i];
                buf[i] = buf[len - i - 1];
                buf[len - i - 1] = temp;
            }
            return buf;
        } else {
            return buf;
        }
    }

    /**
     * 
     * 读取len个字节，字节顺序与endian不同时反转
     * 
     * @param 长度，字节顺序
     * @return
     */
    public byte[] readPart(int len, int endian) {
        byte[] buf = new byte[len];
        reader.read(buf, 0, len);
        // The caller's endian takes the place of outByteOrder for this call only.
        if (readerByteOrder != endian) {
            for (int i = 0; i < len / 2; ++i) {
                byte temp = buf[i];
                buf[i] = buf[len - i - 1];
                buf[len - i - 1] = temp;
            }
            return buf;
        } else {
            return buf;
        }
    }

    /**
     * 
     * 读取一个字节
     * 
     * @return
     */
    public int read() {
        return reader.read();
    }

    /**
     * 偏移
     * 
     * @param 偏移量
     */
    public void skip(int offset) {
        reader.skip(offset);
    }

    /**
     * 读取Srid
     * 
     * @return int<br>
     */
    public int readSrid() {
        // The SRID is always three bytes, most significant first, whatever readerByteOrder is.
        // Bytes 00 10 E6 give 0x0010E6, which is 4326.
        return (read() << 16) + (read() << 8) + read();
    }

    /**
     * 用以快速读取4个字节为整数，省掉中间的数组
     * 
     * @return int<br>
     */
    public int readInt() {
        if (readerByteOrder == 1) {
            // With order 1, bytes 01 00 00 00 give 1. The big-endian branch reads the same bytes
            // as 0x01000000.
            return read() + (read() << 8) + (read() << 16) + (read() << 24);
        } else {
            return (read() << 24) + (read() << 16) + (read() << 8) + read();
        }
    }

    /**
     * @return double<br>
     */
    public double readDouble() {
        long value = 0;
        if (readerByteOrder == 1) {
            for (int i = 0; i < 8; ++i) {
                // Each byte is cast to long before the shift. An int shift by 32 to 56 bits would
                // wrap modulo 32 and corrupt the high bytes.
                value += ((long) read()) << (i * 8);
            }
            double result = Double.longBitsToDouble(value);
            return result;
        } else {
            for (int i = 7; i >= 0; --i) {
                value += ((long) read()) << (i * 8);
            }
            double result = Double.longBitsToDouble(value);
            return result;
        }
    }

    /**
     * 读取长度等于len的部分对应的整数
     * 
     * @param 长度
     * @return int
     */
    public int getRepPartValue(int len) {

        // Works like readInt but for len bytes. For example, len 2 with order 1 over bytes 34 12
        // gives 0x1234.
        int value = 0;
        if (readerByteOrder == 1) {
            for (int i = 0; i < len; ++i) {
                value += read() << (i * 8);
            }
            return value;
        } else {
            for (int i = 0; i < len; ++i) {
                value += read() << ((len - i - 1) * 8);
            }
            return value;
        }
    }

    /**
     * 剩余
     * 
     * @return int<br>
     */
    public int available() {
        // Number of bytes left between the current position and the end of the buffer.
        return reader.available();
    }
}
