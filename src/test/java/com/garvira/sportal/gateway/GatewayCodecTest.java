/*
 * Checks the gateway's binary framing from both sides. SacMsg builds a frame with an 8-byte header
 * (tag, then body length) and reads fields back from a buffer. GatewayAgent and GatewayBroker turn
 * replies into a GatewayRsp whose errcode and errmsg carry either the gateway's own code or a
 * local one for a broken reply. askPeer answers the agent's request with scripted bytes from a
 * one-shot server socket, while the last test goes through the Backend rule's gateway.
 */
package com.garvira.sportal.gateway;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.garvira.sportal.gateway.msg.GatewayReq;
import com.garvira.sportal.gateway.msg.GatewayRsp;
import com.garvira.sportal.gateway.msg.LoginReq;
import com.garvira.sportal.gateway.msg.SacMsg;
import com.garvira.sportal.service.PortalSession;
import com.sina.merp.Backend;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The gateway frames (TLV and PMSG): how they are built and read, and what a broken reply gives. */
@RunWith(RobolectricTestRunner.class)
public class GatewayCodecTest {

    @Rule
    public Backend backend = new Backend();

    @Test
    public void tlvBuildsLengthStringsAndPaddedTicket() {
        SacMsg m = SacMsg.wrap(null).setTag(0x01000002).beginBuild();
        m.putTicket(new byte[] {1, 2}).putStr("李").putInt(7).finishBuild();
        ByteBuffer b = m.buffer();

        // Worked size: 8 header bytes, a 32-byte ticket (the 2 given bytes padded with zeros), a
        // 4-byte length plus the 3 UTF-8 bytes of "李", and a 4-byte int, 51 in all.
        assertEquals(8 + 32 + 4 + 3 + 4, b.limit());
        assertEquals(0x01000002, b.getInt(0));
        // The second header int counts only the body, here 51 - 8 = 43.
        assertEquals(b.limit() - 8, b.getInt(4));
        // The reader is given the buffer positioned at the body, past the header.
        b.position(8);
        SacMsg r = SacMsg.wrap(b);
        assertArrayEquals(Arrays.copyOf(new byte[] {1, 2}, 32), r.getTicket());
        assertEquals("李", r.getStr());
        assertEquals(7, r.getInt());
    }

    @Test
    public void stringLongerThanItsFrameIsRefused() {
        // The first int is read as a string length of 100 while only 4 bytes follow, so getStr
        // must throw rather than read past the buffer.
        ByteBuffer b = ByteBuffer.allocate(8).putInt(100).putInt(0);
        b.flip();
        assertThrows(BufferUnderflowException.class, () -> SacMsg.wrap(b).getStr());
    }

    /** Sends the request to a peer that answers with the given bytes and closes. */
    private static GatewayRsp askPeer(GatewayReq req, byte[] answer) throws Exception {
        // Port 0 lets the system pick a free port, which the client reads back with getLocalPort.
        try (ServerSocket peer = new ServerSocket(0)) {
            Thread t = new Thread(() -> {
                try (Socket s = peer.accept()) {
                    DataInputStream in = new DataInputStream(s.getInputStream());
                    // The peer reads the whole request frame (tag, then length-prefixed body)
                    // before answering, so the answer always follows a complete request.
                    in.readInt();
                    in.readFully(new byte[in.readInt()]);
                    DataOutputStream out = new DataOutputStream(s.getOutputStream());
                    out.write(answer);
                    out.flush();
                } catch (Exception ignored) {
                    // the test fails on the client's side
                }
            });
            t.start();
            GatewayRsp rsp = GatewayAgent.request(new GatewayLink(new Socket("127.0.0.1", peer.getLocalPort())), req);
            // Joining keeps the peer's socket work inside the try-with-resources that closes the
            // server socket.
            t.join();
            return rsp;
        }
    }

    @Test
    public void brokenRepliesAreNetworkErrors() throws Exception {
        // a reply to another request
        ByteBuffer other = ByteBuffer.allocate(12).putInt(0x82000207).putInt(4).putInt(0);
        // The reply is well formed (tag, body length 4, a zero code), so only its tag makes it
        // wrong.
        assertEquals(0x0FFFFFF1, askPeer(new GatewayReq(GatewayAgent.VPN_HEARTBEAT), other.array()).errcode);
        // a header cut short
        assertEquals(0x0FFFFFF2, askPeer(new GatewayReq(GatewayAgent.VPN_HEARTBEAT), new byte[] {(byte) 0x82, 0, 2, 10}).errcode);
        // the gateway's error code comes through with its text
        ByteBuffer refused = ByteBuffer.allocate(12).putInt(0x8200020A).putInt(4).putInt(0x02000404);
        GatewayRsp rsp = askPeer(new GatewayReq(GatewayAgent.VPN_HEARTBEAT), refused.array());
        assertEquals(0x02000404, rsp.errcode);
        // The text is compared with GatewayErrorText's own lookup, so the test holds whatever text
        // the table gives.
        assertEquals(GatewayErrorText.getErrMsg(0x02000404), rsp.errmsg);
    }

    @Test
    public void brokerFramesCarryTheGatewaysAnswer() {
        PortalSession.setVpnAddress("sslvpn.corp.example", 443, null);
        LoginReq req = new LoginReq();
        req.username = "lisi@corp.example";
        req.password = "wrong";

        GatewayRsp rsp = GatewayBroker.request(req, "sslvpn.corp.example", 443);

        // A wrong password comes back as the gateway's refusal code; SPLoginTaskTest shows the
        // same code rendered as the password-error text.
        assertEquals(0x020004DE, rsp.errcode);
        assertEquals(GatewayErrorText.getErrMsg(0x020004DE), rsp.errmsg);
    }
}
