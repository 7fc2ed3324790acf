/*
 * Builds and reads the gateway's length-prefixed binary frames on one ByteBuffer. A build goes
 * beginBuild, then the put calls, then finishBuild, then buffer(). Puts may grow the buffer by
 * replacing it, so callers must take the frame from buffer() and not from the buffer they wrapped.
 * Reads consume the wrapped buffer in order from its current position.
 */
package com.garvira.sportal.gateway.msg;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * 网关 TLV 消息的编解码，全部为大端序：
 * <pre>
 * 请求: tag(4) | len(4) | value(len)
 * 应答: tag(4) | len(4) | errcode(4) | value(len-4)      应答 tag = 请求 tag | 0x80000000
 * value 中的字段依次排列：
 *   int     4 字节
 *   string  长度(4) + UTF-8 字节（不含结尾0；null 与 "" 都是长度 0）
 *   ticket  固定 32 字节（不足补 0）
 * </pre>
 * 构建：wrap(null 或缓冲区).setTag(tag).beginBuild(); put...; finishBuild(); buffer() 返回从 0 到 limit 的整帧。
 * 解析：wrap(已读入数据的缓冲区) 从缓冲区当前位置开始依次 getInt()/getStr()。
 */
public class SacMsg {

    public static final int TICKET_LEN = 32;
    private static final int INITIAL_SIZE = 1024;

    private ByteBuffer mBuf;
    private int mTag;

    private SacMsg(ByteBuffer buf) {
        mBuf = buf;
        // This also switches the caller's own buffer to big-endian.
        mBuf.order(ByteOrder.BIG_ENDIAN);
    }

    /**
     * 包装缓冲区（不改变其位置），null 时新建一个可自动增长的缓冲区。
     */
    public static SacMsg wrap(ByteBuffer buf) {
        return new SacMsg(buf != null ? buf : ByteBuffer.allocate(INITIAL_SIZE));
    }

    public SacMsg setTag(int tag) {
        mTag = tag;
        return this;
    }

    public int tag() {
        // Only setTag changes this value; reading a frame does not fill it in.
        return mTag;
    }

    /** 从缓冲区开头写入 tag 与长度占位 */
    public SacMsg beginBuild() {
        ((Buffer) mBuf).clear();
        mBuf.putInt(mTag);
        mBuf.putInt(0);
        return this;
    }

    /**
     * Example: with capacity 1024 and position 1020, needing 14 more bytes gives a new 2048-byte
     * buffer that holds the first 1020 bytes. The copy goes through array(), so it relies on an
     * array-backed buffer.
     */
    private void ensure(int more) {
        if (mBuf.remaining() < more) {
            int need = mBuf.position() + more;
            ByteBuffer nb = ByteBuffer.allocate(Math.max(need, mBuf.capacity() * 2));
            nb.order(ByteOrder.BIG_ENDIAN);
            nb.put(mBuf.array(), 0, mBuf.position());
            mBuf = nb;
        }
    }

    public SacMsg putInt(int value) {
        ensure(4);
        mBuf.putInt(value);
        return this;
    }

    public SacMsg putStr(String value) {
        byte[] b = (value == null) ? new byte[0] : value.getBytes(StandardCharsets.UTF_8);
        ensure(4 + b.length);
        mBuf.putInt(b.length);
        mBuf.put(b);
        return this;
    }

    public SacMsg putTicket(byte[] ticket) {
        ensure(TICKET_LEN);
        byte[] t = new byte[TICKET_LEN];
        // Longer tickets are cut to 32 bytes, and shorter or null ones are padded with zeros.
        if (ticket != null) System.arraycopy(ticket, 0, t, 0, Math.min(ticket.length, TICKET_LEN));
        mBuf.put(t);
        return this;
    }

    /** 回填长度（tag 与长度之后的字节数），并把缓冲区置为 [0, 帧尾) 可读 */
    public SacMsg finishBuild() {
        int end = mBuf.position();
        // The absolute put leaves the position at the frame end. Example: one int and the string
        // "ab" end at 18, so 10 is written.
        mBuf.putInt(4, end - 8);
        ((Buffer) mBuf).flip();
        return this;
    }

    public ByteBuffer buffer() {
        return mBuf;
    }

    public int getInt() {
        return mBuf.getInt();
    }

    /** 读取长度前缀的 UTF-8 字符串；长度越界时抛出 BufferUnderflowException */
    public String getStr() {
        int len = mBuf.getInt();
        // A zero or negative length gives "" without reading further.
        if (len <= 0) return "";
        // The check runs before allocating, so a bogus huge length fails without a large
        // allocation.
        if (len > mBuf.remaining()) throw new java.nio.BufferUnderflowException();
        byte[] b = new byte[len];
        mBuf.get(b);
        return new String(b, StandardCharsets.UTF_8);
    }

    public byte[] getTicket() {
        byte[] t = new byte[TICKET_LEN];
        // Throws BufferUnderflowException when fewer than 32 bytes remain.
        mBuf.get(t);
        return t;
    }
}
