/*
 * Builds a byte array in memory by appending bytes, slices, shorts, ints, doubles and 3-byte
 * SRIDs. Multi-byte values are laid out by a byte order, where 1 means little-endian and any other
 * value means big-endian. writeInt, writeDouble(double) and writeSrid use the same layouts as
 * ByteReader's readInt, readDouble and readSrid. So bytes written in one order read back correctly
 * with the same reader order. The order can change between writes, and toByteArray returns
 * everything appended so far.
 */
package com.norrolix.geotools.util.dm;

import java.io.ByteArrayOutputStream;

/**
 * 
 * 描述: Byte Writer
 */

public class ByteWriter {
    private ByteArrayOutputStream writer;
    /**
     * Target order for multi-byte writes. The no-argument constructor sets it to 1, which is
     * little-endian.
     */
    private int byteOrder;

    /**
     * 
     * ByteWriter
     * 
     */
    public ByteWriter() {
        writer = new ByteArrayOutputStream();
        // 1 表示小端字节序
        byteOrder = 1;
    }

    /**
     * ByteWriter
     * 
     * @param byteOrder
     *            void
     */
    public ByteWriter(int byteOrder) {
        writer = new ByteArrayOutputStream();
        this.byteOrder = byteOrder;
    }

    /**
     * 大小
     * 
     * @return int
     */
    public int size() {
        return writer.size();
    }

    /**
     * 设置字节顺序
     * 
     * @param byteOrder
     */
    public void setByteOrder(int byteOrder) {
        this.byteOrder = byteOrder;
    }

    /**
     * 获取字节顺序
     * 
     * @return
     */
    public int getByteOrder() {
        return this.byteOrder;
    }

    /**
     * 写入 void
     * 
     * @param value
     */
    public void write(int value) {
        // ByteArrayOutputStream keeps only the low 8 bits of value, so 0x1FF is written as FF.
        writer.write(value);
    }

    /**
     * 写入
     * 
     * @param buf
     *            void
     */
    public void writePart(byte[] buf) {
        // Appends buf exactly as given, with no byte-order handling.
        writer.write(buf, 0, buf.length);
    }

    /**
     * 写入字节
     * 
     * @param buf
     * @param endian
     *            void
     */
    public void writePart(byte[] buf, int endian) {
        int len = buf.length;
        // endian is the order buf is already in. If it differs from byteOrder, the bytes are
        // reversed into a copy and the caller's array is left unchanged. For example, 01 02 03
        // with endian 2 and byteOrder 1 is written as 03 02 01.
        if (endian != byteOrder) {
            byte[] tempBuf = new byte[buf.length];
            System.arraycopy(buf, 0, tempBuf, 0, buf.length);
            for (int i = 0; i < len / 2; ++i) {
                byte temp = buf[i];
                tempBuf[i] = buf[len - i - 1];
                tempBuf[len - i - 1] = temp;
            }
            writer.write(tempBuf, 0, len);
        } else {
            writer.write(buf, 0, len);
        }
    }

    /**
     * 写入srid
     * 
     * @param srid
     *            void
     */
    public void writeSrid(int srid) {
        // Always three bytes, high byte first, whatever byteOrder is, to match readSrid. For
        // example, 4326 (0x0010E6) is written as 00 10 E6.
        write((srid >> 16) & 0xFF);
        write((srid >> 8) & 0xFF);
        write(srid & 0xFF);
    }

    /**
     * 写入short
     * 
     * @param value
     *            void
     */
    public void writeShort(int value) {
        // Only the low 16 bits are written. 0x1234 becomes 34 12 when byteOrder is 1 and 12 34
        // otherwise.
        if (byteOrder == 1) {
            write(value & 0xFF);
            write((value >> 8) & 0xFF);
        } else {
            write((value >> 8) & 0xFF);
            write(value & 0xFF);
        }
    }

    /**
     * 写入int
     * 
     * @param value
     *            void
     */
    public void writeInt(int value) {
        // For example, 1 becomes 01 00 00 00 when byteOrder is 1 and 00 00 00 01 otherwise.
        if (byteOrder == 1) {
            write(value & 0xFF);
            write((value >> 8) & 0xFF);
            write((value >> 16) & 0xFF);
            write((value >> 24) & 0xFF);
        } else {
            write((value >> 24) & 0xFF);
            write((value >> 16) & 0xFF);
            write((value >> 8) & 0xFF);
            write(value & 0xFF);
        }
    }

    /**
     * 写入double
     * 
     * @param value
     *            void
     */
    public void writeDouble(int value) {
        if (byteOrder == 1) {
            write(value & 0xFF);
            write((value >> 8) & 0xFF);
            write((value >> 16) & 0xFF);
            write((value >> 24) & 0xFF);
            write(0);
            write(0);
            write(0);
            write(0);
        } else {
            write(0);
            write(0);
            write(0);
            write(0);
            write((value >> 24) & 0xFF);
            write((value >> 16) & 0xFF);
            write((value >> 8) & 0xFF);
            write(value & 0xFF);
        }
    }

    /**
     * 写入double
     * 
     * @param value
     *            void
     */
    public void writeDouble(double value) {
        // Raw bits keep any NaN payload unchanged, whereas doubleToLongBits would collapse every
        // NaN to one canonical value.
        long longValue = Double.doubleToRawLongBits(value);

        byte[] byteRet = new byte[8];
        if (byteOrder == 1) {
            // Byte i holds bits 8i to 8i+7, least significant first. So 1.0 (0x3FF0000000000000)
            // becomes 00 00 00 00 00 00 F0 3F.
            for (int i = 0; i < byteRet.length; ++i) {
                byteRet[i] = (byte) ((longValue >> (8 * i)) & 0xff);
            }
        } else {
            for (int i = 0; i < byteRet.length; ++i) {
                byteRet[i] = (byte) ((longValue >> (8 * (8 - i - 1))) & 0xff);
            }
        }
        // The bytes are already in byteOrder, so the plain writePart is used with no further
        // reversal.
        writePart(byteRet);
    }

    /**
     * 转字节数组
     * 
     * @return byte[]
     */
    public byte[] toByteArray() {
        // ByteArrayOutputStream returns a new array, so later writes do not change what this call
        // returned.
        return writer.toByteArray();
    }
}
