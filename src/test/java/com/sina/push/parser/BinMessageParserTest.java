/*
 * Checks BinMessageParser.parse on frames built with BinMessage.Builder. Type 0x13 push frames
 * parse to PushMsgPacket and type 0x0d auth answers to AuthResultPacket. An unmapped type gives
 * null, and frames whose fields run past the end of the body throw PushParseException. push() and
 * cut() build the frames: cut() keeps a frame's type and drops bytes from the end of its body, so
 * the last field the parser reads comes up short.
 */
package com.sina.push.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.sina.push.exception.PushParseException;
import com.sina.push.net.transport.BinMessage;
import com.sina.push.response.AuthResultPacket;
import com.sina.push.response.PushMsgPacket;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BinMessageParserTest {

    /**
     * Reused by the truncation test, where cutting the frame's tail lands inside this string.
     */
    private static final String JSON = "{\"app-id\":1004,\"mps\":{\"uniq_id\":\"7\",\"title\":\"审批提醒\",\"content\":\"[]\"}}";

    private static BinMessage push(String msgId, String json, int ackFlag) {
        // The fields go in the order the parser reads a push frame: message id, content, then one
        // ack byte, which comes back through getFeedbackFlag.
        return new BinMessage.Builder(0x13).putString(msgId).putString(json).putByte(ackFlag).build();
    }

    private static BinMessage cut(BinMessage frame, int bytes) {
        byte[] body = frame.getBody();
        // Arrays.copyOf with a shorter length keeps the head of the body. The bytes argument must
        // not exceed the body length, or the new length is negative and copyOf throws.
        return new BinMessage(frame.getMsgType(), Arrays.copyOf(body, body.length - bytes));
    }

    @Test
    public void readsPushAndAuthFramesWithMultiByteLengths() throws Exception {
        // the JSON is longer than 63 bytes, so its length field takes two bytes
        PushMsgPacket push = (PushMsgPacket) BinMessageParser.parse(push("7", JSON, 1));
        assertEquals("7", push.getMsgId());
        assertEquals(JSON, push.getContent());
        assertEquals(1, push.getFeedbackFlag());

        // Auth answer layout as built here: result byte, aid string, a second byte that the test
        // does not assert, gateway string, and the port as a two-byte int, so 4828 fits.
        AuthResultPacket auth = (AuthResultPacket) BinMessageParser.parse(new BinMessage.Builder(0x0d).putByte(0)
                .putString("aid42").putByte(0).putString("gateway.example").putInt(4828, 2).build());
        assertEquals(0, auth.getResult());
        assertEquals("aid42", auth.getAid());
        assertEquals("gateway.example", auth.getGateway());
        assertEquals(4828, auth.getPort());
    }

    @Test
    public void anUnknownFrameTypeGivesNoPacket() throws Exception {
        // The body bytes are never looked at. An unknown type yields null, not an exception.
        assertNull(BinMessageParser.parse(new BinMessage(0x7e, new byte[] {1, 2, 3})));
    }

    @Test
    public void truncatedFramesAreParseErrors() {
        // the JSON's length field promises more bytes than the frame holds
        BinMessage push = push("7", JSON, 1);
        // Cutting 10 bytes removes the trailing ack byte and the last 9 bytes of the JSON, so the
        // JSON's length field promises 9 bytes more than remain.
        assertThrows(PushParseException.class, () -> BinMessageParser.parse(cut(push, 10)));
        // an auth answer cut inside the gateway port
        BinMessage auth = new BinMessage.Builder(0x0d).putByte(0).putString("aid42").putByte(0)
                .putString("gateway.example").putInt(4828, 2).build();
        // Dropping 1 byte leaves only one of the port's two bytes.
        assertThrows(PushParseException.class, () -> BinMessageParser.parse(cut(auth, 1)));
        // a heartbeat answer with one byte of its two-byte interval
        assertThrows(PushParseException.class, () -> BinMessageParser.parse(new BinMessage(0x11, new byte[] {0})));
        // a disconnect frame shorter than status, reason and delay
        assertThrows(PushParseException.class, () -> BinMessageParser.parse(new BinMessage(0x14, new byte[] {1, 0, 2})));
    }
}
