/*
 * Decodes the byte stream of a MINA session into Message objects. Each frame is a 9-byte header
 * (tag, text length, image length) followed by the text and then the image. A DecoderState stored
 * per session keeps the half-built Message between calls. When bytes arrive in pieces, each call
 * resumes at the first part that is still null and returns false to wait for more.
 */
package com.dordenor.teachrec.net.socket.msg;

import java.nio.charset.Charset;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.CumulativeProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderException;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Socket消息解码器-解码 TAG+TXT_LENGTH+IMG_LENGTH+TXT+IMG
 */

public class MsgDecoder extends CumulativeProtocolDecoder {

    /**
     * Upper bound applied to both the text length and the image length: 5 * 1024 * 1024 =
     * 5,242,880 bytes.
     */
    public static final int MAX_IMAGE_SIZE = 5 * 1024 * 1024; // 最大图片尺寸：5M

    private static final String DECODER_STATE_KEY = MsgDecoder.class.getName() + ".STATE";
    private Logger logger = LoggerFactory.getLogger(MsgDecoder.class);

    private Charset charset;

    public MsgDecoder(Charset charset) {
        this.charset = charset;
    }

    @Override
    protected boolean doDecode(IoSession session, IoBuffer in, ProtocolDecoderOutput out) throws Exception {
        // The state lives in the session rather than in this decoder, so one decoder instance can
        // serve many connections without mixing their partial messages.
        DecoderState decoderState = (DecoderState) session.getAttribute(DECODER_STATE_KEY);
        if (decoderState == null) {
            decoderState = new DecoderState();
            session.setAttribute(DECODER_STATE_KEY, decoderState);
        }
        if (decoderState.message == null) {
            decoderState.message = new Message();
        }
        // 1.读Tag(1byte) + 文本长度(4bytes) + 图片长度(4bytes)
        if (decoderState.message.getTag() == null) {
            // The header is one tag byte plus two 4-byte ints. Returning false keeps the unread
            // bytes, and the cumulative decoder calls again once more bytes arrive.
            if (in.remaining() < 9) {
                return false;
            }
            decoderState.message.setTag(in.get());
            decoderState.message.setTxtLength(in.getInt());
            decoderState.message.setImgLength(in.getInt());
            int txtLength = decoderState.message.getTxtLength();
            int imgLength = decoderState.message.getImgLength();
            // The ints are signed, so negative lengths are rejected along with ones above the
            // limit. The state is cleared before throwing so the next frame starts with a fresh
            // Message.
            if (txtLength < 0 || txtLength > MAX_IMAGE_SIZE
                    || imgLength < 0 || imgLength > MAX_IMAGE_SIZE) {
                decoderState.message = null;
                throw new ProtocolDecoderException("Invalid message length: text=" + txtLength
                        + ", image=" + imgLength);
            }
        }
        // 2.读文本
        if (decoderState.message.getTxtData() == null && decoderState.message.getTxtLength() > 0) {
                // Example: the header gives a text length of 20 but only 12 bytes follow. Nothing
                // is consumed here, and the next call skips the header because the tag is already
                // set.
                if (in.remaining() < decoderState.message.getTxtLength()) {
                    return false;
                }
                // Consumes the text-length bytes and decodes them with the charset given to the
                // constructor. A zero length leaves the text null.
                decoderState.message.setTxtData(in.getString(decoderState.message.getTxtLength(), charset.newDecoder()));
                logger.debug("text recieved success");
        }
        // 3.读图片
        if (decoderState.message.getImgData() == null && decoderState.message.getImgLength() > 0) {
            if(in.remaining() < decoderState.message.getImgLength()) {
                return false;
            }
            byte[] data = new byte[decoderState.message.getImgLength()];
            in.get(data);
            decoderState.message.setImgData(data);
            logger.debug("img recieved success");
        }
        // 写入输出队列
        out.write(decoderState.message);
        // Clearing the message makes the next frame begin at the header. Returning true makes the
        // cumulative decoder call again if bytes remain in the buffer.
        decoderState.message = null;
        return true;
    }

    private static class DecoderState {
        Message message;
    }

}
