/*
 * Round-trips Message through MsgEncoder and MsgDecoder on a MINA ProtocolCodecSession, with no
 * network. A frame is a one-byte tag, the text length and the image length as ints, then the UTF-8
 * text and the image bytes. The tests check that layout, two frames in one read, a frame fed one
 * byte at a time, and a negative length. Within one test the helpers share the decoder and
 * session, so a frame split over several decode calls is completed by the later calls.
 */
package com.dordenor.teachrec.net.socket.msg;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.service.DefaultTransportMetadata;
import org.apache.mina.core.session.IoSessionConfig;
import org.apache.mina.filter.codec.ProtocolCodecSession;
import org.apache.mina.filter.codec.ProtocolDecoderException;
import org.junit.Test;

import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Queue;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

public class MsgDecoderTest {

    private final ProtocolCodecSession session = new ProtocolCodecSession();
    private final MsgDecoder decoder = new MsgDecoder(StandardCharsets.UTF_8);

    public MsgDecoderTest() {
        // A TCP stream: bytes may arrive in pieces.
        session.setTransportMetadata(new DefaultTransportMetadata("mina", "tcp", false, true,
                SocketAddress.class, IoSessionConfig.class, Object.class));
    }

    /**
     * Encodes into the session's encoder output queue and copies out the one buffer it produced.
     */
    private byte[] encode(Message msg) throws Exception {
        new MsgEncoder(StandardCharsets.UTF_8).encode(session, msg, session.getEncoderOutput());
        IoBuffer buf = (IoBuffer) session.getEncoderOutputQueue().poll();
        byte[] bytes = new byte[buf.remaining()];
        buf.get(bytes);
        return bytes;
    }

    private void decode(byte[] bytes, int from, int to) throws Exception {
        // Wraps only the bytes from "from" up to "to", as if that slice were one read from the
        // network.
        decoder.decode(session, IoBuffer.wrap(bytes, from, to - from), session.getDecoderOutput());
    }

    @Test
    public void encodesAndDecodesTextAndImageFrames() throws Exception {
        Message file = new Message((byte) 5);
        file.setTxtData("{\"fileName\":\"Übung.pptx\"}");
        file.setImgData(new byte[]{1, 2, 3});
        byte[] first = encode(file);
        // The length is counted in UTF-8 bytes, not characters: Ü takes two bytes.
        int textLength = file.getTxtData().getBytes(StandardCharsets.UTF_8).length;
        IoBuffer header = IoBuffer.wrap(first);
        assertEquals(5, header.get());
        assertEquals(textLength, header.getInt());
        assertEquals(3, header.getInt());
        // 9 header bytes (1 for the tag, plus 4 and 4) come before the text and image.
        assertEquals(9 + textLength + 3, first.length);
        byte[] second = encode(new Message((byte) 13));
        // A message with no text or image is the header alone.
        assertEquals(9, second.length);

        byte[] both = new byte[first.length + second.length];
        System.arraycopy(first, 0, both, 0, first.length);
        System.arraycopy(second, 0, both, first.length, second.length);
        decode(both, 0, both.length);
        Queue<Object> out = session.getDecoderOutputQueue();
        assertEquals(2, out.size());
        Message decoded = (Message) out.poll();
        assertEquals(5, (int) decoded.getTag());
        assertEquals(file.getTxtData(), decoded.getTxtData());
        assertArrayEquals(file.getImgData(), decoded.getImgData());
        decoded = (Message) out.poll();
        assertEquals(13, (int) decoded.getTag());
        // Zero lengths decode back to null text and image, not to empty ones.
        assertNull(decoded.getTxtData());
        assertNull(decoded.getImgData());
    }

    @Test
    public void decodesAFrameSplitAcrossReads() throws Exception {
        Message msg = new Message((byte) 9);
        msg.setTxtData("{\"length\":4}");
        msg.setImgData(new byte[]{9, 8, 7, 6});
        byte[] frame = encode(msg);
        // Feeds every byte but the last one at a time; no message may come out before the frame is
        // whole.
        for (int i = 0; i < frame.length - 1; i++) {
            decode(frame, i, i + 1);
            assertTrue(session.getDecoderOutputQueue().isEmpty());
        }
        decode(frame, frame.length - 1, frame.length);
        Message decoded = (Message) session.getDecoderOutputQueue().poll();
        assertEquals(msg.getTxtData(), decoded.getTxtData());
        assertArrayEquals(msg.getImgData(), decoded.getImgData());
    }

    @Test
    public void refusesABadLength() {
        // Tag 1, text length -1, image length 0; the negative length must raise
        // ProtocolDecoderException.
        byte[] negative = IoBuffer.allocate(9).put((byte) 1).putInt(-1).putInt(0).array();
        assertThrows(ProtocolDecoderException.class, () -> decode(negative, 0, 9));
    }
}
