/*
 * Represents one frame as a type byte and a body, and converts it to and from the wire layout.
 * Builder creates the body by appending fields in order: fixed-width big-endian integers, single
 * bytes, and byte or string fields with a variable-length prefix. encodeLength is shared by the
 * frame header and by Builder's field prefixes, so both use the same length encoding.
 */
package com.sina.push.net.transport;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

/**
 * 长连接上的一帧：1字节消息类型，变长的body长度，body。
 * 变长长度的首字节高两位表示长度区占用的字节数减1（1..4），其余位加上后续字节按大端组成长度，
 * 与BinMessageParser读取body中长度区的方式相同。
 */
public class BinMessage {

    private final int msgType;
    private final byte[] body;

    public BinMessage(int msgType, byte[] body) {
        this.msgType = msgType;
        // A null body is replaced by an empty array, so getSize and toBytes never see null.
        this.body = body == null ? new byte[0] : body;
    }

    public int getMsgType() {
        return msgType;
    }

    public byte[] getBody() {
        return body;
    }

    /**
     * @return 整帧的字节数（类型、长度区与body）
     */
    public int getSize() {
        // For example, a 300-byte body needs a 2-byte length, so the size is 1 + 2 + 300 = 303.
        return 1 + encodeLength(body.length).length + body.length;
    }

    public byte[] toBytes() {
        // The layout is the type byte at offset 0, the length bytes starting at 1, and the body
        // after them. Only the low 8 bits of msgType are kept.
        byte[] len = encodeLength(body.length);
        byte[] frame = new byte[1 + len.length + body.length];
        frame[0] = (byte) msgType;
        System.arraycopy(len, 0, frame, 1, len.length);
        System.arraycopy(body, 0, frame, 1 + len.length, body.length);
        return frame;
    }

    /**
     * 变长长度区，最大2^30-1
     */
    public static byte[] encodeLength(int length) {
        // Picks the shortest form: under 64 takes 1 byte, under 16384 takes 2, under 4194304 takes
        // 3, otherwise 4. For example, 63 gives 3F and 300 gives 41 2C, because 0x40 marks two
        // bytes and 0x12C is split across them.
        if (length < 0x40) {
            return new byte[]{(byte) length};
        } else if (length < 0x4000) {
            return new byte[]{(byte) (0x40 | (length >> 8)), (byte) length};
        } else if (length < 0x400000) {
            return new byte[]{(byte) (0x80 | (length >> 16)), (byte) (length >> 8), (byte) length};
        }
        // In the 4-byte form, the top six length bits are masked with 0x3F so they cannot
        // overwrite the 0xC0 marker.
        return new byte[]{(byte) (0xC0 | ((length >> 24) & 0x3F)), (byte) (length >> 16), (byte) (length >> 8), (byte) length};
    }

    @Override
    public String toString() {
        return "BinMessage[type=0x" + Integer.toHexString(msgType) + ",size=" + getSize() + "]";
    }

    /**
     * 组装body：字符串与字节串带变长长度区，整数为定长大端
     */
    public static class Builder {

        private final int msgType;
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();

        public Builder(int msgType) {
            this.msgType = msgType;
        }

        /**
         * ByteArrayOutputStream.write keeps only the low 8 bits, so 256 is written as 00.
         */
        public Builder putByte(int value) {
            out.write(value);
            return this;
        }

        /**
         * Writes the lowest bytes of value, most significant first, and drops any higher bits. For
         * example, putInt(258, 2) gives 01 02.
         */
        public Builder putInt(long value, int bytes) {
            for (int i = bytes - 1; i >= 0; i--) {
                out.write((int) (value >> (8 * i)));
            }
            return this;
        }

        public Builder putBytes(byte[] data) {
            // A null array is sent as a zero-length field, a single 00 byte, so the reader still
            // finds a length prefix.
            if (data == null) {
                data = new byte[0];
            }
            byte[] len = encodeLength(data.length);
            out.write(len, 0, len.length);
            out.write(data, 0, data.length);
            return this;
        }

        public Builder putString(String value) {
            try {
                // A null string takes the same path as null bytes, so it cannot be told apart from
                // an empty string on the wire.
                return putBytes(value == null ? null : value.getBytes("UTF-8"));
            } catch (UnsupportedEncodingException e) {
                // UTF-8 support is required on every Java platform, so this branch exists only to
                // satisfy the checked exception.
                throw new IllegalStateException(e);
            }
        }

        public BinMessage build() {
            return new BinMessage(msgType, out.toByteArray());
        }
    }
}
